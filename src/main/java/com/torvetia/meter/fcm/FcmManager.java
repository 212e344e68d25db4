/*
 * Receives Firebase Cloud Messaging messages through one shared instance, logs each part at debug
 * level and forwards it to MeterSdk. When the running flag is false, a message is dropped with a
 * warning. Otherwise the data map and the notification are handled independently, so one message
 * can trigger both forwards, data first.
 */
package com.torvetia.meter.fcm;

import app.login.MeterSdkWrapperConstants;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.meter.MeterSdk;

import app.diagnostics.FieldDiagnosticLog;

public class FcmManager {

    private static final FcmManager instance = new FcmManager();
    private final String dataPayloadLabel = "Message data payload: ";
    private final String titleLabel = "Message Notification Title: ";
    private final String bodyLabel = ", Message Notification Body: ";
    private final String masterTokenLabel = "Save master token: ";
    private final String notRunningMessage = "FCM manager is not running!";
    private final String tag = "NMS:FcmManager";
    private final MeterSdkWrapperConstants config = MeterSdkWrapperConstants.getInstance();
    /**
     * Checked by handleMessage before any logging or forwarding; while false, every message is
     * discarded.
     */
    private boolean running = true;
    private final String tokenLabel = "FirebaseInstanceId token: ";

    public static FcmManager getInstance() {
        return instance;
    }

    void handleMessage(RemoteMessage remoteMessage) {
        if (!isRunning()) {
            FieldDiagnosticLog.warn(tag, notRunningMessage);
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        Map<String, String> data = remoteMessage.getData();
        // An empty data map, as in a notification-only message, skips both the log and the data
        // forward.
        if (data.size() > 0) {
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(dataPayloadLabel).append(data);
            FieldDiagnosticLog.debug(tag, stringBuilder.toString());
            MeterSdk.onFcmDataMessage(data);
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            // The builder is shared, so it is cleared before the notification text, or the data
            // log would stay in front.
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(titleLabel).append(notification.getTitle()).append(bodyLabel).append(notification.getBody());
            FieldDiagnosticLog.debug(tag, stringBuilder.toString());
            MeterSdk.onFcmNotification(notification);
        }
    }

    public boolean isRunning() {
        return running;
    }

}
