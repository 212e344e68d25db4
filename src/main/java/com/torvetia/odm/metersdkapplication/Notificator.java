package com.torvetia.odm.metersdkapplication;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.VpnComplianceUtil;
import app.events2.VpnStateEvent;
import app.home.OnboardingScreenFragment;
import app.login.LoginHelperFactory;
import app.login.MeterSdkWrapper;
import app.login.MeterUIInteractions.MeterStatus;
import app.meter.MeterSdk;
import app.meter.VpnController;
import app.nms.PanelistValidationUtil;
import app.util2.AppConfig;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;
import app.util2.FileUtility;
import app.util2.LocaleUtils;
import vpn.service.NamedThreadFactory;
import app.util2.NotificationUtil;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.Separators;
import app.util2.StateCallback;
import vpn.service.VpnInterface;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.odm.NielsenMobileMeter;
import com.torvetia.odm.utilities.NavigationUtil;

import eula.EulaUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nlsn.emm.vpn.service.ContextService;

/**
 * Notificator is the handler for the sticky notification and the reminder notifications.
 */
public class Notificator
{

    /**
     * Singleton, kept until stopNotificator clears it. getInstance builds it lazily together with
     * its handler. NotificationHandler also reads it directly in the DNS VPN cases to get the
     * context.
     */
    private static Notificator mInstance = null;

    /**
     * These ids are separate from STATE_TRANSITION_NOTIFICATION_ID, so the Bluetooth and location
     * alerts can sit in the status bar next to the persistent notification. showNotification and
     * dismissPermissionNotification cancel by these ids.
     */
    public static final int BT_OFF_NOTIFICATION_ID = 300500;
    public static final int LOCATION_OFF_NOTIFICATION_ID = 300600;

    // region Local Constants
    private static final String LOG_TAG = "NMS:Notificator";
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final boolean DEBUG = false;
    private static final String CONTEXT_NULL = "Context can't be null";

    private static final String CREATED_NEW_INSTANCE = "Created new instance";
    /**
     * Constant true, so onCreate and onDestroy always manage the watchdog thread as well as the
     * listener thread.
     */
    private final boolean NOTIFICATION_STICKY_WATCHDOG_ENABLED = true;
    private final String CREATE_CHANNEL_IF_NEEDED = "createChannelIfNeeded - locale: ";
    private final String CHANNEL_ID = " channelId: ";
    private final String CHANNEL_NAME = " channelName: ";
    private final String CREATE_CHANNEL = "createChannel - channelId: ";
    private final String UPDATE_CHANNEL = "updateChannelIfNeeded - channelId: ";
    private final String DELETE_CHANNEL = "deleteChannel - channelId: ";
    private final String RETRY_INTERVAL = "mNotificationRetryInterval = ";
    private final String UPDATE_RETRY_INTERVALS = "updateNotificationRetryIntervals";
    private final String ERROR_GETTING_RETRY_INTERVAL = "Error getting notificationRetryInterval from config, using default value: ";
    private final String STOP_NOTIFICATOR = "stopNotificator";
    private final String GET_PERSISTENT_NOTIFICATION = "getPersistentNotification - status: ";
    private final String CANCEL_NOTIFICATION = "cancelNotification - status: ";
    private final String CANCEL_SIGNIN_REMINDER = "cancelSignInReminder";
    private final String CANCEL_NEW_EULA_REMINDER = "cancelAcceptNewEulaReminder";
    private final String CANCEL_APP_USAGE_REMINDER = "cancelAppUsageReminder";
    private final String CANCEL_PERMISSIONS_REMINDER = "cancelTurnPermissionsOnReminder";
    private final String CANCEL_VPN_REMINDER = "cancelVPNDisconnectedReminder";
    private final String NOTIFY_ACTION_NEEDED = "notifyActionNeeded";
    private final String NOTIFY_UNREGISTERED = "notifyUnregistered";
    private final String NOTIFY_SIGNIN_REMINDER = "notifySignInReminder";
    private final String NOTIFY_SIGNIN_REMINDER_INTENT = "notifySignInReminder, intent: ";
    private final String NOTIFY_NEW_EULA_REMINDER = "notifyAcceptNewEulaReminder";
    private final String NOTIFY_APPUSAGE_SETTINGS = "notifyAppUsageSettings";
    private final String NOTIFY_PERMISSIONS_REMINDER = "notifyTurnPermissionsOnReminder";
    private final String NOTIFY_VPN_DISCONNECTED = "notifyVPNDisconnected";
    private final String NOTIFY_DNS_VPN_DISCONNECTED = "notifyDNSVPNDisconnected";
    private final String NOTIFY_DNS_VPN_CONNECTED = "notifyDNSVPNConnected";
    private final String HANDLE_VPN_DISCONNECTED = "handleVPNDisconnected";

    private final String NOTIFY_NOTIFICATION_ACCESS_REMINDER = "notifyTurnNotificationAccessOmReminder";
    private final String CANCEL_NOTIFICATION_ACCESS_REMINDER = "cancelNotificationAccessReminder";
    private final String IS_NOTIFICATION_ENABLED = "isNotificationEnabled - ";
    private final String NOTIFICATIONS_DISABLED_ITAM = "notificationsDisabledItam, countryId: ";
    private final String OKTA_HELPER_STR = ", oktaLoginHelper: ";



    // define message ids
    private static final int NOTIFY_ACCEPT_NEW_EULA_MSG = 101000;
    /**
     * Message what codes for NotificationHandler. Each code is paired with a NotificationType
     * ordinal in arg1, and the handler ignores a message whose arg1 type does not match its code.
     * Removing the pending messages of a code is how its reminder loop is stopped.
     */
    private static final int NOTIFY_TURN_USAGE_ON_MSG = 100900;
    private static final int NOTIFY_TURN_PERMISSIONS_ON_MSG = 101100;
    private static final int NOTIFY_SIGN_IN_REMINDER_MSG = 100800;
    private static final int NOTIFY_DNS_VPN_DISCONNECTED_MSG = 201100;
    private static final int NOTIFY_DNS_VPN_CONNECTED_MSG = 201200;

    private static final int NOTIFY_BLUETOOTH_OFF_MSG = 102100;
    private static final int NOTIFY_LOCATION_OFF_MSG = 102200;
    private static final int NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG = 101300;

    private static final int NOTIFY_VPN_DISCONNECTED_MSG = 101200;

    /**
     * Shared by the ACTION_NEEDED and UNREGISTERED loops. Removing this code, which
     * cancelNotification does on every call, stops both loops.
     */
    private static final int NOTIFY_STATE_TRANSITION_MSG = 100700;
    private final Separators commonSeps = Separators.getInstance();

    // LOCAL METHOD CALLS

    private void handleVPNDisconnected()
    {
        // This no-arg variant is used by the legacy VPN disconnected reminder loop. It launches
        // the activity only when the current VPN status both needs user action and requires a
        // restart, and does nothing when getVpnConfig returns null.
        VpnController.VpnStatus status = MeterSdk.getVpnConfig();
        if (status != null && status.isUserActionNeeded() && status.isRestartRequired())
        {
            handleVPNDisconnected(status);
        }
    }

