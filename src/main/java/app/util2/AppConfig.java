package app.util2;

/**
 * Singleton holding preference, param, intent-extra and JSON key names shared by the app, and the
 * report strings of the permission state. Several names stand for the same key; each such group
 * keeps one value.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public final String loginStateKey = "app_login_state";
    public final String APP_LOGIN_STATE_KEY = loginStateKey;
    public final String USER_LOGGED_STATE = loginStateKey;
    public final String METER_STATE = "meter_state";
    public final String notificationsPostPermission = "notifications_post_permission";
    public final String NOTIFICATIONS_POST_PERMISSION = notificationsPostPermission;
    public final String SHARED_PREFERENCES_NOTIFICATIONS_POST_PERMISSION = notificationsPostPermission;
    public final String noNetworkAvailable = "no_network_available";
    public final String PREF_NO_NETWORK_AVAILABLE = noNetworkAvailable;
    public final String userSelectedMarket = "user_selected_market";
    public final String gatewayIsEnabled = "gateway_is_enabled";
    public final String PAR_GATEWAY_IS_ENABLED = gatewayIsEnabled;
    /** The web-app markets' twin of "request_runtime_notification_emm". */
    public final String REQUEST_RUNTIME_NOTIFICATION_ITAM = "request_runtime_notification_itam";
    public final String ENTER_FOREGROUND = "enter_foreground";
    public final String SENDING_FDL = "sending_fdl";
    /** Read back by detection.CloneDetection. */
    public final String MS_PARAM_APP_CLONE_DETECTED = "APP_CLONE_DETECTED";
    public final String CLONE_DETECTION_CLONE_PACKAGE = "clone_package";
    public final String command = "cmd";
    public final String selectedMeterID = "selectedMeterID";
    public final String LET_DEVICE_TO_BE_METERED_KEY = "let_device_to_be_metered_on_declining_3rd_party_eula";

    /**
     * Long params of the reminder intervals, read by position: 0 general, 1 state transition,
     * 2 sign-in, 3 new EULA, 4 app usage, 5 permissions, 6 notification access, 7 external VPN,
     * 8 DNS VPN connected.
     */
    public final String[] notificationRetryIntervalKeys = {
            "notification_retry_interval", "notification_state_transition_retry_interval",
            "notification_sign_in_retry_interval", "notification_new_eula_retry_interval",
            "notification_app_usage_retry_interval", "notification_permissions_retry_interval",
            "notification_notification_access_retry_interval",
            "notification_vpn_disconnected_external_retry_interval",
            "notification_dns_vpn_connected_retry_interval"};

    public final String notificationPermissionKey = "feature_flag_permission_notification";
    public final String appUsageKey = "feature_flag_app_usage";
    public final String batteryOptimizationKey = "battery_optimization_unrestricted";
    public final String notificationAccessAcceptedKey = "notification_access_accepted_at_initial_setup";
    public final String appUsageAcceptedAtInitialSetupKey = "app_usage_accepted_at_initial_setup";
    public final String permissionCheckIntervalKey = "permission_check_interval";
    public final String notificationCadenceKey = "permission_notification_cadence";
    public final String globalPermissionKey = "global";
    public final String channelsKey = "channels";

    public final String fullAccuracyText = "full";
    public final String coarseAccuracyText = "coarse";
    public final String alwaysText = "always";
    public final String onlyWhenInUseText = "only_when_in_use";
    public final String deniedText = "denied";
    public final String permissionStatePartial = "partial";

    public static AppConfig getInstance() {
        return INSTANCE;
    }
}
