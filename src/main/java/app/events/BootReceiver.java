package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Base of the receivers the system calls once the device has booted; the subclass starts what
 * must run after a boot.
 */
public class BootReceiver extends BroadcastReceiver {
    private final String TAG = "NMS:BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        FieldDiagnosticLog.debug(TAG, "onReceive - action: " + intent.getAction());
    }
}