    /**
     * Queues one sign-in reminder message with no intent. The handler shows it and keeps
     * re-posting it at the sign-in retry interval until cancelSignInReminder removes it. Returns
     * without queuing when notificationsDisabledItam is true, which also clears queued reminders,
     * or when sign_in_notification_enabled is false.
     */
    public void notifySignInReminder()
    {
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_SIGNIN_REMINDER);
        if (notificationsDisabledItam())
        {
            return;
        }
        NotificationType type = NotificationType.SIGN_IN_REMINDER;
        if (!isNotificationEnabled(type))
        {
            return;
        }
        // arg1 carries the type's ordinal. NotificationHandler turns it back into a type with
        // NotificationType.values()[arg1] and checks it against the message code.
        Message message = Message.obtain(mNotificationHandler, NOTIFY_SIGN_IN_REMINDER_MSG);
        message.arg1 = type.ordinal();
        mNotificationHandler.sendMessage(message);
    }
    /**
     * Create a notification to inform the user that push message contained in FCM is
     * received.
     */
    void sendNotification(RemoteMessage.Notification notification, String log) {
        // Forwards the push notification's title, body and link to the overload below;
        // notification must be non-null.
        sendNotification(notification.getTitle(), notification.getBody(), notification.getLink(), log);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody  FCM message body received.
     * @param link         FCM link received.
     * @param log          text stored as the notification body extra when there is no link
     */
    void sendNotification(String messageTitle, String messageBody, Uri link, String log) {
        // Without a NotificationManager nothing is built or posted. The field is set once in the
        // constructor from the system service.
        if (mNotificationManager != null) {

            final Intent intent;

            // if a link is present in FCM message (NOTIFICATIONS) to append the the notification message
            // intent is link that is received from the NOTIFICATIONS message in fcm
            if (link != null) {
                // With a link, tapping opens a view intent for that link built by NavigationUtil,
                // and the log text is not attached anywhere.
                intent = NavigationUtil.getInstance().createViewIntent(mContext,link);
            }
            else
            {
                // Without a link, tapping opens the default activity on its notifications screen.
                // CLEAR_TOP drops activities above an existing instance, and the extras mark the
                // launch as coming from a notification and carry the log text as the body.
                intent =  new Intent(mContext, NielsenMobileMeter.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("target_screen",OnboardingScreenFragment.OnboardingScreen.NOTIFICATIONS_SCREEN.toString());
                intent.putExtra("from_notification",true);
                intent.putExtra("notification_body", log);
            }
            // Android 12 and later require an explicit mutability flag on the pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

            // An empty or null body is passed through unchanged because there is nothing to parse.
            // Any other body is parsed as HTML, so tags become styled text; for example
            // "<b>Hi</b>" shows a bold "Hi".
            CharSequence bigText = (TextUtils.isEmpty(messageBody)) ? messageBody : Html.fromHtml(messageBody);
            // UNKNOWN has id 0, which maps to the shared compliance channel. The builder creates
            // or refreshes that channel before the notification is built.
            Notification notification = createNielsenNotification(NotificationType.UNKNOWN,
                    messageTitle,
                    bigText, pendingIntent);

            // Posted under id 0, apart from the persistent id and the alert ids. Each new push
            // message replaces the previous push notification but leaves the others alone.
            mNotificationManager.notify(0, notification );
        }
    }

    /**
     * Brings the meter activity to the front when the VPN got disconnected,
     * unless the VPN status asks not to.
     */
    private void handleVPNDisconnected(VpnController.VpnStatus status)
    {
        // Brings up the meter activity from a non-Activity context; the VPN status can suppress
        // this through skipActivityLaunch.
        Log.d(LOG_TAG, HANDLE_VPN_DISCONNECTED);
        if (!status.skipActivityLaunch)
        {
            Intent intent = new Intent(mContext, NielsenMobileMeterActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context.
            // CLEAR_TOP brings an existing instance forward instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AndroidConstants.getInstance().startActivity(mContext, intent);
        }
    }
// END REGION

    // REGION LOCAL + CALLBACKS + THREADS

    public enum NotificationType {
        /**
         * Each constant carries a display name and a priority in which a smaller number wins.
         * showNotification suppresses a new compliance prompt whose number is larger than the
         * number of the prompt on screen. For example, ACCEPT_NEW_EULA (1) on screen blocks
         * SIGN_IN_REMINDER (8), while VPN_DISCONNECTED (2) replaces APP_USAGE_TURN_ON_REMINDER
         * (3). The id comes from declaration order, not from this number.
         */
        UNKNOWN("unknown", 11),
        ACTIVE("active", 10),
        ACTION_NEEDED("action_needed", 7),
        UNREGISTERED("unregistered", 9),
        METER_UPDATE("meter_update", 6),
        SIGN_IN_REMINDER("sign_in_reminder", 8),
        APP_USAGE_TURN_ON_REMINDER("app_usage_on_reminder", 3),
        ACCEPT_NEW_EULA("accept_new_eula", 1),
        TURN_PERMISSIONS_ON_REMINDER("app_permission_on_reminder", 5),
        NOTIFICATION_ACCESS_TURN_ON_REMINDER("notification_access_on_reminder",4),
        BT_OFF("bt_off", 12),
        LOCATION_OFF("location_off", 13),
        VPN_DISCONNECTED("vpnDisconnected", 2);

        private final String name;
        private final int id;
        private final int priority;

        /**
         * moveTypeName becomes the string returned by toString. showNotification and
         * dismissPermissionNotification compare these strings ignoring case, and the names are all
         * different.
         */
        NotificationType(String moveTypeName, int p_priority) {
            name = moveTypeName;
            // Takes the next value of the outer static counter, so ids run from 0 to 12 in
            // declaration order and equal the ordinals. UNKNOWN is 0, and VPN_DISCONNECTED,
            // declared last, is 12. The channel arrays are sized from VPN_DISCONNECTED's id, so a
            // constant added after it would index past their end.
            id = ID++;
            priority = p_priority;
        }

        /**
         * Index of the type's slot in the four channel arrays.
         */
        static int idOf(NotificationType type) {
            return type.id;
        }

        public int getId() {
            return id;
        }

        /**
         * A smaller value means more important in the replacement rule in showNotification.
         */
        public int getPriority() {
            return priority;
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Context passed to the first getInstance call; later calls with other contexts do not replace
     * it. Used throughout for system services, strings, parameters and intents.
     */
    private Context mContext = null;

    // Channel Params
    private final String mChannelIdArray[] = new String[NotificationType.idOf(NotificationType.VPN_DISCONNECTED) + 1];
    /**
     * These four arrays hold one slot per NotificationType id, 13 in all. The constructor gives
     * slots 0 to 11 the shared compliance channel at IMPORTANCE_LOW, and slot 12
     * (VPN_DISCONNECTED) the alerts channel at IMPORTANCE_MAX.
     */
    private final int mChannelNameIdArray[] = new int[NotificationType.idOf(NotificationType.VPN_DISCONNECTED) + 1];
    private final int mChannelDescriptionIdArray[] = new int[NotificationType.idOf(NotificationType.VPN_DISCONNECTED) + 1];
    private final int mChannelImportanceArray[] = new int[NotificationType.idOf(NotificationType.VPN_DISCONNECTED) + 1];


    // Notification Managers
    private NotificationManager mNotificationManager = null;
    private NotificationManagerCompat mNotificationManagerCompat = null;

    //  Notification Overarching Parameters
    public final int STATE_TRANSITION_NOTIFICATION_ID = 200500;
    /**
     * Positions in mNotificationRetryIntervalArray, which follows the order of AppConfig's
     * notificationRetryIntervalKeys. Index 0 is the fallback that getNotificationRetryInterval
     * returns for any negative entry. The handler's indices reach 7, so the key list must have at
     * least eight entries.
     */
    private final int NOTIFICATION_RETRY_INTERVAL_INDEX = 0;
    private final int NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL_INDEX = 1;
    private final int NOTIFICATION_SIGN_IN_RETRY_INTERVAL_INDEX = 2;
    private final int NOTIFICATION_NEW_EULA_RETRY_INTERVAL_INDEX = 3;
    private final int NOTIFICATION_APP_USAGE_RETRY_INTERVAL_INDEX = 4;
    private final int NOTIFICATION_PERMISSIONS_RETRY_INTERVAL_INDEX = 5;
    private final int NOTIFICATION_NOTIFICATION_ACCESS_RETRY_INTERVAL_INDEX = 6;
    private final int NOTIFICATION_VPN_DISCONNECTED_EXTERNAL_RETRY_INDEX = 7;
    private final int NOTIFICATION_DNS_VPN_CONNECTED_INDEX = 8;

    //Instance variables
    private final long mNotificationRetryIntervalArray[] = new long[AppConfig.getInstance().notificationRetryIntervalKeys.length];
    /**
     * Used for index 0 only, when its configured value is zero or negative. The other indices keep
     * their raw configured values.
     */
    private final long NOTIFICATION_RETRY_INTERVAL_DEFAULT = 86400000L; // 24 hours

    /**
     * Created by getInstance right after the constructor returns, so it is null while the
     * constructor runs. The cancel methods check it for null; the notify methods assume it is set.
     */
    private NotificationHandler mNotificationHandler = null;

    /**
     * Last status passed to cancelNotification or getPersistentNotification. The parameter
     * listener re-evaluates with it, and showNotification uses it to choose between the active
     * text and the service-stopped text when compliance prompts are switched off.
     */
    private MeterStatus mLastKnownStatus = MeterStatus.UNKNOWN;

    /**
     * Registered with ParamStore in the constructor. It reloads the retry intervals on interval
     * key changes, re-evaluates the persistent notification when a notification toggle changes,
     * and clears the Bluetooth and location alerts when the gateway gets enabled.
     */
    private class NotificatortMeterSdkParamChangeListener implements StateCallback {
        private static final String LOG_TAG = "NMS:NotificatortMeterSdkParamChangeListener";

        @Override
        public String getName() {
            return "NMS:NotificatortMeterSdkParamChangeListener";
        }
        @Override
        public void onError(String error) {
        }
        @Override
        public void onChanged(String name) {
            // A null or empty name carries no key to match, so it is ignored.
            if ((name == null) || name.isEmpty()) {
                return;
            }

            // A changed retry key reloads every interval, not just the changed one. Delayed
            // messages already queued keep their old delay; only their re-posts pick up the new
            // values.
            if(isChanged(name))
            {
                updateNotificationRetryIntervals();
            }
            // The seven listed keys switch compliance prompts or single reminder types on or off,
            // so they fall through to cancelNotification below. Every other key returns here after
            // the gateway check.
            if (!"compliance_prompts".equals(name) &&
                    !"sign_in_notification_enabled".equals(name) &&
                    !"new_eula_notification_enabled".equals(name) &&
                    !"app_usage_notification_enabled".equals(name) &&
                    !"permissions_notification_enabled".equals(name) &&
                    !"notification_access_notification_enabled".equals(name) &&
                    !"vpn_disconnect_notification_enabled".equals(name)
                    ) {
                // Only an enabled gateway dismisses both alerts; turning the gateway off leaves
                // them as they are.
                if ("gateway_is_enabled".equals(name)) {
                    final boolean gatewayIsEnabled = ParamStore.getInstance().getBooleanOrDefault(mContext,"gateway_is_enabled",false);
                    if(gatewayIsEnabled)
                    {
                        Notificator.this.dismissPermissionNotification(NotificationType.BT_OFF);
                        Notificator.this.dismissPermissionNotification(NotificationType.LOCATION_OFF);
                        return;
                    }
                }
                return;
            }
            // Rebuilds the persistent notification for the last known status, so a toggle takes
            // effect at once. This also clears mCompliancePrompt, so the new choice is not blocked
            // by the previous prompt's priority.
            cancelNotification(mLastKnownStatus);
        }

        /**
         * True when param equals any configured retry interval key. Uses a linear scan with an
         * exact, case-sensitive match.
         */
        private boolean isChanged(final String param)
        {
            AppConfig meterSdkNames = AppConfig.getInstance();
            int length = meterSdkNames.notificationRetryIntervalKeys.length;
            for(int i = 0; i < length; i++)
            {
                if(meterSdkNames.notificationRetryIntervalKeys[i].equals(param))
                {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Parameter store for every setting read in this class, and the store the listener is
     * registered with. Field initializers run before the constructor body, which the interval load
     * in the constructor relies on.
     */
    private ParamStore meterSdkParams = ParamStore.getInstance();
    private EulaUtil eulaUtil = EulaUtil.getInstance();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
    private final NotificationUtil notificationUtil = NotificationUtil.getInstance();

    /**
     * Compliance prompt last posted by showNotification, or null. Its priority decides whether a
     * later prompt may replace it. cancelNotification clears it and notificationAlreadyExists
     * restores it.
     */
    private NotificationType mCompliancePrompt;

    /**
     * Value of compliance_prompts seen by the previous showNotification call, or by the
     * constructor. Comparing it with the current value detects the switch from on to off.
     */
    private boolean mCompliancePromptsOn;

    private NotificatortMeterSdkParamChangeListener mNotificatortMeterSdkParamChangeListener;
// END REGION

    // file local

    class NotificationManagerStickyWatchdogRunnable implements Runnable {
        public final String TAG = "NMS:Notificator:Runnable";
        private final String STATUS_BAR_NOTIFICATIONS = "statusBarNotifications total: ";
        private final String MAKE_STICKY_AGAIN = "We need to show sticky again - so restarting MainForegroundService";
        private final String STATUS_BAR_NOTIFICATIONS_MORE_THAN_ZERO = "Status bar notifications more than 0 for the first time since last attempt to show sticky from settings change";
        /**
         * Loop flag. onCreate sets it true before starting the thread, and onCreate or onDestroy
         * set it false. The loop sees the change at its next check, after up to 3 seconds of
         * sleep.
         */
        boolean running;
        /**
         * Set the first time this app's notification count goes above zero after the last restore.
         * Together with the disabled flag, it keeps the watchdog from restoring before anything
         * has been seen.
         */
        private boolean moreThanZeroNotificationsSinceLastAttemptToShowSticky = false;
        private final MeterSdkWrapper meterSdkWrapper;

        /**
         * The wrapper is used only to reset the meter when the foreground service is not running
         * at restore time.
         */
        NotificationManagerStickyWatchdogRunnable(MeterSdkWrapper meterSdkWrapper) {
            this.meterSdkWrapper = meterSdkWrapper;
        }

        /**
         * Polls every 3 seconds while running. When none of this app's notifications are left
         * after some were seen, or after notifications were disabled and enabled again, it brings
         * the persistent notification back; otherwise it checks notification access. Any
         * exception, including an interrupted sleep, is logged and ends the loop.
         */
        @Override
        public void run() {
            try {
                FieldDiagnosticLog.debug(TAG, "onStart");
                Map<String, List<StatusBarNotification>> notificationsByPackageWithoutSticky = new HashMap<>();
                StatusBarNotification[] statusBarNotifications;
                int countNotifications;

                while (this.running) {

                    // When the notification listener is enabled both in MeterSdk and in the system
                    // settings, the listener's per-package map is used. Otherwise the
                    // NotificationManager's own list of this app's active notifications is used.
                    if(MeterSdk.isNotificationListenerEnabled(mContext)&&
                            PermissionsUtility.getInstance().isNotificationListenerEnabled(mContext,
                                    "nielsen.metersdk.meters.media.session.MeterNotificationListenerService"))
                    {
                        // Removes this package's entry from the returned map and uses it. A
                        // missing entry counts as no notifications.
                        List list = (List) notificationUtil.getActiveNotificationsByPackage().remove("com.torvetia.odm");
                        if(list != null)
                        {
                            statusBarNotifications = (StatusBarNotification[]) list.toArray(new StatusBarNotification[list.size()]);
                        }
                        else
                        {
                            statusBarNotifications = null;
                        }
                    }
                    else
                    {
                        statusBarNotifications = mNotificationManager.getActiveNotifications();
                    }



                    // A null array counts as zero notifications.
                    countNotifications = statusBarNotifications != null ? statusBarNotifications.length : 0;

                    // Set on the first non-zero count and cleared only by a restore below, so the
                    // log line appears once per cycle.
                    if(countNotifications > 0 && !this.moreThanZeroNotificationsSinceLastAttemptToShowSticky)
                    {
                        FieldDiagnosticLog.debug(TAG, STATUS_BAR_NOTIFICATIONS_MORE_THAN_ZERO);
                        this.moreThanZeroNotificationsSinceLastAttemptToShowSticky = true;
                    }

                    // Restore the sticky notification once it is gone from the status bar
                    synchronized (Notificator.this) {
                        // Restores only when nothing of this app is showing, notifications are
                        // enabled, and either they were disabled at some point or a notification
                        // was seen since the last restore. Example: the sticky notification is
                        // shown (count 1, flag set), the user swipes it away (count 0), and the
                        // next poll restores it. Right after a restore both flags are false, so an
                        // empty status bar alone does not trigger another restore.
                        if ((countNotifications == 0) && mAreNotificationsEnabled &&
                                (wereNotificationsDisabledSinceLastAttemptToShowSticky || this.moreThanZeroNotificationsSinceLastAttemptToShowSticky)) {
                            FieldDiagnosticLog.debug(TAG, MAKE_STICKY_AGAIN);
                            // Both flags are reset first, so each disappearance triggers one
                            // restore attempt.
                            wereNotificationsDisabledSinceLastAttemptToShowSticky = false;
                            this.moreThanZeroNotificationsSinceLastAttemptToShowSticky = false;
                            // This local shadows the runnable's loop flag. It holds whether the
                            // foreground service is running, not whether the loop continues.
                            boolean running = MeterSdk.isServiceRunning(mContext,"com.torvetia.odm.metersdkapplication.MainForegroundService");
                            FieldDiagnosticLog.debug(TAG, "isMainForegroundServiceRunning: " + running);

                            // If the service runs, a broadcast asks it to post the persistent
                            // notification again. Otherwise the meter is reset through the
                            // wrapper.
                            if (running)
                            {
                                mContext.sendBroadcast(new Intent("com.torvetia.intent.RESTORE_PERSISTENT_NOTIFICATION"));
                            }
                            else
                            {
                                meterSdkWrapper.resetMeter();
                            }
                        } else
                        {

                            // Reached on every poll that does not restore.
                            final  boolean isNotificationAccessGranted = permissionsUtility.isNotificationAccessGranted(mContext);
                            Log.i(TAG, "run: isNotificationAccessGranted - " + isNotificationAccessGranted);

                            if(!isNotificationAccessGranted)
                            {
                                final boolean isNotificationListenerEnabled = MeterSdk.isNotificationListenerEnabled(mContext);
                                final boolean isNotificationAccessSettingsEnabled = permissionsUtility.isNotificationListenerEnabled(mContext,
                                        "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");

                                // While the listener is enabled in MeterSdk but not in settings
                                // and access is not granted, cancelNotification re-evaluates with
                                // the notification-access status, every 3 seconds for as long as
                                // this holds.
                                if(isNotificationListenerEnabled && !isNotificationAccessSettingsEnabled)
                                {
                                    Notificator.this.cancelNotification(MeterStatus.ACTION_NEEDED_FROM_NOTIFICATION_ACCESS);
                                }
                            }
                        }
                    }

                    // Interval between polls. It is also the longest time it takes to notice that
                    // running became false.
                    Thread.sleep(3 * 1000); // Sleep for 3 seconds
                }
                FieldDiagnosticLog.debug(TAG, "onStop");
            } catch (Exception e) {
                FieldDiagnosticLog.error(TAG, "Exception", e);
            }
        }
    }

    /**
     * Last value from NotificationManager.areNotificationsEnabled. The blocking listener thread
     * writes it every 500 ms and the watchdog reads it, both under the Notificator monitor.
     */
    private boolean mAreNotificationsEnabled;
    /**
     * Set by the blocking listener while notifications are off and cleared by the watchdog when it
     * restores. It lets the watchdog restore after the user turns notifications back on, even if
     * nothing was seen in between.
     */
    private boolean wereNotificationsDisabledSinceLastAttemptToShowSticky = false;
    /**
     * Current watchdog runnable and thread. onCreate replaces them; onDestroy stops the runnable
     * and drops the thread reference.
     */
    private  NotificationManagerStickyWatchdogRunnable runnable;
    private  Thread thread = null;

    /**
     * Polls every 500 ms whether the app may post notifications, mirrors the result into the
     * are_notifications_enabled parameter, and flags a disabled state for the watchdog.
     */
    class NotificationBlockingListenerRunnable implements Runnable {
        public final String TAG = "NMS:Notificator:NotificationBlockingListenerRunnable";
        private final String ARE_NOTIFICATIONS_ENABLED = "areNotificationsEnabled: ";
        private final String APP_NOTIFICATIONS_WERE_DISABLED = "App notifications were disabled";
        boolean running;

        NotificationBlockingListenerRunnable() {

        }

        @Override
        public void run() {
            try {
                while (this.running) {
                    // Locked on the Notificator, so the watchdog never reads the enabled value and
                    // the disabled flag between the two updates.
                    synchronized (Notificator.this) {
                        mAreNotificationsEnabled = true;
                        mAreNotificationsEnabled = mNotificationManager.areNotificationsEnabled();
                        // Writes the parameter only when the stored value differs, so a stable
                        // state causes no writes.
                        if (mAreNotificationsEnabled != meterSdkParams.getBoolean(mContext, "are_notifications_enabled")) {
                            meterSdkParams.setBooleanValue(mContext, "are_notifications_enabled", mAreNotificationsEnabled);
                        }
                        // Set once per disabled period; the watchdog clears it at its next
                        // restore.
                        if (!mAreNotificationsEnabled && !wereNotificationsDisabledSinceLastAttemptToShowSticky) {
                            FieldDiagnosticLog.debug(TAG, APP_NOTIFICATIONS_WERE_DISABLED);
                            wereNotificationsDisabledSinceLastAttemptToShowSticky = true;
                        }
                    }

                    // Poll period, and also the delay before a stop request is seen.
                    Thread.sleep(500); // Sleep for half a second
                }
                FieldDiagnosticLog.debug(TAG, "onStop");
            } catch (Exception e) {
                FieldDiagnosticLog.error(TAG, "Exception", e);
            }
        }
    }

    /**
     * Blocking listener runnable and its thread. onCreate replaces them and onDestroy stops them.
     */
    private NotificationBlockingListenerRunnable mListenerRunnable;
    private  Thread mListenerThread = null;

    // endregion

    // REGION CONSTRUCTION ==========================================================================

    // Next id handed out to a NotificationType
    private static int ID;

    /**
     * Only getInstance constructs, and it sets the handler afterwards. mContext is assigned first
     * because the interval load and every lookup below need it.
     */
    private Notificator(Context context) {
        mContext = context;

        // Intervals are loaded before any reminder can be queued; the handler does not exist yet
        // at this point.
        updateNotificationRetryIntervals();

        // Both managers come from the stored context. mNotificationManager may be null, which the
        // channel and post paths check.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManagerCompat = NotificationManagerCompat.from(mContext);

        // The loop stops one short of the end (length 13, slots 0 to 11), leaving slot 12 for the
        // alerts channel set below. The variable named description holds the shared channel id
        // string.
        int channelIdLength = mChannelIdArray.length;
        String description = mContext.getString(R.string.compliance_channel_id);

        for(int i = 0; i < channelIdLength - 1; i++) {
            mChannelIdArray[i] = description;
            mChannelNameIdArray[i] = R.string.compliance_channel_name;
            mChannelDescriptionIdArray[i] = R.string.compliance_channel_description;
            mChannelImportanceArray[i] = NotificationManager.IMPORTANCE_LOW;
        }

        // VPN_DISCONNECTED, id 12, gets its own channel at IMPORTANCE_MAX, while all the other
        // types stay on the low-importance shared channel.
        mChannelIdArray[NotificationType.idOf(NotificationType.VPN_DISCONNECTED)] = mContext.getString(R.string.compliance_alerts_channel_id);
        mChannelNameIdArray[NotificationType.idOf(NotificationType.VPN_DISCONNECTED)] = R.string.compliance_alerts_channel_name;
        mChannelDescriptionIdArray[NotificationType.idOf(NotificationType.VPN_DISCONNECTED)] = R.string.compliance_alerts_channel_description;
        mChannelImportanceArray[NotificationType.idOf(NotificationType.VPN_DISCONNECTED)] = NotificationManager.IMPORTANCE_MAX;

        // Removes a channel left under the old default id. deleteChannel logs failures and does
        // not throw them.
        if(mNotificationManager != null){

            // Remove the old default channel if it still exists
            String channelName = mContext.getString(R.string.branches_default_channel_id);

            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelName);
            if(channel != null)
            {
                deleteChannel(mNotificationManager, channelName);
            }

        }

        // From here on, parameter changes call back into this instance, even before getInstance
        // has set the handler. Every path reachable from the listener checks the handler for null
        // before using it.
        mNotificatortMeterSdkParamChangeListener = new NotificatortMeterSdkParamChangeListener();
        meterSdkParams.addListener(mNotificatortMeterSdkParamChangeListener);

        // Seeds the on/off state that showNotification compares against. The parameter defaults to
        // true.
        mCompliancePromptsOn = meterSdkParams.getBooleanOrDefault(mContext, "compliance_prompts", true);
    } // END CONSTRUCTION

    /**
     * Removes pending messages of eight kinds. Notification access, Bluetooth and location
     * messages stay queued. Called whenever notificationsDisabledItam returns true.
     */
    private void clearHandlerMessages() {
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_STATE_TRANSITION_MSG);
            mNotificationHandler.removeMessages(NOTIFY_SIGN_IN_REMINDER_MSG);
            mNotificationHandler.removeMessages(NOTIFY_TURN_USAGE_ON_MSG);
            mNotificationHandler.removeMessages(NOTIFY_ACCEPT_NEW_EULA_MSG);
            mNotificationHandler.removeMessages(NOTIFY_TURN_PERMISSIONS_ON_MSG);
            mNotificationHandler.removeMessages(NOTIFY_VPN_DISCONNECTED_MSG);
            mNotificationHandler.removeMessages(NOTIFY_DNS_VPN_CONNECTED_MSG);
            mNotificationHandler.removeMessages(NOTIFY_DNS_VPN_DISCONNECTED_MSG);

        }
    }

    /**
     * Creates and registers a notification channel with the importance configured for the given index.
     * @param index index into the channel arrays
     * @param channelId id of the channel
     * @param name name of the channel
     * @param description description of the channel
     */
    private void createChannel(final NotificationManager notificationManager,
                               final int index,
                               final String channelId,
                               final CharSequence name,
                               final String description)
    {
        // Importance is taken from mChannelImportanceArray[index], so index must be the slot that
        // channelId belongs to.
        FieldDiagnosticLog.debug(LOG_TAG, CREATE_CHANNEL + channelId);
        NotificationChannel channel = new NotificationChannel( channelId,
                name,
                mChannelImportanceArray[index]);


        // Configure the notification channel
        channel.setDescription(description);
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Creates the channel when it does not exist. Deletes and recreates it when its stored name or
     * description differs from the current strings. Otherwise leaves it unchanged, and does
     * nothing at all without a NotificationManager.
     */
    private void  createChannelIfNeeded(final int index,
                                        final String channelId,
                                        final int nameResId,
                                        final int descriptionResId) {


        if (mNotificationManager != null) {
            // The locale is only written to the log.
            Locale locale = LocaleUtils.getInstance().getCurrentLocale(mContext);

            // Name and description are resolved through EulaUtil by resource id, so both ids must
            // be valid string resources.
            CharSequence channelName = eulaUtil.getEulaString(mContext,nameResId);
            String channelDescription = eulaUtil.getEulaString(mContext,descriptionResId);

            FieldDiagnosticLog.debug(LOG_TAG, CREATE_CHANNEL_IF_NEEDED+locale+CHANNEL_ID+channelId+CHANNEL_NAME+ channelName);
            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
            if(channel == null)
            {
                createChannel(mNotificationManager, index, channelId, channelName, channelDescription);
            }
            else  if(channel.getName()==null || channel.getName().toString().compareTo(channelName.toString())!= 0||
                    channel.getDescription()==null|| channel.getDescription().compareTo(channelDescription.toString())!= 0){
                // Example: a channel stored with the name "Alerts" while the resource now gives
                // "Alertes" fails the comparison, so it is deleted and created again with the new
                // text and the slot's importance. A null stored name or description also forces
                // recreation.
                deleteChannel(mNotificationManager, channelId);
                createChannel(mNotificationManager, index, channelId, channelName, channelDescription);
            }
        }
    }

    /**
     * Wraps deleteNotificationChannel so a failure is logged instead of thrown, letting callers go
     * on to create the channel.
     */
    private void deleteChannel(final NotificationManager notificationManager,
                               final String channelId) {
        FieldDiagnosticLog.debug(LOG_TAG, DELETE_CHANNEL + channelId);
        try {
            notificationManager.deleteNotificationChannel(channelId);
        } catch (Exception e) {
            FieldDiagnosticLog.error(LOG_TAG, DELETE_CHANNEL + channelId, e);
        }
    }

    /**
     * Builds the DNS VPN connected message tagged with ACTIVE, the type the handler expects for
     * this code.
     */
    private static Message getDnsVpnConnectedMessage(final Notificator.NotificationHandler notificationHandler) {
        Message message = Message.obtain(notificationHandler, Notificator.NOTIFY_DNS_VPN_CONNECTED_MSG);
        message.arg1 = NotificationType.ACTIVE.ordinal();
        return message;
    }


    /**
     * Tagged VPN_DISCONNECTED, the same type as the legacy disconnected message; only the what
     * code tells the two apart.
     */
    private static Message getDnsVpnDisconnectedMessage(final Notificator.NotificationHandler notificationHandler) {
        Message message = Message.obtain(notificationHandler, Notificator.NOTIFY_DNS_VPN_DISCONNECTED_MSG);
        message.arg1 = NotificationType.VPN_DISCONNECTED.ordinal();
        return message;
    }

    /**
     * Picks the text for the EULA reminder: the newer EULA message resource when hasAcceptedEula
     * is true, otherwise the base message. Both strings are loaded before the check.
     */
    private CharSequence getEulaMessage()
    {
        CharSequence message = eulaUtil.getEulaCharSequence(mContext, R.string.eula_message_message);
        if (eulaUtil.hasAcceptedEula(mContext))
        {
            CharSequence newEula = eulaUtil.getEulaCharSequence(mContext, R.string.eula_seven_message_message);
            return newEula;
        }
        else
        {
            return message;
        }
    }
    /**
     * Gets an instance of the running notificator class.
     *
     * @param context
     *
     * @return Returns an instance of the running notificator class.
     */
    public static synchronized Notificator getInstance(Context context)
    {
        // The method is synchronized on the class, so concurrent first calls create only one
        // instance.
        FieldDiagnosticLog.debug("NMS:Notificator", "getInstance");
        // A null context is rejected even when an instance already exists.
        if (context == null) {
            throw new NullPointerException(CONTEXT_NULL);
        }

        if (mInstance == null) {
            FieldDiagnosticLog.debug(LOG_TAG, CREATED_NEW_INSTANCE);
            mInstance = new Notificator(context);
            // The handler is created on the calling thread. The no-arg Handler constructor binds
            // to that thread's Looper, so the first call must come from a thread that has one, and
            // every handleMessage then runs on that thread.
            mInstance.mNotificationHandler = new NotificationHandler(mInstance);
        }
        return mInstance;
    }

    /**
     * Legacy VPN disconnected message, used by notifyVpnDisconnected and by the handler to re-post
     * itself.
     */
    private static Message getVpnDisconnectedMessage(final Notificator.NotificationHandler notificationHandler) {
        Message message = Message.obtain(notificationHandler, Notificator.NOTIFY_VPN_DISCONNECTED_MSG);
        message.arg1 = NotificationType.VPN_DISCONNECTED.ordinal();
            return message;
    }

    /**
     * Every type except ACTIVE and UNREGISTERED counts, including UNKNOWN, ACTION_NEEDED and the
     * Bluetooth and location alerts. All of them take part in the priority rule and are held back
     * while compliance prompts are off.
     */
    private boolean isCompliancePrompt(NotificationType type)
    {
            return type != NotificationType.ACTIVE && type != NotificationType.UNREGISTERED;
    }



    // REGION PRIVATE METHODS
    private static boolean isDnsVpnActive() {
        // Reads the vpn_type preference from the app context. A missing value defaults to
        // LegacyVPN, so only an explicit DNSVPN makes this true.
        return FileUtility.getStringPref(ContextService.INSTANCE.requireAppContext(), "vpn_type", "LegacyVPN").equals("DNSVPN");

    }
    /**
     * Also true for the default, so a device without the preference counts as legacy. Any value
     * other than the two known ones makes both checks false.
     */
    private static boolean isLegacyVpnType() {
        return FileUtility.getStringPref(ContextService.INSTANCE.requireAppContext(), "vpn_type", "LegacyVPN").equals("LegacyVPN");

    }

    /**
     * Checks if the notification is allowed by reading it off the meterSdkParams
     *
     * @param type The Notification we want to check
     */
    private boolean isNotificationEnabled(NotificationType type) {
        // Types with no case, or a case with only break (UNKNOWN, ACTIVE, UNREGISTERED,
        // METER_UPDATE, BT_OFF, LOCATION_OFF), return false, so a caller that gates on this never
        // shows them. Every other type reads its own parameter, which defaults to true when unset.
        boolean result = false;
        switch (type) {
            case ACTIVE:
                break;
            case ACTION_NEEDED:
                result = meterSdkParams.getBooleanOrDefault(mContext, "action_needed_notification_enabled", true);
                break;
            case UNREGISTERED:
                break;
            case METER_UPDATE:
                break;
            case SIGN_IN_REMINDER:
                result = meterSdkParams.getBooleanOrDefault(mContext, "sign_in_notification_enabled", true);
                break;
            case APP_USAGE_TURN_ON_REMINDER:
                result = meterSdkParams.getBooleanOrDefault(mContext, "app_usage_notification_enabled", true);
                break;
            case ACCEPT_NEW_EULA:
                result = meterSdkParams.getBooleanOrDefault(mContext, "new_eula_notification_enabled", true);
                break;
            case TURN_PERMISSIONS_ON_REMINDER:
                result = meterSdkParams.getBooleanOrDefault(mContext, "permissions_notification_enabled", true);
                break;
            case NOTIFICATION_ACCESS_TURN_ON_REMINDER:
                result = meterSdkParams.getBooleanOrDefault(mContext, "notification_access_notification_enabled", true);
                break;
            case BT_OFF:
                break;
            case LOCATION_OFF:
                break;
            case VPN_DISCONNECTED:
                // VPN_DISCONNECTED also needs the feature_flag_vpn flag; without it the result
                // stays false whatever the parameter says.
                if(PermissionsUtility.getInstance().getBooleanFlag(mContext, "feature_flag_vpn"))
                {
                    result = meterSdkParams.getBooleanOrDefault(mContext, "vpn_disconnect_notification_enabled", true);
                }
                break;
        }

        FieldDiagnosticLog.debug(LOG_TAG, IS_NOTIFICATION_ENABLED + type.toString() + ": " + result);
        return result;
    }

    /**
     * This notification prevents flooding the user with notifications while waiting for the meter state transitions.
     *
     * @param current the current compliance prompt showing
     * @param newPrompt The type of prompt the user can be shown.
     * @return Boolean - Returns true if the compliance prompt already exists on the screen.
     */
    private boolean notificationAlreadyExists(NotificationType current, NotificationType newPrompt)
    {
        // True only when the prompt that was showing before cancelNotification cleared
        // mCompliancePrompt is the same type as newPrompt. A null current never matches.
        boolean result = current != null && current == newPrompt;
        if (result)
        {
            // Puts the matched prompt back into mCompliancePrompt, because cancelNotification
            // cleared it and the prompt is left on screen instead of being shown again.
            mCompliancePrompt = current;
        }
        return result;
    }

    /**
     * None of the notifications are shown for the ITAM countries or while the Okta login helper is in use.
     * @return true if none of the notifications should be shown
     */
    private boolean notificationsDisabledItam()
    {
        // True when the login helper factory's current helper is its defaultHelper, or when the
        // stored country code is non-empty and LocaleUtils treats it as an extended country. A
        // true result also clears queued reminders, so each call has that side effect.
        boolean result = false;
        String countryId = meterSdkParams.getStringOrDefault(mContext, "x-odm-country-code", null);
        LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
        boolean oktaLoginHelper = loginHelperFactory.getHelper() == loginHelperFactory.defaultHelper;
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFICATIONS_DISABLED_ITAM+countryId+OKTA_HELPER_STR+oktaLoginHelper);
        // Example: with no country code stored (null) and a non-default helper, the result is
        // false. With a code that isExtendedCountry accepts, the result is true and the eight
        // reminder kinds are dropped from the queue.
        if (oktaLoginHelper || (!TextUtils.isEmpty(countryId) &&
                LocaleUtils.getInstance().isExtendedCountry(countryId)))
        {
            clearHandlerMessages();
            result = true;
        }

        return result;
    }

    /**
     * Central display path for the handler and cancelNotification. It builds the notification,
     * picks its id, cancels the prior notification and pending message of the same kind, then
     * applies the compliance-prompt rules before posting. Synchronized with cancelNotification and
     * getPersistentNotification.
     */
    private synchronized void showNotification(NotificationType type, CharSequence title, CharSequence message, Intent intent) {
        Notification notification = constructNotification(type, title, message, intent);

        // Most types share the persistent id, so a new one replaces whatever is shown there; only
        // BT_OFF and LOCATION_OFF use their own ids.
        int notificationId = STATE_TRANSITION_NOTIFICATION_ID;
        // Each cancel call removes this kind's pending loop message. The handler posts its next
        // message only after this method returns, so the loop survives; if it posted first, the
        // message would be removed here.
        if (NotificationType.SIGN_IN_REMINDER.toString().equalsIgnoreCase(type.toString())) {
            notificationId = STATE_TRANSITION_NOTIFICATION_ID;
            cancelSignInReminder();
        } else if (NotificationType.ACCEPT_NEW_EULA.toString().equalsIgnoreCase(type.toString())) {
            notificationId = STATE_TRANSITION_NOTIFICATION_ID;
            cancelAcceptNewEulaReminder();
        } else if (NotificationType.APP_USAGE_TURN_ON_REMINDER.toString().equalsIgnoreCase(type.toString())) {
            notificationId = STATE_TRANSITION_NOTIFICATION_ID;
            cancelAppUsageReminder();

        } else if (NotificationType.TURN_PERMISSIONS_ON_REMINDER.toString().equalsIgnoreCase(type.toString())) {
            notificationId = STATE_TRANSITION_NOTIFICATION_ID;
            cancelTurnPermissionsOnReminder();
        } else if (NotificationType.VPN_DISCONNECTED.toString().equalsIgnoreCase(type.toString())) {
            notificationId = STATE_TRANSITION_NOTIFICATION_ID;
            cancelVPNDisconnectedReminder();
        } else if (NotificationType.BT_OFF.toString().equalsIgnoreCase(type.toString())) {
            notificationId = BT_OFF_NOTIFICATION_ID;
            dismissPermissionNotification(NotificationType.BT_OFF);
        } else if (NotificationType.LOCATION_OFF.toString().equalsIgnoreCase(type.toString())) {
            notificationId = LOCATION_OFF_NOTIFICATION_ID;
            dismissPermissionNotification(NotificationType.LOCATION_OFF);
        } else if (NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER.toString().equalsIgnoreCase(type.toString())) {
            notificationId = STATE_TRANSITION_NOTIFICATION_ID;
            cancelNotificationAccessReminder();
        }

        // ACTIVE gets the low legacy priority. On Android 8 and later the channel's importance
        // decides instead, and ACTIVE's channel is already low.
        boolean isActive = NotificationType.ACTIVE == type;
        if (isActive)
        {
            notification.priority = Notification.PRIORITY_LOW;
        }

        // Read on every call; the parameter defaults to true when unset.
        boolean networkIsBeingMonitored = meterSdkParams.getBooleanOrDefault(mContext, "compliance_prompts", true);
        // True only on the first call after compliance_prompts switched from true to false,
        // because mCompliancePromptsOn is overwritten with the current value right after. Example:
        // previous true and now false gives isSet true; on the next call the previous value is
        // false, so isSet is false.
        boolean isSet = mCompliancePromptsOn && !networkIsBeingMonitored;
        mCompliancePromptsOn = networkIsBeingMonitored;

        // While compliance prompts are off, compliance related notifications are not shown; right after they get
        // turned off, the "active" (or unregistered) notification replaces the current one.
        boolean isCompliancePrompt = isCompliancePrompt(type);
        // While prompts are off, no compliance prompt is posted. Only on the switch-off call, and
        // unless notificationsDisabledItam is true, does the persistent id get replaced: with the
        // active text, or with the service-stopped text when the last status is INACTIVE.
        if (!networkIsBeingMonitored && isCompliancePrompt)
        {
            if (isSet && !notificationsDisabledItam())
            {
                Notification activeNotification;
                if (mLastKnownStatus != MeterStatus.INACTIVE)
                {
                    activeNotification = constructNotification(NotificationType.ACTIVE,
                                        eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                                        eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                }
                else
                {
                    activeNotification = constructNotification(NotificationType.UNREGISTERED,
                            eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_title),
                            eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_message), null);
                }
                mNotificationManager.notify(STATE_TRANSITION_NOTIFICATION_ID, activeNotification);
            }
            return;
        }
        else if (isCompliancePrompt)
        {
            // Suppressed when the prompt on screen has a smaller priority number than this type.
            // Equal numbers let the same type be shown again. Example:
            // TURN_PERMISSIONS_ON_REMINDER (5) is showing and SIGN_IN_REMINDER (8) arrives; 5 < 8,
            // so it is skipped.
            boolean compliancePriority = mCompliancePrompt != null && mCompliancePrompt.getPriority() < type.getPriority();
            if (compliancePriority)
            {
                return;
            }
            // Records the posted prompt so later prompts are compared against it.
            mCompliancePrompt = type;
        }
        else
        {
            // ACTIVE and UNREGISTERED clear the record, so any compliance prompt may follow them.
            mCompliancePrompt = null;
        }
        // Posts, or replaces what is already shown, under the chosen id.
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Used to manually cancel an Accept New Eula notification
     */
    public void cancelAcceptNewEulaReminder() {
        FieldDiagnosticLog.debug(LOG_TAG, CANCEL_NEW_EULA_REMINDER);
        if (mNotificationManager != null) {
            // All reminder kinds share the persistent id, so this removes whatever notification is
            // there, not only a EULA reminder.
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }

        if (mNotificationHandler != null) {
            // Stops the EULA loop; without this the handler would post the reminder again at the
            // next interval.
            mNotificationHandler.removeMessages(NOTIFY_ACCEPT_NEW_EULA_MSG);
        }
    }


    /**
     * Used to manually cancel an App Usage reminder notification.
     */
    public void cancelAppUsageReminder() {
        // Same pattern as the EULA cancel: clears the persistent id and stops the app usage
        // reminder loop.
        FieldDiagnosticLog.debug(LOG_TAG, CANCEL_APP_USAGE_REMINDER);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }

        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_TURN_USAGE_ON_MSG);
        }
    }
    /**
     * Cancels any current states of notification for the given status
     *
     * @param newStatus Current status to get the notification for
     */
    public synchronized void cancelNotification(MeterStatus newStatus) {
        // Decides again, and usually re-posts, the persistent notification for newStatus. It
        // cancels only when the foreground service is not running or notificationsDisabledItam is
        // true. The checks below run in a fixed order and the first matching condition wins.
        FieldDiagnosticLog.debug(LOG_TAG, CANCEL_NOTIFICATION + newStatus);
        mLastKnownStatus = newStatus;
        // The previous prompt is kept locally and the field is cleared, so showNotification starts
        // without a priority block. notificationAlreadyExists puts the old value back when the
        // same prompt would be shown again.
        NotificationType compliancePrompt = mCompliancePrompt;
        mCompliancePrompt = null;
        boolean meterSdkIsReady = false;
        // Readiness means the congratulations message was accepted at initial setup; only the VPN
        // check below uses it.
        boolean isCongratsAccepted = meterSdkParams.getBooleanOrDefault(mContext,
                "congrats_msg_accepted_at_initial_setup", false);
        meterSdkIsReady = isCongratsAccepted;


        boolean foregroundServiceIsRunning =
                MeterSdk.isServiceRunning(mContext, "com.torvetia.odm.metersdkapplication.MainForegroundService");
        // notificationsDisabledItam is evaluated only when the service runs, by short-circuit
        // evaluation; when it returns true it also clears queued reminders.
        if (foregroundServiceIsRunning && !notificationsDisabledItam())
        {
            FieldDiagnosticLog.debug(LOG_TAG, CANCEL_NOTIFICATION + ": isServiceRunning");

            // Show the notification that matches the current status
            switch (newStatus) {
                // ZOMBIE: legacy VPN shows service-stopped; otherwise active when vpn_type is
                // DNSVPN and service-stopped for any other value.
                case ZOMBIE:
                    if (isLegacyVpnType()) {
                        showNotification(NotificationType.UNREGISTERED,
                                eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_title),
                                eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_message), null);
                    } else {
                        if (isDnsVpnActive()) {
                            showNotification(NotificationType.ACTIVE,
                                    eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                                    eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                        } else {
                            showNotification(NotificationType.UNREGISTERED,
                                    eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_title),
                                    eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_message), null);
                        }
                    }
                    break;
                // Revived from VPN: legacy shows active; otherwise active only with DNSVPN, and
                // the VPN disconnected prompt for any other vpn_type.
                case ACTIVE_FROM_VPN_REVIVED:
                         if (isLegacyVpnType())
                        {
                            showNotification(NotificationType.ACTIVE,
                                    eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                                    eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                        }
                        else {
                            if (isDnsVpnActive()) {
                                showNotification(NotificationType.ACTIVE,
                                        eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                                        eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                            } else {
                                showNotification(NotificationType.VPN_DISCONNECTED,
                                        eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_title),
                                        eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_message), null);
                        }
                        }
                    break;
                default:
                    // Check order: EULA reminder, VPN disconnected, app usage access, notification
                    // access, then three permission checks, and only then the status itself. Each
                    // check also requires its type to be enabled, so a disabled type falls through
                    // to the next check. A null getVpnConfig result counts as disconnected in the
                    // VPN check.
                    VpnController.VpnStatus status = MeterSdk.getVpnConfig();
                    FieldDiagnosticLog.debug(LOG_TAG, CANCEL_NOTIFICATION + status);
                    // If eula 2 is not accepted, show reminder notification
                    if (!eulaUtil.shouldShowEula(mContext)&& isNotificationEnabled(NotificationType.ACCEPT_NEW_EULA))
                    {
                        // Shown when shouldShowEula returns false and the new EULA reminder is
                        // enabled, unless it is already the prompt on screen.
                        if (!notificationAlreadyExists(compliancePrompt, NotificationType.ACCEPT_NEW_EULA))
                        {
                            showNotification(NotificationType.ACCEPT_NEW_EULA,
                                    eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                                    getEulaMessage(), null);
                        }
                    }
                    else if(meterSdkIsReady && (status == null || !status.isConnected() && status.isRestartRequired()) && isNotificationEnabled(NotificationType.VPN_DISCONNECTED))
                    {
                        // The VPN condition above means status is null, or not connected and
                        // needing a restart, because && binds tighter than ||. When it matches but
                        // vpn_type is not legacy, nothing is shown, and the later checks are
                        // skipped for this call.
                        if(!notificationAlreadyExists(compliancePrompt, NotificationType.VPN_DISCONNECTED) && isLegacyVpnType())
                        {
                            showNotification(NotificationType.VPN_DISCONNECTED, eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_title), eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_message), null);
                            // The activity launch needs a status object, so a null status posts
                            // the prompt only.
                            if (status != null) {
                                handleVPNDisconnected(status);
                            }
                        }
                    }
                    // App usage access is not granted
                    else if (!permissionsUtility.isAppUsagePermitted(mContext) && isNotificationEnabled(NotificationType.APP_USAGE_TURN_ON_REMINDER))
                    {
                        // App usage prompt, shown when usage access is not permitted and the
                        // reminder is enabled.
                        if (!notificationAlreadyExists(compliancePrompt, NotificationType.APP_USAGE_TURN_ON_REMINDER))
                        {
                            showNotification(NotificationType.APP_USAGE_TURN_ON_REMINDER,
                                    eulaUtil.getEulaCharSequence(mContext, R.string.last_step_to_begin),
                                    eulaUtil.getEulaCharSequence(mContext, R.string.set_up_usage_access_message), null);
                        }
                    }
                    // If Notification listener is registered but the NAS doesn't show enabled
                    else if(MeterSdk.isNotificationListenerEnabled(mContext)&&
                            !permissionsUtility.isNotificationListenerEnabled(mContext,
                                    "nielsen.metersdk.meters.media.session.MeterNotificationListenerService") && isNotificationEnabled(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER) )
                    {
                        // Notification access prompt, for a listener enabled in MeterSdk but not
                        // in settings.
                        if (!notificationAlreadyExists(compliancePrompt, NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER))
                        {
                            showNotification(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER,
                                    eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                                    eulaUtil.getEulaCharSequence(mContext, R.string.set_up_notification_message), null);
                        }
                    }
                    else
                        // If permissions are not allowed
                        if (!permissionsUtility.markStateChecked(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                            // Three permission checks share one type. A state not yet mark-checked
                            // shows the basic settings text; missing advertising or always
                            // permission shows the accept-ads text. Because they share a type,
                            // notificationAlreadyExists keeps the current prompt even when its
                            // text differs.
                            if (!notificationAlreadyExists(compliancePrompt, NotificationType.TURN_PERMISSIONS_ON_REMINDER))
                            {
                                showNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER,
                                        eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                                        eulaUtil.getEulaCharSequence(mContext, R.string.set_up_in_basic_settings_message), null);
                            }
                        } else if (!permissionsUtility.isAdvertisingAllowed(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                            if (!notificationAlreadyExists(compliancePrompt, NotificationType.TURN_PERMISSIONS_ON_REMINDER))
                            {
                                showNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER,
                                        eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                                        eulaUtil.getEulaCharSequence(mContext, R.string.set_up_accept_ads_message), null);
                            }
                        } else if (!permissionsUtility.isAlwaysPermitted(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                            if (!notificationAlreadyExists(compliancePrompt, NotificationType.TURN_PERMISSIONS_ON_REMINDER))
                            {
                                showNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER,
                                        eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                                        eulaUtil.getEulaCharSequence(mContext, R.string.set_up_accept_ads_message), null);
                            }
                        } else {
                            // Show Notification to user depending on status
                            switch (newStatus) {
                                // Reached only when none of the checks above applied; INACTIVE
                                // maps the same way ZOMBIE does above.
                                case INACTIVE:
                                    if (isLegacyVpnType()) {
                                        showNotification(NotificationType.UNREGISTERED,
                                                eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_title),
                                                eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_message), null);
                                    } else {
                                        if (isDnsVpnActive()) {
                                            showNotification(NotificationType.ACTIVE,
                                                    eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                                                    eulaUtil.getEulaCharSequence(mContext,R.string.persistent_notification_active_text),null);
                                        } else {
                                            showNotification(NotificationType.UNREGISTERED,
                                                    eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_title),
                                                    eulaUtil.getEulaCharSequence(mContext,R.string.service_stopped_message),null);
                                        }
                                    }
                                    break;
                                // These status-driven prompts still honour
                                // notificationAlreadyExists but do not check
                                // isNotificationEnabled.
                                case ACTION_NEEDED_FROM_APP_USAGE_ACCESS:
                                    if (!notificationAlreadyExists(compliancePrompt, NotificationType.APP_USAGE_TURN_ON_REMINDER))
                                    {
                                        showNotification(NotificationType.APP_USAGE_TURN_ON_REMINDER,
                                                eulaUtil.getEulaCharSequence(mContext, R.string.last_step_to_begin),
                                                eulaUtil.getEulaCharSequence(mContext, R.string.set_up_usage_access_message), null);
                                    }
                                    break;
                                case ACTION_NEEDED_FROM_NOTIFICATION_ACCESS:
                                    if (!notificationAlreadyExists(compliancePrompt, NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER))
                                    {
                                        showNotification(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER,
                                                eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                                                eulaUtil.getEulaCharSequence(mContext, R.string.set_up_notification_message), null);
                                    }
                                    break;
                                case ACTION_NEEDED_FROM_VPN_DISCONNECTED:
                                    if(!notificationAlreadyExists(compliancePrompt, NotificationType.VPN_DISCONNECTED))
                                    {
                                        showNotification(NotificationType.VPN_DISCONNECTED,
                                                eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_title),
                                                eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_message), null);
                                    }
                                    break;
                                // Any other status shows active for legacy or DNSVPN. For other
                                // vpn_type values nothing is posted and the current notification
                                // stays.
                                default:
                                    if (isLegacyVpnType()) {
                                        showNotification(NotificationType.ACTIVE,
                                                eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                                                eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                                    } else {
                                        if (isDnsVpnActive()) {
                                            showNotification(NotificationType.ACTIVE,
                                                    eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                                                    eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                                        }
                                    }
                                    break;
                            }
                        }
                    break;
            }
        } else {
            // Service not running, or notifications disabled for this country or helper: the
            // persistent id is cleared and nothing replaces it.
            if (mNotificationManager != null) {
                mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
            }
        }
        // Always stops the ACTION_NEEDED and UNREGISTERED loop, whichever branch ran, so a later
        // notifyActionNeeded or notifyUnregistered is needed to restart it.
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_STATE_TRANSITION_MSG);
        }
    }

    /**
     * Used to manually cancel an Notification Access reminder notification.
     */
    public void cancelNotificationAccessReminder() {
        // Same pattern for notification access: clears the persistent id and stops its reminder
        // loop.
        FieldDiagnosticLog.debug(LOG_TAG, CANCEL_NOTIFICATION_ACCESS_REMINDER);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }

        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG);
        }
    }

    /**
     * Used to manually cancel a Sign In reminder notification.
     */
    public void cancelSignInReminder() {
        // Clears the persistent id and stops the sign-in loop; showNotification calls this before
        // each sign-in repeat.
        FieldDiagnosticLog.debug(LOG_TAG, CANCEL_SIGNIN_REMINDER);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }

        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_SIGN_IN_REMINDER_MSG);
        }
    }

    /**
     * Used to manually cancel a Permissions reminder notification.
     */
    public void cancelTurnPermissionsOnReminder() {
        // Clears the persistent id and stops the permissions loop, whichever of the three
        // permission texts it was showing.
        FieldDiagnosticLog.debug(LOG_TAG, CANCEL_PERMISSIONS_REMINDER);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }

        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(NOTIFY_TURN_PERMISSIONS_ON_MSG);
        }
    }

    public void cancelVPNDisconnectedReminder()
    {
        FieldDiagnosticLog.debug(LOG_TAG, CANCEL_VPN_REMINDER);
        if(mNotificationManager != null)
        {
            mNotificationManager.cancel(STATE_TRANSITION_NOTIFICATION_ID);
        }
        if(mNotificationHandler != null) {
            // Removes the queued legacy disconnected messages if there are any, and only otherwise
            // the DNS ones; when both are queued, the DNS messages stay.
            if (mNotificationHandler.hasMessages(NOTIFY_VPN_DISCONNECTED_MSG)) {
                mNotificationHandler.removeMessages(NOTIFY_VPN_DISCONNECTED_MSG);
            } else if (mNotificationHandler.hasMessages(
                    NOTIFY_DNS_VPN_DISCONNECTED_MSG)) {
                mNotificationHandler.removeMessages(
                        NOTIFY_DNS_VPN_DISCONNECTED_MSG);
            }
        }
    }


    /* REGION HANDLERS ==========================================================================*/
    /**
     * Used to construct a persistent notification with appropriate icon, title
     * and text.
     *
     * @param title The title of the notification
     * @param message The message of the notification

     * @return Notification object with provided title and text
     */
    public Notification constructNotification(NotificationType notificationType, CharSequence title, CharSequence message, Intent intent)
    {
        // Without an intent, tapping opens the default activity with no extras.
        PendingIntent pendingIntent;
        if(intent != null)
        {
            // Request code 0 is used for every notification, so an equal intent reuses one
            // PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest extras.
            pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            Intent notificationIntent = new Intent(mContext, NielsenMobileMeter.class);
            pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        return createNielsenNotification(notificationType,
                title,
                message, pendingIntent);
    }

    /**
     * Builds an auto-cancelling notification on the channel that belongs to the given type,
     * creating or updating that channel first if needed.
     *
     * @param notificationType type that selects the channel
     * @param title title of the notification
     * @param text text of the notification, also shown as big text
     * @param pendingIntent intent started when the notification is tapped
     */
    public Notification createNielsenNotification(NotificationType notificationType,
                                     CharSequence title,
                                     CharSequence text,
                                     PendingIntent pendingIntent)
    {

        // The type's id selects the channel slot. Ids equal ordinals, so every type maps to a slot
        // from 0 to 12.
        String channelId = mChannelIdArray[NotificationType.idOf(notificationType)];
        int nameResId = mChannelNameIdArray[NotificationType.idOf(notificationType)];
        int descriptionResId = mChannelDescriptionIdArray[NotificationType.idOf(notificationType)];

        // Ensures the channel exists with current text before building; on Android 8 and later,
        // posting to a channel that does not exist shows nothing.
        createChannelIfNeeded(NotificationType.idOf(notificationType),
                channelId,
                nameResId,
                descriptionResId);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, channelId);

        // Auto-cancel removes the notification when it is tapped. The watchdog then sees zero
        // notifications and may restore the persistent one.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(text)

                .setSmallIcon(R.drawable.nielsen_small_notification_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Big text style lets the full text expand beyond one line, using the same text as the
        // content.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(text);
        notificationBuilder.setStyle(bigStyle);

        Notification notification = notificationBuilder.build();
        return notification;
    }

    /**
     * Cancels the Bluetooth or location alert and its pending message. A fresh NotificationManager
     * is fetched from the context; this local shadows the field.
     */
    public void dismissPermissionNotification(NotificationType type)
    {
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only LOCATION_OFF selects the location id. Any other type, not just BT_OFF, cancels the
        // Bluetooth alert.
        boolean isLocationOff = NotificationType.LOCATION_OFF.toString().equalsIgnoreCase(type.toString());
        mNotificationManager.cancel(isLocationOff ? LOCATION_OFF_NOTIFICATION_ID : BT_OFF_NOTIFICATION_ID);
        if (mNotificationHandler != null) {
            mNotificationHandler.removeMessages(isLocationOff ? NOTIFY_LOCATION_OFF_MSG : NOTIFY_BLUETOOTH_OFF_MSG);
        }
    }


    /**
     * Returns the interval at index in milliseconds, or index 0's value when that entry is
     * negative. Zero is returned as is, which re-posts a reminder without delay. Example: for
     * entries [86400000, -1, 600000], index 1 gives 86400000 and index 2 gives 600000. An index at
     * or past the array length throws.
     */
    public long getNotificationRetryInterval(int index)
    {
        if(mNotificationRetryIntervalArray[index] >= 0)
        {
        return mNotificationRetryIntervalArray[index];
        }
        else
        {
            return mNotificationRetryIntervalArray[0];
        }
    }


    /**
     * Returns a persistent notification along with the last known Status
     *
     * @param status the most recent provided status
     *
     * @return Returns a persistent notification along with the last known Status
     */
    public synchronized Notification getPersistentNotification(MeterStatus status)
    {
        // Builds, without posting, the notification for status, for callers that post it
        // themselves. It follows the same check order as cancelNotification but ignores
        // notificationAlreadyExists, the priority rule, the service check and
        // notificationsDisabledItam.
        FieldDiagnosticLog.debug(LOG_TAG, GET_PERSISTENT_NOTIFICATION + status);
        // Recorded as the last known status, as cancelNotification does.
        mLastKnownStatus = status;

        // Every branch below assigns a notification, so a non-null status never yields null.
        Notification notification = null;
        switch (status) {
            // ZOMBIE always gives the service-stopped notification here, whatever the VPN type.
            case ZOMBIE:
                notification = constructNotification(NotificationType.UNREGISTERED,
                        eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_title),
                        eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_message), null);
                break;
        // Revived from VPN: active for legacy or DNSVPN, VPN disconnected for any other vpn_type.
        case ACTIVE_FROM_VPN_REVIVED:

                if (isLegacyVpnType()) {
                    notification = constructNotification(NotificationType.ACTIVE,
                            eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                            eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                } else {
                    if (isDnsVpnActive()) {
                        notification = constructNotification(NotificationType.ACTIVE,
                                eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title),
                                eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                    } else {
                notification = constructNotification(
                        NotificationType.VPN_DISCONNECTED,
                        eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_title),
                        eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_message),
                        null);
                    }
                }
                break;

            default:
                // getVpnConfig may return null; the VPN check below then does not match.
                VpnController.VpnStatus vpnStatus = MeterSdk.getVpnConfig();
                FieldDiagnosticLog.debug(LOG_TAG, GET_PERSISTENT_NOTIFICATION + vpnStatus);
                // If eula is not accepted, show reminder notification
                if (!eulaUtil.shouldShowEula(mContext) && isNotificationEnabled(NotificationType.ACCEPT_NEW_EULA)) {
                    notification = constructNotification(
                            NotificationType.ACCEPT_NEW_EULA,
                            eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                            getEulaMessage(),
                            null);
                } else if ((vpnStatus != null && vpnStatus.isUserActionNeeded() && vpnStatus.isRestartRequired()) && isNotificationEnabled(NotificationType.VPN_DISCONNECTED)) {
                    // This VPN check needs a non-null status that needs user action and a restart,
                    // and has no readiness check.
                    notification = constructNotification(NotificationType.VPN_DISCONNECTED, eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_title), eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_message), null);
                    // Building the notification may also launch the activity here, unless the
                    // status sets skipActivityLaunch.
                    handleVPNDisconnected(vpnStatus);

                } else if (!permissionsUtility.isAppUsagePermitted(mContext) && isNotificationEnabled(NotificationType.APP_USAGE_TURN_ON_REMINDER)) {
                    notification = constructNotification(
                            NotificationType.APP_USAGE_TURN_ON_REMINDER,
                            eulaUtil.getEulaCharSequence(mContext, R.string.last_step_to_begin),
                            eulaUtil.getEulaCharSequence(mContext, R.string.set_up_usage_access_message),
                            null);
                }
                // If Notification listener is registered but the NAS doesn't show enabled
                else if (MeterSdk.isNotificationListenerEnabled(mContext) &&
                        !permissionsUtility.isNotificationListenerEnabled(mContext,
                                "nielsen.metersdk.meters.media.session.MeterNotificationListenerService")&& isNotificationEnabled(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER)) {

                    notification = constructNotification(
                            NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER,
                            eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                            eulaUtil.getEulaCharSequence(mContext, R.string.set_up_notification_message), null);
                }
                 // If permissions are not allowed
                else if (!permissionsUtility.markStateChecked(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                    notification = constructNotification(
                            NotificationType.TURN_PERMISSIONS_ON_REMINDER,
                            eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                            eulaUtil.getEulaCharSequence(mContext, R.string.set_up_in_basic_settings_message),
                            null);
                } else if (!permissionsUtility.isAdvertisingAllowed(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                    notification = constructNotification(
                            NotificationType.TURN_PERMISSIONS_ON_REMINDER,
                            eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                            eulaUtil.getEulaCharSequence(mContext, R.string.set_up_accept_ads_message),
                            null);
                } else if (!permissionsUtility.isAlwaysPermitted(mContext) && isNotificationEnabled(NotificationType.TURN_PERMISSIONS_ON_REMINDER)) {
                    notification = constructNotification(
                            NotificationType.TURN_PERMISSIONS_ON_REMINDER,
                            eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title),
                            eulaUtil.getEulaCharSequence(mContext, R.string.set_up_accept_ads_message),
                            null);
                } else {
                    // Show Notification to user depending on status
                    switch (status) {
                        // INACTIVE always gives service-stopped here, whatever the VPN type.
                        case INACTIVE:
                            notification = constructNotification(NotificationType.UNREGISTERED, eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_title), eulaUtil.getEulaCharSequence(mContext, R.string.service_stopped_message), null);
                            break;
                        case ACTION_NEEDED_FROM_APP_USAGE_ACCESS:
                            notification = constructNotification(NotificationType.APP_USAGE_TURN_ON_REMINDER, eulaUtil.getEulaCharSequence(mContext, R.string.last_step_to_begin), eulaUtil.getEulaCharSequence(mContext, R.string.set_up_usage_access_message), null);
                            break;
                        case ACTION_NEEDED_FROM_NOTIFICATION_ACCESS:
                            notification = constructNotification(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER, eulaUtil.getEulaCharSequence(mContext, R.string.eula_2_title), eulaUtil.getEulaCharSequence(mContext, R.string.set_up_notification_message), null);
                            break;
                        case ACTION_NEEDED_FROM_VPN_DISCONNECTED:
                            notification = constructNotification(NotificationType.VPN_DISCONNECTED, eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_title), eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_message), null);
                            break;
                        default:
                            // Active for a DNSVPN or legacy (default) vpn_type, VPN disconnected
                            // for any other value.
                            if (isDnsVpnActive()||isLegacyVpnType()) {
                                notification = constructNotification(NotificationType.ACTIVE, eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_title), eulaUtil.getEulaCharSequence(mContext, R.string.persistent_notification_active_text), null);
                            } else {
                                notification = constructNotification(NotificationType.VPN_DISCONNECTED, eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_title), eulaUtil.getEulaCharSequence(mContext, R.string.vpn_disconnected_notification_message), null);
                            }
                            break;
                    }
                }
                break;
        }

        return notification;
    }

    /**
     * When the meter isn't ready and the user needs to take an action, queues the
     * {@link Notification} that tells the user what to do next.
     */
    public void handleNotReady()
    {
        // hasAcceptedEula is set from shouldShowEula, and the EULA reminder below is queued only
        // when it is false.
        boolean hasAcceptedEula = eulaUtil.shouldShowEula(mContext);
        // A panelist counts as logged in unless PanelistValidationUtil reports it invalid.
        boolean loggedInPanelist = !PanelistValidationUtil.getInstance().isPanelistInvalid(mContext, LOG_TAG);

        // Starts one reminder loop. Any of four permission or listener problems queues the
        // permissions reminder, a valid panelist queues the EULA reminder, and otherwise the
        // action-needed loop starts. Each notify call may still drop the request when its type is
        // disabled.
        if(!permissionsUtility.markStateChecked(mContext))
        {
            notifyTurnPermissionsOnReminder();
        } else if(MeterSdk.isNotificationListenerEnabled(mContext) &&
                !permissionsUtility.isNotificationListenerEnabled(mContext,
                        "nielsen.metersdk.meters.media.session.MeterNotificationListenerService"))
        {
            notifyTurnPermissionsOnReminder();
        } else if(!permissionsUtility.isAdvertisingAllowed(mContext))
        {
            notifyTurnPermissionsOnReminder();
        } else if(!permissionsUtility.isAlwaysPermitted(mContext))
        {
            notifyTurnPermissionsOnReminder();
        } else if(!hasAcceptedEula && loggedInPanelist)
        {
            notifyAcceptNewEulaReminder();
        } else
        {
            notifyActionNeeded();
        }
    }

    /**
     * Queues the accept new EULA reminder on the {@link NotificationHandler}, which repeats it at the configured retry interval.
     */
    public void notifyAcceptNewEulaReminder() {
        // Returns early when notificationsDisabledItam or the new EULA toggle blocks it.
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_NEW_EULA_REMINDER);
        if (notificationsDisabledItam())
        {
            return;
        }
        NotificationType type = NotificationType.ACCEPT_NEW_EULA;
        if (!isNotificationEnabled(type))
        {
            return;
        }

        // Queued without delay. The handler's first run shows the reminder and schedules the next
        // one at the new EULA interval.
        Message message = Message.obtain(mNotificationHandler, NOTIFY_ACCEPT_NEW_EULA_MSG);
        message.arg1 = type.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Queues the action needed notification on the {@link NotificationHandler}, which repeats it at the configured retry interval.
     */
    public void notifyActionNeeded() {
        // Starts the action-needed loop on the shared state-transition code. The handler shows the
        // EULA title and message and repeats at the state-transition interval until
        // cancelNotification removes the message.
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_ACTION_NEEDED);
        if (notificationsDisabledItam())
        {
            return;
        }

        NotificationType type = NotificationType.ACTION_NEEDED;
        if (!isNotificationEnabled(type))
        {
            return;
        }
        Message message = Message.obtain(mNotificationHandler, NOTIFY_STATE_TRANSITION_MSG);
        message.arg1 = type.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * The handler shows this reminder only while usage access is not permitted, but keeps
     * re-posting at the app usage interval either way until cancelAppUsageReminder.
     */
    public void notifyAppUsageSettings() {
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_APPUSAGE_SETTINGS);
        if (notificationsDisabledItam())
        {
            return;
        }
        NotificationType type = NotificationType.APP_USAGE_TURN_ON_REMINDER;
        if (!isNotificationEnabled(type))
        {
            return;
        }
        // Send message to handler
        Message message = Message.obtain(mNotificationHandler, NOTIFY_TURN_USAGE_ON_MSG);
        message.arg1 = type.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Queues the DNS VPN connected notification on the {@link NotificationHandler}.
     */
    public void notifyDNSVpnConnected() {
        // One-shot, with no enabled check. The handler shows it only when vpn_type is DNSVPN.
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_DNS_VPN_CONNECTED);
        if (notificationsDisabledItam())
        {
            return;
        }
        Message message = getDnsVpnConnectedMessage(mNotificationHandler);
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Queues the DNS VPN disconnected notification on the {@link NotificationHandler}.
     */
    public void notifyDNSVpnDisconnected() {
        // One-shot. The handler shows it only with DNSVPN, but records a VPN state event either
        // way.
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_DNS_VPN_DISCONNECTED);
        if (notificationsDisabledItam())
        {
            return;
        }
        if (!isNotificationEnabled(NotificationType.VPN_DISCONNECTED))
        {
            return;
        }
        Message message = getDnsVpnDisconnectedMessage(mNotificationHandler);
        mNotificationHandler.sendMessage(message);
    }

    public void notifyFullyFunctional() { }

    /**
     * Queues the notification access reminder on the {@link NotificationHandler}, which repeats it at the configured retry interval.
     */
    public void notifyTurnNotificationAccessOnReminder() {
        // Repeats at its own interval until cancelNotificationAccessReminder; clearHandlerMessages
        // does not remove it.
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_NOTIFICATION_ACCESS_REMINDER);
        if (notificationsDisabledItam())
        {
            return;
        }
        NotificationType type = NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER;
        if (!isNotificationEnabled(type))
        {
            return;
        }
        // Send message to handler
        Message message = Message.obtain(mNotificationHandler, NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG);
        message.arg1 = type.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Queues the permissions reminder on the {@link NotificationHandler}, which repeats it at the configured retry interval.
     */
    public void notifyTurnPermissionsOnReminder() {
        // The handler always shows the basic settings text and repeats at the permissions
        // interval. A second call while one is pending adds a message, but the next
        // showNotification removes this kind's pending messages before the re-post, so one loop
        // remains.
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_PERMISSIONS_REMINDER);
        if (notificationsDisabledItam())
        {
            return;
        }
        NotificationType type = NotificationType.TURN_PERMISSIONS_ON_REMINDER;
        if (!isNotificationEnabled(type))
        {
            return;
        }
        // Send message to handler
        Message message = Message.obtain(mNotificationHandler, NOTIFY_TURN_PERMISSIONS_ON_MSG);
        message.arg1 = type.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Starts the unregistered loop. It has no isNotificationEnabled check, which would return
     * false for UNREGISTERED.
     */
    public void notifyUnregistered() {
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_UNREGISTERED);
        if (notificationsDisabledItam())
        {
            return;
        }
        Message message = Message.obtain(mNotificationHandler, NOTIFY_STATE_TRANSITION_MSG);
        message.arg1 = NotificationType.UNREGISTERED.ordinal();
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Queues the sign in reminder on the {@link NotificationHandler}; the given intent is opened from the notification.
     */
    public void notifySignInReminder(Intent intent) {
        // Only this first message carries the intent. The handler's re-posts have no obj, so later
        // repeats open the default activity.
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_SIGNIN_REMINDER_INTENT + intent);
        if (notificationsDisabledItam())
        {
            return;
        }
        NotificationType type = NotificationType.SIGN_IN_REMINDER;
        if (!isNotificationEnabled(type))
        {
            return;
        }
        Message message = Message.obtain(mNotificationHandler, NOTIFY_SIGN_IN_REMINDER_MSG);
        message.arg1 = type.ordinal();
        message.obj = intent;
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Queues the VPN disconnected notification on the {@link NotificationHandler}, which repeats it at the configured retry interval.
     */
    public void notifyVpnDisconnected()
    {
        // Legacy disconnected loop; each run may also launch the activity through the no-arg
        // handleVPNDisconnected.
        FieldDiagnosticLog.debug(LOG_TAG, NOTIFY_VPN_DISCONNECTED);
        if (notificationsDisabledItam())
        {
            return;
        }
        if (!isNotificationEnabled(NotificationType.VPN_DISCONNECTED))
        {
            return;
        }
        Message message = getVpnDisconnectedMessage(mNotificationHandler);
        mNotificationHandler.sendMessage(message);
    }

    /**
     * Starts the notification blocking listener and the sticky notification watchdog threads.
     */
    public void onCreate(MeterSdkWrapper meterSdkWrapper) {
        // Stops any previous threads by clearing their flags, then starts fresh ones. An old
        // thread may run for up to one more sleep period, so for a moment two loops can overlap.
        FieldDiagnosticLog.debug(LOG_TAG, "onCreate");
        if (mListenerRunnable != null)
        {
            mListenerRunnable.running = false;
        }
        NamedThreadFactory tf = NamedThreadFactory.getInstance();
        mListenerRunnable = new NotificationBlockingListenerRunnable();
        mListenerRunnable.running = true;
        // NamedThreadFactory names the thread, and it starts at once.
        mListenerThread = tf.newThread(mListenerRunnable,
                "NMS:Notificator:NotificationBlockingListenerRunnable"); // NOSONAR
        mListenerThread.start();


        if (NOTIFICATION_STICKY_WATCHDOG_ENABLED) {
            if (runnable != null) {
                runnable.running = false;
            }
            // The new watchdog gets the wrapper passed to this call, for meter resets.
            runnable = new NotificationManagerStickyWatchdogRunnable(meterSdkWrapper);
            runnable.running = true;
            thread = tf.newThread(runnable, "NMS:Notificator:Runnable"); // NOSONAR
            thread.start();
        }
    }

    /* END REGION */

    /**
     * Stops the notification watcher threads.
     */
    public void onDestroy() {
        // Stops both loops by clearing their flags; the threads end after their current sleep, at
        // most 0.5 s and 3 s. Dropping the references does not interrupt them.
        FieldDiagnosticLog.debug(LOG_TAG, "onDestroy");
        if (NOTIFICATION_STICKY_WATCHDOG_ENABLED) {
            if (runnable != null) {
                runnable.running = false;
            }

            thread = null;
        }
        if (mListenerRunnable != null)
        {
            mListenerRunnable.running = false;
        }

        mListenerThread = null;
    }

    /**
     * Shows a permission notification for the denied permissions
     * @param type The notification type to be shown
     */
    public void showPermissionNotification(NotificationType type) {
        // Queues a one-shot alert for BT_OFF or LOCATION_OFF; any other type is ignored.
        // isNotificationEnabled is not consulted, but showNotification still treats these as
        // compliance prompts, so prompts being off or a higher-priority prompt holds them back.
        if(NotificationType.BT_OFF.toString().equalsIgnoreCase(type.toString())) {
            Message message = Message.obtain(mNotificationHandler, NOTIFY_BLUETOOTH_OFF_MSG);
            message.arg1 = NotificationType.BT_OFF.ordinal();
            mNotificationHandler.sendMessage(message);
        }
        else if(NotificationType.LOCATION_OFF.toString().equalsIgnoreCase(type.toString()))
        {
            Message message = Message.obtain(mNotificationHandler, NOTIFY_LOCATION_OFF_MSG);
            message.arg1 = NotificationType.LOCATION_OFF.ordinal();
            mNotificationHandler.sendMessage(message);
        }
    }

    /**
     * Updates the notification for the last status and drops the singleton instance.
     *
     * @param status - The last Status of the Meter
     */
    public void stopNotificator(MeterStatus status) {
        // Re-evaluates the notification for the final status, then drops the singleton. The next
        // getInstance builds a new instance with its own handler, its own parameter listener and
        // threads that are not started yet.
        FieldDiagnosticLog.debug(LOG_TAG, STOP_NOTIFICATOR);
        cancelNotification(status);
        mInstance = null;
    }

    /**
     * Recreates the notification channels whose localized name or description changed.
     */
    public void updateChannelIfNeeded() {
        // Walks all 13 slots. Slots 0 to 11 share one channel id and the same string resources, so
        // that channel is checked 12 times; with unchanged strings, only the first pass can
        // recreate it.
        int numberOfChannels = mChannelIdArray.length;
        for (int i = 0; i < numberOfChannels; ++i) {
            String channelId = mChannelIdArray[i];
            Log.d(LOG_TAG, UPDATE_CHANNEL + channelId);
            createChannelIfNeeded(i,
                    channelId, mChannelNameIdArray[i], mChannelDescriptionIdArray[i]);

        }
    }

    /**
     * Reloads the notification retry intervals from the meter configuration.
     */
    public void updateNotificationRetryIntervals() {
        Log.d(LOG_TAG, UPDATE_RETRY_INTERVALS);
        StringBuilder log = new StringBuilder();
        AppConfig meterSdkNames = AppConfig.getInstance();
        int length = meterSdkNames.notificationRetryIntervalKeys.length;
        for(int i = 0; i < length; i++)
        {
            long value = meterSdkParams.getLong(mContext,meterSdkNames.notificationRetryIntervalKeys[i]);
            // Only index 0 gets the 24-hour default when zero or negative, because
            // getNotificationRetryInterval falls back to it. Other entries keep negative values,
            // which the getter then replaces with index 0.
            if (i == NOTIFICATION_RETRY_INTERVAL_INDEX && value <= 0)
            {
                log.delete(0, log.length());
                value = NOTIFICATION_RETRY_INTERVAL_DEFAULT;
                log.append(ERROR_GETTING_RETRY_INTERVAL).append(value);
                Log.w(LOG_TAG, log.toString());
            }
            // Array length equals the key count, since both come from AppConfig.
            mNotificationRetryIntervalArray[i] = value;
            log.delete(0, log.length());
            log.append(RETRY_INTERVAL).append(meterSdkNames.notificationRetryIntervalKeys[i]).append("=").append(mNotificationRetryIntervalArray[i]);
            Log.d(LOG_TAG, log.toString());
        }
    }
    /**
     * The NotificationHandler class that implements a receiving block.
     * It sends messages to the receiving block
     */
    private static class NotificationHandler extends Handler
    {
        private final AndroidConstants androidConstants;

        private  final PermissionsUtility permissionsUtility;

        private  final EulaUtil eulaUtil;

        /**
         * Shared parameter store, read only in the EULA case.
         */
        private static final ParamStore params = ParamStore.getInstance();
        private static final String WEAK_REFERNECE_IS_NULL = "Weak reference to Notificator is null in NotificationHandler";
        /**
         * The handler is a static class and holds only a weak reference, so queued delayed
         * messages do not keep the Notificator reachable. Once the Notificator has been collected,
         * messages are logged and dropped, which ends every loop.
         */
        WeakReference<Notificator> mWeakNotificator;


        public NotificationHandler(Notificator notificator) {
            this.androidConstants = AndroidConstants.getInstance();
            permissionsUtility = PermissionsUtility.getInstance();
            eulaUtil = EulaUtil.getInstance();
            // The reference is set once; the handler never points at another Notificator.
            mWeakNotificator = new WeakReference<>(notificator);
        }

        /**
         * Runs on the Looper of the thread that created this instance. Each repeating case shows
         * its notification through showNotification, then posts the next message with that kind's
         * retry interval; one-shot cases only show. A message whose arg1 type does not match its
         * code does nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                FieldDiagnosticLog.debug("NMS:Notificator", "handleMessage: " + msg.toString());
                Notificator notificator = mWeakNotificator.get();
                if (notificator != null) {
                    Message message = null;
                    NotificationType type = null;
                    switch (msg.what) {
                        case NOTIFY_ACCEPT_NEW_EULA_MSG:
                            // values()[arg1] relies on arg1 being an ordinal; an out-of-range
                            // value throws and is caught below.
                            type = NotificationType.values()[msg.arg1];
                            if (NotificationType.ACCEPT_NEW_EULA == type) {
                                    // The business unit parameter falls back to MeterSdk's value.
                                    // For NPM, compared ignoring case, the reminder is not shown,
                                    // but the loop still re-posts and checks again at each
                                    // interval.
                                    boolean npmBu = params.getStringOrDefault(notificator.mContext, "x-odm-business-unit", MeterSdk.getBusinessUnit(notificator.mContext)).compareToIgnoreCase("NPM") == 0;
                                    if (!npmBu) {
                                        notificator.showNotification(NotificationType.ACCEPT_NEW_EULA,

                                                eulaUtil.getEulaCharSequence(notificator.mContext, R.string.eula_2_title),
                                                notificator.getEulaMessage(), null);
                                    }
                                // Posted after showNotification, which removes this code's pending
                                // messages; posting earlier would have this message removed.
                                message = Message.obtain(this, NOTIFY_ACCEPT_NEW_EULA_MSG);
                                message.arg1 = type.ordinal();
                                sendMessageDelayed(message, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_NEW_EULA_RETRY_INTERVAL_INDEX));
                            }
                            break;
                        case NOTIFY_TURN_USAGE_ON_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if (NotificationType.APP_USAGE_TURN_ON_REMINDER == type) {
                                // Skips showing once usage access is permitted but keeps the loop
                                // alive.
                                if(!permissionsUtility.isAppUsagePermitted(notificator.mContext))
                                {
                                    notificator.showNotification(NotificationType.APP_USAGE_TURN_ON_REMINDER,

                                            eulaUtil.getEulaCharSequence(notificator.mContext, R.string.last_step_to_begin),
                                            eulaUtil.getEulaCharSequence(notificator.mContext, R.string.set_up_usage_access_message), null);
                                }
                                // Send Another Message here
                                message = Message.obtain(this, NOTIFY_TURN_USAGE_ON_MSG);
                                message.arg1 = type.ordinal();
                                // Next app usage check after the app usage interval.
                                sendMessageDelayed(message, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_APP_USAGE_RETRY_INTERVAL_INDEX));
                            }
                            break;
                        case NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if (NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER == type) {
                                // Shown on every run, whatever the current access state; only the
                                // compliance-prompt rules in showNotification can hold it back.
                                notificator.showNotification(NotificationType.NOTIFICATION_ACCESS_TURN_ON_REMINDER,
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.eula_2_title),
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.set_up_notification_message), null);
                                // Send Another Message here
                                message = Message.obtain(this, NOTIFY_TURN_NOTIFICATION_ACCESS_ON_MSG);
                                message.arg1 = type.ordinal();
                                sendMessageDelayed(message, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_NOTIFICATION_ACCESS_RETRY_INTERVAL_INDEX));
                            }
                            break;
                        case NOTIFY_TURN_PERMISSIONS_ON_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if (NotificationType.TURN_PERMISSIONS_ON_REMINDER == type) {
                                // Always uses the basic settings text, unlike cancelNotification,
                                // which picks between two texts.
                                notificator.showNotification(NotificationType.TURN_PERMISSIONS_ON_REMINDER,
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.eula_2_title),
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.set_up_in_basic_settings_message), null);
                                // Send Another Message here
                                message = Message.obtain(this, NOTIFY_TURN_PERMISSIONS_ON_MSG);
                                message.arg1 = type.ordinal();
                                sendMessageDelayed(message, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_PERMISSIONS_RETRY_INTERVAL_INDEX));
                            }
                            break;
                        case NOTIFY_STATE_TRANSITION_MSG:
                            type = NotificationType.values()[msg.arg1];
                            // ACTION_NEEDED and UNREGISTERED both repeat at the state-transition
                            // interval; any other type on this code is dropped.
                            if (NotificationType.ACTION_NEEDED == type) {
                                notificator.showNotification(NotificationType.ACTION_NEEDED,

                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.eula_2_title),
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.eula_message_message), null);

                                message = Message.obtain(this, NOTIFY_STATE_TRANSITION_MSG);
                                message.arg1 = type.ordinal();
                                sendMessageDelayed(message, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL_INDEX));
                            } else if (NotificationType.UNREGISTERED == type) {

                                // UNREGISTERED is not a compliance prompt, so it clears the prompt
                                // record and is posted even while prompts are off.
                                notificator.showNotification(NotificationType.UNREGISTERED,
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.service_stopped_title),
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.service_stopped_message), null);

                                message = Message.obtain(this, NOTIFY_STATE_TRANSITION_MSG);
                                message.arg1 = type.ordinal();
                                sendMessageDelayed(message, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_STATE_TRANSITION_RETRY_INTERVAL_INDEX));
                            }
                            break;
                        case NOTIFY_SIGN_IN_REMINDER_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if (NotificationType.SIGN_IN_REMINDER == type) {
                                // obj is present only on the first message from
                                // notifySignInReminder(Intent); the re-post below carries none.
                                Intent intent = msg.obj != null ? (Intent) msg.obj : null;
                                notificator.showNotification(NotificationType.SIGN_IN_REMINDER,

                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.eula_2_title),
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.sign_in_notification_message), intent);

                                message = Message.obtain(this, NOTIFY_SIGN_IN_REMINDER_MSG);
                                message.arg1 = type.ordinal();
                                sendMessageDelayed(message, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_SIGN_IN_RETRY_INTERVAL_INDEX));
                            }
                            break;
                        // Bluetooth and location alerts are one-shot and are not re-posted.
                        case NOTIFY_BLUETOOTH_OFF_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if(NotificationType.BT_OFF == type){
                                notificator.showNotification(NotificationType.BT_OFF,

                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.blue_tooth_off_title),
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.blue_tooth_off_message), null);
                            }
                            break;
                        case NOTIFY_LOCATION_OFF_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if(NotificationType.LOCATION_OFF == type) {
                                notificator.showNotification(NotificationType.LOCATION_OFF,

                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.location_off_title),
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.location_off_message), null);
                            }
                            break;
                        case NOTIFY_VPN_DISCONNECTED_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if(NotificationType.VPN_DISCONNECTED == type){
                                notificator.showNotification(NotificationType.VPN_DISCONNECTED,

                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.vpn_disconnected_notification_title),
                                        eulaUtil.getEulaCharSequence(notificator.mContext, R.string.vpn_disconnected_notification_message), null);
                                // Re-posted at the external VPN retry index; the activity launch
                                // is then considered on every run.
                                message = getVpnDisconnectedMessage(this);
                                sendMessageDelayed(message, notificator.getNotificationRetryInterval(notificator.NOTIFICATION_VPN_DISCONNECTED_EXTERNAL_RETRY_INDEX));
                                notificator.handleVPNDisconnected();
                            }
                            break;
                        case NOTIFY_DNS_VPN_DISCONNECTED_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if(NotificationType.VPN_DISCONNECTED == type){
                                // Shown only for DNSVPN, reading the preference through the
                                // singleton's context.
                                if (FileUtility.getStringPref(mInstance.mContext, "vpn_type",
                                        "LegacyVPN")
                                        .equals("DNSVPN")) {

                                    notificator.showNotification(NotificationType.VPN_DISCONNECTED,

                                            eulaUtil.getEulaCharSequence(notificator.mContext, R.string.vpn_disconnected_notification_title),
                                            eulaUtil.getEulaCharSequence(notificator.mContext, R.string.vpn_disconnected_notification_message), null);
                                }
                                // The event is logged even when no notification was shown. It
                                // records false, the INTERNAL status and the current state from
                                // getVpnConfig.
                                final VpnStateEvent vpnEvent = new VpnStateEvent(false, VpnInterface.VpnStatus.INTERNAL, MeterSdk.getVpnConfig().getState());

                                VpnComplianceUtil.getInstance().getState().logEvent(LOG_TAG, notificator.mContext, vpnEvent);
                            }
                            break;
                        case NOTIFY_DNS_VPN_CONNECTED_MSG:
                            type = NotificationType.values()[msg.arg1];
                            if(NotificationType.ACTIVE == type){

                                // Shows ACTIVE only for DNSVPN; otherwise this message has no
                                // effect.
                                if (FileUtility.getStringPref(mInstance.mContext, "vpn_type",
                                        "LegacyVPN")
                                        .equals("DNSVPN")) {

                                    notificator.showNotification(NotificationType.ACTIVE,

                                            eulaUtil.getEulaCharSequence(mInstance.mContext, R.string.persistent_notification_active_title),
                                            eulaUtil.getEulaCharSequence(mInstance.mContext, R.string.persistent_notification_active_text), null);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // No re-post happens here, so every loop ends once the Notificator is gone.
                    FieldDiagnosticLog.warn(LOG_TAG, WEAK_REFERNECE_IS_NULL);
                }
            }catch (Exception e)
            {
                // Any exception, such as a bad arg1, is reported and the message is dropped. If it
                // happens before the re-post, that reminder loop ends.
                CrashlyticsUtil.getInstance().logError(LOG_TAG, "Exception", e);
            }
        }
    }
    // END REGION

}
