/*
 * Asks the user for usage access. Without an action and ACTION extra it shows a non-cancelable
 * dialog whose button leads to usage access settings; with them it goes straight to those settings
 * or to the app's details page, as PermissionsActivity does. requestUsageAccess checks the app-op
 * mode first and, only when access is missing, registers a watcher and opens settings. The watcher
 * is kept in fields so onDestroy can stop it. If settings cannot be opened, a fallback dialog and
 * a toast with the same message appear instead.
 */
package com.torvetia.odm.metersdkapplication.ui;

import eula.EulaUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.widget.Toast;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import app.diagnostics.FieldDiagnosticLog;
import usage.UsageAccess;
import app.util2.AndroidConstants;
import app.util2.PackageManagerUtilBase;
import app.util2.PackageManagerUtilHolder;
import app.util2.PermissionChecker;
import app.util2.PermissionsUtility;
import app.util2.SettingsUtil;

public class UsageAccessDialog extends Activity {
  private final String logTag = "NMS:UsageAccessDialog";

  private final CharSequence appNameKey = "APP_NAME";
  private final AndroidConstants appState = AndroidConstants.getInstance();
  private final PermissionsUtility panelHelper = PermissionsUtility.getInstance();
  private final SettingsUtil navigator = SettingsUtil.getInstance();
  private final EulaUtil resourceHelper = EulaUtil.getInstance();

  private final PackageManagerUtilBase iconProvider = PackageManagerUtilHolder.getInstance()
      .getPackageUtil();

  /**
   * Set to this activity in onCreate; the dialogs and the settings launch use it as their context.
   */
  Activity hostActivity;

  private AppOpsManager watchedAppOps;
  private AppOpsManager.OnOpChangedListener usageWatcher;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PermissionChecker permissionChk = PermissionChecker.getInstance();
    Activity activity = UsageAccessDialog.this;
    permissionChk.setActivity(activity);

    hostActivity = this;

    if (getIntent() == null || getIntent().getAction() == null || getIntent().getExtras() == null
        || !getIntent().getExtras().containsKey("ACTION")) {
      showAccessDialog();
    }
    else {
      UsageAccess.init();
      if (!UsageAccess.isGranted(this)) {
        try {
          startActivity(navigator.usageAccessIntent);
        }
        catch (ActivityNotFoundException exc) {
          FieldDiagnosticLog.errorWithCause(logTag, "Exception", exc);
        }
        finish();
      }
      else {
        // Unlike PermissionsActivity, this path leaves the activity open when usage access and the
        // required permissions are both granted.
        if (!panelHelper.hasRequiredPermissions(this)) {
          navigator.openAppDetailsSettings(this);
          finish();
        }
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    FieldDiagnosticLog.debug(logTag, "onDestroy");
    // Stops a watcher still registered by requestUsageAccess and clears both fields, so the
    // app-ops service holds no callback from this destroyed activity.
    if (watchedAppOps != null && usageWatcher != null) {
      watchedAppOps.stopWatchingMode(usageWatcher);
      watchedAppOps = null;
      usageWatcher = null;
    }
    NielsenMobileApp.getInstance5().notifyBackground(this);
  }

  @Override protected void onStop() {
    FieldDiagnosticLog.debug(logTag, "onStop");
    super.onStop();
    NielsenMobileApp.getInstance5().notifyBackground(this);
  }

  /**
   * Loads the message through the helper by resource id and replaces every literal APP_NAME with
   * the app label, e.g. "APP_NAME needs access" with label "Meter" becomes "Meter needs access".
   */
  private String buildMessage(Context context, CharSequence appName) {
    int rstringId = 2131952085;
    String diaLogMsg = resourceHelper.getEulaString(context, rstringId);
    diaLogMsg = diaLogMsg.replace(appNameKey, appName);
    return diaLogMsg;
  }

  private void showAccessDialog() {
    final AlertDialog alertDialog = new AlertDialog.Builder(hostActivity).create();
    final String appName = iconProvider.getOwnAppLabel(hostActivity);
    Drawable appIcon = iconProvider.getAppIcon(hostActivity, hostActivity.getPackageName());
    if (appIcon != null) {
      alertDialog.setIcon(appIcon);
    }
    alertDialog.setTitle(appName);
    // Not cancelable, so only the button closes it.
    alertDialog.setCancelable(false);
    alertDialog.setMessage(buildMessage(hostActivity, appName));
    int rstringId = 2131952000;
    alertDialog.setButton(resourceHelper.getEulaString(hostActivity, rstringId),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // When access is already allowed, requestUsageAccess returns without opening settings
            // and the activity just finishes. An ActivityNotFoundException from opening settings
            // is not caught inside requestUsageAccess and reaches the handler below.
            try {
              requestUsageAccess(hostActivity);
              finish();
            }
            catch (ActivityNotFoundException exc) {
              // Swaps this dialog for the fallback dialog with the same message and repeats that
              // message as a long toast.
              FieldDiagnosticLog.errorWithCause(logTag, "Exception", exc);
              alertDialog.hide();
              alertDialog.dismiss();
              showFallbackDialog(hostActivity, appName);
              String diaLogMsg =
                  resourceHelper.getEulaString(hostActivity, 2131952085)
                      .replace(appNameKey, appName);
              Toast.makeText(hostActivity, diaLogMsg, Toast.LENGTH_LONG).show();
            }
          }
        });
    alertDialog.show();
  }

  /**
   * Its only button hides it and finishes the activity; it does not try to open settings again.
   */
  private void showFallbackDialog(Context context, String appName) {
    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle(appName);
    alertDialog.setCancelable(false);
    alertDialog.setMessage(buildMessage(context, appName));
    int rstringId = 2131952000;
    alertDialog.setButton(resourceHelper.getEulaString(context, rstringId),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            alertDialog.hide();
            finish();
          }
        });
    alertDialog.show();
  }

  private void openUsageSettings() {
    Intent usageIntent = navigator.usageAccessIntent;
    hostActivity.startActivity(usageIntent);
  }

  /**
   * Returns true at once when the usage-stats app-op is MODE_ALLOWED for this app's uid and
   * package. Otherwise it registers a watcher, opens usage access settings and returns false. A
   * failure while registering is logged and settings are still opened.
   */
  public boolean requestUsageAccess(final Activity activity) {
    final AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
        activity.getPackageName());
    if (mode == AppOpsManager.MODE_ALLOWED) {
      return true;
    }

    try {
      usageWatcher = new AppOpsManager.OnOpChangedListener() {
            @Override public void onOpChanged(String op, String packageName) {
              int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                  activity.getPackageName());
              // Mode changes that do not reach allowed keep the watcher registered; it unregisters
              // itself on the first change that does.
              if (mode != AppOpsManager.MODE_ALLOWED) {
                return;
              }
              appOps.stopWatchingMode(this);
            }
          };
      watchedAppOps = appOps;
      appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, activity.getPackageName(),
          usageWatcher);
    }
    catch (Exception e) {
      FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
    }

    openUsageSettings();
    return false;
  }
}
