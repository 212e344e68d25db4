/*
 * Handles only the QUIT broadcast, and finishes the host activity through AppActivityUtil with the
 * optional "name" extra. Any other action is ignored, a null intent returns at once, and
 * exceptions are logged rather than thrown.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.IntentActions;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import app.util2.AppConfig;
import app.util2.AndroidConstants;

import app.diagnostics.FieldDiagnosticLog;

import com.torvetia.odm.utilities.AppActivityUtil;

public class MeterSdkBackgroundActivityReceiver extends BroadcastReceiver {
  private final Activity activity;
  private final String TAG;
  private final AndroidConstants androidConstants = AndroidConstants.getInstance();
  private final AppConfig names = AppConfig.getInstance();
  private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();

  public MeterSdkBackgroundActivityReceiver(Activity activity) {
    this.TAG = "NMS:MeterSdkBackgroundActivityReceiver";
    FieldDiagnosticLog.debug(this.TAG, this.TAG);
    this.activity = activity;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent) {
    try {
      FieldDiagnosticLog.debug(this.TAG, "onReceive - intent: " + paramIntent);
      if (paramIntent == null) {
        return;
      }
      String action = paramIntent.getAction();
      if ((paramContext != null) && (action != null)) {
        // getExtras may be null. The name is then treated as absent and the activity is still
        // finished.
        BaseBundle bundle = paramIntent.getExtras();
        // The QUIT handling matches MeterSdkActivityReceiver's, so either receiver finishes the
        // activity the same way.
        if (action.equals("com.torvetia.intent.QUIT")) {
          String name = null;
          if (bundle != null && bundle.containsKey("name")) {
            name = bundle.getString("name");
          }
          AppActivityUtil.getInstance().finishActivity(this.activity, name);
        }
      }
    } catch (Exception exception) {
      FieldDiagnosticLog.errorWithCause(this.TAG, "Exception", exception);
    }
  }
}
