package com.torvetia.meter.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Device-level Bluetooth and location changes: each one runs the app's permission check at once,
 * so the Bluetooth-off and location-off notifications follow the device state.
 */
public class DeviceLevelStateBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "NMS:DeviceLevelStateBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        FieldDiagnosticLog.debug(TAG, "onReceive - action: " + intent.getAction());
        context.sendBroadcast(new Intent("com.torvetia.PERMISSION_CHECK_ACTION").setPackage(context.getPackageName()));
    }
}
