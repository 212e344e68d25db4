/*
 * Singleton that picks the MessageSender for a message type string: a new FcmTokenReporter
 * carrying the stored FCM token, the shared AckEulaStatusReporter, or the plain MessageSender for
 * every other type.
 */
package app.tellebex;

import android.content.Context;

import app.login.MeterSdkWrapperConstants;
import app.util2.ParamStore;
import eula.EulaUtil;

/**
 * MessageSenderFactory creates senders based on the message type identifier.
 */
public class MessageSenderFactory {

    private static final MessageSenderFactory instance = new MessageSenderFactory();
    private final EulaUtil store = EulaUtil.getInstance();
    private final MeterSdkWrapperConstants provider = MeterSdkWrapperConstants.getInstance();

    public static MessageSenderFactory getInstance() {
        return instance;
    }

    public MessageSender getSender(Context context, final String messageType) {
        // A null messageType throws NullPointerException here, and matching is exact and
        // case-sensitive.
        if (messageType.equals("fcm_token_report")) {
            ParamStore paramStore = ParamStore.getInstance();
            // Read on every call, so each reporter holds the current token, or an empty string
            // when none is stored.
            String token = paramStore.getStringOrDefault(context, "fcm.token", "");
            return new FcmTokenReporter(token);
        } else if (messageType.equals("eula_status_report")) {

            return AckEulaStatusReporter.getInstance();
        }

        return MessageSender.getInstance();
    }
}
