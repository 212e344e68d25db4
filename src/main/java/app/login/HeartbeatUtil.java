package app.login;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import app.nms.PanelistValidationUtil;
import app.util2.AndroidConstants;
import app.util2.ApiEndpointNames;
import app.util2.AppConfig;
import vpn.service.NamedThreadFactory;
import app.util2.ParamStore;

/**
 * Singleton that sends the "heartbeat" broadcast once its conditions hold. Until then it launches
 * the login activity if the meter service is down and re-checks on a background thread.
 */
public class HeartbeatUtil {
    private static final HeartbeatUtil instance = new HeartbeatUtil();
    private final String tag = "NMS:ITAMHeartbeatUtil";

    public static HeartbeatUtil getInstance() {
        return instance;
    }

    private final ParamStore settings= ParamStore.getInstance();
    private final AppConfig config = AppConfig.getInstance();

    /**
     * Each constant carries the string sent in the broadcast's "reason" extra, and toString
     * returns that string rather than the constant name. For example, MQTT_HEARTBEAT sends
     * "default_gateway_trigger", so renaming a constant leaves the sent value unchanged.
     */
    public enum HeartbeatReason {
      PERIODIC("periodic"),
      ENTER_FOREGROUND("enter_foreground"),
      PERMISSION_COMPLIANCE("permission_compliance"),
      FIND_METER("find_a_meter"),
      GET_HEARTBEAT("get_heartbeat"),
      PUSH_NOTIFICATION("push_notification"),
      VPN_RESTART("vpn_restart"),
      ACCEPT_EULA("accept_eula"),
      MQTT_HEARTBEAT("default_gateway_trigger"),
      EULA_ONE("eula_one"),
      EULA_TWO("eula_two"),
      APP_USAGE("app_usage"),
      VPN_PERMISSION("vpn_permission"),
      NLS_PERMISSION("nls_permission"),
      NOTIFICATION_PERMISSION("notification_permission"),
      PASSWORD_UPDATE("password_update"),
      INTEGRITY_VERDICT("integrity"),
      PN_HEARTBEAT("pn_heartbeat"),
      PN_EVENT_LOGS("pn_event_logs"),
      PN_CHECK_FOR_CMD("pn_check_for_cmd"),
      PN_TRUEBROWSER_DNS("pn_truebrowser_dns"),
      PN_ALLPACKAGES_DNS("pn_allpackages_dns"),
      PN_VPN_EXCLUSION_ARRAY_DNS("pn_vpn_exclusion_array_dns"),
      PN_DNS_SWITCH("pn_dns_switch"),
      PN_METER_REG("pn_reg"),
      PN_FEATURE_FLAG_APP_USAGE("pn_feature_flag_app_usage"),
      PN_FEATURE_FLAG_BLUETOOTH("pn_feature_flag_bluetooth"),
      PN_FEATURE_FLAG_PERMISSION_NOTIFICATION("pn_feature_flag_permission_notification"),
      PN_FEATURE_FLAG_LOCATION("pn_feature_flag_location"),
      PN_FEATURE_FLAG_VPN("pn_feature_flag_vpn"),
      PN_FEATURE_FLAG_BATTERY_OPTIMIZATION_UNRESTRICTED("pn_battery_optimization_unrestricted"),
      ONBOARDING_COMPLETE("onboarding_complete"),
      PRIVATE_DNS_DETECTED("private_DNS_detected");

        private final String reason;

        HeartbeatReason(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            return reason;
        }
    }

    /**
     * Runs on its own thread and sends the action "heartbeat" with the reason string. Any
     * exception is logged and dropped, so the caller never sees a failure.
     */
    private void broadcastHeartbeat(ApiEndpointNames apiEndpointNames, HeartbeatReason reason, Context context) {
        try {
            FieldDiagnosticLog.debug(tag, "heartbeat");

            Intent intent = new Intent();
            intent.setAction("heartbeat");
            intent.putExtra("reason", reason.toString());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            FieldDiagnosticLog.error(tag, "Exception", e);
        }
    }

    /**
     * Waits 3 s when the service was not running (the activity was just launched to start it), or
     * 1 s otherwise, then repeats the whole check. Each failed round starts a fresh thread, so
     * retries continue until the check passes or the panelist is found invalid.
     */
    private void waitThenCheck(boolean serviceRunning, Context context, HeartbeatReason reason) {
        try {
            FieldDiagnosticLog.debug(tag, "waiting");
            if (!serviceRunning) {
                Thread.sleep(3000L);
            } else {
                Thread.sleep(1000L);
            }
            checkAndSendHeartbeat(context, reason);
        } catch (Exception e) {
            FieldDiagnosticLog.error(tag, "Exception", e);
        }
    }



