/*
 * A single shared instance takes JSON commands of the form {"cmd": name, "data": {...}} and
 * processCommand sends each one, by name, to a handler. Handlers store values in ParamStore, drive
 * Bluetooth and Wi-Fi work on the hosting BleBaseActivity, send broadcasts, or report back through
 * MAFWebAppUtil's webViewClientVisitor. Some commands depend on earlier ones through stored
 * preferences. setFindMeterEnabled and setMeterFound read the "selectedMeterID" that
 * requestForFindAMeter saved. initBridge checks the "appConfigProcessed" flag that a successful
 * setAppConfig sets. Wi-Fi scan callbacks and endNanoWifiPasswordUpdateProcess share
 * lastScanResult.
 */
package com.torvetia.odm.reactjs;

import app.login.HeartbeatUtil;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.torvetia.mqcp.mqttsn_gateway.GatewayActivity;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.FullWebViewActivity;
import com.torvetia.odm.metersdkapplication.MAFWebAppUtil;
import com.torvetia.odm.metersdkapplication.PanelTools;
import com.torvetia.odm.metersdkapplication.PermissionCheckReceiver;

import app.util2.AppConfig;
import app.util2.Base64Codec;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;

import app.gallano.ReportRecord;
import app.gallano.SmsCommandParser;

import app.meter.FirebaseEventsUtil;

import app.diagnostics.FieldDiagnosticLog;

import wifi.ble.BleBaseActivity;

import wifi.callback.WifiDeviceConnectionCallback;
import wifi.callback.WifiScanResultCallback;

