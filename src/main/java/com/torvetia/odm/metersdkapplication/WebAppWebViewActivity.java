/*
 * Hosts the panel web app in a WebView. It keeps MAFWebAppUtil.getInstance().ACTIVITY pointed at
 * this activity and passes lifecycle steps, activity results, permission results, new intents and
 * back presses on to the inherited activity visitor. A Find-A-Meter receiver lives from onCreate
 * to onDestroy and turns bluetooth broadcasts into find-meter state and signal messages through
 * MAFCommandProcessor. A second receiver is registered in onResume and removed in onPause. Each
 * resume either refreshes permission status or, when a network is available, clears the no-network
 * flag and reloads the page. It then broadcasts a check-for-commands action.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.IntentActions;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig;
import app.util2.ClientIdentity;
import app.util2.AppConfig2;
import app.util2.ErrorReporter;
import app.util2.LocaleUtils;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.PrefsHelper;

import catalog.ConfigSource;

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.metersdkapplication.ui.webpermissions.WebPermissionsHelper;
import com.torvetia.odm.reactjs.MAFCommandProcessor;
import com.torvetia.odm.reactjs.PanelUrls;
import com.torvetia.odm.utilities.UninstallActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppWebViewActivity extends FullWebViewActivity {
    /**
     * Log tag for FieldDiagnosticLog, also handed to the activity receiver when it is built.
     */
    private final String TAG = "NMS:WebAppWebViewActivity";
    private final AppConfig meterSdkNames = AppConfig.getInstance();
    private final ParamStore params = ParamStore.getInstance();
    private final MAFCommandProcessor mafCommandProcessor = MAFCommandProcessor.getInstance();
    private final String WEB_APP_STATE_ALREADY_SET = "WebAppState already set before creation.";
    /**
     * Built during field initialisation with this activity and TAG. It is registered in onResume
     * and unregistered in onPause, so it only receives broadcasts between those two callbacks.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, TAG);
    /**
     * The filter is taken from the receiver once, at construction, and reused for every onResume
     * registration. onCreate builds its own local filter of the same name for the Find-A-Meter
     * receiver.
     */
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    /**
     * Created in onCreate. If onCreate throws before this assignment, the calls in onPause,
     * onResume and onDestroy throw and are caught and logged by their own catch blocks.
     */
    private ITAMMeterSdk itamMeterSdk;
    /**
     * Set only by onNewIntent and returned by getCustomIntent. It stays null while the activity
     * has seen only its launch intent.
     */
    protected Intent intent = null;

    /**
     * Receives Find-A-Meter bluetooth broadcasts (meter movement and connection state).
     */
    private final BroadcastReceiver findAMeterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the bluetooth action is handled. A movement extra takes precedence when both
            // movement and connected extras are present, and an intent with neither is ignored.
            if (intent != null && intent.getAction() != null
                    && "com.torvetia.mqttsn.bluetooth".equals(intent.getAction())) {
                if (intent.hasExtra("com.torvetia.mqttsn.bluetooth.movement")) {
                    meterMovement(intent.getStringExtra("com.torvetia.mqttsn.bluetooth.deviceid"),
                            intent.getIntExtra("com.torvetia.mqttsn.bluetooth.movement", -1));
                } else if (intent.hasExtra("com.torvetia.mqttsn.bluetooth.connected")) {
                    meterConnect(intent.getStringExtra("com.torvetia.mqttsn.bluetooth.deviceid"),
                            intent.getBooleanExtra("com.torvetia.mqttsn.bluetooth.connected", false));
                }
            }
        }
    };


    /**
     * Loads the "url" extra of the intent, if any, into the WebView.
     */
    private void handleIntent(Intent intent) {
        try{
            Bundle extras = intent.getExtras();

            // With no extras nothing is loaded. With extras but no "url" key, loadUrl receives
            // null. Any exception is logged as a warning rather than rethrown.
            if(extras != null){
                String url = extras.getString("url");
                loadUrl(url);
            }
        }catch(Exception e){
            FieldDiagnosticLog.warnWithCause(TAG, ErrorReporter.getInstance().methodException, e);
        }
    }




    /**
     * Passes the panel root URL to the superclass, together with a client visitor built for that
     * same URL. Both are read from the PanelUrls singleton at construction time.
     */
    public WebAppWebViewActivity() {
        super(PanelUrls.getInstance().rootUrl, PanelUrls.getInstance().getWebViewClientVisitor(PanelUrls.getInstance().rootUrl));
    }

    /**
     * Builds a one-key JSON command whose key is the configured command name and whose value is
     * getPermissionStatus. It hands the command to MAFCommandProcessor with the application
     * context; a JSON failure is only printed.
     */
    private void setPermissionStatus() {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put(meterSdkNames.command, "getPermissionStatus");
            mafCommandProcessor.processCommand(getApplicationContext(), cmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the intent stored by the last onNewIntent call, or null if none has arrived yet.
     */
    @Override
    public Intent getCustomIntent(){
        return intent;
    }

    /**
     * A connection always reports the detected state. A disconnection reports the lost state and
     * resets the signal only while a find-meter search is active; otherwise it is ignored. The
     * Boolean is unboxed here, and the receiver always passes a primitive from getBooleanExtra.
     */
    void meterConnect(String id, Boolean meterConnected){
        Log.i("FAM Connected", "ID: " + id + ", " + meterConnected);

        if(meterConnected){
            mafCommandProcessor.sendFindMeterState(ConfigSource.getInstance().meterDetected);

        }
        else if(GatewayAdapter.findMeterActive){
            mafCommandProcessor.sendFindMeterState(ConfigSource.getInstance().meterLost);
            mafCommandProcessor.sendFindMeterSignal(ClientIdentity.getInstance().signalReset);
        }

    }

    void meterMovement(String id, int rssi){
        // Movement readings are dropped unless a find-meter search is active.
        if(GatewayAdapter.findMeterActive){
            // Integer division scales the reading and truncates toward zero: rssi -60 gives -2 and
            // -24 gives 0, sent as the strings "-2" and "0".
            String healthSignal = String.valueOf(rssi / 25);
            Log.i("FAM Movements", "ID: " + id + ", Signal: " + healthSignal);
            mafCommandProcessor.sendFindMeterSignal(healthSignal);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code of the location settings check
        if (requestCode == 5) {
            NielsenMobileApp.getInstance().sendPermissionStatus(
                PermissionsUtility.getInstance().isLocationEnabled(getApplicationContext()),
                PermissionsUtility.getInstance().hasLocationPermissions(getApplicationContext())
            );
        }
        // Every request code, including 5, is also forwarded to the activity visitor, after any
        // location status has been sent.
        mafWebAppUtil.webAppActivityVisitor.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Method onBackPressed
     *
     */
    @Override
    public void onBackPressed() {
        // The visitor sees the back press before the superclass handles it.
        mafWebAppUtil.webAppActivityVisitor.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Method onCreate
     *
     * @param savedInstanceState of type Bundle
     *
     */
    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    protected void onCreate(Bundle savedInstanceState) {
        try {
            FieldDiagnosticLog.debug(TAG, androidConstants.onCreate);
            super.onCreate(savedInstanceState);

            // ACTIVITY already points at this activity when onCreateWebAppState runs.
            MAFWebAppUtil.getInstance().ACTIVITY = this;

            // An existing webAppState is passed back in; when it is null, the panel root URL is
            // used instead.
            String webAppState = mafWebAppUtil.webAppState;
            if (webAppState == null) {
                mafWebAppUtil.onCreateWebAppState(PanelUrls.getInstance().rootUrl, TAG);
            } else {
                mafWebAppUtil.onCreateWebAppState(webAppState, TAG);
            }
            itamMeterSdk = new ITAMMeterSdk(this);

        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().methodException, e);
        }

        // Registration sits outside the try, so the Find-A-Meter receiver is registered even when
        // the setup above throws. It is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torvetia.mqttsn.bluetooth");
        // From TIRAMISU on, registerReceiver takes an explicit export flag. Exported lets
        // broadcasts sent by other apps reach this receiver; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(findAMeterReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(findAMeterReceiver, intentFilter);
        }

    }

    @Override
    protected void onDestroy() {
        // All teardown steps share one catch, so each step runs only if every step before it
        // returned normally.
        try {
            // ACTIVITY is cleared first, before any other teardown step.
            MAFWebAppUtil.getInstance().ACTIVITY = null;
            super.onDestroy();
            FieldDiagnosticLog.debug(TAG, androidConstants.onDestroy);
            // onStop also calls notifyBackground, so a stop followed by a destroy notifies twice.
            NielsenMobileApp.getInstance().notifyBackground(this);
            itamMeterSdk.onDestroy();
            // Meter search is switched off, passing the meter ID saved under selectedMeterID in
            // ParamStore.
            String defaultMeter = params.getString(this, meterSdkNames.selectedMeterID);
            GatewayAdapter.getInstance(this).setMeterSearch(false, defaultMeter);
            // Pairs with the registration at the end of onCreate.
            unregisterReceiver(findAMeterReceiver);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().methodException, e);
        }
    }

    /**
     * Delegates unchanged to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Method onNewIntent
     *
     * @param intent of type Intent
     *
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            FieldDiagnosticLog.debug(TAG, androidConstants.onNewIntent + intent);
            // The uninstall check runs before the intent is stored or its URL loaded.
            UninstallActivityHelper.getInstance().finishIfUninstall(this, intent);
            // Kept in the field for getCustomIntent, and also set as the activity intent so later
            // getIntent calls return it.
            this.intent = intent;
            setIntent(intent);
            handleIntent(intent);
            // The visitor handles the intent after its URL, if any, has been passed to loadUrl.
            mafWebAppUtil.webAppActivityVisitor.handleIntent(this, intent);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().methodException, e);
        }
    }

    /**
     * Method onPause
     *
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
            FieldDiagnosticLog.debug(TAG, androidConstants.onPause);
            itamMeterSdk.onPause();
            // ACTIVITY is reset to this activity before the visitor is notified.
            MAFWebAppUtil.getInstance().ACTIVITY = this;
            // On every pause the visitor receives pause, stop and destroy, in that order. onResume
            // replays create, start and resume, so the visitor runs a full cycle for each
            // pause-resume pair.
            mafWebAppUtil.webAppActivityVisitor.onPause(MAFWebAppUtil.getInstance().ACTIVITY);
            mafWebAppUtil.webAppActivityVisitor.onStop(MAFWebAppUtil.getInstance().ACTIVITY);
            mafWebAppUtil.webAppActivityVisitor.onDestroy(MAFWebAppUtil.getInstance().ACTIVITY);

            // Undoes the onResume registration. Unregistering a receiver that is not registered
            // throws IllegalArgumentException, which the catch logs.
            unregisterReceiver(meterSdkActivityReceiver);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().methodException, e);
        }
    }


    /**
     * Method onRequestPermissionsResult
     *
     * @param requestCode of type int
     * @param permissions of type String[]
     * @param grantResults of type int[]
     *
     */
    @Override   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // request code of the post-notifications permission
        if(requestCode == 4){
            // An empty result array stores false; only a first result of PERMISSION_GRANTED stores
            // true.
            ParamStore.getInstance().setBooleanValue(this, AppConfig.getInstance().notificationsPostPermission, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        else {
            // All other request codes go to the activity visitor; code 4 is not forwarded.
            mafWebAppUtil.webAppActivityVisitor.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }

    } // end onRequestPermissionsResult

    /**
     * Method onRestoreInstanceState
     *
     * @param savedInstanceState of type Bundle
     *
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates; this class restores no state of its own.
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Method onResume
     *
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            FieldDiagnosticLog.debug(TAG, androidConstants.onResume);
            // itamMeterSdk.onResume runs before receiver registration and the visitor callbacks,
            // and onResume2 runs after them.
            itamMeterSdk.onResume();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // T+ flag must be set
            {
                registerReceiver(meterSdkActivityReceiver, intentFilter,
                    Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(meterSdkActivityReceiver, intentFilter);
            }


            // The visitor is replayed through create (with a null bundle), start and resume,
            // mirroring the pause, stop and destroy sent in onPause. Resume also receives the
            // current web app state.
            MAFWebAppUtil.getInstance().ACTIVITY = this;
            mafWebAppUtil.webAppActivityVisitor.onCreate(MAFWebAppUtil.getInstance().ACTIVITY, null);
            mafWebAppUtil.webAppActivityVisitor.onStart(MAFWebAppUtil.getInstance().ACTIVITY);
            mafWebAppUtil.webAppActivityVisitor.onResume(MAFWebAppUtil.getInstance().ACTIVITY, mafWebAppUtil.webAppState);

            itamMeterSdk.onResume2();

            // When no market has been chosen, the value falls back to AppConfig2's empty value.
            String userMarket = PrefsHelper.getString(getApplicationContext(), AppConfig.getInstance().userSelectedMarket, AppConfig2.getInstance().empty);
            // extended-country markets with network available only refresh the permission status
            if (LocaleUtils.getInstance().isExtendedCountry(userMarket) && !PrefsHelper.getBoolean(this, AppConfig.getInstance().noNetworkAvailable, false)) {
                setPermissionStatus();
            }
            else if(NetworkUtil.getInstance().isNetworkConnectingOrConnected(this)){
                // This branch is reached when the market is not extended or the no-network flag is
                // set, and a network is connecting or connected. It clears the flag and reloads
                // the inherited url. Example: an extended market with the flag set and a live
                // network lands here. With no network, nothing happens.
                PrefsHelper.putBoolean(this, AppConfig.getInstance().noNetworkAvailable, false);
                loadUrl(url);
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().methodException, e);
        }

        // Sent outside the try, so the check-for-commands broadcast goes out on every resume, even
        // when the steps above throw.
        sendBroadcast(new Intent(IntentActions.getInstance().actionCheckForCommands));
    }

    /**
     * Method onSaveInstanceState
     *
     * @param outState of type Bundle
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates; this class adds nothing to the saved state.
        super.onSaveInstanceState(outState);
    }

    /**
     * Method onStart
     *
     */
    @Override
    protected void onStart() {
        FieldDiagnosticLog.debug(TAG, androidConstants.onStart);
        // ACTIVITY is set before super.onStart, earlier than the same assignment in onResume.
        MAFWebAppUtil.getInstance().ACTIVITY = this;
        super.onStart();
    }

    /**
     * Method onStop
     *
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            FieldDiagnosticLog.debug(TAG, androidConstants.onStop);
            // Runs after super.onStop; any exception is logged, not rethrown.
            NielsenMobileApp.getInstance().notifyBackground(this);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().methodException, e);
        }
    }

    /**
     * Permissions are checked only for pages whose URL starts with the UAT or production app
     * prefix, and only when gatewayIsEnabled is stored as true. An unset flag counts as false.
     */
    @Override
    protected void onWebPageFinished(String url) {
        if(url.startsWith(PanelUrls.getInstance().uatAppUrl) || url.startsWith(PanelUrls.getInstance().prodAppUrl)){
            if(ParamStore.getInstance().getBooleanOrDefault(this, AppConfig.getInstance().gatewayIsEnabled, false)){
                WebPermissionsHelper.getInstance().checkPermissions(this);
            }
        }
    }


}
