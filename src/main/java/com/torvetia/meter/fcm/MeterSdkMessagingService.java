/*
 * Logs each incoming Firebase Cloud Messaging message's priority and sender, then posts a check of
 * its data payload to the main thread, where a foreground-mode request is passed to the shared
 * GatewayAdapter.
 */
package com.torvetia.meter.fcm;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;

import java.util.Objects;

import logging.MeterLog;

/**
 * Receives FCM messages and, when a message asks for it,
 * switches the GatewayAdapter instance to foreground service mode.
 */
public class MeterSdkMessagingService extends FirebaseMessagingService {
    private final String fromPrefix = "From: ";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        MeterLog.log("NMS:FcmMessagingService", "FCM Priority: " + message.getPriority() + "-" + message.getOriginalPriority());
        // The check is posted rather than run here, so it runs on the main thread after this
        // method returns, and the sender log below usually appears first.
        runOnMainThread(() -> handleForegroundServiceRequest(message));
        MeterLog.log("NMS:FcmMessagingService", fromPrefix + message.getFrom());
    }

    private void handleForegroundServiceRequest(RemoteMessage message) {
        // Only the exact lowercase string "true" triggers the switch; a missing key, "True" or "1"
        // leaves the adapter unchanged.
        if (message.getData().containsKey("isForegroundService") && Objects.equals(message.getData().get("isForegroundService"), "true")) {
            GatewayAdapter.getInstance(this).enableForegroundService();
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // A handler bound to the main looper queues the runnable on the main thread, whichever
        // thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
