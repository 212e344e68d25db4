package app.util2;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;

/**
 * Holds the latest push-messaging token, handed in by the token fetch and by the messaging
 * service when the token changes, and hands it on to the meter's message callback.
 */
public class TokenRegistrar {
    private static final TokenRegistrar INSTANCE = new TokenRegistrar();
    private final String TAG = "NMS:TokenRegistrar";
    private volatile String token;

    public static TokenRegistrar getInstance() {
        return INSTANCE;
    }

    public void registerToken(String token) {
        this.token = token;
        FieldDiagnosticLog.debug(TAG, "registerToken");
        MeterSdk.onFcmTokenRefreshed(token);
    }

    public void setToken(String token) {
        registerToken(token);
    }

    public String getToken() {
        return token;
    }
}
