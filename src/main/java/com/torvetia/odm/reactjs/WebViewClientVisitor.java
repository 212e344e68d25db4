/*
 * Bridges an Android WebView and the web app it hosts, in both directions. Outbound, each send
 * method builds a JSON message with a "cmd" name and usually a "data" object, wraps it with
 * postMessageScript into a call to window.NativeMessageHandler.postMessage, and hands it to
 * callWebJS, which runs it on the WebView's thread. Inbound, onCreate registers two JavaScript
 * interfaces: one receives a token that can trigger sign-in, and one passes command JSON to
 * MAFCommandProcessor. onCreate must run first, because it stores the WebView and Context that
 * every send method reads. onPageFinished and shouldOverrideUrlLoading track login and logout
 * pages, update the stored login state, and load this app's own panel and login pages with extra
 * headers.
 */
package com.torvetia.odm.reactjs;

import app.jwt.model.JwtToken;

import app.battery.DeviceInfoMeter;

import app.diagnostics.FieldDiagnosticLog;

import app.events2.DeviceInfo;

import app.gallano.CertName;

import app.login.LoginHelperFactory;

import app.meter.FirebaseEventsUtil;

import app.nms.PanelistValidationUtil;

import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.ClientIdentity;
import app.util2.LocaleUtils;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.PrefsHelper;
import app.util2.TimeUtils;
import app.util2.VisitorIdHolder;

