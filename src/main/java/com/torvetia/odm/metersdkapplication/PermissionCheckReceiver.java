/*
 * Drives location and Bluetooth reminder notifications from two alarm actions, and does any work
 * only while gateway_is_enabled is true and user_selected_market is "NO". The periodic check
 * action runs checkPermissionsStatus, which dismisses notifications whose condition has cleared,
 * and when a condition first appears sets the permission_notification flag and schedules a show
 * alarm; it then schedules the next check. The show action runs
 * checkPermissionsAndPostNotification, which clears that flag, posts one notification and
 * schedules the next show. The permission_notification flag in ParamStore is the state the two
 * paths share. When the gate is closed, the check cancels and dismisses everything and does not
 * schedule another check.
 */
package com.torvetia.odm.metersdkapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.PrefsHelper;

/**
 * Receives permission check periodic alarm and handles the logic to display
 * the permissions relevant notifications.
 */
public final class PermissionCheckReceiver extends BroadcastReceiver {
    private final String TAG = "NMS:PermissionCheckReceiver";
    private final String ON_RECEIVE = "onReceive, action: ";
    private final String CHECK_PERMISSION_AND_POST_NOTIFICATION = "checkPermissionsAndPostNotification";
    private final String SHOW_LOCATION_OFF = "showPermissionNotification - LOCATION_OFF";
    private final String SHOW_BT_OFF = "showPermissionNotification - BT_OFF";
    private final String CHECK_PERMISSION_STATUS = "checkPermissionsStatus";
    private final String CHECK_PERMISSION_STATUS_LOC_DISABLED = CHECK_PERMISSION_STATUS + " - Location disabled, setNextAlarmPermissionNotificationShow";
    private final String CHECK_PERMISSION_STATUS_BT_DISABLED = CHECK_PERMISSION_STATUS + " - Bluetooth disabled, setNextAlarmPermissionNotificationShow";
    private final String CHECK_PERMISSION_STATUS_DISMISS_LOC = CHECK_PERMISSION_STATUS + " - dismiss Location notification";
    private final String CHECK_PERMISSION_STATUS_DISMISS_BT = CHECK_PERMISSION_STATUS + " - dismiss Bluetooth notification";
    private final String CHECK_PERMISSION_STATUS_SET_NEXT_ALARM = CHECK_PERMISSION_STATUS + " - setNextAlarmPermissionCheck";
    private final String CHECK_PERMISSION_STATUS_DISMISS_ALL = CHECK_PERMISSION_STATUS + " - dismiss all notifications";

    /**
     * Trigger notification if appropriate permissions are declined
     * @param context
     */
    private void checkPermissionsAndPostNotification(Context context) {
        FieldDiagnosticLog.debug(TAG, CHECK_PERMISSION_AND_POST_NOTIFICATION);
        ParamStore paramStore = ParamStore.getInstance();
        Notificator notificator = Notificator.getInstance(context);
        final String market = PrefsHelper.getString(context, "user_selected_market", "");
        // compareTo(...) == 0 is a plain equality test. When this gate fails, nothing is posted
        // and no further show is scheduled from this path.
        if (paramStore.getBooleanOrDefault(context, "gateway_is_enabled", false) && market.compareTo("NO") == 0) {
            PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
            // The flag is cleared before posting, so a later status check that still finds a
            // problem is free to schedule another show.
            paramStore.setBooleanValue(context, "permission_notification", false);
            // Location wins: a missing permission or a disabled location service posts
            // LOCATION_OFF, and the Bluetooth case is looked at only when location is fine.
            if (!permissionsUtility.hasLocationPermissions(context) || !permissionsUtility.isLocationEnabled(context)) {
                FieldDiagnosticLog.debug(TAG, SHOW_LOCATION_OFF);
                notificator.showPermissionNotification(Notificator.NotificationType.LOCATION_OFF);
            } else if (!permissionsUtility.isBluetoothEnabled(context) && !permissionsUtility.isBluetoothPermitted(context)) {
                FieldDiagnosticLog.debug(TAG, SHOW_BT_OFF);
                notificator.showPermissionNotification(Notificator.NotificationType.BT_OFF);
            }
            // Runs even when neither notification was posted, so the show alarm keeps being
            // rescheduled while the gate is open.
            permissionsUtility.scheduleNextNotificationShow(context, PermissionCheckReceiver.class);
        }
    }

