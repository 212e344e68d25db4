/*
 * Answers permission and device-state questions about location, Bluetooth, notifications, usage
 * access, battery optimization and phone state for a single shared instance. It turns the answers
 * into booleans, display strings or JSON, and records results through PermissionChecker and
 * DataStoreProvider. Several checks are gated by ParamStore boolean flags that default to true;
 * when a flag is turned off, the check reports granted and may store an "accepted" marker. It also
 * schedules and cancels AlarmManager broadcasts for periodic permission checks and notification
 * prompts, and keeps two int state fields on the shared instance.
 */
package app.util2;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import emm.db.DataStoreProvider;

public class PermissionsUtility
{
   /**
    * Built eagerly; the private constructor leaves getInstance as the only way to reach it.
    */
   private static final PermissionsUtility instance = new PermissionsUtility();
   private final String logTag = "NMS:PermissionsUtility";
   private final PermissionChecker permissionStore = PermissionChecker.getInstance();
   private final ParamStore preferences = ParamStore.getInstance();
   private final AppConfig featureFlags = AppConfig.getInstance();
   private final ClientIdentity stateStrings = ClientIdentity.getInstance();
   private final SettingsUtil deviceHelper = SettingsUtil.getInstance();
   private final PackageManagerUtilBase packageUtil = PackageManagerUtilHolder.getInstance().getPackageUtil();
   public final String readPhoneStateOffMessage = "Read Phone State Permission is off";
   public final String phoneOffMessage = "Phone Permission is off";
   public final String storageOffMessage = "Storage permission is off";
   private final String someOffMessage = "Some Permissions are off";
   private final String logAllPermissionsPrefix = "logAllPermissions, i = ";
   private final String separator = Separators.getInstance().blank_space;
   private final String statusSeparator = " st = ";
   private final String usageEventsClassName = "android.app.usage.UsageEvents";
   /**
    * When Build.MODEL equals this value, getAppUsageState returns unsupportedValue without
    * checking any permission.
    */
   private final String unsupportedModel = "LG-D855";
   private final String unsupportedValue = "unsupported";
   private final String grantedState = "PERMISSION_GRANTED";
   private final String deniedState = "PERMISSION_DENIED";
   private final String unknownState = "PERMISSION_UNKNOWN";
   public final String enabledListenersKey = "enabled_notification_listeners";
   private final String notificationAccessLogMessage = "notificationAccessPermission - enableNotificationListeners: ";
   private final String setNextAlarmCheckLog = "setNextAlarmPermissionCheck";
   private final String setNextAlarmNotificationLog = "setNextAlarmPermissionNotificationShow";
   private final String cancelAlarmNotificationLog = "cancelAlarmPermissionNotificationShow";
   public final String batteryOptimizationLabel = "Battery Optimization Unrestricted";
   /**
    * Has the same value as the id that cancelNotification removes.
    */
   public final int notificationRequestId = 1003;
   /**
    * -1 means not yet checked, 0 denied, 1 granted; isPhonePermissionGranted compares against it
    * so that a denial is logged only on the first check or on a change.
    */
   private int phoneState = -1;
   /**
    * Starts at -1 and is set to 1 by markStateChecked.
    */
   private int checkedState = -1;
   /**
    * ParamStore key written by setDisclaimerAccepted and read by isDisclaimerAccepted, which
    * defaults to false.
    */
   private final String disclaimerKey = "disclaimer_accepted";
   private final String notificationsKey = "notifications_accepted";
   /**
    * One hour in milliseconds, the same as the default that scheduleNextPermissionCheck passes.
    */
   private final int defaultCheckInterval = 3600000;

   private PermissionsUtility() {
   }

   @NotNull
   public static PermissionsUtility getInstance() {
      return instance;
   }

   private PendingIntent createAlarmIntent(Context context, String string,
                                           Class<?> cls) {
      // All alarms share request code 1002, so the action and target class are what tell the
      // PendingIntents apart. Building the same action and class again yields the same
      // PendingIntent, which lets cancelNotificationShow cancel the alarm that
      // scheduleNextNotificationShow set.
      Intent intent = new Intent(context, cls);
      intent.setAction(string);
      // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
      return PendingIntent.getBroadcast(context,
            1002,
            intent,
            201326592);
   }