    // Variants taking the reason as a plain string
    private void broadcastHeartbeatWithReason(ApiEndpointNames apiEndpointNames, String reason, Context context) {
        // The string is sent as given, with no mapping through HeartbeatReason, so callers must
        // pass the exact wire value.
        try {
            FieldDiagnosticLog.debug(tag, "heartbeat");

            Intent intent = new Intent();
            intent.setAction("heartbeat");
            intent.putExtra("reason", reason);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            FieldDiagnosticLog.error(tag, "Exception", e);
        }
    }

    /**
     * Same delays as waitThenCheck, but it loops back into the string variant so the reason stays
     * a plain string.
     */
    private void waitThenCheckWithReason(boolean serviceRunning, Context context, String reason) {
        try {
            FieldDiagnosticLog.debug(tag, "waiting");
            if (!serviceRunning) {
                Thread.sleep(3000L);
            } else {
                Thread.sleep(1000L);
            }
            checkAndSendHeartbeatWithReason(context, reason);
        } catch (Exception e) {
            FieldDiagnosticLog.error(tag, "Exception", e);
        }
    }

    /**
     * Same broadcast as broadcastHeartbeat; this is the one reached from
     * checkAndSendHeartbeatIfNeeded.
     */
    private void broadcastHeartbeatRetry(ApiEndpointNames apiEndpointNames, HeartbeatReason reason, Context context) {
        try {
            FieldDiagnosticLog.debug(tag, "heartbeat");

            Intent intent = new Intent();
            intent.setAction("heartbeat");
            intent.putExtra("reason", reason.toString());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            FieldDiagnosticLog.error(tag, "Exception", e);
        }
    }

    /**
     * Loops back into checkAndSendHeartbeatIfNeeded, so the panelist check runs again on every
     * round and ends the retries once it fails.
     */
    private void waitThenCheckIfNeeded(boolean serviceRunning, Context context, HeartbeatReason reason) {
        try {
            FieldDiagnosticLog.debug(tag, "waiting");
            if (!serviceRunning) {
                Thread.sleep(3000L);
            } else {
                Thread.sleep(1000L);
            }
            checkAndSendHeartbeatIfNeeded(context, reason);
        } catch (Exception e) {
            FieldDiagnosticLog.error(tag, "Exception", e);
        }
    }

    public void clearLastHeartbeat(Context context) {
        settings.setStringValue(context, "last_heartbeat","");
    }

    /**
     * Broadcasts only when the service is running, the stored meter state equals the fully
     * functional state's string, and the panelist is valid. Any other outcome with a valid panelist
     * schedules a delayed re-check; a null meter state counts as not ready.
     */
    public void checkAndSendHeartbeat(Context context, HeartbeatReason reason) {
        ApiEndpointNames apiEndpointNames = ApiEndpointNames.getInstance();
        boolean isPanelistInvalid = PanelistValidationUtil.getInstance().isPanelistInvalid(context, tag);
        boolean isValidPanelist = !isPanelistInvalid;
        Log.d(tag, "reason:" + reason + ":" + isValidPanelist);
        ParamStore settings = ParamStore.getInstance();
        String meterState = settings.getString(context, "meter_state_output_string");

        // The class comes from the helper chosen for the current locale. Its name is passed to
        // isServiceRunning, and the same class is started when the service is down.
        Class activityClass = LoginHelperFactory.getInstance().getHelper().getActivityClass();
        String loginClassName = activityClass.getName();
        Log.d(tag, loginClassName);

        boolean serviceRunning = MeterSdk.isServiceRunning(context, loginClassName);

        // meterState is tested for null first because compareTo on null would throw. compareTo ==
        // 0 is plain string equality.
        if (serviceRunning && meterState != null && meterState.compareTo(MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL.toString()) == 0 && isValidPanelist) {
            Runnable broadcastHeartbeat = () -> broadcastHeartbeat(apiEndpointNames, reason, context);
            Thread thread = NamedThreadFactory.getInstance().newThread(broadcastHeartbeat, tag);
            thread.start();
        } else {
            // When the service runs but the state test fails, nothing is started and only the 1 s
            // re-check follows; an invalid panelist gets no re-check.
            if (!serviceRunning) {
                AndroidConstants.getInstance()
                        .startForegroundService(context, new Intent(context, activityClass));
            }

            if (!isValidPanelist) {
                return;
            }

            // serviceRunning is captured as of this check, so the wait length reflects it and not
            // any state after the activity starts.
            Runnable waitThenCheck = () -> waitThenCheck(serviceRunning, context, reason);
            Thread thread = NamedThreadFactory.getInstance().newThread(waitThenCheck, tag);
            thread.start();
        }
    }

