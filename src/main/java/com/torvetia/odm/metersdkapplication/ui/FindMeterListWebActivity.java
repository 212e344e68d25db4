/*
 * Shows an offline page that lists meters and lets the page ask the app to find one. onCreate
 * prepares two strings before the page loads. The first is the stored device list, wrapped as
 * {"deviceList": [...]} when needed or replaced by a built-in list when empty. The second is a
 * status object carrying the Bluetooth enabled state. When the page finishes loading,
 * onWebPageFinished hands both strings to the page's renderMeterList function, and a choice in the
 * page reaches sendFindMeterRequest through the bridge object that onResume adds and onPause
 * removes.
 */
package com.torvetia.odm.metersdkapplication.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.torvetia.odm.metersdkapplication.FullWebViewActivity;
import com.torvetia.odm.reactjs.MAFCommandProcessor;
import com.torvetia.odm.reactjs.PanelUrls;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.Separators;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FindMeterListWebActivity extends FullWebViewActivity {

    /**
     * Handed to the superclass constructor and compared in onWebPageFinished, so the render script
     * runs only when the reported URL equals this exact string.
     */
    private static final String PAGE_URL =
            Uri.fromFile(new File("//android_asset/find-a-meter-list-offline.html")).toString();

    /**
     * Bridge exposed to page script under INTERFACE_NAME; it holds the activity only weakly, so
     * the web view does not keep the activity from being collected, and calls that arrive after
     * that are dropped by the null check.
     */
    private static final class FindMeterListJsInterface {

        public static final String INTERFACE_NAME = "FindMeterListWebActivity$a";

        /**
         * %1$s is the device list JSON and %2$s the status JSON, each given as a quoted string
         * literal. Errors thrown by renderMeterList are swallowed inside the page.
         */
        private static final String RENDER_SCRIPT =
                "javascript:try {" +
                "  renderMeterList(%1$s, %2$s)" +
                "} catch (_) {}";

        private final String logTag = "NMS:FindMeterListWebActivity:JsInterface";
        private final WeakReference activityRef;

        public FindMeterListJsInterface(FindMeterListWebActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Invoked by page script on the web view's JavaScript thread rather than the UI thread; it
         * logs with the key replaced by a placeholder and forwards all four strings unchanged.
         */
        @JavascriptInterface
        public void requestFindMeter(String deviceId, String deviceAddress,
                                     String deviceKey, String deviceKeyTime) {
            FieldDiagnosticLog.debug(logTag, "requestFindMeter, deviceId=" + deviceId + ", deviceAddress=" + deviceAddress + ", deviceKey=<redacted>, deviceKeyTime=" + deviceKeyTime);
            FindMeterListWebActivity activity = (FindMeterListWebActivity)activityRef.get();
            if (activity != null) {
                activity.sendFindMeterRequest(deviceId, deviceAddress, deviceKey, deviceKeyTime);
            }
        }
    }

    private final String logTag = "NMS:FindMeterListWebActivity";
    private final ParamStore prefs = ParamStore.getInstance();
    private final AppConfig constants = AppConfig.getInstance();

    private final PermissionsUtility bluetoothHelper = PermissionsUtility.getInstance();
    private MAFCommandProcessor bridge= MAFCommandProcessor.getInstance();
    private FindMeterListJsInterface jsInterface;
    private final Separators deviceManager = Separators.getInstance();

    private String deviceListJson;
    private String pageUrl;

    /**
     * Used only when the stored value is empty; it is already wrapped under deviceList, so it
     * skips the wrapping step in onCreate.
     */
    private String defaultDeviceList =  "{\"deviceList\": " +
            "[{" +
            "\"deviceId\": \"595315500012185\"," +
            "\"deviceAddress\": 6098, \"deviceKey\": \"DEVICE_KEY_PLACEHOLDER_1\", \"deviceKeyTime\": 1619121803" +
            "}, " +
            "{" +
            "\"deviceId\": \"595315500020899\"," +
            "\"deviceAddress\": 6130, \"deviceKey\": \"DEVICE_KEY_PLACEHOLDER_2\", \"deviceKeyTime\": 1645204895" +
            "}]}";
    private String fallbackStatusJson = "{" +
            "\"data\": {" +
            "\"status\": \"bluetooth\": \"deviceLevel\": \"off\"" +
            "}}";

    public FindMeterListWebActivity() {

        super(PAGE_URL, PanelUrls.getInstance().getWebViewClientVisitor(PanelUrls.getInstance().rootUrl));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceListJson = prefs.getStringValue(this, "deviceList", "");
        FieldDiagnosticLog.debug(logTag, "onCreate, deviceList length=" + deviceListJson.length());

        if (!deviceListJson.isEmpty()) {
            // A stored value without the text deviceList is treated as a bare array, e.g.
            // [{"deviceId":"1"}] becomes {"deviceList":[{"deviceId":"1"}]}; this is a substring
            // test, so any value mentioning deviceList anywhere passes through unchanged.
            if (!deviceListJson.contains("deviceList")) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("deviceList", new JSONArray(deviceListJson));
                    deviceListJson = jsonObject.toString();
                    FieldDiagnosticLog.debug(logTag, "onCreate, deviceList from jsonObject length=" + deviceListJson.length());
                } catch (JSONException ex) {
                    FieldDiagnosticLog.errorWithCause(logTag, "Exception", ex);
                }
            }
        } else {
            deviceListJson = defaultDeviceList;
            FieldDiagnosticLog.debug(logTag, " deviceList is empty! using default, deviceList length=" + deviceListJson.length());
        }

        // The chosen status JSON is kept in pageUrl and becomes renderMeterList's second argument.
        String statusJson = buildStatusJson();
        if (TextUtils.isEmpty(statusJson)) {
            pageUrl = fallbackStatusJson;
        } else {
            pageUrl = statusJson;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the add in onResume, so the page can reach requestFindMeter only between
        // onResume and onPause.
        getWebView().removeJavascriptInterface(FindMeterListJsInterface.INTERFACE_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (jsInterface == null) {
            jsInterface = new FindMeterListJsInterface(this);
        }
        getWebView().addJavascriptInterface(
                jsInterface, FindMeterListJsInterface.INTERFACE_NAME);
    }

    @Override
    protected void onWebPageFinished(String url) {
        // Both values pass through JSONObject.quote, so the page receives strings rather than
        // objects, with inner quotes escaped, e.g. {"a":1} arrives as the literal "{\"a\":1}".
        if (url.equals(PAGE_URL)) {
            try {
                getWebView().evaluateJavascript(
                        String.format(FindMeterListJsInterface.RENDER_SCRIPT,
                                JSONObject.quote(deviceListJson), JSONObject.quote(pageUrl)),
                        null);
            } catch (Exception ex) {
                FieldDiagnosticLog.errorWithCause(logTag, "Exception", ex);
            }
        }
    }

    /**
     * Builds {"data":{"status":{"bluetooth":{"deviceLevel":<state>}}}} inside out; if a put fails,
     * the outer objects filled so far are still serialized, so the result can be as small as {}.
     */
    private String buildStatusJson() {
        JSONObject data = new JSONObject();
        JSONObject status = new JSONObject();
        JSONObject bluetooth = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        try {
            bluetooth.put("deviceLevel", bluetoothHelper.getBluetoothEnabledState(this));
            status.put("bluetooth", bluetooth);
            data.put("status", status);
            jsonObject.put("data", data);
        } catch (JSONException ex) {
            FieldDiagnosticLog.errorWithCause(logTag, "Exception", ex);
        }

        return jsonObject.toString();
    }

    /**
     * Sends {"cmd":{"requestForFindAMeter":{...}}} to the shared command processor with this
     * activity. All four values stay the strings the page supplied, even address and time, which
     * are numbers in the default list. It runs on the bridge thread when called from the page.
     */
    public void sendFindMeterRequest(String deviceId, String deviceAddress,
                                     String deviceKey, String deviceKeyTime) {
        FieldDiagnosticLog.debug(logTag, "requestFindMeter, deviceId=" + deviceId + ", deviceAddress=" + deviceAddress + ", deviceKey=<redacted>, deviceKeyTime=" + deviceKeyTime);

        String selectedMeterID = deviceId;
        String deviceAddr = deviceAddress;
        String deviceKeyInfo = deviceKey;
        String deviceKeyInfoTime = deviceKeyTime;

        FieldDiagnosticLog.debug(logTag, "selectedMeterID:" + selectedMeterID + " deviceAddress:" + deviceAddr + " deviceKey:<redacted> deviceKeyTime:" + deviceKeyInfoTime);

        JSONObject cmdObj = new JSONObject();
        JSONObject reqObj = new JSONObject();
        JSONObject tempObj = new JSONObject();
        try {
            tempObj.put("selectedMeterID", selectedMeterID);
            tempObj.put("deviceAddress", deviceAddr);
            tempObj.put("deviceKey", deviceKeyInfo);
            tempObj.put("deviceKeyTime", deviceKeyInfoTime);
            reqObj.put("requestForFindAMeter", tempObj);
            cmdObj.put("cmd", reqObj);
            bridge.sendCommand(FindMeterListWebActivity.this, cmdObj);
        } catch (JSONException ex) {
            FieldDiagnosticLog.errorWithCause(logTag, "Exception", ex);
        }
    }
}
