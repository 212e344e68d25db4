/*
 * Turns broadcasts from the meter SDK into UI work on one host activity: dialogs, keyboard hiding,
 * sign-in, the feedback and help screens, quitting, and permission or battery-exemption prompts.
 * The constructor fills an IntentFilter with the handled actions, and the caller registers the
 * receiver with getIntentFilter. onReceive then matches each action string and passes the work to
 * DialogUtil, AppActivityUtil or one of the private request methods. The only UI state kept
 * between broadcasts is the sign-in progress dialog in the dialog field. ParamStore holds the
 * flags read and written here, such as whether location was already asked and the battery
 * onboarding flag.
 */
package com.torvetia.odm.metersdkapplication;

import app.battery.DeviceInfoMeter;

import app.login.KeyProvider;
import app.login.MeterState;
import app.login.IntentActions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;

import app.util2.SdkState;
import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.AndroidConstants;
import app.util2.FileUtility;
import app.util2.Separators;

import java.util.Locale;

import org.json.JSONArray;

import app.meter.MeterSdk;

import app.diagnostics.FieldDiagnosticLog;

import eula.EulaUtil;

import emm.db.DataStoreProvider;

public class MeterSdkActivityReceiver extends BroadcastReceiver {
  /**
   * Request codes passed to requestPermissions or startActivityForResult, so results returned to
   * the activity can be matched to their request; REQUEST_LOCATION_PERMISSION and
   * REQUEST_BG_LOCATION_PERMISSION also serve as the mode argument of requestLocationPermission.
   */
  public static final int REQUEST_BG_LOCATION_PERMISSION = 3;
  public static final int REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION = 5;
  private static final int REQUEST_ENABLE_BT = 1;
  public static final int REQUEST_LOCATION_PERMISSION = 2;
  private static final int REQUEST_NOTIFICATION_PERMISSION = 4;
  private final Activity activity;
  private final Separators commonSeps = Separators.getInstance();
  /**
   * Progress dialog shown while signing in, or null; a new display broadcast replaces it and a
   * dismiss broadcast clears it.
   */
  private Dialog dialog;
  private final String TAG;
  private final DialogUtil dialogUtil = DialogUtil.getInstance();
  private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();
  private final AppConfig names = AppConfig.getInstance();
  private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
  private final SdkState meterSdkConstants = SdkState.getInstance();
  private final AndroidConstants androidConstants = AndroidConstants.getInstance();
  private final ParamStore params = ParamStore.getInstance();
  private final String NO_SUCH_ACTION = "No such Action";
  private final String CURRENT_LOCALE = "Locales current : ";
  private final String INIT_ = " onCreate: ";
  private final String NOT_SENDING_FDL_UNTIL_AFTER_LOGIN = "sendFDL - not sending FDL since Eula is not accepted";

  private final IntentFilter intentFilter = new IntentFilter();

  /**
   * Each action added here needs a matching branch in onReceive. An action handled in onReceive
   * but missing here never arrives when the receiver is registered with this filter.
   */
  public MeterSdkActivityReceiver(Activity activity, String tag) {
    TAG = tag + ":MeterSdkActivityReceiver";
    FieldDiagnosticLog.debug(TAG, TAG);
    this.activity = activity;
    intentFilter.addAction("com.torvetia.intent.DISPLAY_RETRY_DIALOG_FROM_DOWNLOAD_FAILURE");
    intentFilter.addAction("com.torvetia.intent.DISPLAY_RETRY_DIALOG");
    intentFilter.addAction("com.torvetia.intent.DISPLAY_PROGRESS_DIALOG");
    intentFilter.addAction("com.torvetia.intent.DISMISS_PROGRESS_DIALOG");
    intentFilter.addAction("com.torvetia.intent.DISPLAY_ERROR_DIALOG");
    intentFilter.addAction("com.torvetia.intent.DISPLAY_ALERT_DIALOG");
    intentFilter.addAction("com.torvetia.intent.DISPLAY_MULTI_DIALOG");
    intentFilter.addAction("com.torvetia.intent.DISPLAY_MULTI_DEV_OK_DIALOG");
    intentFilter.addAction("com.torvetia.intent.DISPLAY_PRIVACY_DIALOG");
    intentFilter.addAction("com.torvetia.intent.HIDE_KEYBOARD");
    intentFilter.addAction("com.torvetia.intent.SHOW_SIGN_IN_UI");
    intentFilter.addAction("com.torvetia.intent.SHOW_FEEBACK");
    intentFilter.addAction("com.torvetia.intent.SHOW_NEED_HELP");
    intentFilter.addAction("com.torvetia.intent.QUIT");
    intentFilter.addAction("com.torvetia.intent.REQUEST_LOCATION_PERMISSION");
    intentFilter.addAction("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION");
    intentFilter.addAction("com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION");
    intentFilter.addAction("com.torvetia.intent.IGNORE_BATTERY_OPTIMIZATION_PERMISSION");
  }