    // Variant taking the reason as a plain string
    public void checkAndSendHeartbeatWithReason(Context context, String reason) {
        ApiEndpointNames apiEndpointNames = ApiEndpointNames.getInstance();
        boolean isPanelistInvalid = PanelistValidationUtil.getInstance().isPanelistInvalid(context, tag);
        boolean isValidPanelist = !isPanelistInvalid;
        Log.d(tag, "reason:" + reason + ":" + isValidPanelist);
        ParamStore settings = ParamStore.getInstance();
        String meterState = settings.getString(context, "meter_state_output_string");

        Class activityClass = LoginHelperFactory.getInstance().getHelper().getActivityClass();
        String loginClassName = activityClass.getName();
        Log.d(tag, loginClassName);

        boolean serviceRunning = MeterSdk.isServiceRunning(context, loginClassName);

        if (serviceRunning && meterState != null && meterState.compareTo(MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL.toString()) == 0 && isValidPanelist) {
            Runnable broadcastHeartbeat = () -> broadcastHeartbeatWithReason(apiEndpointNames, reason, context);
            Thread thread = NamedThreadFactory.getInstance().newThread(broadcastHeartbeat, tag);
            thread.start();
        } else {
            if (!serviceRunning) {
                AndroidConstants.getInstance()
                        .startForegroundService(context, new Intent(context, activityClass));
            }

            if (!isValidPanelist) {
                return;
            }

            Runnable waitThenCheck = () -> waitThenCheckWithReason(serviceRunning, context, reason);
            Thread thread = NamedThreadFactory.getInstance().newThread(waitThenCheck, tag);
            thread.start();
        }
    }

    /**
     * Sends a heartbeat only for a valid panelist. Any stored meter state is accepted;
     * when the service is not running it is started and the check is retried.
     *
     * @param context The application context
     * @param reason The heartbeat reason
     */
    public void checkAndSendHeartbeatIfNeeded(Context context, HeartbeatReason reason) {
        ApiEndpointNames apiEndpointNames = ApiEndpointNames.getInstance();
        boolean isPanelistInvalid = PanelistValidationUtil.getInstance().isPanelistInvalid(context, tag);
        boolean isValidPanelist = !isPanelistInvalid;
        Log.d(tag, "reason:" + reason + ":" + isValidPanelist);


        // Returning here, before any launch or retry, means an invalid panelist never enters the
        // retry loop in this variant.
        if (!isValidPanelist) {
            return;
        }

        ParamStore settings = ParamStore.getInstance();
        String meterState = settings.getString(context, "meter_state_output_string");

        Class activityClass = LoginHelperFactory.getInstance().getHelper().getActivityClass();
        String loginClassName = activityClass.getName();
        Log.d(tag, loginClassName);
        boolean serviceRunning = MeterSdk.isServiceRunning(context, loginClassName);

        // When the service is running and a meter state is stored,
        // proceed with heartbeat regardless of actual functional state
        if (serviceRunning && meterState != null) {
            Runnable broadcastHeartbeat = () -> broadcastHeartbeatRetry(apiEndpointNames, reason, context);
            Thread thread = NamedThreadFactory.getInstance().newThread(broadcastHeartbeat, tag);
            thread.start();
        } else {
            // Start the service if it is not running, then check again after a delay
            if (!serviceRunning) {
                AndroidConstants.getInstance()
                        .startForegroundService(context, new Intent(context, activityClass));
            }

            // Without a stored meter state the retry keeps going even while the service runs,
            // until some other code writes the state.
            Runnable waitThenCheck = () -> waitThenCheckIfNeeded(serviceRunning, context, reason);
            Thread thread = NamedThreadFactory.getInstance().newThread(waitThenCheck, tag);
            thread.start();
        }
    }
}
