package schema;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig;

/**
 * The schema of the Open Data Management params: the type of each typed param, which ParamStore
 * checks a server value against before storing it. Params outside the schema are strings.
 */
public class SchemaParser {
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String BOOLEAN = "boolean";
    public static final String STRING = "string";
    private static final SchemaParser INSTANCE = new SchemaParser();
    private final String TAG = "NMS:SchemaParser";
    private final Map<String, String> keyTypes = new HashMap<>();

    public static SchemaParser getInstance() {
        return INSTANCE;
    }

    public synchronized void initSchemas(Context context) {
        AppConfig config = AppConfig.getInstance();
        define(LONG, "heartbeat_interval", "eventlog_retry_interval", "upgrade_retry_interval",
                "app_reset_vpn_interval", config.permissionCheckIntervalKey, config.notificationCadenceKey);
        define(LONG, config.notificationRetryIntervalKeys);
        define(INTEGER, "max_debug_log_size", "retry_count", "upgrade_retry_max", "certificate_renewal_window");
        define(BOOLEAN, "action_needed_notification_enabled", "app_usage_notification_enabled",
                "new_eula_notification_enabled", "notification_access_notification_enabled",
                "permissions_notification_enabled", "sign_in_notification_enabled",
                "vpn_disconnect_notification_enabled", "is_app_usage_permission_mandatory",
                "is_notification_permission_mandatory", "is_vpn_permission_mandatory", "enable_rewards_url",
                "enable_survey", "disable_vpn", "compliance_prompts", "stop_uploads", "app_reset_vpn_enable",
                config.gatewayIsEnabled, "request_runtime_notification_emm", config.REQUEST_RUNTIME_NOTIFICATION_ITAM);
        FieldDiagnosticLog.debug(TAG, "initSchemas - typed params: " + keyTypes.size());
    }

    private void define(String type, String... names) {
        for (String name : names) {
            keyTypes.put(name, type);
        }
    }

    public synchronized String getKeyType(String name) {
        String type = keyTypes.get(name);
        return type == null ? STRING : type;
    }

    public boolean isBoolean(String name) {
        return BOOLEAN.equals(getKeyType(name));
    }

    public boolean isInteger(String name) {
        return INTEGER.equals(getKeyType(name));
    }

    public boolean isLong(String name) {
        return LONG.equals(getKeyType(name));
    }
}
