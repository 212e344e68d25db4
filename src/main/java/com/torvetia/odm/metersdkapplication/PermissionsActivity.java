/*
 * Walks the user through setup screens (disclaimer, usage access, notification access) and
 * finishes with RESULT_OK once every check passes. onResume calls updateScreen, which reads
 * consent and permission state from PermissionsUtility and ParamStore, saves acceptance flags, and
 * swaps the matching fragment into fragment_container. The fragment callbacks onDisclaimerAccepted
 * and onNotificationAccessAccepted record acceptance and run updateScreen again. onStop posts at
 * most one reminder notification for a missing permission, and a back press ends the task with
 * RESULT_CANCELED. The MeterSdkActivityReceiver is registered in onResume and unregistered in
 * onPause, so it listens only while the activity is in the foreground.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.diagnostics.FieldDiagnosticLog;
import app.home.DisclaimerFragment;
import app.home.NotificationAccessFragment;
import app.home.UsageAccessFragment;
import app.login.HeartbeatUtil;
import app.meter.MeterSdk;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.SettingsUtil;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import eula.EulaUtil;

public class PermissionsActivity extends AppCompatActivity implements DisclaimerFragment.DisclaimerAcceptedListener, NotificationAccessFragment.OnNotificationAccessAcceptedListener {
    private final String TAG = "NMS:PermissionsActivity";
    private DisclaimerFragment mDisclaimerFragment;
    private UsageAccessFragment mAppUsageFragment;
    private NotificationAccessFragment mNotificationAccessFragment;
    /**
     * Last fragment passed to a committed transaction; read only to choose the close transition
     * when leaving the disclaimer.
     */
    private Fragment mCurrentFragment;
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final SettingsUtil settingsUtil = SettingsUtil.getInstance();
    /**
     * Field initializers run in the order written, so this receiver exists before the next line
     * asks it for its IntentFilter.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, TAG);
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();

    /**
     * Decide which screen to show (disclaimer, app usage, notifications or done).
     */
    private void updateScreen() {
        Context applicationContext = getApplicationContext();
        boolean disclaimerAccepted = permissionsUtility.isDisclaimerAccepted(applicationContext);
        boolean notificationPermissionGranted;
        /*
         * could have:
         * 1. is_notification_permission_mandatory false and notifications access permission set
         * 2. is_notification_permission_mandatory false and notifications access permission not set
         * 3. is_notification_permission_mandatory true
         */
        if(ParamStore.getInstance().getBooleanOrDefault(this, "is_notification_permission_mandatory", false)) {
            notificationPermissionGranted = permissionsUtility.isNotificationAccessGranted(applicationContext);
        } else {
            if (ParamStore.getInstance().getBooleanOrDefault(this, "notifications_access_permission", false)) {
                notificationPermissionGranted = true;
            } else {
                notificationPermissionGranted = permissionsUtility.isNotificationAccessGranted(applicationContext);
            }
        }
        // This result gates both the save-and-finish branch below and the final RESULT_OK.
        boolean locationOrAppUsagePermissionsAccepted = permissionsUtility.markStateChecked(applicationContext);
        boolean appUsageAccepted;
        /*
         * could have:
         * 1. is_app_usage_permission_mandatory true
         * 2. is_app_usage_permission_mandatory false and app usage permission is true
         * 3. is_app_usage_permission_mandatory false and app usage permission is false
         */
        if(ParamStore.getInstance().getBooleanOrDefault(this, "is_app_usage_permission_mandatory", true)) {
            appUsageAccepted = permissionsUtility.isPermissionCheckPassed(applicationContext);
        } else {
            if (ParamStore.getInstance().getBooleanOrDefault(this, "app_usage_permission", false)) {
                appUsageAccepted = true;
            } else {
                appUsageAccepted = permissionsUtility.isPermissionCheckPassed(applicationContext);
            }
        }

        boolean batteryOptimizationUnrestricted = permissionsUtility.isBatteryOptimizationAllowed(applicationContext);
        FieldDiagnosticLog.debug(TAG, "Battery Optimization Unrestricted" + batteryOptimizationUnrestricted);
        boolean notificationListenerEnabled = MeterSdk.isNotificationListenerEnabled(applicationContext);
        boolean installSourceIsAllowed = permissionsUtility.isAdvertisingAllowed(applicationContext);
        boolean notificationSourceIsAllowed = permissionsUtility.isAlwaysPermitted(applicationContext);
        // Notification access is satisfied either by the flag above or by the named listener
        // service being enabled.
        boolean notificationApi = notificationPermissionGranted || permissionsUtility.isNotificationListenerEnabled(this, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");
        // When MeterSdk's notification listener is off, notification access is not required (the
        // last term is true). When all checks pass, both acceptances are saved and the local flag
        // is forced true, so the routing below falls through to finish.
        if (locationOrAppUsagePermissionsAccepted &&
                disclaimerAccepted &&
                appUsageAccepted &&
                installSourceIsAllowed &&
                notificationSourceIsAllowed &&
                (!notificationListenerEnabled || notificationApi)) {
            permissionsUtility.setDisclaimerAccepted(this, true);
            permissionsUtility.setNotificationsAccepted(this, true);
            notificationPermissionGranted = true;
        } else if (notificationListenerEnabled && !notificationApi){
            permissionsUtility.setNotificationsAccepted(this, false);
        }
        // Screens are chosen in a fixed order: disclaimer, then usage access, then notification
        // access. The disclaimer fragment reference is dropped once the user is past it.
        if (!disclaimerAccepted) {
            setFragment(mDisclaimerFragment);
        } else if (!appUsageAccepted) {
            mDisclaimerFragment = null;
            setFragment(mAppUsageFragment);
        } else if (!notificationPermissionGranted) {
            mDisclaimerFragment = null;
            setFragment(mNotificationAccessFragment);
        } else {
            // appUsageAccepted is already true on this path; finishing also needs the
            // markStateChecked result, and without it the activity stays on the fragment already
            // shown.
            if (appUsageAccepted) {
                if (locationOrAppUsagePermissionsAccepted) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * handle back navigation by setting setResult(RESULT_CANCELED) so the caller knows it should exit
     */
    @Override
    public void onBackPressed() {
        try {
            FieldDiagnosticLog.debug(TAG, "onBackPressed");
            // The caller reads RESULT_CANCELED as a request to exit, and finishAffinity closes
            // every activity in this task with the same affinity.
            setResult(RESULT_CANCELED);
            finishAffinity();
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }

    /**
     * Initialize the activity.
     *
     * @param savedInstanceState the bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            FieldDiagnosticLog.debug(TAG, "onCreate");
            super.onCreate(savedInstanceState);

            CrashlyticsUtil.getInstance().registerTokenListener(this);

            setContentView(R.layout.activity_permissions);
            // Each fragment is created once per onCreate; updateScreen only picks among these
            // instances.
            mDisclaimerFragment = new DisclaimerFragment();
            mAppUsageFragment = new UsageAccessFragment();
            mNotificationAccessFragment = new NotificationAccessFragment();
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }

    /**
     * about to exit
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            FieldDiagnosticLog.debug(TAG, "onDestroy");
            // The application instance is null-checked before being told this activity went to the
            // background; onStop does the same.
            NielsenMobileApp nielsenMobileApp = NielsenMobileApp.getInstance();
            if (nielsenMobileApp != null) {
                nielsenMobileApp.notifyBackground(this);
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }

    /**
     * disclaimer was accepted
     */
    @Override
    public void onDisclaimerAccepted() {
        permissionsUtility.setDisclaimerAccepted(this, true);
        updateScreen();
    }

    /**
     * notification access was tapped in the Notification Access Screen
     */
    @Override
    public void onNotificationAccessAccepted() {
        // Order: cancel the reminder, save acceptance, reroute the screen (which may finish the
        // activity), then ask for a heartbeat tagged NLS_PERMISSION.
        Notificator.getInstance(getApplicationContext()).cancelNotificationAccessReminder();
        permissionsUtility.setNotificationsAccepted(this, true);
        updateScreen();
        HeartbeatUtil.getInstance().checkAndSendHeartbeatIfNeeded(this, HeartbeatUtil.HeartbeatReason.NLS_PERMISSION);
    }

    /**
     * user switched apps
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
            FieldDiagnosticLog.debug(TAG, "onPause");
            // Pairs with the registration in onResume; if that registration never happened, the
            // exception from unregistering is logged by the catch below.
            unregisterReceiver(meterSdkActivityReceiver);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }

    /**
     * the user has indicated that they do not want to allow the required permissions.
     * We instruct them how to change their settings.
     */
    public void onPermissionForeverDenied() {
        EulaUtil eulaUtil = EulaUtil.getInstance();
        // Not cancelable, so the user has to press the single button, which opens this app's
        // details page in system settings.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertTheme)).setMessage(eulaUtil.getEulaCharSequence(this, R.string.online_permission_forever_denied)).setPositiveButton(eulaUtil.getEulaCharSequence(this, R.string.go_to_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                settingsUtil.openAppDetailsSettings(PermissionsActivity.this);
            }
        }).setCancelable(false).create().show();
    }

    /**
     * permissions have been accepted, so the reminder is cancelled.
     */
    public void onPermissionsAccepted() {
        Notificator.getInstance(getApplicationContext()).cancelTurnPermissionsOnReminder();
    }

    /**
     * updates the fragments. This happens on initialization and also as each of the required checks are completed
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            FieldDiagnosticLog.debug(TAG, "onResume");
            // updateScreen may call finish, but the receiver is still registered after it and is
            // unregistered again in onPause.
            updateScreen();
            // On API level 33 and above, the overload that takes a flags argument is used.
            if (Build.VERSION.SDK_INT >= 33) {
                this.registerReceiver(meterSdkActivityReceiver, intentFilter, 2);
            } else {
                registerReceiver(meterSdkActivityReceiver, intentFilter);
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }

    /**
     * about to become visible
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }

    /**
     * stop the activity
     */
    @Override
    protected void onStop() {
        try {
            FieldDiagnosticLog.debug(TAG, "onStop");

            Context context = getApplicationContext();

            // Checks run in order of priority, and only the first failing one posts its reminder;
            // when none fails, the turn-permissions-on reminder is cancelled.
            if (!permissionsUtility.isAppUsagePermitted(context)) {
                Notificator.getInstance(context).notifyAppUsageSettings();
            } else if (MeterSdk.isNotificationListenerEnabled(context) && !permissionsUtility.isNotificationListenerEnabled(context, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService")) {
                Notificator.getInstance(context).notifyTurnNotificationAccessOnReminder();
            } else if (!permissionsUtility.markStateChecked(context)) {
                Notificator.getInstance(context).notifyTurnPermissionsOnReminder();
            } else if (!permissionsUtility.isAdvertisingAllowed(context)) {
                Notificator.getInstance(context).notifyTurnPermissionsOnReminder();
            } else if (!permissionsUtility.isAlwaysPermitted(context)) {
                Notificator.getInstance(context).notifyTurnPermissionsOnReminder();
            } else {
                Notificator.getInstance(context).cancelTurnPermissionsOnReminder();
            }
            // Reminders are posted before super.onStop, so a failure in them skips super.onStop
            // and the background notice, and the catch logs it.
            super.onStop();
            NielsenMobileApp nielsenMobileApp = NielsenMobileApp.getInstance();
            if (nielsenMobileApp != null) {
                nielsenMobileApp.notifyBackground(this);
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }
    }

    /**
     * Sets the fragment.
     *
     * @param fragment The fragment to set.
     */
    public void setFragment(Fragment fragment) {
        // Passing the fragment already shown does nothing, so repeated updateScreen calls do not
        // commit the same transaction again.
        if (!fragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            // The close transition is used only when leaving the disclaimer screen.
            if (mCurrentFragment != null && mCurrentFragment instanceof DisclaimerFragment) {
                // Show going back animation.
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            }
            mCurrentFragment = fragment;
            ft.commit();
        }
    }
}
