/*
 * Builds the JSON payloads the meter sends: a device-info block, a heartbeat block and a root
 * "tdcp" wrapper. The public entry points addTdcpData, addHeartbeatData and addDevice each take a
 * JSONObject from the caller. They do nothing when it is null; otherwise they insert a freshly
 * built child object. buildHeartbeat reads stored ParamStore preferences and live sources
 * (emulator detection, PowerManager, VPN state, permission checks). It then calls the add* helpers
 * to nest their sub-objects into one heartbeat. All collaborators come from getInstance() calls
 * made once in the constructor.
 */
package app.util2;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.battery.DeviceInfoMeter;
import app.diagnostics.FieldDiagnosticLog;
import app.events2.DeviceInfo;
import app.meter.MeterSdk;
import app.meter.MeterStatus;
import app.meter.VpnController;
import detection.EmulatorDetectionUtils;
import meter.MeterCollectorFactory;
import network.monitor.NetworkState;
import nlsn.emm.vpn.engine.EngineService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterJsonUtility {

    private final String logTag = "NMS:MeterSdkJsonUtility";
    /**
     * Created eagerly when the class loads, so the constructor's getInstance() lookups run at that
     * point; getInstance() returns this object, although the public constructor still allows other
     * instances.
     */
    private static MeterJsonUtility instance = new MeterJsonUtility();
    /**
     * The field names do not match what they hold (for example featureFlags is a
     * PermissionsUtility and eventTracker an ApiEndpointNames), so trace calls by the field's
     * type.
     */
    private final AppConfig2 appConfig2;
    private final PermissionsUtility featureFlags;
    private final AppConfig config;
    private final EulaKeys deviceInfoSource;
    private final ParamStore prefs;
    private final ApiEndpointNames eventTracker;
    private final LocaleUtils countryCodes;
    private final PackageManagerUtilBase installerInfo;


    public MeterJsonUtility() {
        appConfig2  = AppConfig2.getInstance();
        featureFlags = PermissionsUtility.getInstance();
        config = AppConfig.getInstance();
        deviceInfoSource = EulaKeys.getInstance();
        prefs = ParamStore.getInstance();
        eventTracker = ApiEndpointNames.getInstance();
        countryCodes = LocaleUtils.getInstance();
        installerInfo = PackageManagerUtilHolder.getInstance().getPackageUtil();

    }

    public static MeterJsonUtility getInstance() { return instance;}

    /**
     * Chooses the container buildDeviceInfo returns: a JSONObject for JSON, or a StringBuilder of
     * key=value pairs for CSV.
     */
    public enum OutputFormat {
        JSON,
        CSV
    }
    /**
     * Declared as Object because the result type depends on outputFormat. It returns null when the
     * meter yields no DeviceInfo or the format reaches the default branch.
     */
    private Object buildDeviceInfo(Context context, OutputFormat outputFormat,String businessUnit ) throws JSONException {


        DeviceInfo deviceInfo = DeviceInfoMeter
                .getInstance()
                .collectDeviceInfo(context,businessUnit, false);
        if (deviceInfo != null) {
            // Keys come from SdkState.deviceInfoKeys by position. Fields read with a null check
            // fall back to DEFAULT_VALUE_STRING; fields put directly (msid, android_id, build ids
            // and others) may be null and are then dropped when serialised. Index 7 of
            // deviceInfoKeys is not written here.
            Map<String, String> deviceInfoMap = new HashMap<>();
            deviceInfoMap.put(SdkState.deviceInfoKeys[0], (deviceInfo.getHardwareId() != null ? deviceInfo.getHardwareId() : appConfig2.DEFAULT_VALUE_STRING));
            deviceInfoMap.put(SdkState.deviceInfoKeys[1], (deviceInfo.getManufacturer() != null ? deviceInfo.getManufacturer() : appConfig2.DEFAULT_VALUE_STRING));
            deviceInfoMap.put(SdkState.deviceInfoKeys[2], (deviceInfo.getModel() != null ? deviceInfo.getModel() : appConfig2.DEFAULT_VALUE_STRING));
            // The OS value is prefixed, so a version "13" becomes "Android-OS-13".
            deviceInfoMap.put(SdkState.deviceInfoKeys[3],  (deviceInfo.getOsVersion() != null ? ("Android-OS-" + deviceInfo.getOsVersion()) : appConfig2.DEFAULT_VALUE_STRING));
            deviceInfoMap.put(SdkState.deviceInfoKeys[4], deviceInfo.getMsid());
            deviceInfoMap.put(SdkState.deviceInfoKeys[5], (deviceInfo.getMeterVersion() != null ? deviceInfo.getMeterVersion() : appConfig2.DEFAULT_VALUE_STRING));
            deviceInfoMap.put(SdkState.deviceInfoKeys[6], (deviceInfo.getPanelistId() != null ? deviceInfo.getPanelistId() : appConfig2.DEFAULT_VALUE_STRING));

            // The business unit is read from MeterSdk, not from the businessUnit parameter. Only
            // "iTAM" adds device_id and household_id, each defaulting to "-999" when its source is
            // null.
            String buName = MeterSdk.getBusinessUnit(context);
            if("iTAM".equals(buName)){
                deviceInfoMap.put("device_id", (deviceInfo.getSimSerial() != null ? deviceInfo.getSimSerial() : "-999"));
                deviceInfoMap.put("household_id", (deviceInfo.getSubscriberId() != null ? deviceInfo.getSubscriberId() : "-999"));
            }

            deviceInfoMap.put(SdkState.deviceInfoKeys[8], (deviceInfo.getCountry() != null ? deviceInfo.getCountry() : appConfig2.DEFAULT_VALUE_STRING));
            deviceInfoMap.put(SdkState.deviceInfoKeys[9], deviceInfo.getAndroidId());
            deviceInfoMap.put(SdkState.deviceInfoKeys[10], deviceInfo.getBuildId());
            deviceInfoMap.put("advertizer_id", deviceInfo.getFingerprint());
            deviceInfoMap.put("limit_ad_tracking_enabled", deviceInfo.getBootloader());
            deviceInfoMap.put(SdkState.deviceInfoKeys[11], deviceInfo.getMobileId());
            deviceInfoMap.put(SdkState.getInstance().webIdKey, deviceInfo.getWebId());

            deviceInfoMap.put(SdkState.deviceInfoKeys[12], deviceInfo.getBuildDisplay());
            deviceInfoMap.put(SdkState.deviceInfoKeys[13], deviceInfo.getBuildTime());
            deviceInfoMap.put(SdkState.deviceInfoKeys[14], String.valueOf(deviceInfo.isRooted()));
            // Comes from stored preferences rather than DeviceInfo and defaults to false, so it is
            // always "true" or "false".
            deviceInfoMap.put("are_notifications_enabled", String.valueOf(prefs.getBooleanOrDefault(context, "are_notifications_enabled", false)));

            // HashMap iteration has no fixed order, so neither output keeps the insertion order
            // above.
            switch (outputFormat) {
                case JSON: {
                    JSONObject jo = new JSONObject();
                    for (Map.Entry<String, String> set : deviceInfoMap.entrySet()) {
                        String value = set.getValue();
                        // Null values are skipped, so absent fields are left out rather than
                        // written.
                        if (value != null)
                            jo.put(set.getKey(), value);
                    }
                    return jo;
                }
                case CSV: {
                    // Added only in the CSV branch, so JSON output never contains
                    // network_operator_name.
                    deviceInfoMap.put("network_operator_name", deviceInfo.getBoard());
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> set : deviceInfoMap.entrySet()) {
                        String value = set.getValue();
                        if (value != null) {
                            // Each pair gets a trailing comma, e.g. "model=X,os=Android-OS-13,".
                            sb.append(set.getKey()).append('=').append(value).append(',');
                        }
                    }
                    // Removes the comma left after the last pair, turning
                    // "model=X,os=Android-OS-13," into "model=X,os=Android-OS-13".
                    sb.deleteCharAt(sb.length() - 1);
                    return sb;
                }
                default: {
                    FieldDiagnosticLog.error(logTag, "getDeviceInfo: Unknown devinfo container type specified");
                }
            }
        }
        return null;
    }


    /**
     * Returns the nested "heartbeat" object. It holds stored meter and EULA state, the emulator
     * score, stored verdict strings, the installer and power state. It then adds the vpn,
     * runtime_permissions, data_object.device, gateway health, reason/sentFrom and findMeterState
     * sections. Any JSONException from the helpers propagates to the caller.
     */
    private JSONObject buildHeartbeat(Context context,String businessUnit,String reason) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("meterState", prefs.getString(context, "meter_state_output_string"));

        // The same app-usage flag also gates the app-usage fields in buildPermissions.
        if (PermissionsUtility.getInstance().getBooleanFlag(context, "feature_flag_app_usage")) {
            o.put("usage_status", featureFlags.getAppUsageState(context));
        }

        String eulaStatus = prefs.getString(context, "eula.full.status");
        String eulaVersion = prefs.getString(context, "eula.version");
        o.put("eula_status", eulaStatus);
        o.put("eula_version", eulaVersion);

        // the last detection result carries the total score
        JSONArray emuJson = EmulatorDetectionUtils.getInstance().detect(context);
        // An empty detection array gives the string "0". Otherwise the last element's total_score
        // is stored as an int, e.g. 40 when the last result has total_score 40, or "0" when it
        // lacks that key. The full array is attached only when it is non-empty.
        int emulatorDetectionIndex = emuJson.length();
        if(emulatorDetectionIndex==0){
            o.put("emulator", "0");
        }else{
            JSONObject jsonObject = emuJson.getJSONObject(emulatorDetectionIndex-1);
            if(jsonObject.has("total_score")){
                int totalScore = jsonObject.getInt("total_score");
                o.put("emulator", totalScore);
            }else{
                o.put("emulator", "0");
            }
            o.put("emulator_json", emuJson);
        }


        // Each stored verdict falls back to DEFAULT_VALUE_STRING when no value has been saved.
        String verdict_app_licensing    = prefs.getStringOrDefault(context, "verdict_app_licensing", appConfig2.DEFAULT_VALUE_STRING);
        String verdict_app_recognition  = prefs.getStringOrDefault(context, "verdict_app_recognition", appConfig2.DEFAULT_VALUE_STRING);
        String verdict_device_recognition = prefs.getStringOrDefault(context, "verdict_device_recognition", appConfig2.DEFAULT_VALUE_STRING);
        String app_access_risk_verdict  = prefs.getStringOrDefault(context, "app_access_risk_verdict", appConfig2.DEFAULT_VALUE_STRING);
        String play_protect_verdict     = prefs.getStringOrDefault(context, "play_protect_verdict", appConfig2.DEFAULT_VALUE_STRING);
        String api_request_error        = prefs.getStringOrDefault(context, "play_integrity_request_error", appConfig2.DEFAULT_VALUE_STRING);

        o.put("verdict_app_licensing", verdict_app_licensing);
        o.put("verdict_app_recognition", verdict_app_recognition);
        o.put("verdict_device_recognition", verdict_device_recognition);

        o.put("app_access_risk_verdict", app_access_risk_verdict);
        o.put("play_protect_verdict", play_protect_verdict);
        o.put("play_integrity_request_error", api_request_error);
        String installer = installerInfo.getInstallerPackageName2(context,businessUnit);
        // A null installer is written as the literal string "null", so the key is always present;
        // org.json's put with a null value would leave it out.
        installer = (installer== null) ? "null":installer;
        o.put("installer_package_name", installer);
        // Each PowerManager query has its own try block. If one fails (for example a null
        // service), the other query and the rest of the heartbeat are still built, and only the
        // failed key is missing.
        try{
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            o.put("battery_saver_status", powerManager.isPowerSaveMode());
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isIgnoringBatteryOptimizations expects a package name, so the app's own package is
            // passed.
            o.put("is_battery_optimization_unrestricted", powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));

        } catch (Exception e) {
            e.printStackTrace();
        }
        addVpn(context, o);
        addRuntimePermissions(o, context);
        // Device info is nested as data_object.device, the same shape addTdcpData builds at the
        // tdcp level. A heartbeat sent through addTdcpData therefore collects device info once for
        // each level.
        JSONObject data_object = new JSONObject();

        addDevice(data_object, context,businessUnit);
        o.put("data_object", data_object);
        addGatewayHealth(o, context);

        addSentFrom(o, context, reason);
        addFindMeterState(o, context);

        // When nothing is stored, gatewayId defaults to "" and app_login_state to "logged_out".
        o.put("gatewayId", prefs.getStringOrDefault(context, "gatewayId", ""));

        o.put("app_login_state", prefs.getStringOrDefault(context, "app_login_state", "logged_out"));
        o.put("x-odm-country-code", countryCodes.setCountryCode(context));
        o.put("x-odm-country-code", countryCodes.setCountryCode(context));

        o.put("app_type", prefs.getString(context, "app_type"));
        return o;
    }


    /**
     * Builds a permission snapshot. phone and the app-usage fields are 1/0, bluetoothService is
     * "on"/"off", and the location, notification and battery values are whatever
     * PermissionsUtility returns.
     */
    private JSONObject buildPermissions(Context context) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("phone", featureFlags.isPhonePermissionGranted(context) ? 1 : 0);
        if (PermissionsUtility.getInstance().getBooleanFlag(context, "feature_flag_app_usage")) {
            p.put("app_usage_access", featureFlags.isPermissionCheckPassed(context) ? 1 : 0);
            p.put("app_usage_permitted", featureFlags.isAppUsagePermitted(context) ? 1 : 0);
        }
        if (PermissionsUtility.getInstance().getBooleanFlag(context, "feature_flag_bluetooth")) {
            p.put("bluetoothService", featureFlags.isBluetoothEnabled(context) ? "on" : "off");
            // Below Android 12 (API S), Bluetooth has no runtime permission to report, so "na" is
            // written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                p.put("bluetoothPermission", featureFlags.getBluetoothPermissionState(context));
            } else {
                p.put("bluetoothPermission", "na");
            }
        }
        p.put("locationPermission", featureFlags.getBackgroundLocationState(context, config));
        p.put("locationService", featureFlags.getLocationServicesState(context, config));
        p.put("locationAccuracy",  featureFlags.getLocationAccuracy(context, config));
        p.put("notifications_permission", featureFlags.getNotificationState(context, config));
        p.put("ignoreBatteryOptimization", featureFlags.isBatteryOptimizationIgnored(context));
        // The listener service class name serves both as the JSON key and as the argument to the
        // enabled check.
        String notificationListener = "nielsen.metersdk.meters.media.session.MeterNotificationListenerService";
        p.put(notificationListener, featureFlags.isNotificationListenerEnabled(context, notificationListener) ? 1 : 0);
        XiaomiUtil xiaomiUtil = XiaomiUtil.getInstance();
        // This key is added only when the XiaomiUtil device check returns true; the ternary passes
        // the boolean through unchanged.
        if(xiaomiUtil.isXiaomiDevice()){
            p.put("miui.intent.action.OP_AUTO_START", xiaomiUtil.isAutoStartRestricted(context) ? true : false);
        }
        return p;
    }
    /**
     * Builds the "vpn" object. The stored "vpn_type" picks the source of "connected": LegacyVPN
     * (also the default) uses VpnController, and DNSVPN uses the engine tunnel's active flag. Any
     * other type writes no connection fields. The later checks always use VpnController status.
     * Any exception is logged and the partly filled object is returned.
     */
    private JSONObject buildVpnInfo(Context context) {
        JSONObject v = new JSONObject();
        VpnController.VpnStatus vpnConfig = MeterSdk.getVpnConfig();
        try {
            if(FileUtility.getStringPref(context, "vpn_type", "LegacyVPN").equals("LegacyVPN")) {
                v.put("connected", vpnConfig.isConnected() ? 1 : 0);
                v.put("vpn_type", "LegacyVPN");
                v.put("vpn_type_class", prefs.getString(context, "vpn_class"));
            } else if(FileUtility.getStringPref(context, "vpn_type", "LegacyVPN").equals("DNSVPN")) {
                boolean activeStatus = EngineService.INSTANCE.getTunnelStatus().getActive();
                android.util.Log.i(logTag,"VPN OBJECT DNS VPN CONNECTED STATUS : "+activeStatus);
                v.put("connected", activeStatus ? 1 : 0);
                v.put("vpn_type", "DNSVPN");
                v.put("vpn_type_class", prefs.getString(context, "vpn_dns_class"));
            }

            // The early returns choose at most one "disabled" reason. Controller connected gives
            // none, proxy enabled gives "proxy", UNKNOWN state gives "default", and a connected
            // state gives none. Anything else falls through to "config".
            if (vpnConfig.isConnected()) {
                return v; // Don't care about the other fields.
            }

            if (vpnConfig.isProxyEnabled()) {
                v.put("disabled", "proxy");
                return v;
            }

            NetworkState vpnState = vpnConfig.getState();
            if (vpnState ==  NetworkState.UNKNOWN) {
                v.put("disabled", "default");
                return v;
            }

            if (vpnState.isConnected()) {
                return v;
            }

            // Reached only when the VPN is not connected, has no proxy and has a known state. Each
            // NetworkState array is read at index 0 for the IPv4 key and index 1 for the IPv6 key.
            // The last three keys take the roaming, metered and vpn fields as written.
            v.put("disabled", "config");
            v.put("interface_name", vpnState.networkName);
            v.put("type_name", vpnState.typeName);
            v.put("vpn_status_ipv4_enabled", vpnState.primaryFlags[0]);
            v.put("vpn_status_ipv6_enabled", vpnState.primaryFlags[1]);
            v.put("ipv4_ip", vpnState.secondaryFlags[0]);
            v.put("ipv6_ip", vpnState.secondaryFlags[1]);
            v.put("ipv4_route", vpnState.tertiaryFlags[0]);
            v.put("ipv6_route", vpnState.tertiaryFlags[1]);
            v.put("ipv4_dns", vpnState.quaternaryFlags[0]);
            v.put("ipv6_dns", vpnState.quaternaryFlags[1]);
            v.put("device_not_excluded", vpnState.roaming);
            v.put("requires_restart", vpnState.metered);
            v.put("private_dns", vpnState.vpn);


        } catch (Exception e) {
            Log.i(logTag,"getJSONVPNElement: " + e.getMessage());
        }
        return v;

    }
    /**
     * Adds generic meter heartbeat data to the {@link JSONObject}.
     *
     * @param heartbeat the standard generic heartbeat {@link JSONObject}
     * @param newDevice passed on to the meter collector
     * @throws JSONException indicating an error.
     */
    public void addHeartbeatData(JSONObject heartbeat, Context context,String businessUnit,boolean newDevice, String reason ) throws JSONException {

        // A null heartbeat is ignored. The collector writes its fields first, then the country
        // code and nested heartbeat are put, so those two keys replace any same-named keys the
        // collector wrote.
        if (heartbeat != null) {

            MeterCollectorFactory
                    .getCollector(context)
                    .addHeartbeatInfo(heartbeat,newDevice,reason);

            String getCountryCode = countryCodes.setCountryCode(context);
            heartbeat.put("x-odm-country-code", getCountryCode);

            heartbeat.put("heartbeat",buildHeartbeat(context,businessUnit,reason));
        }
    }
    private void addSentFrom(JSONObject o, Context context,String reason) throws JSONException {
        // Nothing is written if either argument is null. The listed reasons are marked
        // "Foreground"; any other reason, e.g. "periodic", copies the stored "sentFrom"
        // preference.
        if (o != null && reason != null) {

            o.put("reason", reason);


            if (reason.equals("login") || reason.equals("app_launch") ||
                    reason.equals("accept_eula")   || reason.equals("vpn_permission") ||
                    reason.equals("nls_permission")   || reason.equals("app_usage") ||
                    reason.equals("eula_one") ||reason.equals("eula_two") ||
                    reason.equals("device_selection")) {
                o.put("sentFrom", "Foreground");
            } else {
                o.put("sentFrom", prefs.getString(context, "sentFrom"));
            }
        }
    }
    /**
     * Adds permissions data to the {@link JSONObject}.
     *
     * @param o the {@link JSONObject}
     */
    private void addRuntimePermissions(JSONObject o, Context context) throws JSONException {
        if (o != null) {

            o.put("runtime_permissions", buildPermissions(context));
        }
    }

    private void addFindMeterState(JSONObject data, Context context) throws JSONException {

        if (data != null) {

            // Each stored entry must be JSON object text. A malformed entry makes the JSONObject
            // constructor throw, which aborts the whole heartbeat. An empty list gives an empty
            // array.
            List<String> dataSetList = ParamStore.getInstance().getStringList(context, "find_a_meter");
            JSONArray dataSetJArray = new JSONArray();
            for(int i = 0 ; i < dataSetList.size() ; i++){
                JSONObject jsonObject= new JSONObject(dataSetList.get(i));
                dataSetJArray.put(jsonObject);
            }

            data.put("findMeterState", dataSetJArray);
        }
    }
    /**
     * Adds vpn data to the {@link JSONObject}. Needs context.
     *
     * @param gatewayHealth the {@link JSONObject}
     */
    private void addVpn(Context context, JSONObject gatewayHealth) throws JSONException {
        if (gatewayHealth != null) {


            JSONObject vpn = buildVpnInfo(context);
            gatewayHealth.put("vpn", vpn);

        }
    }

    /**
     * Adds gw health data to the {@link JSONObject}. Needs context.
     *
     * @param o the {@link JSONObject}
     */
    private void addGatewayHealth(JSONObject o, Context context) throws JSONException {
        if (o != null) {
            // The status JSON is built with all four boolean options false. The timestamps are
            // copied as stored, and gwHealthStatus defaults to "notStarted".
            o.put("status_msg", MeterStatus.getInstance().buildStatusJson(context, false, false, false, false));
            o.put("gwHealthBadTimestamp", ParamStore.getInstance().getString(context, "gwHealthBadTimestamp"));
            o.put("gwHealthGoodTimestamp", ParamStore.getInstance().getString(context, "gwHealthGoodTimestamp"));
            o.put("gwHealthStatus", ParamStore.getInstance().getStringOrDefault(context, "gwHealthStatus", "notStarted"));
        }
    }

    /**
     * Adds the device info to the {@link JSONObject}.
     *
     * @param context the context out of which data is collected
     * @param tel the {@link JSONObject} to insert data into
     * @throws JSONException indicating a problem
     */
    public void addDevice(JSONObject tel, Context context, String businessUnit) throws JSONException {
        if (tel != null) {
            // buildDeviceInfo can return null, and org.json's put then leaves "device" out.
            tel.put("device", buildDeviceInfo(context, OutputFormat.JSON, businessUnit));
        }
    }

    /**
     * called to create the root tdcp json
     */
    public void addTdcpData(JSONObject tdcpRoot, Context context,String businessUnit,
                            String tdcp_data_type, String reason) {

        // The tdcp object always carries data_object.device. "cmd" is added only when
        // tdcp_data_type is "heartbeat", with newDevice passed as false. Every exception,
        // including one from a null tdcp_data_type, is caught and logged. Because "tdcp" is put
        // last, a failure leaves tdcpRoot without it.
        try {
            if (tdcpRoot != null) {
                JSONObject tdcp = new JSONObject();

                JSONObject data_object = new JSONObject();
                addDevice(data_object, context,businessUnit);
                tdcp.put("data_object", data_object);
                if (tdcp_data_type.equals("heartbeat")) {
                    JSONObject cmd = new JSONObject();
                    addHeartbeatData(cmd, context, businessUnit, false, reason);
                    tdcp.put("cmd", cmd);
                }

                tdcpRoot.put("tdcp", tdcp);
            }
        } catch (Exception e) {
            FieldDiagnosticLog.logException(logTag, "Exception", e);
        }

    }
}
