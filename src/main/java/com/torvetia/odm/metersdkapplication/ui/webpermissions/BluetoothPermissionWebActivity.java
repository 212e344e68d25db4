/*
 * Shows a bundled page asking the user to turn on Bluetooth, the last step of the gate chain held
 * by BasePermissionWebActivity. When the page finishes loading, a script ties its Next button to a
 * JavaScript bridge, which the activity registers on each resume and removes on each pause. A
 * click re-checks Bluetooth on the UI thread. A broadcast receiver, live for the same
 * resume-to-pause span, reacts when the adapter turns on. Both paths end in
 * redirectToRequiredScreen, which closes this screen once another gate, or none, is still
 * required.
 */
package com.torvetia.odm.metersdkapplication.ui.webpermissions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import app.util2.ParamStore;
import app.util2.PermissionsUtility;

import com.torvetia.odm.reactjs.PanelUrls;

import gate.PermissionGate;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Third gate: Bluetooth must be enabled and permitted.
 */
public final class BluetoothPermissionWebActivity extends BasePermissionWebActivity {
    /**
     * The script is injected only when the finished URL equals this value, so other pages loaded
     * in the same WebView are left alone.
     */
    private static final String pageUrl = Uri.fromFile(
            new File("//android_asset/bluetooth_permission.html")).toString();

    public BluetoothPermissionWebActivity() {
        super(pageUrl, PanelUrls.getInstance().getWebViewClientVisitor(PanelUrls.getInstance().rootUrl));
    }

    /** Bridge target for the page's Next button. */
    private static final class BluetoothNextJsBridge {
        /**
         * This is the JavaScript global name the bridge is exposed under, and nextButtonScript
         * embeds the same value, so both must change together.
         */
        public static final String bridgeName = BluetoothPermissionWebActivity.class.getSimpleName() + "$b";

        /**
         * Both try blocks swallow errors. A page without that element id, or a click after onPause
         * has removed the bridge, does nothing instead of raising a JavaScript error.
         */
        public static final String nextButtonScript = "javascript:try "
                + "{  document.getElementById(\"btPermNextBtn\").onclick = function() "
                + "{    try {"
                + bridgeName
                + "       .onBluetoothPermissionNextClicked();"
                + "    } catch (e) {}  }} catch (_) {}";


        /**
         * A weak reference, so the WebView holding the bridge does not keep a finished activity
         * alive. A cleared reference turns the click into a no-op.
         */
        private final WeakReference<BluetoothPermissionWebActivity> activityRef;

        public BluetoothNextJsBridge(BluetoothPermissionWebActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * WebView calls JavascriptInterface methods on its own background thread, not the UI
         * thread.
         */
        @JavascriptInterface
        public void onBluetoothPermissionNextClicked() {
            BluetoothPermissionWebActivity activity = activityRef.get();
            if (activity != null) {
                handleNextClicked(activity);
            }
        }
    }

    private BluetoothNextJsBridge nextBridge;
    private BluetoothStateReceiver stateReceiver;

    /**
     * Hands the work to the UI thread because the check reads system services and may call finish
     * on the activity.
     */
    static void handleNextClicked(BluetoothPermissionWebActivity activity) {
            activity.runOnUiThread(activity::onCheckBluetoothPermissions);
        
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The bridge and the receiver are built once per instance and reused. Registration is
        // redone on each resume to pair with the removal in onPause.
        if (nextBridge == null) {
            nextBridge = new BluetoothNextJsBridge(this);
        }
        getWebView().addJavascriptInterface(nextBridge, BluetoothNextJsBridge.bridgeName);
        if (stateReceiver == null) {
            stateReceiver = new BluetoothStateReceiver();
        }
        stateReceiver.register();
        // Runs after registration, so returning here with Bluetooth already satisfied closes the
        // screen at once.
        redirectToRequiredScreen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWebView().removeJavascriptInterface(BluetoothNextJsBridge.bridgeName);
        // stateReceiver is set in onResume, which the lifecycle runs before onPause.
        stateReceiver.unregister();
    }

    @Override
    protected void onWebPageFinished(String webPageUrl) {
        if (webPageUrl.equals(pageUrl)) {
            try {
                getWebView().loadUrl(BluetoothNextJsBridge.nextButtonScript);
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Next clicked: advances the gate chain if Bluetooth is already enabled.
     * The enable-Bluetooth intent is built but not started.
     */
    private void onCheckBluetoothPermissions() {
        Object systemService = getSystemService(BLUETOOTH_SERVICE);
        // If the service is not a BluetoothManager, for example null, the click has no effect.
        if (systemService instanceof BluetoothManager) {
            BluetoothAdapter mBluetoothAdapter = ((BluetoothManager) systemService).getAdapter();
            // A null adapter counts the same as a disabled one. Only an enabled adapter moves the
            // chain on.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                
            } else {
                redirectToRequiredScreen();
            }
        }
    }

    private final class BluetoothStateReceiver extends BroadcastReceiver {
        /** Watches for the user enabling Bluetooth and re-advances the chain. */
        public BluetoothStateReceiver() {
            super();
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on the application context, so unregister must use that same context.
            getApplicationContext().registerReceiver(this, filter);
        }

        public void unregister() {
            getApplicationContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra defaults to STATE_OFF, which never redirects. Intermediate
                // states such as STATE_TURNING_ON are ignored as well.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (bluetoothState == BluetoothAdapter.STATE_ON) {
                    redirectToRequiredScreen();
                }
            }
        }
    }

    /**
     * Final gate: only proceeds once Bluetooth is enabled and permitted
     * (or gateway handling is disabled).
     */
    public static final class BluetoothPermissionGate extends PermissionGate {
        public BluetoothPermissionGate() {
            super(BluetoothPermissionWebActivity.class);
        }

        @Override
        protected boolean isSatisfied(Context context) {
            // Satisfied when gateway_is_enabled is false (also when it is unset), or when
            // Bluetooth is both enabled and permitted. Example: the gateway is enabled and the
            // adapter is on but permission is missing, so the result is false and this screen is
            // required.
            return !ParamStore.getInstance().getBooleanOrDefault(context, "gateway_is_enabled", false)
                    || (PermissionsUtility.getInstance().isBluetoothEnabled(context)
                    && PermissionsUtility.getInstance().isBluetoothPermitted(context));
        }
    }
}
