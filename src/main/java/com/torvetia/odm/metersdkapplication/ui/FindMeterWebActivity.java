/*
 * Runs a single meter search from a web page. A page button toggles searching on the gateway
 * adapter, and Bluetooth status broadcasts set a found flag and a movement level. State lives in
 * finding, findStatus and movement; button presses and broadcasts reload the page, and
 * onWebPageFinished pushes the state back in by re-attaching the button handler, setting the
 * signal and, once found, marking the meter detected. Ending a search by button, back or pause
 * stores the outcome with a timestamp and may trigger a heartbeat. The receiver and bridge exist
 * only between onResume and onPause.
 */
package com.torvetia.odm.metersdkapplication.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.FullWebViewActivity;
import com.torvetia.odm.metersdkapplication.PanelTools;
import com.torvetia.odm.reactjs.PanelUrls;

import app.diagnostics.FieldDiagnosticLog;
import app.login.HeartbeatUtil;
import app.util2.ParamStore;

import catalog.CloseListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class FindMeterWebActivity extends FullWebViewActivity implements CloseListener {

    /**
     * Outcome of a search; label is the text that saveFindMeterStatus stores and that toString
     * returns.
     */
    public enum FindMeterStatus {

        NOT_DETECTED ("not_detected"),
        NOT_FOUND ("notFound"),
        FOUND ("Found"),
        CANCELED ("cancelled");

        private final String label;

        private FindMeterStatus(String label) {
            this.label = label;
        }

        static String labelOf(FindMeterStatus findStatus) {
            return findStatus.label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Inner, non-static receiver so it can write the activity's fields; only the connected extra
     * with value true sets FOUND, but a connected extra of either value reloads the page.
     */
    public class MeterBluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvetia.mqttsn.bluetooth".equals(action)) {
                if (intent.hasExtra("com.torvetia.mqttsn.bluetooth.connected")) {
                    if(intent.getBooleanExtra("com.torvetia.mqttsn.bluetooth.connected", false)) {
                        findStatus = FindMeterStatus.FOUND;
                    }
                    getWebView().reload();
                }
                if(intent.hasExtra("com.torvetia.mqttsn.bluetooth.movement")) {
                    // Integer division, e.g. an extra of 60 gives 2, 24 gives 0, and a missing
                    // value gives 0; the page reloads to show the new level.
                    movement = intent.getIntExtra("com.torvetia.mqttsn.bluetooth.movement", 0) / 25;
                    getWebView().reload();
                }
            }
        }
    }

    private static final class FindMeterWebJsInterface {

        public static final String TAG = "FindMeterWebActivity$c";

        private final WeakReference activityRef;

        public FindMeterWebJsInterface(FindMeterWebActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Bridge calls arrive off the UI thread, so the toggle is posted to the UI thread, where
         * it may reload the web view and change activity fields.
         */
        @JavascriptInterface @SuppressWarnings("unused")
        public void findBtnClicked() {
            FindMeterWebActivity activity = (FindMeterWebActivity)activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(() -> onFindButtonClicked(activity));
            }
        }

        /**
         * Re-run after every page load, because a reload drops the click handler. The handler
         * calls the bridge by the name onResume adds it under.
         */
        public static final String FIND_BTN_SCRIPT =
                "javascript:try {" +
                        "  document.getElementById(\"findMeterBtn\").onclick = function() {" +
                        "    try {" + TAG +
                        "       .findBtnClicked();" +
                        "    } catch (e) {}" +
                        "  }" +
                        "} catch (_) {}";

        /**
         * String.format turns the int movement into text inside single quotes, so the page
         * receives e.g. '2' as a string.
         */
        public static final String SET_SIGNAL_SCRIPT =
                "javascript:try {" +
                        "  javascript:setFindMeterSignal('%s')" +
                        "} catch (_) {}";

        public static final String DETECTED_SCRIPT =
                "javascript:try {" +
                        "  javascript:setFindMeterDetectedState()" +
                        "} catch (_) {}";
    }

    private final String logTag = "NMS:FindMeterListWebActivity";

    private static final String FIND_METER_PAGE_URL =
        Uri.fromFile(new File("//android_asset/find_a_meter.html")).toString();

    private final MeterBluetoothReceiver bluetoothReceiver = new MeterBluetoothReceiver();

    private FindMeterWebJsInterface findJsInterface;

    private String deviceId;
    private GatewayAdapter gateway;
    /**
     * True while the gateway search is enabled; flipped by the button and cleared by back and by
     * pause.
     */
    private boolean finding = false;
    private FindMeterStatus findStatus = FindMeterStatus.NOT_DETECTED;
    private int movement;

    public FindMeterWebActivity() {
        super(FIND_METER_PAGE_URL, PanelUrls.getInstance().getWebViewClientVisitor(PanelUrls.getInstance().rootUrl));

        FieldDiagnosticLog.debug(logTag, "FindMeterWebActivity");
    }

    @Override
    public void onClose() {
        finish();
    }

    /**
     * Turns the gateway search off for this device even when none is running. A search still in
     * progress and not yet found is recorded as CANCELED. Clearing finding here keeps the later
     * onPause from saving a second entry.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            gateway.setFindMeterEnabled(false, deviceId);
            if (finding && !findStatus.equals(FindMeterStatus.FOUND)) {
                findStatus = FindMeterStatus.CANCELED;
                saveFindMeterStatus();
            }
            finding = false;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context exists from here on, not yet in the constructor.
        gateway = GatewayAdapter.getInstance(this);
        gateway.setListener(null);
        PanelTools.getInstance().getDeviceList(FindMeterWebActivity.this.getApplicationContext());

        // getStringExtra yields null when the extra is absent; the value is passed as is to each
        // setFindMeterEnabled call.
        deviceId = getIntent().getStringExtra("deviceId");
        FieldDiagnosticLog.debug(logTag, "onCreate, deviceId=" + deviceId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Leaving mid-search turns the search off and
        // saves whatever findStatus holds, which can still be NOT_DETECTED.
        unregisterReceiver(bluetoothReceiver);
        if (finding) {
            try {
                gateway.setFindMeterEnabled(false, deviceId);
                finding = false;
                saveFindMeterStatus();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        getWebView().removeJavascriptInterface(FindMeterWebJsInterface.TAG);
    }

    @Override
    protected void onResume() {
        FieldDiagnosticLog.debug(logTag, "onResume");
        super.onResume();
        // From Android 13 the export flag can be given at registration; it is set to exported so
        // the broadcast can also come from outside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothReceiver, new IntentFilter("com.torvetia.mqttsn.bluetooth"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(bluetoothReceiver, new IntentFilter("com.torvetia.mqttsn.bluetooth"));
        }

        if (findJsInterface == null) {
            findJsInterface = new FindMeterWebJsInterface(this);
        }
        getWebView().addJavascriptInterface(
                findJsInterface, FindMeterWebJsInterface.TAG);
    }

    @Override
    protected void onWebPageFinished(String url) {
        // Runs after every load of the search page, including the reloads triggered by the button
        // and broadcasts, and reapplies state in order: button handler, signal level, then the
        // detected marker only when FOUND; script errors are ignored.
        if (url.equals(FIND_METER_PAGE_URL)) {
            try {
                getWebView().loadUrl(FindMeterWebJsInterface.FIND_BTN_SCRIPT);
                getWebView().loadUrl(String.format(
                        FindMeterWebJsInterface.SET_SIGNAL_SCRIPT, movement));
                if (findStatus.equals(FindMeterStatus.FOUND)) {
                    getWebView().loadUrl(FindMeterWebJsInterface.DETECTED_SCRIPT);
                }
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    private static void onFindButtonClicked(FindMeterWebActivity activity) {
        activity.toggleFind();
    }

    /**
     * Each press flips finding: the first press starts a search, and a second press before FOUND
     * records NOT_FOUND. The gateway is then switched to the new state and the page reloaded so it
     * shows that state.
     */
    private void toggleFind() {
        FieldDiagnosticLog.debug(logTag, "findClicked");
        try {
            finding = !finding;
            if (!finding && !(findStatus.equals(FindMeterStatus.FOUND))) {
                findStatus = FindMeterStatus.NOT_FOUND;
                saveFindMeterStatus();
            }
            gateway.setFindMeterEnabled(finding, deviceId);
            getWebView().reload();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one entry {"timestamp","status"} to the stored list under find_a_meter, so the list
     * grows by one per call, and writes the latest label under status. The timestamp uses pattern
     * yyyyMMdd_HH:mm:ss in the default locale and time zone. If a put fails, the entry is still
     * appended, possibly missing a key.
     */
    private void saveFindMeterStatus() {
        FieldDiagnosticLog.debug(logTag, "saveFindMeterStatus");
        ParamStore pstore = ParamStore.getInstance();
        List<String> findMeterStatusList = pstore.getStringList(this, "find_a_meter");
        JSONObject findMeterStatus = new JSONObject();

        String dateNow = new SimpleDateFormat("yyyyMMdd_HH:mm:ss", Locale.getDefault()).format(new Date());

        try {
            findMeterStatus.put("timestamp", dateNow);
            findMeterStatus.put("status", FindMeterStatus.labelOf(findStatus));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        findMeterStatusList.add(findMeterStatus.toString());
        pstore.setStringList(this, "find_a_meter", findMeterStatusList);

        pstore.setStringValue(this, "status", FindMeterStatus.labelOf(findStatus));

        HeartbeatUtil.getInstance().checkAndSendHeartbeatIfNeeded(this, HeartbeatUtil.HeartbeatReason.FIND_METER);

    }
}
