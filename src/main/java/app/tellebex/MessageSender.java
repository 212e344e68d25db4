/*
 * Singleton that turns a CommandType and two int arguments into an Android Message for the given
 * handler and queues it there.
 */
package app.tellebex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * MessageSender posts commands to a handler.
 */
public class MessageSender {

    private static final MessageSender instance = new MessageSender();

    public static MessageSender getInstance() {
        return instance;
    }

    public void sendMessage(Context context, Handler handler, String appId, CommandType type, int arg1, int arg2, Boolean invokeAttestation) {
        // Message.obtain reuses a pooled Message with the handler as target; the command id
        // becomes what and invokeAttestation becomes obj.
        Message message = Message.obtain(handler, type.getCommand().getId(), arg1, arg2, invokeAttestation);
        handler.sendMessage(message);
    }
}