  /**
   * Builds the support text as a JSON array holding the stored entries and then the meter JSON.
   * The builder is appended to only after every step succeeds, so if any step throws, the
   * exception is logged and an empty string is returned.
   */
  private String getExtraTextForSupport(Context context) {
    StringBuilder stringBuilder = new StringBuilder();

    try {
      JSONArray jSONArray = new JSONArray();
      DeviceInfoMeter.getInstance().collectDeviceInfo(context, "com.torvetia.odm", true);
      DataStoreProvider.getStore(context).appendEntries(jSONArray, "com.torvetia.odm");
      jSONArray.put(MeterSdk.buildMeterJson(context, "com.torvetia.odm", true));
      stringBuilder.append(jSONArray);
    } catch (Exception exception) {
      FieldDiagnosticLog.errorWithCause(this.TAG, "Exception", exception);
    }
    return stringBuilder.toString();
  }

  private void requestBluetoothPermission() {

    // The array is built on every call, but it is used only on API 31 (S) and above; on older
    // releases the method does nothing.
    String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Ask Bluetooth permission on API 31+ or go to app details setting if already requested

      if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.BLUETOOTH_ADVERTISE)
              && !ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.BLUETOOTH_CONNECT)
              && !ActivityCompat.shouldShowRequestPermissionRationale(this.activity, Manifest.permission.BLUETOOTH_SCAN)) {

        // No rationale pending for any of them: request the permissions directly
        ActivityCompat.requestPermissions(this.activity, PERMISSIONS, REQUEST_ENABLE_BT);
      } else {
        // At least one permission has a rationale pending, so this app's details page in system
        // settings is opened instead of the system prompt.
        Intent myAppSettings = new Intent();
        myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(Uri.fromParts("package",this.activity.getPackageName() , null));
        this.activity.startActivity(myAppSettings);
      }
    }
  }

  @SuppressLint("BatteryLife")
  private void requestIgnoreBatteryOptPermission() {
    Intent intent = new Intent();
    String packageName = activity.getPackageName();
    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    // If the app is already exempt, the general battery optimization list is opened; otherwise the
    // system dialog asks for this package's exemption, with the package given as a "package:" URI.
    if (pm.isIgnoringBatteryOptimizations(packageName))
      intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    else {
      intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + packageName));
    }
    // Both branches use request code 5, so the result cannot show which screen was opened.
    activity.startActivityForResult(intent,REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION);
  }

  /**
   * The mode chooses the step. If coarse and fine are both granted, mode 0 stops there, and any
   * other mode asks for background location with code 2 only if it is denied. If foreground access
   * is missing, mode 1 does nothing, and mode 3 asks for all three permissions at once. Any other
   * mode asks for coarse and fine on the first call and opens app settings on later calls.
   * Example: mode 2 with foreground granted and background denied requests background location
   * alone, with code 2.
   */
  private void requestLocationPermission(int requestCode) {
    if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) == 0
            && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
      if (requestCode == 0) {
        return;
      }
      // -1 is PackageManager.PERMISSION_DENIED, so this returns when background location is
      // already granted.
      if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != - 1) {
        return;
      }
      ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
    } else if (requestCode != 1) {
      if (requestCode == REQUEST_BG_LOCATION_PERMISSION) {
        ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BG_LOCATION_PERMISSION);
      } else if (!this.params.getBoolean(this.activity, "locationPermissionAsked")) {
        this.params.setBooleanValue(this.activity, "locationPermissionAsked", true);
        ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_BG_LOCATION_PERMISSION);
      } else {
        // Already asked once: send the user to the app's settings page
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", this.activity.getPackageName(), null));
        this.activity.startActivity(intent);
      }
    }

  }

  private void requestPostNotificationPermission() {
    // 0 is PackageManager.PERMISSION_GRANTED. The version check keeps the request to API 33 and
    // above, where posting notifications needs a runtime grant.
    if (ContextCompat.checkSelfPermission(this.activity, "android.permission.POST_NOTIFICATIONS") != 0 && Build.VERSION.SDK_INT >= 33) {
      ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_NOTIFICATION_PERMISSION);
    }
  }

  /**
   * Uploads the field diagnostic log on a user request. The locale logged now is shown next to the
   * language and country stored at init, so a locale change shows up in the log.
   */
  private void sendFDL(final Context context) {
    MeterState state = MeterState.fromCode(params.getInt(context, "meter_state"));
    EulaUtil eul = EulaUtil.getInstance();
    boolean eulaAccepted = eul.shouldShowEula(context);
    // Returns without uploading when the meter is unregistered or the EULA is not yet accepted
    // (shouldShowEula reports false).
    if (state == MeterState.ODM_METER_STATE_UNREGISTER || !eulaAccepted) {
      FieldDiagnosticLog.debug(this.TAG, this.NOT_SENDING_FDL_UNTIL_AFTER_LOGIN);
      return;
    }
    Locale current = Locale.getDefault();
   FieldDiagnosticLog.debug(this.TAG,CURRENT_LOCALE + current.getLanguage()+ "_" + current.getCountry() +
                              INIT_ + params.getString(context,"locale_language_at_init")+ params.getString(context,"locale_country_at_init"));
    // The last send date is cleared before the upload is requested with the reason "user".
    FieldDiagnosticLog.clearLastSendDate(context);
    FieldDiagnosticLog.requestUpload(context, "user");
  }

  /**
   * Opens FeedbackActivity with mail-style extras: the stored address as a one-element EMAIL
   * array, the last entered username as CC, the device id, and the support JSON as TEXT. Errors
   * are logged and not thrown.
   */
  private void showFeedbackWebView(final Context paramContext) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          String[] emailTo = new String[]{params.getString(paramContext, "fdl_email_to")};
          Intent intent = new Intent(paramContext, FeedbackActivity.class);
          // NEW_TASK is needed because the receiver's Context may not be an Activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("android.intent.extra.CC", params.getString(paramContext, "last_enetered_username"));
          intent.putExtra("hardware_id", FileUtility.getDeviceAndroidId(paramContext));
          intent.putExtra("android.intent.extra.EMAIL", emailTo);
          // The support JSON is collected inside the runnable, so it reflects the state when the
          // service is ready, not when the broadcast arrived.
          intent.putExtra("android.intent.extra.TEXT", MeterSdkActivityReceiver.this.getExtraTextForSupport(paramContext));
          paramContext.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
          FieldDiagnosticLog.errorWithCause(MeterSdkActivityReceiver.this.TAG, "Exception", activityNotFoundException);
        } catch (Exception exception) {
          FieldDiagnosticLog.errorWithCause(MeterSdkActivityReceiver.this.TAG, "Exception", exception);
        }
      }
    };
    // The launch is deferred until AppActivityUtil reports the service ready; onReceive returns
    // without waiting.
    this.appActivityUtil.runWhenServiceReady(paramContext, runnable);
  }

  /**
   * Works the same way as showFeedbackWebView but starts NeedHelpActivity with no extras.
   */
  private void showNeedHelpActivity(final Context paramContext) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          Intent intent = new Intent(paramContext, NeedHelpActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          paramContext.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
          FieldDiagnosticLog.errorWithCause(MeterSdkActivityReceiver.this.TAG, "Exception", activityNotFoundException);
        } catch (Exception exception) {
          FieldDiagnosticLog.errorWithCause(MeterSdkActivityReceiver.this.TAG, "Exception", exception);
        }
      }
    };
    this.appActivityUtil.runWhenServiceReady(paramContext, runnable);
  }

  public IntentFilter getIntentFilter() {
    return this.intentFilter;
  }

  /**
   * A null intent returns at once, and a null context or action is only logged. Each action gets
   * one branch, and every exception is caught and logged, so a failing branch never leaves
   * onReceive.
   */
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {

    try {
        StringBuilder stringBuilder = new StringBuilder();
        FieldDiagnosticLog.debug(this.TAG, "onReceive - intent: " + paramIntent);
        if (paramIntent == null) {
          return;
        }
        String action = paramIntent.getAction();
        if ((paramContext != null) && (action != null)) {
          BaseBundle bundle = paramIntent.getExtras();
          // The location request code, chosen below.
          int locationRequestCode = 0;
          // The dialog actions return early. The actions after them share one else-if chain that
          // ends at the close of the try.
          if (action.equals("com.torvetia.intent.DISPLAY_ALERT_DIALOG")) {
            int messageId = bundle.getInt("message_id");
            int messageType= bundle.getInt("meter_app_message_type");
            int resourceId= bundle.getInt("resource_id");
            this.dialogUtil.showAlertDialog(this.activity, messageId, messageType, resourceId);
            return;
          }
          if (action.equals("com.torvetia.intent.DISPLAY_ERROR_DIALOG")) {
            int responseCode = bundle.getInt("response_code");
            String deviceLink = bundle.getString("devicelink");
            this.dialogUtil.showErrorDialog(this.activity, responseCode, deviceLink);
            return;
          }
          if (action.equals("com.torvetia.intent.DISPLAY_MULTI_DIALOG")) {
            // Fixed string resources and KeyProvider ordinals; the broadcast's extras are not read
            // here.
            this.dialogUtil.showFileOpsDialog(this.activity, R.string.title_multiDev, R.string.message_multiDev, KeyProvider.EMAIL_FDL_405.ordinal(), R.string.title_unknown, KeyProvider.UNKNOWN.ordinal());
            return;
          }
          if (action.equals("com.torvetia.intent.DISPLAY_MULTI_DEV_OK_DIALOG")) {
            String deviceLabel = bundle.getString("devicelabel");
            String deviceLink = bundle.getString("devicelink");
            // The shared builder is cleared before reuse so the log line holds only this message.
            stringBuilder.delete(0, stringBuilder.length());
            FieldDiagnosticLog.debug(this.TAG, stringBuilder.append("devicelabel").append(" ").append(deviceLabel).append("devicelink").append(" ").append(deviceLink).toString());
            this.dialogUtil.showMultiDeviceDialog(this.activity, deviceLabel, deviceLink);
            return;
          }
          if (action.equals("com.torvetia.intent.DISPLAY_PROGRESS_DIALOG")) {
            // The broadcast is ignored unless SigningIn is true. Any dialog still shown is
            // dismissed first, so the field tracks at most one dialog.
            if (this.params.getBooleanOrDefault(this.activity, "SigningIn", false)) {
              if (this.dialog != null) {
                this.dialogUtil.dismissDialog(this.dialog, this.TAG);
              }
              this.dialog = this.dialogUtil.showProgressDialogWithId(this.activity, R.string.label_loggingin);
            }
            return;
          }
          if (action.equals("com.torvetia.intent.DISMISS_PROGRESS_DIALOG")) {
            // The field is reset so the next display broadcast does not dismiss a dialog that is
            // already gone.
            this.dialogUtil.dismissDialog(this.dialog, this.TAG);
            this.dialog = null;
            return;
          }
          if (action.equals("com.torvetia.intent.DISPLAY_RETRY_DIALOG")) {
            this.dialogUtil.showRetryDialog(this.activity);
            return;
          }
          if (action.equals("com.torvetia.intent.DISPLAY_RETRY_DIALOG_FROM_DOWNLOAD_FAILURE")) {
            this.dialogUtil.showRetryDialogFromDownloadFailure(this.activity);
            return;
          }
          if (action.equals("com.torvetia.intent.DISPLAY_PRIVACY_DIALOG")) {
            this.dialogUtil.showPrivacyDialog(this.activity, null);
          } else if (action.equals("com.torvetia.intent.HIDE_KEYBOARD")) {
              this.dialogUtil.hideKeyboard(this.activity);
          } else if (action.equals("com.torvetia.intent.SHOW_SIGN_IN_UI")) {
              this.appActivityUtil.showSignInUi(this.activity);
          } else if (action.equals("com.torvetia.intent.SHOW_FEEBACK")) {
              // sendFDL runs first, so the upload is requested before the feedback screen is
              // queued; sendFDL may return without uploading.
              sendFDL(paramContext);
              showFeedbackWebView(paramContext);
          } else if (action.equals("com.torvetia.intent.SHOW_NEED_HELP")) {
              showNeedHelpActivity(paramContext);
          } else if (action.equals("com.torvetia.intent.QUIT")) {
              String name = null;
              if (bundle != null && bundle.containsKey("name")) {
                name = bundle.getString("name");
              }
              AppActivityUtil.getInstance().finishActivity(this.activity, name);
          } else if (action.equals("com.torvetia.intent.REQUEST_LOCATION_PERMISSION")) {
            // Request code 3 asks for background location together with foreground location
            if (Build.VERSION.SDK_INT <= 29) {
              try {
                // Example: API 29 with a target SDK of 29 gives code 3, which asks for foreground
                // and background together. A target SDK of 30 or more, a device above API 29, or a
                // failed lookup gives code 2, which asks for foreground first.
                ApplicationInfo applicationInfo = paramContext.getPackageManager().getApplicationInfo(paramContext.getPackageName(), 0);
                if (applicationInfo.targetSdkVersion <= 29) {
                  locationRequestCode = REQUEST_BG_LOCATION_PERMISSION;
                } else {
                  locationRequestCode = REQUEST_LOCATION_PERMISSION;
                }
              } catch (Exception exception) {
                locationRequestCode = REQUEST_LOCATION_PERMISSION;
              }
            } else {
              locationRequestCode = REQUEST_LOCATION_PERMISSION;
            }
            requestLocationPermission(locationRequestCode);
          } else if (action.equals("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION")) {
            requestBluetoothPermission();
          } else if (action.equals("com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION")) {
            requestPostNotificationPermission();

          }else if(action.equals("com.torvetia.intent.IGNORE_BATTERY_OPTIMIZATION_PERMISSION")) {
            requestIgnoreBatteryOptPermission();
            // startActivityForResult returns at once, so the flag is set whatever the user chooses
            // on the screen.
            this.params.setBooleanValue(this.activity,"onBoardingIgnoreBatteryOpt",true);

          }
        } else {
          // Reached only when the context or action is null.
          stringBuilder.delete(0, stringBuilder.length());
          FieldDiagnosticLog.debug(this.TAG, stringBuilder.append("onReceive - intent: ").append(this.NO_SUCH_ACTION).toString());
        }
      } catch (Exception exception) {
        // Any exception from a branch, including from reading the extras, ends here.
        FieldDiagnosticLog.errorWithCause(this.TAG, "Exception", exception);
      }
    }
}