   public boolean hasLocationPermissions(@NotNull Context context) {
      Context context2 = context.getApplicationContext();
      // All three location grants are required, including background; coarse and fine alone give
      // false.
      return ContextCompat.checkSelfPermission(context2, "android.permission.ACCESS_COARSE_LOCATION") ==
            0 && ContextCompat.checkSelfPermission(context2, "android.permission.ACCESS_FINE_LOCATION") ==
                  0 && ContextCompat.checkSelfPermission(context2,
            "android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
   }

   public boolean isLocationEnabled(Context context) {
      Object systemService = context.getSystemService("location");
      if (systemService instanceof LocationManager) {
         boolean isEnabled = false;
         LocationManager locationManager = (LocationManager)
               systemService;
         try {
            // A provider that does not exist throws IllegalArgumentException; it is swallowed, so
            // that provider counts as off.
            isEnabled = locationManager.isProviderEnabled("gps");
         } catch (IllegalArgumentException illegalArgumentException) {
         }
         try {
            // OR-ed in, so either GPS or network being on is enough.
            isEnabled |= locationManager.isProviderEnabled("network");
         } catch (IllegalArgumentException illegalArgumentException) {
         }
         return isEnabled;
      }
      // Any service object that is not a LocationManager counts as location off.
      return false;
   }

   public boolean isAdvertisingAllowed(@NotNull Context context) {
      // True unless XiaomiUtil matches the device and SettingsUtil reports auto-start enabled; in
      // that case the result is whatever isAutoStartRestricted returns.
      return (!XiaomiUtil.getInstance().isXiaomiDevice()) ? true :
            ((!deviceHelper.isAutoStartEnabled(context)) ?
                  true :
                  XiaomiUtil.getInstance().isAutoStartRestricted(context));
   }

   public boolean isAlwaysPermitted(Context context) {
      // Ignores the context and returns true unconditionally.
      return true;
   }

   public boolean isNotificationAccessGranted(Context context) {
      // The flag defaults to true, so the listener check runs unless the flag was explicitly
      // stored as false.
      boolean featureEnabled =
            getBooleanFlag(context, featureFlags.notificationPermissionKey);
      if (featureEnabled) {
         String packageName = context.getPackageName();
         String enabledListeners = Settings.Secure.getString(context.getContentResolver()
               , "enabled_notification_listeners");
         if (enabledListeners != null) {
            // The setting holds flattened component names joined by colons, e.g.
            // "pkg.a/.Listener:pkg.b/.Other"; each entry is parsed and its package compared
            // exactly with ours.
            String[] listenerNames = enabledListeners.split(":");

            for(String listenerName : listenerNames) {
               // Entries that do not parse give null and are skipped.
               ComponentName componentName = ComponentName.unflattenFromString(listenerName);
               if (componentName != null && TextUtils.equals(packageName, componentName.getPackageName())) {
                  return true;
               }
            }
         }
         return false;
      } else {
         // With the feature off, acceptance is stored so later reads of the accepted key see true,
         // and access is reported as granted.
         this.preferences.setBooleanValue(context, featureFlags.notificationAccessAcceptedKey, true);
         return true;
      }
   }

   public boolean isNotificationListenerEnabled(@NotNull Context context, @NotNull String str) {
      if (getBooleanFlag(context, featureFlags.notificationPermissionKey)) {
         try {
            String string = Settings.Secure.getString(context.getContentResolver()
                  , enabledListenersKey);
            FieldDiagnosticLog.debug("NMS:PermissionsUtility",
                  "notificationAccessPermission - enableNotificationListeners: " +
                        string);
            // Matches by plain substring of the whole setting string, not entry by entry as
            // isNotificationAccessGranted does.
            return (string != null && string.contains(str));
         } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause("NMS:PermissionsUtility", "Exception", e);
            return false;
         }
      } else {
         return true;
      }
   }

   public boolean checkAndLogPermission(@NotNull Context context,
                                        @NotNull String str) {
      PermissionsUtility instance = getInstance();
      // 0 is PackageManager.PERMISSION_GRANTED.
      boolean granted = context.checkCallingOrSelfPermission(str) == 0;

      // The result is recorded whether granted or not, before the notification is sent or
      // cancelled.
      permissionStore.recordPermission(context, "permissions", str, granted, new ContentValues());

      // A denial triggers the notification broadcast only while the media meter is not running; a
      // grant cancels the notification only while it is running. In the other two cases nothing
      // changes.
      if (!granted) {
         if (!MeterSdk.isMediaMeterRunning()) {
            permissionStore.sendNotificationBroadcast(context);
         }
      } else if (MeterSdk.isMediaMeterRunning()) {
         instance.cancelNotification(context);
      }
      return granted;
   }

