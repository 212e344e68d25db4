package app.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;
import app.util2.TimeUtils;

/**
 * Keeps the gateway's last health status, and the times it was last good and last bad, for the
 * heartbeat ("gwHealthStatus", "gwHealthGoodTimestamp", "gwHealthBadTimestamp").
 */
public class GatewayReceiver extends BroadcastReceiver {
    private final String TAG = "NMS:GatewayReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra("com.torvetia.mqttsn.healthstatus");
        if (status == null) {
            return;
        }
        FieldDiagnosticLog.debug(TAG, "gateway health: " + status);
        ParamStore store = ParamStore.getInstance();
        store.setStringValue(context, "gwHealthStatus", status);
        String now = TimeUtils.getInstance().formatIsoTimestamp(System.currentTimeMillis());
        switch (status) {
            case "BKCONNECT":
            case "BTCONNECT":
            case "BTSCAN_GOOD":
            case "ONCHARGE":
                store.setStringValue(context, "gwHealthGoodTimestamp", now);
                break;
            case "BKDISCONNECT":
            case "BTDISCONNECT":
            case "BTSCAN_BAD":
            case "STOPPED":
            case "OFFCHARGE":
                store.setStringValue(context, "gwHealthBadTimestamp", now);
                break;
            default:
                break;
        }
    }
}
