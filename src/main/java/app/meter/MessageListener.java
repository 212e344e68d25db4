package app.meter;

import java.util.Map;

/**
 * Receives the push messages and the push token that MeterSdk hands on.
 */
public interface MessageListener {

    void onDataMessageReceived(Map<String, String> data);

    /**
     * The argument is the push message's notification part.
     */
    void onNotificationMessageReceived(Object notification);

    void onFcmTokenRefreshed(String token);
}