   public boolean isPhonePermissionGranted(@NotNull Context context) {
      // Trace: first check denied logs (-1 to 0), a repeat denial stays silent (0 to 0), and a
      // denial after a grant logs again (1 to 0).
      if (ContextCompat.checkSelfPermission(context,
            "android.permission.READ_PHONE_STATE") != 0) {
         // Log only on the first check or when the state changes
         if (phoneState == -1 || phoneState == 1) {
            FieldDiagnosticLog.debug("NMS:PermissionsUtility", this.phoneOffMessage);
         }
         phoneState = 0;
         return false;
      }
      phoneState = 1;
      return true;
   }

   public boolean isUsageEventsAvailable() {
      try {
         // Loads the class by name only to test that the platform has it.
         Class.forName("android.app.usage.UsageEvents");
         return true;
      } catch (ClassNotFoundException e) {
         StringBuilder builder = (new StringBuilder()).append("ClassNotFoundException: ").append("android.app.usage.UsageEvents");
         FieldDiagnosticLog.debug("NMS:PermissionsUtility", builder.toString());
         return false;
      }
   }

   public void logAllPermissions(Context context) {
      List permissions = permissionStore.getRequiredPermissions();
      StringBuilder builder = new StringBuilder();
      ContentValues values = new ContentValues();
      // An empty permission list or a null context records and logs nothing.
      int permCount = permissions.size();

      if (permCount > 0 && context != null) {
         for (int i = 0; i < permCount; i++) {
            String permission = (String) permissions.get(i);

            int result = ContextCompat.checkSelfPermission(context, permission);

            String state;
            boolean granted;
            // checkSelfPermission returns 0 for granted and -1 for denied; any other value is
            // logged as unknown but still recorded as not granted.
            if (result == 0) {
               state = "PERMISSION_GRANTED";
               granted = true;
            } else  {
               if (result == -1) {
                  state = "PERMISSION_DENIED";
                 } else {
                  state = "PERMISSION_UNKNOWN";
                 }
                  granted = false;
               }

            // The builder is reused, so it is cleared first; each line then holds only this entry,
            // e.g. "logAllPermissions, i = 2 <perm> st = PERMISSION_DENIED".
            builder.delete(0, builder.length());

            builder.append(logAllPermissionsPrefix);
            builder.append(i);
            builder.append(separator);
            builder.append((String) permissions.get(i));
            builder.append(statusSeparator);
            builder.append(state);
            FieldDiagnosticLog.debug(logTag, builder.toString());

            // The same ContentValues object is passed on every pass of the loop.
            permissionStore.recordPermission(context, "permissions", permission, granted, values);
          }
      }
   }

   public boolean isNotificationPermissionGranted(Context context) {
      // Below API 33 there is no runtime notification permission, so the check always passes
      // there.
      return (Build.VERSION.SDK_INT < 33) || (ContextCompat.checkSelfPermission(context,
            "android.permission.POST_NOTIFICATIONS") == 0);
   }

   public void setDisclaimerAccepted(@NotNull Context context,
                                     boolean value) {
      preferences.setBooleanValue(context, disclaimerKey, value);
   }

   public void scheduleNextPermissionCheck(@NotNull Context context,
                                           @NotNull Class<?> cls) {
      FieldDiagnosticLog.debug("NMS:PermissionsUtility", "setNextAlarmPermissionCheck");
      // The interval comes from ParamStore and defaults to one hour when nothing is stored.
      long profile = preferences.getLongOrDefault(context,
            featureFlags.permissionCheckIntervalKey, 3600000L);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
      // Measured on the boot-relative clock, so changes to wall-clock time do not move the alarm;
      // e.g. now + 3600000 fires about an hour later.
      long triggerAtMillis = SystemClock.elapsedRealtime() + profile;
      // 2 = AlarmManager.ELAPSED_REALTIME
      alarmManager.set(2, triggerAtMillis, createAlarmIntent(context, "com.torvetia.PERMISSION_CHECK_ACTION", cls));
   }

   public void scheduleNextNotificationShow(@NotNull Context context,
                                            @NotNull Class<?> cls) {
      FieldDiagnosticLog.debug("NMS:PermissionsUtility", "setNextAlarmPermissionNotificationShow");
      // 86400000 ms is a default cadence of 24 hours.
      long profile = preferences.getLongOrDefault(context,
            featureFlags.notificationCadenceKey, 86400000L);
      AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
      long triggerAtMillis = SystemClock.elapsedRealtime() + profile;
      alarmManager.set(2, triggerAtMillis, createAlarmIntent(context, "com.torvetia.NOTIFICATION_PERMISSIONS_SHOW_ACTION", cls));
   }

