package app.tellebex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.core.ThreadPoolConnector;
import app.diagnostics.FieldDiagnosticLog;

/**
 * Runs the config step of a reg or config command on the pool: the TDCP config the command
 * carries is applied. The handler then gets the command's result message with the command number
 * in arg1 and Boolean.TRUE as obj when a config was not applied.
 */
public class ThrowableReporter {
    private final String TAG = "NMS:ThrowableReporter";

    /**
     * A command without a config has nothing to apply; one that has it carries it in full, so
     * nothing is downloaded and the wait given is not needed.
     */
    public void startRegistration(final Context context, final String key, final Handler handler, final CommandType command, final int commandNum, final String data, int timeoutMs) {
        FieldDiagnosticLog.debug(TAG, "startRegistration: " + command + " " + commandNum);
        ThreadPoolConnector.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean error = false;
                if (!TextUtils.isEmpty(data)) {
                    error = ServiceLocator.getInstance().getHandler().updateOdmConfig(context, key, data, JsonEventSink.getInstance());
                }
                handler.sendMessage(Message.obtain(handler, command.getMessageType().getCode(), commandNum, 0, error));
            }
        });
    }
}
