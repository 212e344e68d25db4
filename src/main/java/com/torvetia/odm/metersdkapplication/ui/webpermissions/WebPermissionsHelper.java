package com.torvetia.odm.metersdkapplication.ui.webpermissions;

import android.app.Activity;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Singleton that opens the first permission screen of the gate chain still needed for the
 * gateway (location permission, location services, Bluetooth).
 */
public class WebPermissionsHelper {
    private static final WebPermissionsHelper instance = new WebPermissionsHelper();
    private final String TAG = "NMS:WebPermissionsHelper";

    public static WebPermissionsHelper getInstance() {
        return instance;
    }

    public void checkPermissions(Activity activity) {
        Class<? extends Activity> required = BasePermissionWebActivity.getGateChain().getRequiredActivity(activity);
        FieldDiagnosticLog.debug(TAG, "checkPermissions: " + required);
        if (required != null) {
            activity.startActivity(new Intent(activity, required));
        }
    }
}