   public void setNotificationsAccepted(@NotNull Context context, boolean value) {
      preferences.setBooleanValue(context, notificationsKey, value);
   }

   public boolean hasRequiredPermissions(@NotNull Context context) {
      return permissionStore.checkAllPermissions(context);
   }

   public void cancelNotificationShow(@NotNull Context context, Class<?> cls) {
      FieldDiagnosticLog.debug("NMS:PermissionsUtility", "cancelAlarmPermissionNotificationShow");
      AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
      // Rebuilds the same action and class used by scheduleNextNotificationShow, so the matching
      // alarm is cancelled.
      alarmManager.cancel(createAlarmIntent(context, "com.torvetia.NOTIFICATION_PERMISSIONS_SHOW_ACTION", cls));
   }

   public void checkPermissions(Context context) {
      PermissionsUtility instance = getInstance();
      // A failure of either the required-permission check or the usage-stats check triggers the
      // notification broadcast.
      if (!hasRequiredPermissions(context) || !isPermissionCheckPassed(context)) {
         permissionStore.sendNotificationBroadcast(context);
      }
      else if (MeterSdk.isMediaMeterRunning()) {
         instance.cancelNotification(context);
      }
   }

   public void refreshPermissions(Context context) {
      checkPermissions(context);
   }

   protected void cancelNotification(Context context) {
      NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
            .getSystemService("notification");
      // Removes the notification posted with id 1003, the value of notificationRequestId.
      notificationManager.cancel(1003);
   }

   public void setPreference(Context context, String str, boolean value) {
      // Writes through the same ParamStore singleton that the preferences field holds.
      ParamStore.getInstance().setBooleanValue(context, str, value);
   }

   public String getBluetoothPermissionState(Context context) {
      boolean permitted = isBluetoothPermitted(context.getApplicationContext());
      return permitted ? stateStrings.allowedText : stateStrings.deniedText;
   }

   public String getBluetoothEnabledState(Context context) {
      boolean enabled = isBluetoothEnabled(context);
      return enabled ? stateStrings.onText : stateStrings.offText;
   }

