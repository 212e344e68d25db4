package startup;

import android.content.Context;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;
import app.nms.PanelistValidationUtil;
import app.util2.AndroidConstants;

/**
 * Starts the meter, that is its foreground service, when the device has booted: only for a valid
 * panelist who has accepted the EULA, as after an upgrade.
 */
public class MeterStarter {
    private final String TAG = "NMS:MeterStarter";
    private final Context context;

    public MeterStarter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        if (!PanelistValidationUtil.getInstance().isReadyToStartService(context, TAG)) {
            return;
        }
        FieldDiagnosticLog.debug(TAG, "startService - name: com.torvetia.odm.metersdkapplication.MainForegroundService");
        Intent intent = new Intent().setClassName(context, "com.torvetia.odm.metersdkapplication.MainForegroundService");
        AndroidConstants.getInstance().startForegroundService(context, intent);
    }
}