import wifi.model.WifiScanResult;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAFCommandProcessor {
    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way in and every
     * caller shares the same lastScanResult.
     */
    private static final MAFCommandProcessor INSTANCE = new MAFCommandProcessor();

    /**
     * Tells the web view whether the device joined the Wi-Fi network; the credential callbacks
     * reach it through dispatchWifiStatus.
     */
    private void sendWifiConnectionStatus(boolean isConnected) {
        MAFWebAppUtil.getInstance().webViewClientVisitor.setWifiConnectionStatus(isConnected);
    }

    /**
     * Static entry point for the anonymous callbacks in processCommand, which pass
     * MAFCommandProcessor.this.
     */
    static void dispatchWifiStatus(MAFCommandProcessor mafCommandProcessor, boolean isWifiConnectionAvailable) {
        mafCommandProcessor.sendWifiConnectionStatus(isWifiConnectionAvailable);
    }

    /**
     * Set on every scan result passed on, and set to null by endNanoWifiPasswordUpdateProcess.
     * onNoWifiFound sends whatever this holds, so it may be null or a result from an earlier
     * scan.
     */
    public WifiScanResult lastScanResult = null;
    /**
     * The result is recorded before it is forwarded so onNoWifiFound can send it again later;
     * passing null both clears the record and forwards null.
     */
    private void sendWifiScanResult(WifiScanResult wifiScanResult) {
        lastScanResult = wifiScanResult;
        MAFWebAppUtil.getInstance().webViewClientVisitor.addWifiScanResult(wifiScanResult);
    }

    /**
     * Static entry point for the scan callbacks in the startWiFiScan command.
     */
    static void dispatchWifiScanResult(MAFCommandProcessor mafCommandProcessor, WifiScanResult wifiScanResult) {
        mafCommandProcessor.sendWifiScanResult(wifiScanResult);
    }

    public static MAFCommandProcessor getInstance() {
        return INSTANCE;
    }

    private final String logTag = "NMS:MAFCommandProcessor";

    /**
     * Shared helpers are fetched once, at construction of the single instance.
     */
    private final ParamStore prefs = ParamStore.getInstance();
    private final AppConfig nullGuard = AppConfig.getInstance();
    private final PermissionsUtility permissionHelper = PermissionsUtility.getInstance();

    private MAFCommandProcessor() {}

    /**
     * These fields are final and set from literals, which makes them constant expressions; the
     * switch in processCommand needs that to use them as case labels.
     */
    public final String cmdInitBridge = "initBridge";
    public final String cmdSetDeviceId = "setDeviceId";
    public final String cmdSetAppConfig = "setAppConfig";
    public final String cmdEndNanoWifiPasswordUpdate = "endNanoWifiPasswordUpdateProcess";
    public final String cmdGetDeviceCharacteristics = "getDeviceCharacteristics";
    public final String cmdGetPermissionStatus = "getPermissionStatus";
    public final String cmdSetPermissionStatus = "setPermissionStatus";
    public final String cmdRequestUserForPermission = "requestUserForPermission";
    public final String cmdSetDeviceUser = "setDeviceUser";

    public final String cmdGetDeviceList = "getDeviceList";
    public final String cmdSetOnboarding = "setOnboarding";

    public final String cmdSetFindMeterEnabled = "setFindMeterEnabled";
    public final String cmdSetMeterFound = "setMeterFound";

    public final String cmdRequestForFindAMeter = "requestForFindAMeter";
    public final String cmdMeterSoundExample = "meterSoundExample";

    /**
     * JSON keys read from command payloads.
     */
    private final String keyData = "data";
    private final String keySsid = "ssid";
    private final String keyPassword = "password";
    private final String keySecurityMode = "securityMode";
    private final String keyMode = "mode";
    private final String keyCipherMode = "cipherMode";
    /**
     * Prefixes for debug log lines.
     */
    private final String logFoundWebCommand = "Found Web Command: ";
    private final String logFoundData = "Found data: ";
    private final String logUpdatedConfig = "Updated Config from Web: ";
    private final String logSchedulePermissionsCheck = "Schedule permissions check...";
    private final String keyBody = "body";
    /**
     * Event name sent with the analytics gateway event when a meter is selected.
     */
    private final String eventFindAMeterRequested = "FindAMeterRequested";

    /**
     * Passed as the callback to addBridgeInitStatus in the initBridge command; it asks the visitor
     * to add the permission status.
     */
    private static void sendPermissionStatusUpdate(String jsonParam) {
        MAFWebAppUtil.getInstance().webViewClientVisitor.addPermissionStatus();
    }

    /**
     * Fills the shared GatewayAdapter device list from the JSON array saved under "deviceList",
     * but only while that list is empty, so repeated meter selections do not add duplicates. For
     * example, [{"deviceId":"A","deviceKey":"k","deviceAddress":null}] yields DeviceConfig("A", 0,
     * "k", 0, false). With nothing saved, the default "" is not a valid array, so the
     * JSONException is logged and nothing is added.
     */
    private void loadSavedDevices(Context context) {
        GatewayAdapter gatewayAdapter = GatewayAdapter.getInstance(context);
        if (gatewayAdapter.devices.isEmpty()) {
            String json = prefs.getStringOrDefault(context, "deviceList", "");
            ArrayList<GatewayActivity.DeviceConfig> deviceList = new ArrayList<>();

            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // isNull is true both for a missing key and for JSON null, so either gives 0.
                    int address = !item.isNull("deviceAddress") ? item.getInt("deviceAddress") : 0;
                    int deviceKeyTime = !item.isNull("deviceKeyTime") ? item.getInt("deviceKeyTime") : 0;

                    // deviceId and deviceKey are required; if either is missing, getString throws
                    // and the loop stops at that item.
                    GatewayActivity.DeviceConfig dc = new GatewayActivity.DeviceConfig(
                            item.getString("deviceId"),
                            address,
                            item.getString("deviceKey"),
                            deviceKeyTime, false);
                    deviceList.add(dc);
                }
            } catch (JSONException e) {
                FieldDiagnosticLog.error("NMS:MAFCommandProcessor", "Exception", e);
            }
            // This runs after the catch, so the items parsed before a bad entry are still added.
            gatewayAdapter.devices.addAll(deviceList);
        }
    }

    /**
     * "app_config" holds Base64 of a JSON object whose "body" string goes to SmsCommandParser.
     * Only when the parser reports an update is "appConfigProcessed" set and a permission check
     * broadcast. A missing "app_config" or "body" does nothing, and invalid decoded JSON throws to
     * the caller.
     */
    private void processAppConfigParam(Context mContext, JSONObject dataObject) throws JSONException {
        FieldDiagnosticLog.debug(this.logTag, "processAppConfigParam");
        if (dataObject.has("app_config")) {
            String dataItem = dataObject.getString("app_config");

            // Decode Base64 data
            byte[] decodedBytes = Base64Codec.decode(dataItem);
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String decodedData = new String(decodedBytes);
            FieldDiagnosticLog.debug(this.logTag, "Decoded: " + decodedData);

            // Process json from decoded data
            JSONObject dataJSONObject = new JSONObject(decodedData);
            if (dataJSONObject.has(keyBody)) {
                String body = dataJSONObject.getString(keyBody);

                // Each parse gets a fresh ReportRecord, so nothing carries over between calls.
                boolean didUpdate = SmsCommandParser.getInstance().parse(mContext, new ReportRecord(), body);
                if (didUpdate) {
                    // Setting this flag stops later initBridge commands from asking the visitor to
                    // process the app config again.
                    prefs.putBoolean(mContext, "appConfigProcessed", true);
                    FieldDiagnosticLog.debug(this.logTag, this.logSchedulePermissionsCheck);
                    // An explicit intent aimed at PermissionCheckReceiver with a fixed action.
                    Intent scheduleIntent = new Intent(mContext, PermissionCheckReceiver.class);
                    scheduleIntent.setAction("com.torvetia.PERMISSION_CHECK_ACTION");
                    mContext.sendBroadcast(scheduleIntent);
                }
                FieldDiagnosticLog.debug(this.logTag, this.logUpdatedConfig + didUpdate);
            }
        }
    }

    /**
     * Stores "device_id" whenever the key exists; unlike the other setters, an empty string is
     * stored too.
     */
    private void processDeviceIdParam(Context mContext, JSONObject dataObject) throws JSONException {
        FieldDiagnosticLog.debug(this.logTag, "processMapDeviceParams");
        if (dataObject.has("device_id")) {
            String item = dataObject.getString("device_id");
            prefs.putString(mContext, "device_id", item);
        }
    }

    /**
     * Acts on one named permission: "bluetooth", "location", "pushNotification" or
     * "ignoreBatteryOptimization". For Bluetooth with the adapter off, Android 12 (S) and later
     * show the enable prompt only when Bluetooth permission is already held, and otherwise
     * broadcast a permission request. Older versions always show the prompt. With the adapter on,
     * only S and later broadcast the permission request. The other three are handled only by a
     * broadcast or a settings screen.
     */
    private void processRequestUserForPermission(Context context, JSONObject dataObject) throws JSONException  {
        FieldDiagnosticLog.debug(this.logTag, "processRequestUserForPermission");
        String permissionName;

        if (dataObject.has("permissionName")) {
            permissionName = dataObject.getString("permissionName");
            if (!permissionName.isEmpty()) {
                if (permissionName.equals("bluetooth")) {
                    Object service = context.getSystemService(Context.BLUETOOTH_SERVICE);
                    // The pattern test also fails when the service is null, which skips the
                    // Bluetooth branch entirely.
                    if (service instanceof BluetoothManager bluetoothManager) {
                        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                        if (!bluetoothAdapter.isEnabled()) {
                            // Bluetooth is NOT enabled
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if (permissionHelper.isBluetoothPermitted(context)){
                                    // Request Bluetooth enablement
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    context.startActivity(enableBtIntent);
                                }else{
                                    // If not permitted, Just send the broadcast.
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION");
                                    context.sendBroadcast(broadcastIntent);
                                }
                            } else {
                                // For older versions, always request Bluetooth enablement
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                context.startActivity(enableBtIntent);
                            }
                        }else{
                            // Bluetooth IS enabled, check and request permission if needed
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION");
                                context.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else if (permissionName.equals("location")) {
                    boolean isLocationEnabled = permissionHelper.isLocationEnabled(context);
                    boolean isLocationPermitted = permissionHelper.hasLocationPermissions(context);

                    // Location services must be on before the permission is asked for, so the
                    // settings screen comes first and the permission request only happens on a
                    // later call.
                    if (!isLocationEnabled) {
                        // Send user to device location settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // request code 5: the screen sends the permission status on return
                        ((Activity) context).startActivityForResult(intent, 5);
                    } else if (!isLocationPermitted) {
                        // Request the permission
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torvetia.intent.REQUEST_LOCATION_PERMISSION");
                        context.sendBroadcast(broadcastIntent);
                    }
                } else if (permissionName.equals("pushNotification")) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION");
                    context.sendBroadcast(broadcastIntent);
                } else if (permissionName.equals("ignoreBatteryOptimization")) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torvetia.intent.IGNORE_BATTERY_OPTIMIZATION_PERMISSION");
                    context.sendBroadcast(broadcastIntent);
                }

                // Update the status for user interaction with the permission request dialog
                WebViewClientVisitor webViewClientVisitor = MAFWebAppUtil.getInstance().webViewClientVisitor;
                webViewClientVisitor.setUserActionForPermissionStatus(permissionName);
            }
        }
    }

    /**
     * A command in the nested form the native screens build, {"cmd": {name: data}}, runs as
     * {"cmd": name, "data": data}.
     */
    public void sendCommand(Context context, JSONObject command) throws JSONException {
        // The nested form {"cmd": {"setDeviceId": {"device_id": "X"}}} becomes
        // processCommand(context, {"cmd": "setDeviceId", "data": {"device_id": "X"}}). An object
        // with several names runs one command per name, in key iteration order. If "cmd" is not an
        // object, getJSONObject throws.
        JSONObject nested = command.getJSONObject("cmd");
        Iterator<String> names = nested.keys();
        while (names.hasNext()) {
            String name = names.next();
            processCommand(context, new JSONObject().put("cmd", name).put(keyData, nested.get(name)));
        }
    }

    /**
     * Commands without "cmd", and names matching no case, do nothing. Missing required data fields
     * raise JSONException to the caller.
     */
    public void processCommand(Context mContext, JSONObject jsonObject) throws JSONException {
        // The Wi-Fi credentials command carries a password, so its payload is not logged
        String loggedCommand = "shareWifiCrendentials".equals(jsonObject.optString("cmd"))
                ? "{cmd=shareWifiCrendentials, data=<redacted>}" : String.valueOf(jsonObject);
        FieldDiagnosticLog.debug(this.logTag, "processCommand, jsonObject=" + loggedCommand);
        if (jsonObject.has("cmd")) {
            String cmd = jsonObject.getString("cmd");
            FieldDiagnosticLog.debug(this.logTag, logFoundWebCommand + cmd);
            switch (cmd) {
                case cmdGetPermissionStatus -> MAFWebAppUtil.getInstance().webViewClientVisitor.addPermissionStatus();
                case "enableBTScanMode" -> {
                    FieldDiagnosticLog.debug(this.logTag, "Enable BT scan");
                    // This command and the other Bluetooth and Wi-Fi commands act only when the
                    // context is a BleBaseActivity; otherwise they only log.
                    if(mContext instanceof BleBaseActivity){
                        ((BleBaseActivity)mContext).startScanning(()->{
                            if(MAFWebAppUtil.getInstance().webViewClientVisitor!=null){
                                MAFWebAppUtil.getInstance().webViewClientVisitor.addBTConnectionStatus(true);
                            }
                        });
                        FieldDiagnosticLog.debug(this.logTag, "Started scanning");
                    }
                }
                case cmdEndNanoWifiPasswordUpdate -> {
                    FieldDiagnosticLog.debug(this.logTag, "endNanoWifiPasswordUpdateProcess");
                    // Clearing lastScanResult first stops a later onNoWifiFound from sending the
                    // old networks. The web view is told both links are down before the BLE link
                    // is closed.
                    sendWifiScanResult(null);
                    sendWifiConnectionStatus(false);
                    if(MAFWebAppUtil.getInstance().webViewClientVisitor!=null){
                        MAFWebAppUtil.getInstance().webViewClientVisitor.addBTConnectionStatus(false);
                    }
                    if (mContext instanceof BleBaseActivity) {
                        ((BleBaseActivity)mContext).disConnectFromBLE();
                    }
                }
                case "shareWifiCrendentials" -> {
                    FieldDiagnosticLog.debug(this.logTag, "Share WiFi Credentials");
                    if(jsonObject.has(keyData)) {
                        JSONObject jsonData = jsonObject.getJSONObject(keyData);
                        // Both fields are required; a missing ssid or password throws before
                        // anything is sent to the device.
                        String ssid = jsonData.getString(keySsid);
                        String password = jsonData.getString(keyPassword);
                        if (mContext instanceof BleBaseActivity) {
                            ((BleBaseActivity)mContext).configureWiFi(ssid, password, new WifiDeviceConnectionCallback() {
                                @Override
                                public void onWifiConnectionFailed(String nsdServiceInfoType) {
                                    FieldDiagnosticLog.debug("ble_wifistatus", "Wifi connection failed : "+nsdServiceInfoType);
                                    // Both failure callbacks report the same false status; only
                                    // the log text tells them apart.
                                    MAFCommandProcessor.dispatchWifiStatus(MAFCommandProcessor.this, false);
                                }

                                @Override
                                public void onWifiConfigurationFailed() {
                                    FieldDiagnosticLog.debug("shareWifiCredentials : ", "Failed");
                                    MAFCommandProcessor.dispatchWifiStatus(MAFCommandProcessor.this, false);
                                }

                                @Override
                                public void onWifiConnected() {
                                    FieldDiagnosticLog.debug("ble_wifistatus", "Wifi connection success");
                                    MAFCommandProcessor.dispatchWifiStatus(MAFCommandProcessor.this, true);
                                    // A heartbeat check follows each successful join, tagged with
                                    // the password-update reason.
                                    HeartbeatUtil.getInstance().checkAndSendHeartbeatIfNeeded(mContext, HeartbeatUtil.HeartbeatReason.PASSWORD_UPDATE);
                                }
                            });
                        }
                    }
                }
                case "startWiFiScan" -> {
                    FieldDiagnosticLog.debug(this.logTag, "Start WIFI Scan");
                    if(mContext instanceof BleBaseActivity){
                        ((BleBaseActivity)mContext).getWiFiList(new WifiScanResultCallback() {
                            @Override
                            public void onNoWifiFound() {
                                // Resends the last non-empty result, which is null if none was
                                // kept or if the password update process ended.
                                MAFCommandProcessor.dispatchWifiScanResult(MAFCommandProcessor.this, lastScanResult);
                            }

                            @Override
                            public void onWifiScanResult(WifiScanResult wifiScanResult) {
                                // Empty results are dropped, so lastScanResult keeps the most
                                // recent scan that found networks.
                                if(!wifiScanResult.getNetworks().isEmpty())
                                    MAFCommandProcessor.dispatchWifiScanResult(MAFCommandProcessor.this, wifiScanResult);
                            }
                        });
                    }
                }
                case cmdInitBridge -> {
                    // Until a setAppConfig command sets the flag, every initBridge asks the
                    // visitor to process the app config; the bridge-init status is sent either
                    // way.
                    boolean setupForAppComplete = prefs.getBoolean(mContext, "appConfigProcessed", false);
                    FieldDiagnosticLog.debug(this.logTag, "appConfigProcessed:" + setupForAppComplete);
                    if (!setupForAppComplete) {
                        MAFWebAppUtil.getInstance().webViewClientVisitor.processAppConfig(mContext);
                    }

                    WebViewClientVisitor webViewClientVisitor = MAFWebAppUtil.getInstance().webViewClientVisitor;
                    webViewClientVisitor.addBridgeInitStatus(jsonParam -> sendPermissionStatusUpdate(jsonParam));

                }
                case cmdSetFindMeterEnabled -> {
                    if (jsonObject.has(keyData)) {
                        // Reads the meter saved by requestForFindAMeter; the command depends on
                        // that having run first.
                        String meterID=prefs.getString(mContext, "selectedMeterID");
                        JSONObject dataObject = jsonObject.getJSONObject(keyData);
                        // A missing or non-boolean "value" throws JSONException.
                        boolean value = dataObject.getBoolean("value");
                        GatewayAdapter gatewayAdapter = GatewayAdapter.getInstance(mContext);
                        gatewayAdapter.setFindMeterEnabled(value,meterID);
                        // Only enabling moves the web view to "detecting"; disabling leaves the
                        // shown state as it was.
                        if (value) {
                            MAFWebAppUtil.getInstance().webViewClientVisitor.setFindMeterState("detecting");
                        }
                    }
                }
                case cmdSetMeterFound -> {
                    if (jsonObject.has(keyData)) {
                        JSONObject dataObject = jsonObject.getJSONObject(keyData);
                        // The value is not used, but a missing value still fails the command
                        dataObject.getBoolean("value");
                        // Reports the meter saved by requestForFindAMeter as found.
                        String meterID = prefs.getString(mContext, "selectedMeterID");
                        MAFWebAppUtil.getInstance().webViewClientVisitor.setFindAMeterStatus(meterID, "found");
                    }
                }
                case cmdRequestForFindAMeter -> {
                    if (jsonObject.has(keyData)) {
                        JSONObject dataObject = jsonObject.getJSONObject(keyData);
                        FieldDiagnosticLog.debug(this.logTag, logFoundData + dataObject);
                        processRequestForFindAMeter(mContext, dataObject);
                    }
                }
                case cmdGetDeviceList -> {
                    // The visitor is set up for the device list before PanelTools fetches it.
                    MAFWebAppUtil.getInstance().webViewClientVisitor.setDeviceList();
                    PanelTools.getInstance().getDeviceList(mContext);
                }
                case cmdSetOnboarding -> {
                    if (jsonObject.has(keyData)) {
                        JSONObject dataObject = jsonObject.getJSONObject(keyData);
                        FieldDiagnosticLog.debug(this.logTag, logFoundData + dataObject);
                        processSetOnBoarding(mContext,dataObject);
                    }
                }

                case cmdSetDeviceUser -> {
                    if (jsonObject.has(keyData)) {
                        JSONObject dataObject = jsonObject.getJSONObject(keyData);
                        FieldDiagnosticLog.debug(this.logTag, logFoundData + dataObject);
                        processSetDeviceUser(mContext,dataObject);
                    }
                }
                case cmdSetAppConfig -> {
                    if (jsonObject.has(keyData)) {
                        JSONObject dataObject = jsonObject.getJSONObject(keyData);
                        FieldDiagnosticLog.debug(this.logTag, logFoundData + dataObject);
                        processAppConfigParam(mContext, dataObject);
                    }
                }
                case cmdSetDeviceId -> {
                    if (jsonObject.has(keyData)) {
                        JSONObject dataObject = jsonObject.getJSONObject(keyData);
                        FieldDiagnosticLog.debug(this.logTag, logFoundData + dataObject);
                        processDeviceIdParam(mContext, dataObject);
                    }
                }
                case cmdGetDeviceCharacteristics -> MAFWebAppUtil.getInstance().webViewClientVisitor.getDeviceCharacteristics(mContext);
                case cmdRequestUserForPermission -> {
                    if (jsonObject.has(keyData)) {
                        JSONObject dataObject = jsonObject.getJSONObject(keyData);
                        FieldDiagnosticLog.debug(this.logTag, logFoundData + dataObject);
                        processRequestUserForPermission(mContext, dataObject);
                    }
                }
                case cmdMeterSoundExample -> {
                    // Toggles the beep only when the host screen is a FullWebViewActivity.
                    if (mContext instanceof FullWebViewActivity) {
                        ((FullWebViewActivity) mContext).toggleBeepSound();
                    }
                }
            }
        }
    }

    /**
     * Copies each non-empty field into preferences; an absent or empty field keeps the stored
     * value. Android's getString coerces numbers, so {"deviceKeyTime": 1700} is stored as "1700".
     * Only a non-empty "selectedMeterID" starts the find-meter steps.
     */
    public void processRequestForFindAMeter(Context mContext, JSONObject dataObject) throws JSONException {
        FieldDiagnosticLog.debug(this.logTag, "processRequestForFindAMeter, jsonObject=" + dataObject);
        String dataItem;
        if (dataObject.has("deviceAddress")) {
            dataItem = dataObject.getString("deviceAddress");
            if (!dataItem.isEmpty()) {
                prefs.putString(mContext, "deviceAddress", dataItem);
            }
        }

        if (dataObject.has("deviceKey")) {
            dataItem = dataObject.getString("deviceKey");
            if (!dataItem.isEmpty()) {
                prefs.putString(mContext, "deviceKey", dataItem);
            }
        }

        if (dataObject.has("deviceKeyTime")) {
            dataItem = dataObject.getString("deviceKeyTime");
            if (!dataItem.isEmpty()) {
                prefs.putString(mContext, "deviceKeyTime", dataItem);
            }
        }
        if (dataObject.has("selectedMeterID")) {
            dataItem = dataObject.getString("selectedMeterID");

            if (!dataItem.isEmpty()) {
                prefs.putString(mContext, "selectedMeterID", dataItem);
                // Saved devices are loaded before the meter is reported as found, so the gateway
                // list is filled by then.
                loadSavedDevices(mContext);
                MAFWebAppUtil.getInstance().webViewClientVisitor.setFindAMeterStatus(dataItem, "found");
                // household_id comes from setDeviceUser; both IDs fall back to "" for the
                // analytics event if never saved.
                String householdId = prefs.getStringOrDefault(mContext, "household_id", "");
                String gatewayId = prefs.getStringOrDefault(mContext, "gatewayId", "");
                FirebaseEventsUtil.getInstance().logGatewayEvent(mContext, this.logTag, this.eventFindAMeterRequested, householdId, gatewayId, dataItem, null);
                // Sends a heartbeat if needed, tagged with the find-meter reason.
                HeartbeatUtil.getInstance().checkAndSendHeartbeatIfNeeded(mContext, HeartbeatUtil.HeartbeatReason.FIND_METER);
            }
        }
    }

    /**
     * Each of the three fields is stored on its own. An empty or missing value leaves the earlier
     * one in place, so a partial update keeps the rest.
     */
    public void processSetDeviceUser(Context mContext,JSONObject dataObject) throws JSONException{
        FieldDiagnosticLog.debug(this.logTag, "processRequestSetDeviceUser");
        String dataItem ;

        if (dataObject.has("username")) {
            dataItem = dataObject.getString("username");
            if (!dataItem.isEmpty()) {
                prefs.putString(mContext, "username", dataItem);
            }
        }

        if (dataObject.has("panelistid")) {
            dataItem = dataObject.getString("panelistid");
            if (!dataItem.isEmpty()) {
                prefs.putString(mContext, "panelistid", dataItem);
            }
        }

        if (dataObject.has("household_id")) {
            dataItem = dataObject.getString("household_id");
            if (!dataItem.isEmpty()) {
                prefs.putString(mContext, "household_id", dataItem);
            }
        }
    }

    /**
     * Records that an onboarding step was seen; only the first key present is handled, in the
     * order bluetooth, location, notifications_post_permission, ignoreBatteryOptimization. The
     * value's content is not used, only whether it is non-empty. For example, {"location": "x",
     * "bluetooth": "y"} marks Bluetooth only.
     */
    public void processSetOnBoarding(Context mContext,JSONObject dataObject) throws JSONException{
        FieldDiagnosticLog.debug(this.logTag, "processRequestSetOnBoarding");
        String dataItem ;
        if (dataObject.has("bluetooth")) {
            dataItem = dataObject.getString("bluetooth");

            if (!dataItem.isEmpty()) {

                // Casts without a check, so the Bluetooth service is assumed to exist.
                BluetoothAdapter bluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter();
                // On Android 12 (S) and later the Bluetooth service flag follows whether the
                // adapter is on; older versions always store true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    prefs.putBoolean(mContext, "onBoardingServiceBluetooth", bluetoothAdapter.isEnabled());

                } else {
                    prefs.putBoolean(mContext, "onBoardingServiceBluetooth", true);
                }

                prefs.putBoolean(mContext, "onBoardingBluetooth", true);
            }
        } else if (dataObject.has("location")) {
            dataItem = dataObject.getString("location");

            if (!dataItem.isEmpty()) {
                prefs.putBoolean(mContext, "onBoardingLocation", true);
            }
        } else if (dataObject.has("notifications_post_permission")) {
            dataItem = dataObject.getString("notifications_post_permission");

            if (!dataItem.isEmpty()) {
                prefs.putBoolean(mContext, "onBoardingPostNotification", true);
            }
        } else if (dataObject.has("ignoreBatteryOptimization")) {
            dataItem = dataObject.getString("ignoreBatteryOptimization");

            if (!dataItem.isEmpty()) { // this is value of ignoreBatteryOptimization
                prefs.putBoolean(mContext, "onBoardingIgnoreBatteryOpt", true);
            }
        }

        // Runs after any branch, and also when no known key is present, so the web view always
        // gets a fresh permission status.
        MAFWebAppUtil.getInstance().webViewClientVisitor.addPermissionStatus();

    }

    /**
     * Forwards a find-meter signal string from outside this class to the web view unchanged.
     */
    public void sendFindMeterSignal(String dataStr){
        MAFWebAppUtil.getInstance().webViewClientVisitor.setFindMeterSignal(dataStr);
    }

    /**
     * Forwards a find-meter state string to the web view, the same call the setFindMeterEnabled
     * command makes with "detecting".
     */
    public void sendFindMeterState(String dataStr){
        MAFWebAppUtil.getInstance().webViewClientVisitor.setFindMeterState(dataStr);
    }
}
