/*
 * Records that a cloned copy of the app was reported. The cloned package name is read from the
 * intent, stored in the parameter store under the clone-detected key, and that key is sent as a
 * message to the crash reporting utility. Any failure is logged rather than thrown.
 */
package com.torvetia.odm.metersdkapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;

import app.diagnostics.FieldDiagnosticLog;

public class CloneDetectionReceiver extends BroadcastReceiver {
    private final String LOG_TAG = "NMS:CloneDetectionReceiver";

    // Utility classes
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final ParamStore meterSdkParams = ParamStore.getInstance();
    private final AppConfig meterSdkNames = AppConfig.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            crashlyticsUtil.registerTokenListener(context);

            // getStringExtra gives null when the extra is missing, and that null is stored as it
            // is.
            String clonePackage = intent.getStringExtra(meterSdkNames.CLONE_DETECTION_CLONE_PACKAGE);
            meterSdkParams.setStringValue(context, meterSdkNames.MS_PARAM_APP_CLONE_DETECTED, clonePackage);
            crashlyticsUtil.logMessage(meterSdkNames.MS_PARAM_APP_CLONE_DETECTED);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, ErrorReporter.getInstance().EXCEPTION, e);
        }
    }
}