import app.wifi.CommandMessage;
import wifi.model.WifiScanResult;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.torvetia.odm.metersdkapplication.PostLoginHelperFactory;
import com.torvetia.odm.metersdkapplication.WebViewClientUtil;
import com.torvetia.odm.utilities.JwtTokenLogger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewClientVisitor {
    /**
     * Set from the WebView in onCreate; until then it is null, and any send method that passes it
     * to a store or to permission queries depends on onCreate having run.
     */
    public Context mContext;
    /**
     * The WebView every script is sent to. callWebJS posts to it, so it must be set by onCreate
     * before any message is sent.
     */
    private WebView webView;
    /**
     * Eager shared instance built at class load; its tag becomes
     * "NULL:WebViewClientVisitor:WebViewClientVisitor" because the constructor appends _TAG to the
     * prefix.
     */
    private static final WebViewClientVisitor instance = new WebViewClientVisitor("NULL:WebViewClientVisitor");

    /**
     * These singletons are fetched once when the object is built, so building the static instance
     * also fetches each of them during class initialisation.
     */
    protected final AndroidConstants androidConstants = AndroidConstants.getInstance();
    protected final WebViewClientUtil webViewClientUtil = WebViewClientUtil.getInstance();
    protected final ParamStore meterSdkParams = ParamStore.getInstance();
    protected final AppConfig meterSdkNames = AppConfig.getInstance();
    private final ClientIdentity booleanUtil = ClientIdentity.getInstance();
    private final CertName mafJavascriptStrings = CertName.getInstance();
    private final MAFCommandProcessor mafCommandProcessor = MAFCommandProcessor.getInstance();
    /**
     * Static tag used by the message-sending methods; the lifecycle and bridge methods log under
     * the per-instance tag instead.
     */
    private static final String _TAG = ":WebViewClientVisitor";
    private final String NO_OICD_TOKEN = "noOICDToken";
    private final String NO_EMAIL = "noemail@home.com";
    protected final String SET_TOKEN = "JavascriptInterface - setToken: ";
    public final List<ValueCallback<String>> callbacksJavascriptList = new ArrayList<>();

    private boolean isOnLoggedInPage = false;
    private boolean isOnLoggedOutPage = false;
    /**
     * Per-instance log tag, formed as the constructor's prefix followed by _TAG.
     */
    private final String tag;
    private final String SAVING_FOREGROUND_TIME = "Saving last foreground time: ";
    private final Gson gson = new Gson();

    public static WebViewClientVisitor getInstance() {
        return instance;
    }

    /**
     * Public so other hosts can build their own visitor with a distinct log prefix; such an
     * instance is separate from the one getInstance returns.
     */
    public WebViewClientVisitor(@NonNull String sdkPrefix) {
        this.tag = sdkPrefix + _TAG;
    }

    /**
     * Ignores the value that evaluateJavascript returns for this script; the other empty
     * on...Result methods below do the same for their own commands.
     */
    private static void onBLEStatesResult(String result) {
    }

    /**
     * Forwards the given BLE state text unchanged as data.value under the command updateBLEStates.
     */
    public void updateBLEStates(String result) {
        FieldDiagnosticLog.debug(_TAG, "updateBLEStates");

        // JSONObject.put throws only checked JSONException here, which the catch logs; nothing is
        // sent when it fires.
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            root.put("cmd", "updateBLEStates");
            data.put("value", result);
            root.put("data", data);

            final String javascript = postMessageScript(root.toString());
            FieldDiagnosticLog.debug(_TAG, "" + javascript);

            callWebJS(javascript, WebViewClientVisitor::onBLEStatesResult);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    private static void onWifiConnectionStatusResult(String result) {
    }

    /**
     * Sends the boolean as a JSON boolean, not a string, e.g.
     * {"cmd":"setWiFiConnectionStatus","data":{"value":true}}.
     */
    public void setWifiConnectionStatus(boolean result) {
        FieldDiagnosticLog.debug(_TAG, "setWifiConnectionStatus");

        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            root.put("cmd", "setWiFiConnectionStatus");
            data.put("value", result);
            root.put("data", data);

            final String script = postMessageScript(root.toString());
            FieldDiagnosticLog.debug(_TAG, "setWifiConnectionStatusJSBridge Script : " + script);

            callWebJS(script, WebViewClientVisitor::onWifiConnectionStatusResult);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    private static void onUserActionResult(String result) {
    }

    /**
     * Answers the web app about the single permission named by result, such as "bluetooth" or
     * "location", with os and osVersion in data and the battery-optimization state at the top
     * level. result must be non-null, because result.equals would throw a NullPointerException,
     * which the JSONException catch does not handle.
     */
    public void setUserActionForPermissionStatus(String result) {
        FieldDiagnosticLog.debug(_TAG, "setUserActionForPermissionStatus");

        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            root.put("cmd", "setUserActionForPermission");
            PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
            // Device info is gathered only so that osVersion can be formatted as "Android-OS-"
            // followed by the reported version.
            DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().collectDeviceInfo(mContext, "com.torvetia.odm", true);
            data.put("os", "android");
            data.put("osVersion", "Android-OS-" +  deviceInfo.getOsVersion());

            data.put("permissionName", result);

            // One status object is shared by the permission checks below, and each check that
            // matches puts it into data under "status".
            JSONObject status = new JSONObject();
            if (PermissionsUtility.getInstance().getBooleanFlag(mContext, "feature_flag_bluetooth")) {
                if (result.equals("bluetooth")) {
                    status.put("deviceLevel", permissionsUtility.getBluetoothEnabledState(mContext));
                    // From API 31 Bluetooth access is a runtime permission, so this branch reports
                    // appLevel from that permission state once onboarding has recorded it, and
                    // "undetermined" before then.
                    if(Build.VERSION.SDK_INT >= 31) {
                        if(this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingBluetooth", false)) {
                            if(!permissionsUtility.isBluetoothEnabled(mContext)) {
                                if (this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingServiceBluetooth", false))
                                    status.put("appLevel", permissionsUtility.getBluetoothPermissionState(mContext));
                                else {
                                    status.put("appLevel", "na");
                                }
                            }
                            else {
                                status.put("appLevel", permissionsUtility.getBluetoothPermissionState(mContext));
                            }
                        }
                        else{
                            status.put("appLevel", "undetermined");
                        }
                    }
                    else{
                        // Below API 31 there is no separate Bluetooth runtime permission, so
                        // appLevel follows whether Bluetooth is enabled together with the stored
                        // onboarding flags.
                        if (!permissionsUtility.isBluetoothEnabled(mContext)) {
                            if (this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingBluetooth", false)) {
                                status.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "na");
                            } else {
                                if (this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingServiceBluetooth", false)) {
                                    status.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "na");
                                }
                                else{

                                    status.put("appLevel", "undetermined");
                                }
                            }
                        } else {
                            // Seeing Bluetooth enabled marks Bluetooth onboarding as done in the
                            // store, so later checks take the onboarding branches.
                            this.meterSdkParams.setBooleanValue(mContext, "onBoardingBluetooth", true);
                            status.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "denied");
                        }
                    }
                    data.put("status", status);
                }
            } else {
                // With the Bluetooth feature flag off, the app reports device on and app allowed
                // rather than querying the system.
                status.put("deviceLevel", "on");
                status.put("appLevel", "allowed");
                data.put("status", status);
            }
            if (PermissionsUtility.getInstance().getBooleanFlag(mContext, "feature_flag_location")) {
                if (result.equals("location")) {
                    status.put("deviceLevel", permissionsUtility.getLocationServicesStatus(mContext));
                    if (this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingLocation", false)) {
                        status.put("appLevel", permissionsUtility.getLocationPermissionState(mContext));
                    } else {
                        status.put("appLevel", "undetermined");
                    }
                    data.put("status", status);
                }
            } else {
                status.put("deviceLevel", "on");
                status.put("appLevel", "allowed");
                data.put("status", status);
            }
            // Precise location and push notification are always reported as not applicable by this
            // method.
            if (result.equals("preciseLocation")) {
                status.put("deviceLevel", "na");
                status.put("appLevel", "na");
                data.put("status", status);
            }
            if (result.equals("pushNotification")) {
                status.put("deviceLevel", "na");
                status.put("appLevel", "na");
                data.put("status", status);
            }

            // A fresh object keeps the battery-optimization state apart from the permission status
            // already placed in data.
            status = new JSONObject();
            status.put("deviceLevel", "na");

            // appLevel is "undetermined" until the stored onboarding flag is set; after that it is
            // "allowed" or "denied" depending on whether battery optimization is ignored for the
            // app.
            if(this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingIgnoreBatteryOpt", false)) {
                status.put("appLevel", permissionsUtility.isBatteryOptimizationIgnored(mContext) ? "allowed" : "denied");
            }
            else{
                status.put("appLevel", "undetermined");
            }
            // Unlike the other fields, this status sits beside "cmd" at the root of the message,
            // not inside data.
            root.put("ignoreBatteryOptimization", status);

            root.put("data", data);

            final String script = postMessageScript(root.toString());
            callWebJS(script, WebViewClientVisitor::onUserActionResult);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    private static void onPermissionStatusResult(String result) {
    }

    /**
     * Builds the full permission snapshot in one message: data.status holds bluetooth, location,
     * preciseLocation, ignoreBatteryOptimization and pushNotification, each as {deviceLevel,
     * appLevel}. The catch handles any Exception, so a failure inside a permission or device query
     * is logged and nothing is sent.
     */
    public void addPermissionStatus() {
        FieldDiagnosticLog.debug(_TAG, "addPermissionStatus");

        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            root.put("cmd", "setPermissionStatus");
            PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
            DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().collectDeviceInfo(mContext, "com.torvetia.odm", true);
            data.put("os", "android");
            data.put("osVersion", "Android-OS-" +  deviceInfo.getOsVersion());

            JSONObject status = new JSONObject();

            // Bluetooth is checked only when its feature flag is on; otherwise it is reported as
            // on and allowed, the same as location below.
            if (PermissionsUtility.getInstance().getBooleanFlag(mContext, "feature_flag_bluetooth")) {
                JSONObject object = new JSONObject();
                // From API 31 the appLevel value comes from the Bluetooth runtime permission, but
                // only once onboarding is recorded; before then it is "undetermined".
                if (Build.VERSION.SDK_INT >= 31 /*Build.VERSION_CODES.S*/) {
                    object.put("deviceLevel", permissionsUtility.getBluetoothEnabledState(mContext));
                    if(this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingBluetooth", false)) {
                        if(!permissionsUtility.isBluetoothEnabled(mContext)) {
                            if (this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingServiceBluetooth", false))
                                object.put("appLevel", permissionsUtility.getBluetoothPermissionState(mContext));
                            else {
                                object.put("appLevel", "na");
                            }
                        }
                        else {
                            object.put("appLevel", permissionsUtility.getBluetoothPermissionState(mContext));
                        }
                    }
                    else{
                        object.put("appLevel", "undetermined");
                    }
                } else {
                    // Below API 31, when Bluetooth is disabled, appLevel depends on the two stored
                    // onboarding flags and is "undetermined" if neither is set.
                    object.put("deviceLevel", permissionsUtility.getBluetoothEnabledState(mContext));
                    if (!permissionsUtility.isBluetoothEnabled(mContext)) {
                        if (this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingBluetooth", false)) {
                            object.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "na");
                        } else {
                            if (this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingServiceBluetooth", false)) {
                                object.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "na");
                            }
                            else{
                                object.put("appLevel", "undetermined");
                            }
                        }
                    } else {
                        // Enabled Bluetooth marks Bluetooth onboarding as done, so the onboarding
                        // flag is true on later calls.
                        this.meterSdkParams.setBooleanValue(mContext, "onBoardingBluetooth", true);
                        object.put("appLevel", permissionsUtility.isBluetoothEnabled(mContext) ? "allowed" : "denied");
                    }
                }
                status.put("bluetooth", object);
            } else {
                JSONObject object = new JSONObject();
                object.put("deviceLevel", "on");
                object.put("appLevel", "allowed");
                status.put("bluetooth", object);
            }

            // Location reports the system location-services state at device level, and the
            // permission state only after location onboarding is recorded.
            if (PermissionsUtility.getInstance().getBooleanFlag(mContext, "feature_flag_location")) {
                JSONObject object = new JSONObject();
                object.put("deviceLevel", permissionsUtility.getLocationServicesStatus(mContext));
                if (this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingLocation", false)) {
                    object.put("appLevel", permissionsUtility.getLocationPermissionState(mContext));
                } else {
                    object.put("appLevel", "undetermined");
                }
                status.put("location", object);
            } else {
                JSONObject object = new JSONObject();
                object.put("deviceLevel", "on");
                object.put("appLevel", "allowed");
                status.put("location", object);
            }

            // Precise location is always "na" at both levels in this snapshot.
            JSONObject object = new JSONObject();
            object.put("deviceLevel", "na");
            object.put("appLevel", "na");
            status.put("preciseLocation", object);

            object = new JSONObject();
            object.put("deviceLevel", "na");
            if(this.meterSdkParams.getBooleanOrDefault(mContext, "onBoardingIgnoreBatteryOpt", false)) {
                object.put("appLevel", permissionsUtility.isBatteryOptimizationIgnored(mContext) ? "allowed" : "denied");
            }
            else{
                object.put("appLevel", "undetermined");
            }
            status.put("ignoreBatteryOptimization", object);

            // Push notification appLevel is read only after the stored
            // notifications_post_permission flag is set; otherwise it is "undetermined".
            object = new JSONObject();
            object.put("deviceLevel", "na");
            if(this.meterSdkParams.getBooleanOrDefault(mContext, "notifications_post_permission", false)) {
                object.put("appLevel", permissionsUtility.isNotificationPermissionGranted(mContext) ? "allowed" : "denied");
            }
            else{
                object.put("appLevel", "undetermined");
            }
            status.put("pushNotification", object);

            data.put("status", status);
            root.put("data", data);

            final String javascript = postMessageScript(root.toString());
            // Logs the raw JSON rather than the escaped script, which is easier to read in
            // diagnostics.
            FieldDiagnosticLog.debug(_TAG, "" + root.toString());

            callWebJS(javascript, WebViewClientVisitor::onPermissionStatusResult);
        } catch (Exception e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    private static void onAppConfigResult(String result) {
    }

    /**
     * Wraps the caller's JSON as data for getAppConfig. The caller's StringBuilder is cleared and
     * refilled with the generated script, so the caller can read back exactly what was sent.
     */
    public void addAppConfig(JSONObject json, StringBuilder script) {
        FieldDiagnosticLog.debug(_TAG, "addAppConfig");

        JSONObject root = new JSONObject();
        try {
            root.put("cmd", "getAppConfig");
            root.put("data", json);

            // Clearing first means a builder reused across calls ends up holding only this call's
            // script.
            script.delete(0, script.length());
            script.append(postMessageScript(root.toString()));

            callWebJS(script.toString(), WebViewClientVisitor::onAppConfigResult);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    /***
     * Set the Bluetooth connection status
     ***/
    private static void onBTConnectionStatusResult(String result) {
    }
    /**
     * Sends the Bluetooth connection flag as a JSON boolean under data.value.
     */
    public void addBTConnectionStatus(boolean status) {
        FieldDiagnosticLog.debug(_TAG, "setBTConnectionStatus");

        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            root.put("cmd", "setBTConnectionStatus");
            data.put("value", status);
            root.put("data", data);

            final String javascript = postMessageScript(root.toString());

            callWebJS(javascript, WebViewClientVisitor::onBTConnectionStatusResult);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    /***
     * Set the device characteristics
     ***/
    private static void onDeviceInfoResult(String result) {
    }

    /**
     * Same pattern as addAppConfig, but under the command setDeviceCharacteristics; on return the
     * builder holds the device-characteristics script.
     */
    public void addDeviceInfo(JSONObject json, StringBuilder script) {
        FieldDiagnosticLog.debug(_TAG, "addDeviceInfo");

        JSONObject root = new JSONObject();
        try {
            root.put("cmd", "setDeviceCharacteristics");
            root.put("data", json);

            script.delete(0, script.length());
            script.append(postMessageScript(root.toString()));

            callWebJS(script.toString(), WebViewClientVisitor::onDeviceInfoResult);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    /***
     * Call Web Javascript
     * @param script to run
     * @param callback to execute on completion or null to provide no callback
     ***/
    public void callWebJS(@NonNull String script, @Nullable ValueCallback<String> callback) {
        // Logs the full script, including any payload, before queueing it.
        FieldDiagnosticLog.debug(_TAG, script);
        // post queues the evaluation on the WebView's UI thread, which evaluateJavascript
        // requires; this lets callers such as the JavaScript interfaces, which run on a background
        // thread, send safely. Posts run in the order they are queued.
        webView.post(() -> runJavascript(script, callback));
    }

    /**
     * Runs on the UI thread through the post above; a null callback means the script's result is
     * discarded.
     */
    private void runJavascript(String script, ValueCallback callback) {
        webView.evaluateJavascript(script, callback);
    }

    /**
     * Example: the message {"cmd":"x"} becomes
     * window.NativeMessageHandler.postMessage('{"cmd":"x"}'), so the web side receives the JSON as
     * a single string argument.
     */
    private static String postMessageScript(String message) {
        return "window.NativeMessageHandler.postMessage(" + toJsStringLiteral(message) + ")";
    }

    /**
     * Makes any Java string safe to embed as a single-quoted JavaScript string literal, so the
     * message cannot end the literal early or break the script. Characters other than the six
     * handled below are copied unchanged.
     */
    private static String toJsStringLiteral(String value) {
        // Capacity is the input length plus the two quotes; each escape only makes the builder
        // grow past this.
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An unescaped single quote would close the literal. For example it's becomes it\'s
            // inside '...'.
            if (c == '\'') {
                sb.append("\\'");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == 0x2028) {
                sb.append("\\u2028");
            } else if (c == 0x2029) {
                sb.append("\\u2029");
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /***
     * Collect the device characteristics and send them to the web content
     * @param context
     ***/
    public void getDeviceCharacteristics(Context context) {
        // Any exception, including from device queries, is logged under the instance tag and
        // nothing is sent.
        try {
            // With org.json, putting a null value removes the key, so any getter below that
            // returns null leaves that field out of the message.
            DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().collectDeviceInfo(context, "com.torvetia.odm", true);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("src", "Android-OS-" +  deviceInfo.getOsVersion());
            jsonObject.put("hardware_id", deviceInfo.getHardwareId());
            jsonObject.put("app_version", deviceInfo.getMeterVersion());
            // The value stored in VisitorIdHolder is sent under the fcm_id key.
            jsonObject.put("fcm_id", VisitorIdHolder.getInstance().getVisitorId());
            jsonObject.put("device_id", this.meterSdkParams.getString(context, "device_id"));
            jsonObject.put("api_level", deviceInfo.getApiLevel());
            jsonObject.put("os_name", deviceInfo.getOsName());
            jsonObject.put("brand_name", deviceInfo.getBrandName());
            jsonObject.put("model", deviceInfo.getModel());
            jsonObject.put("manufacturer", deviceInfo.getManufacturer());
            jsonObject.put("device_name", deviceInfo.getDeviceName());
            jsonObject.put("timezone", deviceInfo.getTimezone());
            jsonObject.put("sim_supported_count", deviceInfo.getSimSupportedCount());
            jsonObject.put("product", deviceInfo.getProduct());

            // supported_abis is included only when the list exists; an empty list is sent as [].
            if (null != deviceInfo.getSupportedAbis()) {
                JSONArray jsonArray = new JSONArray();
                for (String jsonString : deviceInfo.getSupportedAbis()) {
                    jsonArray.put(jsonString);
                }
                jsonObject.put("supported_abis", jsonArray);
            }

            jsonObject.put("msid", deviceInfo.getMsid());
            jsonObject.put("locale", LocaleUtils.getInstance().getCurrentLocale(context).toString());

            // The builder is filled by addDeviceInfo, but this method does not use it afterwards.
            StringBuilder script = new StringBuilder();
            addDeviceInfo(jsonObject, script);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }

    /***
     * Send the device characteristics and the app config to the web content
     ***/
    public void processAppConfig(Context context) {
        // Builds the same device payload as getDeviceCharacteristics and then sends it twice,
        // first as setDeviceCharacteristics and then as the data of getAppConfig.
        try {
            DeviceInfo deviceInfo = DeviceInfoMeter.getInstance().collectDeviceInfo(context, "com.torvetia.odm", true);
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("src", "Android-OS-" +  deviceInfo.getOsVersion());
            jsonObject.put("hardware_id", deviceInfo.getHardwareId());
            jsonObject.put("app_version", deviceInfo.getMeterVersion());
            jsonObject.put("fcm_id", VisitorIdHolder.getInstance().getVisitorId());
            jsonObject.put("device_id", this.meterSdkParams.getString(context, "device_id"));
            jsonObject.put("api_level", deviceInfo.getApiLevel());
            jsonObject.put("os_name", deviceInfo.getOsName());
            jsonObject.put("brand_name", deviceInfo.getBrandName());
            jsonObject.put("model", deviceInfo.getModel());
            jsonObject.put("manufacturer", deviceInfo.getManufacturer());
            jsonObject.put("device_name", deviceInfo.getDeviceName());
            jsonObject.put("timezone", deviceInfo.getTimezone());
            jsonObject.put("sim_supported_count", deviceInfo.getSimSupportedCount());
            jsonObject.put("product", deviceInfo.getProduct());

            if (null != deviceInfo.getSupportedAbis()) {
                JSONArray jsonArray = new JSONArray();
                for (String jsonString : deviceInfo.getSupportedAbis()) {
                    jsonArray.put(jsonString);
                }
                jsonObject.put("supported_abis", jsonArray);
            }

            jsonObject.put("msid", deviceInfo.getMsid());
            jsonObject.put("locale", LocaleUtils.getInstance().getCurrentLocale(context).toString());

            // One builder serves both calls; each clears it first, so after the second call it
            // holds only the getAppConfig script.
            StringBuilder script = new StringBuilder();
            addDeviceInfo(jsonObject, script);
            // Both scripts are posted in this order, so the web app receives the device
            // characteristics before the app config.
            addAppConfig(jsonObject, script);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }

    /**
     * Add the bridge initialization status
     */
    public void addBridgeInitStatus(ValueCallback<String> callback) {
        // Unlike the other senders, the caller supplies the callback, so it can act on the result
        // of the bridgeInitialized call.
        FieldDiagnosticLog.debug(_TAG, "addBridgeInitStatus");

        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            root.put("cmd", "bridgeInitialized");
            // The app_version here is a fixed string, not the version read from device info.
            data.put("app_version", "10.4.0-UAT-11179");
            root.put("data", data);

            final String script = postMessageScript(root.toString());
            FieldDiagnosticLog.debug(_TAG, "" + root.toString());

            callWebJS(script, callback);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    /***
     * Register the javascript interfaces on the web view
     * @param webView
     ***/
    public void onCreate(WebView webView) {
        // Must run before any send method, because callWebJS posts to this field.
        this.webView = webView;
        try {
            FieldDiagnosticLog.debug(tag, "onCreate - chromium:addJavascriptInterface: Token");
            // Stores the Context that the permission, device-list and find-meter methods read
            // later.
            mContext = webView.getContext();
            /**
             * Receives the token captured by the javascript in the web content.
             */
            class TokenReceiver {
                @JavascriptInterface
                public void setToken(String token) {
                    FieldDiagnosticLog.debug(tag, SET_TOKEN + "<redacted>");
                    // Both a null token and the literal text "null", which the page can pass when
                    // its value is missing, are ignored.
                    if (token != null && token.compareTo("null") != 0) {
                        Context context = webView.getContext();
                        // Sign-in from a token goes ahead only when this validation check returns
                        // true for the context.
                        if (PanelistValidationUtil.getInstance().isPanelistInvalid(context, tag)) {
                            FieldDiagnosticLog.debug(tag, SET_TOKEN + "<redacted>");
                            // Sign-in uses the email read from the parsed token; if parsing
                            // returns null, nothing else happens.
                            JwtToken jwtPayload = JwtTokenLogger.getInstance().parseToken(tag, context, token);
                            if (jwtPayload != null) {
                                FieldDiagnosticLog.debug(tag, SET_TOKEN + jwtPayload);
                                SignInController.getInstance().signIn(context, jwtPayload.getEmail(), null, token);
                            }
                        }

                    }
                }
            }
            // Exposes the receiver to page script as window.Token; only its @JavascriptInterface
            // method, setToken, can be called from JavaScript.
            webView.addJavascriptInterface(new TokenReceiver(), "Token");

            /**
             * Processes the commands sent by the javascript in the web content.
             */
            class JsMessageHandler {
                /**
                 * This tag shadows the outer tag inside the handler; the outer one is reached
                 * explicitly as WebViewClientVisitor.this.tag.
                 */
                private final String tag = "NMS:JSMessageHandler";

                @JavascriptInterface
                public void postMessage(String json) {
                    try {
                        FieldDiagnosticLog.debug(tag, json);
                        Context context = webView.getContext();
                        // Commands from the page are processed only when the panelist is not
                        // invalid; otherwise the message is dropped without being logged.
                        if (!PanelistValidationUtil.getInstance().isPanelistInvalid(context, WebViewClientVisitor.this.tag)) {
                            // Clean up received string
                            final String modJson = json.length() > 0 && json.charAt(0) == '"' ? json.substring(1, json.length() - 1) : json;
                            // modJson removes the first and last characters when the text starts
                            // with a double quote, so "{...}" becomes {...}. A malformed message,
                            // or a bare single quote that makes substring throw, reaches the catch
                            // and is only logged.
                            final JSONObject menuObj = new JSONObject(modJson);
                            mafCommandProcessor.processCommand(context, menuObj);
                        }
                    } catch (Exception e) {
                        FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
                    }
                }
            }
            // Page script reaches this as window.JSMessageHandler.postMessage(json), which is the
            // inbound counterpart of window.NativeMessageHandler.postMessage used for outbound
            // messages.
            webView.addJavascriptInterface(new JsMessageHandler(), "JSMessageHandler");
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
        }
    }


    /***
     * Page is finished loading
     * Check if on a page that indicates that the user is logged in.
     * @param view
     * @param url
     ***/
    public void onPageFinished(WebView view, String url) {
        // Login state is derived only from exact URL matches, so a URL with an extra query string
        // or fragment does not count as the app page.
        final Context context = view.getContext();

        // Reaching either the UAT or the production app URL marks the user as logged in, records
        // the time as the last foreground time and signs in with the placeholder email and token
        // constants, since no real token is available here.
        if (url.equals(PanelUrls.getInstance().uatAppUrl) || url.equals(PanelUrls.getInstance().prodAppUrl)) {
            this.meterSdkParams.setStringValue(context, "app_login_state", "logged_in");
            this.isOnLoggedInPage = true;
            long currentTime = System.currentTimeMillis();
            this.meterSdkParams.setLongValue(context, "last_foreground_time_as_long", currentTime);
            FieldDiagnosticLog.debug(tag, SAVING_FOREGROUND_TIME + TimeUtils.getInstance().formatIsoTimestamp(currentTime));
            SignInController.getInstance().signIn(context, NO_EMAIL, null, NO_OICD_TOKEN);
        } else {
            this.isOnLoggedInPage = false;
        }

        // The stored market defaults to "", which is passed to isExtendedCountry like any other
        // value.
        String market = PrefsHelper.getString2(context, "user_selected_market", "");
        // Markets for which isExtendedCountry returns true are handled here after the page loads,
        // while all other markets are handled in shouldOverrideUrlLoading before it loads.
        if (LocaleUtils.getInstance().isExtendedCountry(market)) {
            if (url.equals(PanelUrls.getInstance().signInUrl)) {
                // Landing on the sign-in page invalidates a still-valid panelist, unless the
                // logout page was already seen in the "NO" market, in which case isOnLoggedOutPage
                // stops it.
                if (!PanelistValidationUtil.getInstance().isPanelistInvalid(context, tag) && !isOnLoggedOutPage) {
                    PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
                }
            }
            // Check if user has logged out.
            if (url.equals(PanelUrls.getInstance().logoutUrl)) {
                // The logout page always records logged_out; in every market except "NO" it also
                // invalidates the panelist straight away.
                this.meterSdkParams.setStringValue(context, "app_login_state", "logged_out");
                if (market.compareTo("NO") != 0) {
                    PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
                } else {
                    // In the "NO" market invalidation is not done here, and the flag stops the
                    // sign-in page check above from doing it on later loads.
                    this.isOnLoggedOutPage = true;
                }
            }
        }

        String title = view.getTitle();
        FieldDiagnosticLog.debug(tag, "chromium:onPageFinished: " + url + " title: " + title);
    }


    public void onBackPressed(Activity activity) {
    }

    /***
     * Should Override Url Loading - check if url is a panel or login page
     * @param view
     * @param url
     * @return boolean
     ***/
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Runs before a navigation. Returning true means this method started the load itself, and
        // returning false lets the WebView load the URL normally.
        FieldDiagnosticLog.debug(tag, "shouldOverrideUrlLoading - url: " + url);

        Context context = view.getContext();

        String market = PrefsHelper.getString2(context, "user_selected_market", "");
        // Markets for which isExtendedCountry returns false handle sign-in and logout here, before
        // the page loads; the other markets are handled in onPageFinished.
        if (!LocaleUtils.getInstance().isExtendedCountry(market)) {
            if (url.equals(PanelUrls.getInstance().signInUrl)) {
                if (!PanelistValidationUtil.getInstance().isPanelistInvalid(context, tag)) {
                    PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
                }
            }
            // Check if user has logged out.
            if (url.equals(PanelUrls.getInstance().logoutUrl)) {
                // Here logout invalidates the panelist in every market, without the "NO" exception
                // made in onPageFinished.
                PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
            }
        }

        /**
         * Panel and login pages of our own domain are loaded in the web view with the additional headers.
         */
        String host = Uri.parse(url).getHost();
        // Both tests must pass: the URL must start with one of the fixed https prefixes, and the
        // parsed host must end with the domain suffix. A matching prefix on some other host fails
        // the host test, and a URL with no parsable host gives null and fails.
        if ((url.startsWith("https://panel.") || url.startsWith("https://panel-uat.") || url.startsWith("https://login.apps.example"))
                && host != null && host.endsWith(".apps.example")) {
            // The load is restarted with the login helper's extra headers, which is only possible
            // by taking over the navigation, hence the return value true.
            view.loadUrl(url, LoginHelperFactory.getInstance().getHelper().getHeaders());
            return true;
        } else {
            return false;
        }
    }

    /***
     * Set the Device List
     ***/
    private static void onDeviceListResult(String result) {
    }

    /**
     * Sends the device list kept in the parameter store. An empty or missing value sends nothing,
     * and the stored text must be a JSON array or the JSONException is logged and nothing is sent.
     */
    public void setDeviceList() {
        FieldDiagnosticLog.debug(_TAG, "setDeviceList");

        String deviceList = this.meterSdkParams.getStringOrDefault(mContext, "deviceList", "");
        FieldDiagnosticLog.debug(_TAG, "deviceList=" + deviceList);

        if (deviceList.isEmpty()) return;
        JSONObject root = new JSONObject();

        try {
            root.put("cmd", "setDeviceList");
            // Parsing the text into a JSONArray makes deviceList reach the web app as a nested
            // array rather than as a quoted string.
            JSONArray deviceListArray = new JSONArray(deviceList);
            JSONObject data = new JSONObject();
            data.put("deviceList", deviceListArray);
            root.put("data", data);

            final String javascript = postMessageScript(root.toString());

            callWebJS(javascript, WebViewClientVisitor::onDeviceListResult);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    /***
     * Set the Wi-Fi Scan Result
     * @param wifiScanResults
     ***/
    private static void onWifiScanResult(String result) {
    }

    /**
     * Unlike the other senders, this one serialises with Gson instead of org.json, wrapping the
     * scan result in a CommandMessage under the command setWiFiScanResults.
     */
    public void addWifiScanResult(WifiScanResult wifiScanResults) {
        FieldDiagnosticLog.debug(_TAG, "setWiFiScanResults");

        // The anonymous TypeToken subclass records the full generic type
        // CommandMessage<WifiScanResult>, so Gson serialises the payload as a WifiScanResult
        // instead of working from the erased type.
        Type collectionType = new TypeToken<CommandMessage<WifiScanResult>>() {}.getType();
        final CommandMessage<WifiScanResult> object = new CommandMessage<>("setWiFiScanResults", wifiScanResults);
        final String json = postMessageScript(gson.toJson(object, collectionType));
        FieldDiagnosticLog.debug(_TAG, json);

        callWebJS(json, WebViewClientVisitor::onWifiScanResult);
    }

    /***
     * Set the Find-A-Meter Status
     * @param meterID {String}
     * @param status {String}
     ***/
    private static void onFindAMeterStatusResult(String result) {
    }

    /**
     * Besides sending the status, logs a gateway event tagged with the stored household and
     * gateway ids, each defaulting to "" when absent. Both steps use mContext, so onCreate must
     * have run.
     */
    public void setFindAMeterStatus(String meterID, String status) {

        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            root.put("cmd", "setFindAMeterStatus");
            data.put("selectedMeterID", meterID);
            data.put("status", status);
            root.put("data", data);

            final String script = postMessageScript(root.toString());
            String householdId = meterSdkParams.getStringOrDefault(mContext, "household_id", "");
            String gatewayId = meterSdkParams.getStringOrDefault(mContext, "gatewayId", "");
            // The event is logged before the script is queued, so it is recorded even though the
            // web side processes the message later.
            FirebaseEventsUtil.getInstance().logGatewayEvent(mContext, _TAG, "setFindAMeterStatus", householdId, gatewayId, meterID, status);
            callWebJS(script, WebViewClientVisitor::onFindAMeterStatusResult);
        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    /***
     * Set the Find Meter state
     * @param state
     ***/
    private static void onFindMeterStateResult(String result) {
    }

    /**
     * Sends the state text unchanged under data.state; a null state drops the key, following the
     * org.json put rule.
     */
    public void setFindMeterState(String state) {
        FieldDiagnosticLog.debug(_TAG, "setFindMeterState");
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            root.put("cmd", "setFindMeterState");
            data.put("state", state);
            root.put("data", data);

            final String script = postMessageScript(root.toString());

            callWebJS(script, WebViewClientVisitor::onFindMeterStateResult);

        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

    /***
     * Set the Find Meter signal
     * @param signal
     ***/
    private static void onFindMeterSignalResult(String result) {
    }

    /**
     * Sends the signal text unchanged under data.signal with the command setFindMeterSignal; like
     * the other senders, it logs JSONException and sends nothing.
     */
    public void setFindMeterSignal(String signal) {
        FieldDiagnosticLog.debug(_TAG, "setFindMeterSignal");
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            root.put("cmd", "setFindMeterSignal");
            data.put("signal", signal);
            root.put("data", data);

            final String script = postMessageScript(root.toString());

            callWebJS(script, WebViewClientVisitor::onFindMeterSignalResult);

        } catch (JSONException e) {
            FieldDiagnosticLog.error(_TAG, "JSON exception: " + e.getMessage());
        }
    }

}