    /**
     * Perform periodic permission checks
     * @param context
     */
    private void checkPermissionsStatus(Context context)  {
        FieldDiagnosticLog.debug(TAG, CHECK_PERMISSION_STATUS);
        ParamStore paramStore = ParamStore.getInstance();
        PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
        Notificator notificator = Notificator.getInstance(context);
        final String market = PrefsHelper.getString(context, "user_selected_market", "");
        if (paramStore.getBooleanOrDefault(context, "gateway_is_enabled", false) && market.compareTo("NO") == 0) {
            // For example, permission granted but the location service switched off still takes
            // this branch.
            if (!permissionsUtility.hasLocationPermissions(context) || !permissionsUtility.isLocationEnabled(context)) {
                // When the flag is already set, a show is already scheduled, so this round does
                // not schedule it again.
                if (!paramStore.getBooleanOrDefault(context, "permission_notification", false)) {
                    paramStore.setBooleanValue(context, "permission_notification", true);
                    FieldDiagnosticLog.debug(TAG, CHECK_PERMISSION_STATUS_LOC_DISABLED);
                    permissionsUtility.scheduleNextNotificationShow(context, PermissionCheckReceiver.class);
                }
            } else {
                // Location is fine here, so its notification is dismissed on every check, whether
                // or not it was ever shown.
                FieldDiagnosticLog.debug(TAG, CHECK_PERMISSION_STATUS_DISMISS_LOC);
                notificator.dismissPermissionNotification(Notificator.NotificationType.LOCATION_OFF);
                if (!permissionsUtility.isBluetoothEnabled(context) && !permissionsUtility.isBluetoothPermitted(context)) {
                    if (!paramStore.getBooleanOrDefault(context, "permission_notification", false)) {
                        paramStore.setBooleanValue(context, "permission_notification", true);
                        FieldDiagnosticLog.debug(TAG, CHECK_PERMISSION_STATUS_BT_DISABLED);
                        permissionsUtility.scheduleNextNotificationShow(context, PermissionCheckReceiver.class);
                    }
                } else {
                    // Both conditions cleared: reset the flag, cancel the pending show alarm and
                    // remove the Bluetooth notification.
                    paramStore.setBooleanValue(context, "permission_notification", false);
                    permissionsUtility.cancelNotificationShow(context, PermissionCheckReceiver.class);
                    notificator.dismissPermissionNotification(Notificator.NotificationType.BT_OFF);
                    FieldDiagnosticLog.debug(TAG, CHECK_PERMISSION_STATUS_DISMISS_BT);
                }
            }
            FieldDiagnosticLog.debug(TAG, CHECK_PERMISSION_STATUS_SET_NEXT_ALARM);
            // The next check is scheduled only inside the gate; the else branch does not schedule
            // one, so checks stop until something else schedules them.
            permissionsUtility.scheduleNextPermissionCheck(context, PermissionCheckReceiver.class);
        } else {
            // Gate closed: clear the flag, cancel any pending show and dismiss both notifications.
            FieldDiagnosticLog.debug(TAG, CHECK_PERMISSION_STATUS_DISMISS_ALL);
            paramStore.setBooleanValue(context, "permission_notification", false);
            permissionsUtility.cancelNotificationShow(context, PermissionCheckReceiver.class);
            notificator.dismissPermissionNotification(Notificator.NotificationType.LOCATION_OFF);
            notificator.dismissPermissionNotification(Notificator.NotificationType.BT_OFF);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        FieldDiagnosticLog.debug(TAG, ON_RECEIVE + action);
        // Actions other than these two are only logged.
        if (action.equals("com.torvetia.PERMISSION_CHECK_ACTION")) {
            checkPermissionsStatus(context);
        } else if (action.equals("com.torvetia.NOTIFICATION_PERMISSIONS_SHOW_ACTION")) {
            checkPermissionsAndPostNotification(context);
        }
    }
}
