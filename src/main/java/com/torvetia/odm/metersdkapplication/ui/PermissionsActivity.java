/*
 * Short-lived activity that registers with the permission checker and, when launched with an
 * action and an ACTION extra, routes the user to whichever grant is missing and then closes. It
 * opens usage access settings first; if that access is already granted but required permissions
 * are missing, it opens the app's details settings. Both stop and destroy report to the
 * application object that it went to the background.
 */
package com.torvetia.odm.metersdkapplication.ui;

import android.content.ActivityNotFoundException;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import app.diagnostics.FieldDiagnosticLog;
import usage.UsageAccess;
import app.util2.AndroidConstants;
import app.util2.PermissionChecker;
import app.util2.PermissionsUtility;
import app.util2.SdkState;
import app.util2.SettingsUtil;

public class PermissionsActivity extends AppCompatActivity {
  private final String logTag = "PermissionsActivity";

  private final AndroidConstants appState = AndroidConstants.getInstance();
  private final SdkState permissionHelper = SdkState.getInstance();

  private final SettingsUtil navigator = SettingsUtil.getInstance();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PermissionChecker permissionChk = PermissionChecker.getInstance();
    PermissionsActivity activity = PermissionsActivity.this;
    permissionChk.setActivity(activity);

    // Without an intent, an action or the ACTION extra, nothing else happens and the activity is
    // not finished here.
    if (getIntent() == null || getIntent().getAction() == null || !getIntent().hasExtra("ACTION")) {
    }
    else {
      UsageAccess.init();
      if (!UsageAccess.isGranted(this)) {
        try {
          // If no activity handles the settings intent, the error is logged and the activity still
          // finishes.
          startActivity(navigator.usageAccessIntent);
        }
        catch (ActivityNotFoundException exc) {
          FieldDiagnosticLog.errorWithCause(logTag, "Exception", exc);
        }
        finish();
      }
      else {
        if (!PermissionsUtility.getInstance().hasRequiredPermissions(this)) {
          navigator.openAppDetailsSettings(this);
          finish();
        }
        else {
          finish();
        }
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    FieldDiagnosticLog.debug(logTag, "onDestroy");
    NielsenMobileApp.getInstance5().notifyBackground(this);
  }

  @Override protected void onStop() {
    FieldDiagnosticLog.debug(logTag, "onStop");
    super.onStop();
    NielsenMobileApp.getInstance5().notifyBackground(this);
  }
}
