/*
 * Singleton holding preference key names and fixed constants for the SDK. Most keys are final
 * instance strings reached through getInstance(); EMPTY and deviceInfoKeys are static. The private
 * constructor fills two 21-slot arrays that map meter ids to per-meter interval key names.
 */
package app.util2;

public class SdkState {
    private static final SdkState instance = new SdkState();
    public static SdkState getInstance() {return instance;}
    /**
     * Static fields initialise in source order, so instance is built before EMPTY is assigned. The
     * constructor must not read EMPTY, or it would see null.
     */
    public static final String EMPTY = AppConfig2.getInstance().DEFAULT_VALUE_STRING;
    public final String packageKey                      = "package";
    public final String lastUsernameKey                 = "last_enetered_username";
    public final String lastPasswordKey                 = "last_entered_password";
    /**
     * LAST_ENTERED_USERNAME_KEY and username alias lastUsernameKey, and the password pair aliases
     * lastPasswordKey. Each group shares one string, so editing the base literal changes all three
     * names.
     */
    public final String LAST_ENTERED_USERNAME_KEY       = lastUsernameKey;
    public final String username                        = lastUsernameKey;
    public final String LAST_ENTERED_PASSWORD_KEY       = lastPasswordKey;
    public final String password                        = lastPasswordKey;
    public final String lastHouseholdIdKey              = "last_entered_household_id";
    public final String lastActivationCodeKey           = "last_entered_activation_code";
    public final String deviceNamesKey                  = "device_names";
    public final String mobileIdsKey                    = "mobile_ids";
    public final String deviceLinksKey                  = "device_links";
    public final String selectedDeviceNameKey           = "selected_device_name";
    public final String testUiKey                       = "test_ui";
    public final String uninstallKey                    = "uninstall";
    public final String webIdKey                        = "web_id";
    public final String webIdPostedKey                  = "web_id_posted";
    public final String webIdCreatedKey                 = "web_id_created";
    /**
     * buildDeviceInfo in MeterJsonUtility reads these by position, so reordering moves device
     * fields to different JSON keys. For example, index 3 is "os" and receives the prefixed OS
     * version.
     */
    public static final String[] deviceInfoKeys         = { "hardware_id",    "manufacturer",       "model",
                                                            "os",           "msid",              "meter_version",
                                                            "panelist_id",  "uninstall_time",    "locale",
                                                            "android_id",   "serial_number",      "mobile_id",
                                                            "build_number", "build_time",         "is_rooted"     };
    public final int    sentinel                        = -45834;
    public final int    retryLimit                      = 10;
    public final String periodicMaxDbSizeKey            = "periodic_max_db_size";

    public final String periodicMaxSinceMeterOnCreateKey     = "periodic_max_since_meter_on_create";
    public final String periodicTotalSinceMeterOnCreateKey   = "periodic_total_since_meter_on_create";

    public final String cmdCheckMaxSinceMeterOnCreateKey     = "cmd_check_max_since_meter_on_create";
    public final String cmdCheckTotalSinceMeterOnCreateKey   = "cmd_check_total_since_meter_on_create";


    public final String notFirstCollectionAttemptKey     = "not_first_collection_attempt";
    public final String lastCollectionAttemptKey         = "last_collection_attempt";
    public final String lastCollectionAttemptElpsKey     = "last_collection_attempt_elps";
    public final String lastCmdCheckAttemptKey           = "last_cmd_check_attempt";


    public final String envStatsMeterInUseIntervalKey      = "env_stats_meter_in_use_interval";
    public final String activeConnMeterInUseIntervalKey    = "active_conn_meter_in_use_interval";
    public final String simNetworkMeterInUseIntervalKey    = "sim_network_meter_in_use_interval";
    public final String appOdMeterInUseIntervalKey         = "app_od_meter_in_use_interval";
    public final String appStatusMeterInUseIntervalKey     = "app_status_meter_in_use_interval";
    public final String dataUsageMeterInUseIntervalKey     = "data_usage_meter_in_use_interval";
    public final String dataUsageAppMeterInUseIntervalKey  = "data_usage_app_meter_in_use_interval";
    public final String deviceInfoMeterInUseIntervalKey    = "device_info_meter_in_use_interval";
    public final String lastDailyPeriodicKey             = "last_daily_periodic";
    /**
     * Both arrays have 21 slots indexed by meter id. Only ids 3, 4, 5, 6, 8, 11, 13 and 15 are
     * filled, so every other index is null and lookups must allow for that.
     */
    public final String[] meterInUseIntervalKeys           = new String[21];
    public final String[] meterIntervalKeys                = new String[21];
    public final String lastLogoutAttemptKey               = "last_logout_attempt";
    public final String lastLogoutAttemptSuccessKey        = "last_logout_attempt_success";
    public final String logoutRetryCountKey                = "logout_retry_count";


    /**
     * Private, so getInstance() is the only access. Both arrays get the same ids, so
     * meterInUseIntervalKeys[i] and meterIntervalKeys[i] are null or set together. For example, id
     * 6 maps to data_usage_meter_in_use_interval and data_usage_meter_interval.
     */
    private SdkState() {
        // indexed by meter id
        meterInUseIntervalKeys[15] = envStatsMeterInUseIntervalKey;
        meterInUseIntervalKeys[3]  = activeConnMeterInUseIntervalKey;
        meterInUseIntervalKeys[11] = simNetworkMeterInUseIntervalKey;
        meterInUseIntervalKeys[4]  = appOdMeterInUseIntervalKey;
        meterInUseIntervalKeys[13] = appStatusMeterInUseIntervalKey;
        meterInUseIntervalKeys[6]  = dataUsageMeterInUseIntervalKey;
        meterInUseIntervalKeys[5]  = dataUsageAppMeterInUseIntervalKey;
        meterInUseIntervalKeys[8]  = deviceInfoMeterInUseIntervalKey;

        meterIntervalKeys[15] = "env_stats_meter_interval";
        meterIntervalKeys[3]  = "active_conn_meter_interval";
        meterIntervalKeys[11] = "sim_network_meter_interval";
        meterIntervalKeys[4]  = "app_od_meter_interval";
        meterIntervalKeys[13] = "app_status_meter_interval";
        meterIntervalKeys[6]  = "data_usage_meter_interval";
        meterIntervalKeys[5]  = "data_usage_app_meter_interval";
        meterIntervalKeys[8]  = "device_info_meter_interval";

    }



}