   public String getLocationAccuracy(Context context, AppConfig appConfig) {
      // Any result other than fine-granted, even no location grant at all, reports coarse
      // accuracy.
      if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
         return appConfig.fullAccuracyText;
      } else {
         return appConfig.coarseAccuracyText;
      }
   }

   public String getBackgroundLocationState(Context context, AppConfig appConfig) {
      // Without coarse location the state is denied, whether or not fine or background is granted.
      if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
         // Check for ACCESS_BACKGROUND_LOCATION permission
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
               return appConfig.alwaysText;
            } else {
               return appConfig.onlyWhenInUseText;
            }

      } else {
         return appConfig.deniedText;
      }
   }

   public String getLocationPermissionState(Context context) {
      boolean coarseGranted = ContextCompat
            .checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
      boolean fineGranted = ContextCompat
            .checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;

      // Both foreground grants are required; with both granted, background location decides
      // between allowed and partial.
      if (coarseGranted && fineGranted) {
         if (ContextCompat.checkSelfPermission(context,
               "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            return stateStrings.allowedText;
         } else {
            return featureFlags.permissionStatePartial;
         }
      } else {
         return stateStrings.deniedText;
      }
   }

   public String getLocationServicesState(Context context, AppConfig appConfig) {
      boolean enabled = isLocationEnabled(context);
      // Same check as getLocationServicesStatus but reports enable and disable text instead of on
      // and off.
      return enabled ? stateStrings.enableText : stateStrings.disableText;
   }

   public String getLocationServicesStatus(Context context) {
      boolean enabled = isLocationEnabled(context);
      return enabled ? stateStrings.onText : stateStrings.offText;
   }

   public JSONObject getNotificationState(Context context,
                                          AppConfig appConfig) {
      JSONObject jsonObject = new JSONObject();
      try {
         // Notifications enabled for the app become 1, otherwise 0.
         int global = NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
         jsonObject.put(appConfig.globalPermissionKey, global);

         NotificationManager notificationManager = (NotificationManager) context
               .getSystemService("notification");
         JSONObject channelsObject = new JSONObject();
         List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();

         for (NotificationChannel channel : notificationChannels) {
            int importance = channel.getImportance();
            // Importance 0 (IMPORTANCE_NONE) means the channel is blocked; every other level is
            // reported as 1, e.g. {"a":0,"b":1} for a blocked "a" and an enabled "b".
            int importanceValue = (importance == 0) ? 0 : 1;
            channelsObject.put(channel.getId(), importanceValue);
         }

         jsonObject.put(appConfig.channelsKey, channelsObject);
      } catch (JSONException ignored) {
      }
      return jsonObject;
   }

   public String getAppUsageState(Context context) {
      if (Build.MODEL.equals(this.unsupportedModel)) {
         return this.unsupportedValue;
      }
      boolean usagePermitted = isAppUsagePermitted(context);
      return usagePermitted ? stateStrings.onText : stateStrings.offText;
   }

   public boolean isBatteryOptimizationIgnored(Context context) {
      PowerManager powerManager = (PowerManager) context.getSystemService("power");
      // True when the app is exempt from battery optimization.
      return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
   }

   public boolean markStateChecked(Context context) {
      // Ignores the context and always returns true.
      checkedState = 1;
      return true;
   }

   public boolean isPermissionCheckPassed(Context context) {
      return permissionStore.checkUsageStatsPermission(context);
   }

   public boolean isAppUsagePermitted(Context context) {
      // A flag stored as false skips the check, stores acceptance at initial setup and reports
      // true.
      if (getBooleanFlag(context, featureFlags.appUsageKey)) {
         boolean permitted = true;
         try {
            // When SettingsUtil reports usage access off, control falls through to the false at
            // the end.
            if (deviceHelper.isUsageAccessEnabled(context)) {
               // If the UsageEvents class is missing, permitted stays true and the method returns
               // true without an AppOps check.
               if (isUsageEventsAvailable()) {
                  ApplicationInfo applicationInfo = packageUtil.getOwnApplicationInfo(context);
                  AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService("appops");
                  String permission = "android:get_usage_stats";

                  // Mode 0 is AppOpsManager.MODE_ALLOWED; ignored, errored or default modes all
                  // count as not permitted.
                  int mode = appOpsManager.checkOpNoThrow(permission, applicationInfo.uid, applicationInfo.packageName);
                  permitted = (mode == 0);

                  // The last recorded state is kept under the usage-settings action string and
                  // reads false when nothing is stored yet.
                  boolean currentPref = preferences.getBooleanOrDefault(context,
                        "android.settings.USAGE_ACCESS_SETTINGS",
                        false
                  );

                  // Record and store the state only when it changed
                  if (currentPref != permitted) {
                     // Trace: a first call with access granted finds false != true, so it records
                     // the state and stores true; the next call finds true == true and records
                     // nothing.
                     DataStoreProvider.getStore(context)
                           .recordPermissionState("app_usage", "android.settings.USAGE_ACCESS_SETTINGS", permitted, new ContentValues());
                     preferences.setBooleanValue(context,
                           "android.settings.USAGE_ACCESS_SETTINGS",
                           permitted);
                  }
               }
               return permitted;
            }
         } catch (PackageManager.NameNotFoundException e) {
            // Reached when the app's own package cannot be resolved; the method then returns
            // false.
            FieldDiagnosticLog.debug("NMS:PermissionsUtility",
                  "isAppUsagePermitted: NameNotFoundException: " +
                        context.getPackageName());
         }
         return false;
      } else {
         preferences.setBooleanValue(context,
               featureFlags.appUsageAcceptedAtInitialSetupKey,
               true
         );
         return true;
      }
   }

   public boolean isBatteryOptimizationAllowed(Context context) {
      // A flag stored as false makes the check pass without asking PowerManager.
      if (getBooleanFlag(context, featureFlags.batteryOptimizationKey)) {
         return isBatteryOptimizationIgnored(context);
      }
      return true;
   }

   public boolean isBluetoothPermitted(Context context) {
      // On API 31 and above, advertise, connect and scan must all be granted.
      if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_ADVERTISE") == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED) {
            return true;
      }
      // Below API 31 these runtime permissions do not exist, so the result is true. On API 31 or
      // later, reaching this line means a permission is missing, so it is false.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
   }

   public boolean isBluetoothEnabled(Context context) {
      Object system = context.getSystemService("bluetooth");
      // A missing or unexpected Bluetooth service counts as disabled.
      if (!(system instanceof BluetoothManager)) {
         return false;
      }

      BluetoothManager bluetoothManager = (BluetoothManager) system;
      BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
      // A device with no adapter gives null and counts as disabled.
      return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
   }

   public boolean isDisclaimerAccepted(@NotNull Context context) {
      return preferences.getBooleanOrDefault(context, disclaimerKey, false);
   }

   public boolean getBooleanFlag(Context context, String key) {
      ParamStore paramStore = ParamStore.getInstance();
      // The default is true, so a flag that was never written keeps its gated check turned on.
      return paramStore.getBooleanOrDefault(context, key, true);
   }
}
