/*
 * Holds one login attempt's credentials and the singletons that login flows use, and sends each
 * attempt either to an access token fetch or to the helper chosen for the current locale.
 * processCredentials stores username, password and jwtToken, which loginWithStoredCredentials
 * reuses and toBundle copies out. The actual login calls are made on
 * LoginHelperFactory.getInstance().getHelper(), which need not be this instance. Subclasses supply
 * the provider name, classes and requests, may override the no-op hooks, and the members at the
 * end give the same behaviour under other names.
 */
package app.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.diagnostics.FieldDiagnosticLog;
import app.tellebex.HttpErrorMapping;
import app.util2.AppConfig;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.TokenRequestListener;
import app.util2.TokenUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class LoginHelperBase {
    // State
    protected String username = null;
    protected String password = null;
    protected String jwtToken = null;
    // Shared dependencies
    protected final AppConfig config = AppConfig.getInstance();
    protected final ParamStore settings = ParamStore.getInstance();
    protected final MeterSdkWrapperConstants tokenStore = MeterSdkWrapperConstants.getInstance();
    protected final TokenUtil accessTokenManager = TokenUtil.getInstance();
    protected final HttpErrorMapping sessionManager = HttpErrorMapping.getInstance();
    protected final NetworkUtil networkMonitor = NetworkUtil.getInstance();
    private final String tag = "NMS:LoginHelperBase";
    private final String credentialsLogMessage = "processCredentials - getting access token before PLV";
    /**
     * Zero means no token fetch has been timed yet; toBundle relies on that to report 0.
     */
    protected long loginStartTime = 0;
    public android.os.Handler handler;
    /**
     * Raw map returned as the same instance by both getExtras and getHeaders, so changes through
     * either are seen by both.
     */
    protected final Map extras = new HashMap();

    // Abstract Methods
    public abstract String getProviderName();
    public abstract Class getLoginClass();
    public abstract Class getActivityClass();
    public abstract void performRequest(Context context, Handler handler, Message message, LoginCallback methods, TokenRequestListener listener, String tokenType, int ui);
    public abstract void executeSecondaryLogin(Context context, Handler handler, LoginCallback methods, String metricsToken, String enrollmentId, String serverToken, String country);
    public abstract void executeLogin(Context context, Handler handler, LoginCallback methods, String accessCode, String tokenType, String jwtToken, String countryCode, String selectedMobileId);

    // Hooks with default implementations
    public void onListResponse(Context context, LoginCallback methods, String tag, List results) {}
    public void onSessionUpdated(String status, String message) {}
    public void onAuthenticated(Context context, String token, String metricsToken) {}
    public boolean isResponseValid(Context context, JSONObject json) { return true; }
    public void onAuthFailure(Context context, String message) {}

    public Bundle toBundle() {
        // Milliseconds since loginStartTime, narrowed to int. For example, a start 2500 ms ago
        // gives 2500. loginStartTime is set only before an access token fetch in
        // processCredentials; before that, elapsed is 0.
        int elapsed = loginStartTime == 0 ? 0 : (int) (System.currentTimeMillis() - loginStartTime);
        Bundle bundle = new Bundle();
        bundle.putInt("last_sync_time", elapsed);
        bundle.putString("username", username);
        bundle.putString("password", password);
        bundle.putString("jwt_token", jwtToken);
        // Always stored as null here.
        bundle.putString("selected_mobile_id", (String) null);
        return bundle;
    }


    /**
     * Replays the credentials kept from the last processCredentials call, so before any call or
     * after clearCredentials all three are null.
     */
    public void loginWithStoredCredentials(Context context, Handler handler, LoginCallback methods, TokenRequestListener listener, String param4) {
        processCredentials(context, handler, methods, listener, param4, username, password, jwtToken);
    }

    /**
     * Leaves loginStartTime as it is, so toBundle keeps measuring from the last token fetch.
     */
    public void clearCredentials(Context context) {
        Log.d(tag, "invalidatePanelist");
        username = null;
        password = null;
        jwtToken = null;
    }

    /**
     * Offline, the SigningIn flag is cleared first and then -108 with NO_DATA_CONNECTION is
     * reported; online, the arguments go positionally to executeLogin with no selected mobile id.
     */
    public void loginDirect(Context context, Handler handler, LoginCallback methods, String countryCode, String username, String password, String jwtToken) {
        if (NetworkUtil.getInstance().isNetworkConnectingOrConnected(context)) {
            LoginHelperFactory.getInstance().getHelper().executeLogin(context, handler, methods, countryCode, username, password, jwtToken, null);
        } else {
            clearSigningIn(context);
            methods.reportError(-108, EmailError.NO_DATA_CONNECTION);
        }
    }

    public void processCredentials(Context context, Handler handler, LoginCallback methods, TokenRequestListener listener, String accessToken, String username, String password, String jwtToken) {
        this.username = username;
        this.password = password;
        this.jwtToken = jwtToken;
        // Fetching a token takes priority: with accessTokenRequired false and no stored token,
        // only the fetch starts and the secondary login is not called in this pass. Network state
        // is not checked on this branch.
        if (!accessTokenManager.accessTokenRequired && accessTokenManager.readAccessToken(context) == null) {
            FieldDiagnosticLog.debug(tag, credentialsLogMessage);
            loginStartTime = System.currentTimeMillis();
            accessTokenManager.fetchAccessToken(context, listener);
        } else if (networkMonitor.isNetworkConnectingOrConnected(context)) {
            LoginHelperFactory.getInstance().getHelper().executeSecondaryLogin(context, handler, methods, accessToken, username, password, jwtToken);
        } else {
            // Clears SigningIn before reporting, so the flag is already false when reportError
            // runs.
            clearSigningIn(context);
            methods.reportError(-108, EmailError.NO_DATA_CONNECTION);
        }
    }

    public void clearSigningIn(Context context) {
        settings.setBooleanValue(context, "SigningIn", false);
    }

    public Map getExtras() { return extras; }

    // The names callers use for the members above.
    public String getId() { return getProviderName(); }
    public String getBusinessUnit() { return getProviderName(); }
    public Class getSignInActivityClass() { return getLoginClass(); }
    public Map<String, String> getHeaders() { return extras; }
    public void clearData(Context context) { clearCredentials(context); }
    public boolean shouldSendHeartbeat(Context context, JSONObject json) { return isResponseValid(context, json); }

}
