package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;

/**
 * Wi-Fi state changes: once Wi-Fi is connected, the event logs waiting for upload are sent, while
 * the meter posts them.
 */
public class WifiUploadReceiver extends BroadcastReceiver {
    private final String TAG = "NMS:WifiUploadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info != null && info.isConnected()) {
            FieldDiagnosticLog.debug(TAG, "wifi connected");
            MeterSdk.schedulePosting(context, null, TAG);
        }
    }
}
