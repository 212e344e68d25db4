/*
 * Application subclass that sets up logging, login helpers and screen, Bluetooth, location and
 * usage-access watchers when the process starts, choosing among them by the market stored under
 * user_selected_market. It then keeps a lock-guarded list of resumed activities. The activity
 * lifecycle callbacks feed notifyForeground and notifyBackground. The resume and stop hooks walk
 * an ordered chain of permission checks, and each step either opens the permissions screen, shows
 * a dialog, starts a listener service or posts a reminder notification. A certificate expiry check
 * runs on every foreground and background notice and can send the web app back to the sign-in
 * state. VPN restarts go through one shared ResetVpnRunnable, which is posted after user unlock or
 * on upgrade and reposts itself while the tunnel is not back up.
 */
package com.torvetia.odm.metersdkapplication.app;

import vpn.service.VpnWatchdog;

import app.login.HeartbeatUtil;
import app.login.LoginCallback;
import app.login.LoginHelperFactory;
import app.login.MeterState;

import eula.EulaUtil;

import startup.AppInitializer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvetia.meter.utilities.DeviceLevelStateBroadcastReceiver;
import com.torvetia.mqcp.mqttsn_gateway.GatewayActivity;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.MAFWebAppUtil;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.Notificator;
import com.torvetia.odm.metersdkapplication.PanelTools;
import com.torvetia.odm.metersdkapplication.PermissionCheckReceiver;
import com.torvetia.odm.metersdkapplication.PermissionsActivity;
import com.torvetia.odm.metersdkapplication.PostLoginHelperFactory;
import com.torvetia.odm.metersdkapplication.R;
import com.torvetia.odm.metersdkapplication.SignInActivity;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;
import com.torvetia.odm.reactjs.MAFCommandProcessor;
import com.torvetia.odm.reactjs.PanelUrls;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.ForegroundServiceConstants;
import com.torvetia.odm.utilities.HttpsCertificateValidationUtil;
import com.torvetia.odm.utilities.UpgradeManager;
import com.torvetia.odm.utilities.UpgradeUtil;

import app.util2.AppConfig2;

import app.meter.ui.LayoutPolicyFactory;

import app.meter.FirebaseEventsUtil;
import app.meter.MeterSdk;
import app.meter.VpnController;

import app.nms.PanelistValidationUtil;

import app.diagnostics.FieldDiagnosticLog;

import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.CrashlyticsUtil;
import app.util2.FileUtility;
import app.util2.KeyguardUtil;
import common.ListenerFactory;
import app.util2.LocaleUtils;
import vpn.service.NamedThreadFactory;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.PrefsHelper;
import app.util2.Separators;
import app.util2.SettingsUtil;
import app.util2.XiaomiUtil;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nielsen.metersdk.meters.media.session.MeterNotificationListenerService;

import nlsn.emm.vpn.engine.EngineService;
import nlsn.emm.vpn.service.ContextService;
import nlsn.emm.vpn.viewmodel.TunnelViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as its own ActivityLifecycleCallbacks in onCreate. As a ViewModelStoreOwner it
 * can be handed to ViewModelProvider, which is how ResetVpnRunnable gets its TunnelViewModel.
 */
public class NielsenMobileApp extends Application implements ViewModelStoreOwner, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "NMS:NielsenMobileApp";
    /**
     * Set only near the end of onCreate. Until that line runs, getInstance returns null, including
     * for the calls onCreate makes before it.
     */
    private static NielsenMobileApp instance;
    /**
     * Static, so every ViewModelProvider built on this application shares one store for the whole
     * process.
     */
    private static ViewModelStore viewModelStore = new ViewModelStore();
    private DeviceLevelStateBroadcastReceiver deviceLevelReceiver;
    private final boolean initialized;
    /**
     * Partial wake lock created in onCreate. It is acquired there for extended markets and again
     * whenever a gateway config broadcast arrives, and it is released in onTerminate only if it is
     * held.
     */
    PowerManager.WakeLock wakeLock;
    private final Separators logHelper;
    private final UpgradeManager logger;
    private final PermissionsUtility permissionHelper;
    private final ParamStore preferences;
    private final DialogUtil navigator;
    private final AppActivityUtil mainScreenHelper;
    private final AndroidConstants serviceStarter;
    private final SettingsUtil regionValidator;
    private final ForegroundServiceConstants serviceStatusHelper;
    private final EulaUtil activityChecker;
    private final PanelistValidationUtil stateChecker;
    private final AppConfig keys;
    private final UpgradeUtil flowHelper;
    private final LocaleUtils marketHelper;
    private final MAFCommandProcessor webAppBridge;
    {
        // Each collaborator below is a process-wide instance fetched once when the application
        // object is constructed, before onCreate runs, so the methods below can use them without
        // null checks.
        initialized = false;
        wakeLock = null;
        logHelper = Separators.getInstance();
        logger = new UpgradeManager(TAG);
        permissionHelper = PermissionsUtility.getInstance();
        preferences = ParamStore.getInstance();
        navigator = DialogUtil.getInstance();
        mainScreenHelper = AppActivityUtil.getInstance();
        serviceStarter = AndroidConstants.getInstance();
        regionValidator = SettingsUtil.getInstance();
        serviceStatusHelper = ForegroundServiceConstants.getInstance();
        activityChecker = EulaUtil.getInstance();
        stateChecker = PanelistValidationUtil.getInstance();
        keys = AppConfig.getInstance();
        flowHelper = UpgradeUtil.getInstance();
        marketHelper = LocaleUtils.getInstance();
        webAppBridge = MAFCommandProcessor.getInstance();
    }
    private final AppConfig2 gatewayHelper = AppConfig2.getInstance();
    private final String vpnStatusNullMessage = "toggleVPNConnection - Vpn.Status is null!";
    private final String vpnNullMessage = "toggleVPNConnection - vpn is null!";
    private final String appUsageChangedMessage = "Usage access setting changed";
    private final String notifyForegroundMessage = "notifyForeground - Activity: ";
    private final String notifyBackgroundMessage = "notifyBackground - Activity: ";
    private final String showUiMessage = "showUI";
    private final String isAnyForegroundMessage = "isAnyForeground: ";
    private final String restartVpnMessage = "restartVPNConnection - ";
    private final String completedMessage = "completed";
    private final String skippingMessage = "skipping...";
    private final String restartVpnOnUpgradeMessage = "restartVpnOnUpgrade";
    private final String certificateValidMessage = "isCertificateUpdateRequired - Certificate is valid";
    private final String certificateExpiredMessage = "isCertificateUpdateRequired - Certificate is expired";
    private final String certificateRenewalMessage = "isCertificateUpdateRequired - Certificate renewal is required";
    private final String certificateExpiredKey = "CertificateExpired";
    private final String certificateUpdateKey = "CertificateUpdate";
    private final String needAppUsageMessage = "launchPermissionsScreenIfNeeded - need App Usage for other permissions";
    private final String needDisclaimerMessage = "launchPermissionsScreenIfNeeded - need disclaimer";
    private final String lollipopMessage = "launchPermissionsScreenIfNeeded - >lollipop";
    private final String needListenerServiceMessage = "launchPermissionsScreenIfNeeded - need notification listener service";
    private final String unknownRegionKey = "UnknownOrNullRegion";
    private final String unsupportedRegionKey = "UnsupportedRegion";
    /**
     * Kept after the first startWatchingUsage call so that later calls neither build nor register
     * a second listener.
     */
    private AppOpsManager.OnOpChangedListener usageListener = null;
    /**
     * Tri-state: null until the first usage-ops callback, then the last usage-access value that
     * was seen. onAppUsageChanged compares against it to spot real changes.
     */
    private Boolean usageAccessEnabled = null;
    private Notificator notificator = null;
    private BluetoothStateReceiver bluetoothReceiver = null;
    private LocationStateReceiver locationReceiver = null;
    private GatewayConfigReceiver configReceiver = null;
    /**
     * Set once the web app has been sent to sign-in because of the certificate, so that repeated
     * foreground and background notices do not invalidate the panelist again. checkCertificate
     * clears it once the panelist is valid and no renewal is pending.
     */
    public boolean loginRedirectSent = false;
    private String userSelectedMarket = "";
    public String alreadyAtLoginMessage = ": User already sent to login screen";
    /**
     * Counts first and later resumes of the meter activity in a fully functional state. Only the
     * second and later resumes mark app_launch_at_initial_setup.
     */
    private boolean firstLaunchSeen = false;
    public enum PermissionStep {
        TURN_PERMISSIONS_ON,
        TURN_APP_USAGE_ON,
        TURN_NOTIFICATION_LISTENER_SERVICE_ON,
    }
    /**
     * Watches system Bluetooth state changes for the "NO" market setup in resetReceivers. It holds
     * the application through a WeakReference, so every method does nothing once that reference
     * has been cleared.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        private final WeakReference appRef;

        public BluetoothStateReceiver(NielsenMobileApp app) {
            appRef = new WeakReference(app);
        }

        public void register() {
            NielsenMobileApp app = (NielsenMobileApp)appRef.get();
            if (app != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                // On API 33 and above the export flag is passed explicitly. This receiver is
                // exported so that it can receive the system Bluetooth broadcast.
                if (Build.VERSION.SDK_INT >= 33) {
                    app.getApplicationContext().registerReceiver(
                            this,
                            filter,
                            Context.RECEIVER_EXPORTED
                    );
                } else {
                    app.getApplicationContext().registerReceiver(this, filter);
                }
            }
        }

        public void unregister() {
            NielsenMobileApp app = (NielsenMobileApp)appRef.get();
            if (app != null) {
                app.getApplicationContext().unregisterReceiver(this);
            }
        }

        /**
         * Routes STATE_OFF to onBluetoothOn and STATE_ON to onBluetoothOff, as written. Other
         * states, such as turning on or turning off, fall through the switch with no handler. The
         * location status is re-sent after any Bluetooth state change.
         */
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                NielsenMobileApp app = (NielsenMobileApp)this.appRef.get();
                if (app != null) {
                    // A missing EXTRA_STATE defaults to STATE_OFF, so such an intent takes the
                    // same branch as an explicit off.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF -> app.onBluetoothOn();
                        case BluetoothAdapter.STATE_ON -> app.onBluetoothOff();
                    }
                    app.sendPermissionStatus(
                            app.permissionHelper.isLocationEnabled(app.getApplicationContext()),
                            app.permissionHelper.hasLocationPermissions(app.getApplicationContext())
                    );
                }
            }
        }
    }

    /**
     * Rebuilds the gateway device list from stored preferences whenever the app-internal
     * "ACTION_SET_CONFIG" broadcast arrives. On API 33 and above it is registered as not exported.
     */
    private class GatewayConfigReceiver extends BroadcastReceiver {
        private final WeakReference appRef;

        public GatewayConfigReceiver(NielsenMobileApp app) {
            appRef = new WeakReference(app);
        }

        public void register() {
            NielsenMobileApp app = (NielsenMobileApp)appRef.get();
            if (app != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("ACTION_SET_CONFIG");
                if (Build.VERSION.SDK_INT >= 33) {
                    app.getApplicationContext().registerReceiver(
                            this,
                            filter,
                            Context.RECEIVER_NOT_EXPORTED
                    );
                } else {
                    app.getApplicationContext().registerReceiver(this, filter);
                }
            }
        }

        public void unregister() {
            NielsenMobileApp app = (NielsenMobileApp)appRef.get();
            if (app != null) {
                app.getApplicationContext().unregisterReceiver(this);
            }
        }

        public void onReceive(Context context, Intent intent) {
            if ("ACTION_SET_CONFIG".equals(intent.getAction())) {
                NielsenMobileApp app = (NielsenMobileApp)this.appRef.get();
                if (app != null) {
                    FieldDiagnosticLog.debug(TAG, "GWService Start");
                    // The gateway work that follows needs the CPU kept awake. The isHeld check
                    // stops the lock from being acquired twice, and the lock is never released in
                    // this receiver.
                    if (!app.wakeLock.isHeld()) {
                        app.wakeLock.acquire();
                        FieldDiagnosticLog.debug(TAG, "wakeLock acquired");
                    } else {
                        FieldDiagnosticLog.debug(TAG, "wakeLock already acquired");
                    }

                    GatewayAdapter gatewayAdapter = GatewayAdapter.getInstance(app.getApplicationContext());
                    if (gatewayAdapter != null) {
                        // deviceList is expected to be a JSON array of objects. An empty or
                        // missing value makes the JSONArray constructor throw, which ends in the
                        // catch below with an empty list.
                        String deviceListStr = app.preferences.getStringOrDefault(app.getApplicationContext(), "deviceList", "");
                        List deviceList = new ArrayList();

                        try {
                            JSONArray deviceArray = new JSONArray(deviceListStr);
                            FieldDiagnosticLog.debug(TAG, "initFromConfig: deviceConfig " + deviceArray.toString());

                            for(int i = 0; i < deviceArray.length(); ++i) {
                                JSONObject obj = deviceArray.getJSONObject(i);
                                // deviceId and deviceKey are required strings. deviceAddress and
                                // deviceKeyTime become 0 when they are JSON null, for example
                                // {"deviceAddress":null} gives address 0. A missing required key
                                // throws and stops the loop at that entry.
                                GatewayActivity.DeviceConfig deviceConfig = new GatewayActivity.DeviceConfig(
                                        obj.getString("deviceId"),
                                        !obj.isNull("deviceAddress") ? obj.getInt("deviceAddress") : 0,
                                        obj.getString("deviceKey"),
                                        !obj.isNull("deviceKeyTime") ? obj.getInt("deviceKeyTime") : 0,
                                        false
                                );
                                deviceList.add(deviceConfig);
                            }
                        } catch (JSONException e) {
                            // On a parse failure the entries already added stay in the list, so
                            // the gateway still receives a partial or empty list rather than none.
                            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
                        }

                        // Replaces the adapter's list on every broadcast, even when parsing failed
                        // part way through.
                        gatewayAdapter.setDeviceList(deviceList);
                    }
                }
            }

        }
    }

    /**
     * Same register and unregister pattern as the Bluetooth receiver, but for the
     * location-providers-changed system broadcast. startWatchingLocation creates and registers it.
     */
    private final class LocationStateReceiver extends BroadcastReceiver {
        private final WeakReference appRef;

        public LocationStateReceiver(NielsenMobileApp app) {
            appRef = new WeakReference(app);
        }

        public void register() {
            NielsenMobileApp app = (NielsenMobileApp)appRef.get();
            if (app != null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                if (Build.VERSION.SDK_INT >= 33) {
                    app.getApplicationContext().registerReceiver(
                            this,
                            intentFilter,
                            Context.RECEIVER_EXPORTED
                    );
                } else {
                    app.getApplicationContext().registerReceiver(this, intentFilter);
                }
            }
        }

        public void unregister() {
            NielsenMobileApp app = (NielsenMobileApp)this.appRef.get();
            if (app != null) {
                app.getApplicationContext().unregisterReceiver(this);
            }
        }

        /**
         * Only compares the current location state with the stored baseline; checkLocationChanged
         * decides whether anything is sent.
         */
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                NielsenMobileApp app = (NielsenMobileApp)this.appRef.get();
                if (app != null) {
                    app.checkLocationChanged();
                }
            }

        }
    }

    /**
     * Registered in onCreate for screen off, screen on and user present. Any exception, including
     * the NullPointerException a switch on a null action throws, is caught and logged by the outer
     * catch.
     */
    private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // The watchdog gets the receiver's context on every broadcast, before the action
                // is examined.
                VpnWatchdog.setContext(context);
                // Screen off forgets all tracked foreground activities. Screen on runs upgrade
                // handling on a worker thread. User present, meaning the device was unlocked, may
                // restart the VPN.
                switch (action) {
                    case Intent.ACTION_SCREEN_OFF:
                        FieldDiagnosticLog.debug(TAG, "onReceive - action: " + action);
                        NielsenMobileApp.this.clearForegroundActivities();
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        // Skipped while an upgrade is running so that the handling is not started
                        // a second time.
                        if (!NielsenMobileApp.this.flowHelper.isUpgradeInProgress()) {
                            FieldDiagnosticLog.debug(TAG, "onReceive - action: " + action);
                            Runnable screenOnRunnable = new Runnable() {
                                private final String logTag = "NMS:NielsenMobileAppScreenOnRunnable";

                                public void run() {
                                    try {
                                        // retry_count is reset to 0 before each upgrade attempt.
                                        // The min and max bounds accept any int.
                                        NielsenMobileApp.this.preferences.setIntInRange(
                                                context,
                                                "retry_count",
                                                0,
                                                Integer.MIN_VALUE,
                                                Integer.MAX_VALUE
                                        );

                                        NielsenMobileApp.this.logger.setContext(context);
                                        NielsenMobileApp.this.flowHelper.handleUpgrade(context, NielsenMobileApp.this.logger.handler);
                                    } catch (Exception e) {
                                        FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
                                    }
                                }
                            };

                            // Runs on a named worker thread rather than the receiver's main
                            // thread, because handleUpgrade is called directly inside run.
                            Thread thread = NamedThreadFactory.getInstance().newThread(screenOnRunnable, NielsenMobileApp.TAG);
                            thread.start();
                        }
                        break;
                    // No break is needed because this is the last case in the switch.
                    case Intent.ACTION_USER_PRESENT:
                        NielsenMobileApp.this.resetVpnIfNeeded();
                }
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(NielsenMobileApp.TAG, "Exception", e);
            }

        }
    };

    /**
     * Shows the main UI, tells local listeners that Bluetooth changed, and, for the "NO" market
     * with the gateway enabled, schedules the permission reminder.
     */
    private void onBluetoothOn() {
        this.showMainUi(this.getApplicationContext());
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nielsen.metersdk.intent.ACTION_BLUETOOTH_STATE_CHANGED"));
        ParamStore preferences = ParamStore.getInstance();
        String userSelectedMarket = preferences.getStringOrDefault(this, "user_selected_market", "");
        // The permission_notification flag is written before scheduling, so the reminder is
        // scheduled at most once until something clears that flag.
        if (preferences.getBooleanOrDefault(this, "gateway_is_enabled", false)) {
            if (userSelectedMarket.compareTo("NO") == 0 && !preferences.getBooleanOrDefault(this, "permission_notification", false)) {
                ParamStore.getInstance().setBooleanValue(this, "permission_notification", true);
                this.permissionHelper.scheduleNextNotificationShow(this, PermissionCheckReceiver.class);
            }
        }

    }

    /**
     * Sends the same local broadcast as onBluetoothOn and removes any Bluetooth-off permission
     * notification.
     */
    private void onBluetoothOff() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("nielsen.metersdk.intent.ACTION_BLUETOOTH_STATE_CHANGED"));
        Notificator.getInstance(this).dismissPermissionNotification(Notificator.NotificationType.BT_OFF);
    }

    /**
     * Restarts the VPN on unlock only when the app reset option is on and the
     * EXTERNAL_VPN_CONNECTED pref is not "true". The attempt must also be due: with the default
     * interval of 86400000 ms (24 hours), a last attempt 25 hours ago triggers a restart and one
     * 23 hours ago does not.
     */
    private void resetVpnIfNeeded() {
        if (this.preferences.getBooleanOrDefault(this, "app_reset_vpn_enable", false)
                && !FileUtility.getStringPref(this, "EXTERNAL_VPN_CONNECTED", "false").equals("true")) {
            long resetVpnInterval = this.preferences.getLongOrDefault(this, "app_reset_vpn_interval", 86400000L);
            long nextSuggestedTime = System.currentTimeMillis();
            long lastVpnAttempt = this.preferences.getLong(this, this.lastVpnAttemptKey);
            // hasLastVpnAttempt requires a stored attempt time above 0, so this path never starts
            // the first restart. ResetVpnRunnable writes the time after a gated run. The runnable
            // is posted on the looper of the calling thread.
            if (this.hasLastVpnAttempt() && nextSuggestedTime - lastVpnAttempt > resetVpnInterval) {
                (new Handler()).post(this.resetVpnRunnable);
            }
        }

    }

    /**
     * Waits 4 seconds on a worker thread, then sends an enter-foreground heartbeat. The sleep
     * keeps the main thread free.
     */
    private void sendEnterForegroundDelayed() {
        Runnable screenOnRunnable = new Runnable() {
            private final String logTag = "NMS:NielsenMobileAppScreenOnRunnable";

            public void run() {
                try {
                    Thread.sleep(4000L);
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.this.getApplicationContext(), HeartbeatUtil.HeartbeatReason.ENTER_FOREGROUND);
                } catch (Exception e) {
                    FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
                }
            }
        };
        Thread thread = NamedThreadFactory.getInstance().newThread(screenOnRunnable, TAG);
        thread.start();
    }

    /**
     * When the main service is running the request goes out as a broadcast for it to handle.
     * Otherwise the helper opens the main UI directly.
     */
    private void showMainUi(Context context) {
        FieldDiagnosticLog.debug(TAG, this.showUiMessage);
        if (this.mainScreenHelper.isServiceRunning(context)) {
            this.sendBroadcast(new Intent("nielsen.metersdk.intent.ACTION_SHOW_MAIN"));
        } else {
            this.mainScreenHelper.showMainUi(context);
        }

    }

    /**
     * Watches the usage-stats app op for this package and reacts in onAppUsageChanged. If the
     * AppOps service is unavailable nothing is registered, and the next call tries again.
     */
    private void startWatchingUsage() {
        if (this.usageListener == null) {
            AppOpsManager appOps = (AppOpsManager)this.getApplicationContext().getSystemService("appops");
            if (appOps != null) {
                this.usageListener = (op, packageName) -> {
                    this.onAppUsageChanged(op, packageName);
                };
                appOps.startWatchingMode("android:get_usage_stats", this.getApplicationContext().getPackageName(), this.usageListener);
            }

        }
    }

    /**
     * Unregisters any existing gateway-config and Bluetooth receivers before registering fresh
     * ones, so calling this again does not register twice.
     */
    private void resetReceivers() {
        if (this.bluetoothReceiver != null) {
            this.bluetoothReceiver.unregister();
        }

        if (this.configReceiver != null) {
            this.configReceiver.unregister();
        }

        this.configReceiver = new GatewayConfigReceiver(this);
        this.configReceiver.register();
        this.bluetoothReceiver = new BluetoothStateReceiver(this);
        this.bluetoothReceiver.register();
        // When Bluetooth is already on and permitted, this runs the handler that the receiver runs
        // for STATE_ON, so the current state is reflected without waiting for a broadcast.
        if (this.permissionHelper.isBluetoothEnabled(this) && this.permissionHelper.isBluetoothPermitted(this)) {
            this.onBluetoothOff();
        }

    }

    /**
     * Stores the current location service, app permission and background state as the baseline
     * that checkLocationChanged compares against. It then replaces the providers receiver and
     * watches the fine-location app op for this package.
     */
    private void startWatchingLocation() {
        boolean isGlobalLocationServiceActive = this.permissionHelper.isLocationEnabled(this.getApplicationContext());
        boolean hasLocationPermissions = this.permissionHelper.hasLocationPermissions(this.getApplicationContext());
        this.preferences.setBooleanValue(this.getApplicationContext(), "location_global_settings", isGlobalLocationServiceActive);
        this.preferences.setBooleanValue(this.getApplicationContext(), "location_app_settings", hasLocationPermissions);
        this.preferences.setStringValue(this.getApplicationContext(), "location_string_settings", this.permissionHelper.getBackgroundLocationState(this.getApplicationContext(), this.keys));
        if (this.locationReceiver != null) {
            this.locationReceiver.unregister();
        }

        this.locationReceiver = new LocationStateReceiver(this);
        this.locationReceiver.register();
        // Unlike startWatchingUsage, the AppOps service is not null-checked here, and the listener
        // is not kept in a field.
        AppOpsManager appOps = (AppOpsManager)this.getApplicationContext().getSystemService("appops");
        AppOpsManager.OnOpChangedListener listener = (op, packageName) -> {
            this.onLocationOpChanged(op, packageName);
        };
        appOps.startWatchingMode("android:fine_location", this.getApplicationContext().getPackageName(), listener);
    }

    /**
     * Sends the permission status if the global location switch, the app permission or the
     * background-location string differs from the stored baseline. For example, turning location
     * services off while the stored value is true triggers a send.
     */
    private void checkLocationChanged() {
        boolean isGlobalLocationServiceActive = this.permissionHelper.isLocationEnabled(this.getApplicationContext());
        boolean hasLocationPermissions = this.permissionHelper.hasLocationPermissions(this.getApplicationContext());
        String locBackground = this.permissionHelper.getBackgroundLocationState(this.getApplicationContext(), this.keys);
        boolean locGlobalSettingsOld = this.preferences.getBooleanOrDefault(this.getApplicationContext(), "location_global_settings", false);
        boolean locAppSettingsOld = this.preferences.getBooleanOrDefault(this.getApplicationContext(), "location_app_settings", false);
        String locBackgroundOld = this.preferences.getStringOrDefault(this.getApplicationContext(), "location_string_settings", "");
        // The baseline is refreshed only inside sendPermissionStatus, and only for
        // extended-country markets. For other markets the stored values stay as
        // startWatchingLocation wrote them, so later checks keep comparing against those values.
        if (isGlobalLocationServiceActive != locGlobalSettingsOld || hasLocationPermissions != locAppSettingsOld || !locBackground.equals(locBackgroundOld)) {
            this.sendPermissionStatus(isGlobalLocationServiceActive, hasLocationPermissions);
        }

    }

    /**
     * Synchronized on the class. It returns whatever onCreate stored, which is null before
     * onCreate reaches that assignment.
     */
    public static synchronized NielsenMobileApp getInstance() {
        return instance;
    }

    /** The name most callers use for getInstance. */
    public static NielsenMobileApp getInstance5() {
        return getInstance();
    }

    /**
     * Parses a yyyy-MM-dd expiry date and counts whole days left. When the count is within the
     * renewal window, it clears gateway_initialized, logs an expired or renewal gateway event and
     * asks PanelTools for a new certificate. An empty date returns immediately. Both remaining
     * paths return false, so all renewal work happens inside this method.
     */
    private boolean checkCertificateExpiry(Context context, String expirationDateStr, int remainingDaysWarning) {
        if (expirationDateStr.isEmpty()) {
            return false;
        } else {
            FieldDiagnosticLog.debug(TAG, "expiryDate: " + expirationDateStr + ", renewalWindow: " + remainingDaysWarning);
            Date finalDate = new Date();

            try {
                // The date is parsed, reformatted as MM-dd-yyyy and parsed again. The result is
                // midnight local time on the given day, the same Date the first parse produced.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(expirationDateStr);
                ((SimpleDateFormat)sdf).applyPattern("MM-dd-yyyy");
                String formattedDate = ((SimpleDateFormat)sdf).format(date);
                ((SimpleDateFormat)sdf).applyPattern("MM-dd-yyyy");
                finalDate = ((SimpleDateFormat)sdf).parse(formattedDate);
                FieldDiagnosticLog.debug(TAG, "finalDate: " + finalDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date today = new Date();
            long diff = finalDate.getTime() - today.getTime();
            // TimeUnit conversion truncates toward zero. A diff of 36 hours gives 1 day and a diff
            // of minus 12 hours gives 0 days, so diff, not remainingDays, decides between expired
            // and renewal.
            long remainingDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            FieldDiagnosticLog.debug(TAG, "today: " + today + ", finalDate: " + finalDate + ", remaining days: " + remainingDays);
            // With the default window of 6, an expiry 6 days away (remainingDays 6) enters this
            // branch, and one 7 days away logs that the certificate is valid.
            if (remainingDays <= (long)remainingDaysWarning) {
                if (diff < 0L) {
                    FieldDiagnosticLog.debug(TAG, this.certificateExpiredMessage);
                } else {
                    FieldDiagnosticLog.debug(TAG, this.certificateRenewalMessage);
                }

                // Marks the gateway as not initialized before a new certificate is requested.
                this.preferences.setBooleanValue(context, "gateway_initialized", false);
                String householdId = this.preferences.getStringOrDefault(context, "household_id", "");
                String gatewayId = this.preferences.getStringOrDefault(context, "gatewayId", "");
                if (diff < 0L) {
                    FirebaseEventsUtil.getInstance().logGatewayEvent(context, TAG, this.certificateExpiredKey, householdId, gatewayId, (String)null, (String)null);
                } else {
                    FirebaseEventsUtil.getInstance().logGatewayEvent(context, TAG, this.certificateUpdateKey, householdId, gatewayId, (String)null, (String)null);
                }

                // Uses the static instance rather than context. This is null if the method runs
                // before onCreate has set it.
                PanelTools.getInstance().getCertificate(getInstance());
                return false;
            } else {
                FieldDiagnosticLog.debug(TAG, this.certificateValidMessage);
                return false;
            }
        }
    }

    /**
     * Opens the lock screen settings no matter which button was pressed, then dismisses the
     * dialog.
     */
    private static void onPermissionDialogClick(Activity activity, DialogInterface dialog, int which) {
        KeyguardUtil.getInstance().openLockScreenSettings(activity);
        dialog.dismiss();
    }

    /**
     * Reacts to usage-access app-op callbacks. The first callback always counts as a change
     * because of the seeding below. On a change it refreshes the main UI and either clears the
     * usage reminders or posts the settings reminder.
     */
    private void onAppUsageChanged(String op, String packageName) {
        boolean usagePermitted = this.permissionHelper.isAppUsagePermitted(this.getApplicationContext());
        // Seeding with the opposite of the current value makes the first callback after startup
        // act on the real state. For example, permitted true seeds false, and the comparison below
        // then sees a change.
        if (this.usageAccessEnabled == null) {
            this.usageAccessEnabled = !usagePermitted;
        }

        // The Boolean is unboxed for the comparison; it is no longer null at this point.
        if (this.usageAccessEnabled != usagePermitted) {
            FieldDiagnosticLog.debug(TAG, "Usage access setting changed");
            this.usageAccessEnabled = usagePermitted;
            this.showMainUi(this.getApplicationContext());
            if (usagePermitted) {
                // notificator is set in onCreate, and usage watching starts only after that
                // assignment, so it is non-null here.
                this.notificator.cancelAppUsageReminder();
                this.notificator.cancelNotification(LoginCallback.MeterStatus.ACTIVE);
            } else {
                this.notificator.notifyAppUsageSettings();
            }
        }

        // Records once that usage access was granted. Later revocations do not clear this flag.
        boolean appUsageAccepted = this.preferences.getBooleanOrDefault(this.getApplicationContext(), "app_usage_accepted_at_initial_setup", false);
        if (usagePermitted && !appUsageAccepted) {
            this.preferences.setBooleanValue(this.getApplicationContext(), "app_usage_accepted_at_initial_setup", true);
        }

    }

    private void onLocationOpChanged(String op, String packageName) {
        this.checkLocationChanged();
    }

    /**
     * Checks the certificate first, then removes one occurrence of the activity from the
     * foreground list. It returns true only if the activity was in the list. The pause and stop
     * hooks both call this, so the second call for the same activity usually returns false.
     */
    public boolean notifyBackground(Activity activity) {
        this.checkCertificate(this.getApplicationContext());
        if (activity != null) {
            synchronized(this.activitiesLock) {
                // Only the meter activity and the web view activity record where the app was last
                // sent from.
                if (activity instanceof NielsenMobileMeterActivity || activity instanceof WebAppWebViewActivity) {
                    this.saveSentFrom("Background");
                }

                if (this.foregroundActivities.remove(activity)) {
                    FieldDiagnosticLog.debug(TAG, "notifyBackground - Activity: " + activity.toString());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks the certificate, then appends the activity to the foreground list. Every resume adds
     * an entry, and duplicates are possible until a matching background call removes them one at a
     * time. A null activity is ignored.
     */
    public void notifyForeground(Activity activity) {
        this.checkCertificate(this.getApplicationContext());
        FieldDiagnosticLog.debug(TAG, this.notifyForegroundMessage + activity);
        if (activity != null) {
            if (activity instanceof NielsenMobileMeterActivity || activity instanceof WebAppWebViewActivity) {
                this.saveSentFrom("Foreground");
            }

            synchronized(this.activitiesLock) {
                this.foregroundActivities.add(activity);
            }
        }

    }

    public void onActivityIdle(Activity activity) {
    }

    /**
     * Starts the main foreground service when the web app is in the sign-in state and that service
     * is not already running.
     */
    public void launchServiceIfNeeded(Activity activity) {
        String webAppState = MAFWebAppUtil.getInstance().getWebAppState();
        // Reference comparison against the sign-in state constant
        if (webAppState == PanelUrls.getInstance().signInUrl) {
            if (!MeterSdk.isServiceRunning(this, "com.torvetia.odm.metersdkapplication.MainForegroundService")) {
                FieldDiagnosticLog.debug(TAG, "startService - name: isMainForegroundServiceRunning: ");
                AndroidConstants constants = AndroidConstants.getInstance();
                constants.startService(this, new Intent(this, MainForegroundService.class));
            }

        }
    }

    /**
     * Posts the shared reset runnable on the calling thread's looper. Unlike resetVpnIfNeeded,
     * this skips the interval and external-VPN checks; the runnable still applies its own
     * panelist, EULA and meter-state gate.
     */
    public void restartVpnOnUpgrade() {
        FieldDiagnosticLog.debug(TAG, this.restartVpnOnUpgradeMessage);
        (new Handler()).post(this.resetVpnRunnable);
    }

    /**
     * Only for extended-country markets: stores the given location values and the background state
     * as the new baseline, then asks the web app bridge to run getPermissionStatus. The market is
     * read fresh from prefs on every call.
     */
    public void sendPermissionStatus(boolean locServiceActive, boolean locAppAllow) {
        try {
            String userSelectedMarket = PrefsHelper.getString(this.getApplicationContext(), "user_selected_market", "");
            LocaleUtils marketHelper = LocaleUtils.getInstance();
            if (marketHelper.isExtendedCountry(userSelectedMarket)) {
                this.preferences.setBooleanValue(this.getApplicationContext(), "location_global_settings", locServiceActive);
                this.preferences.setBooleanValue(this.getApplicationContext(), "location_app_settings", locAppAllow);
                this.preferences.setStringValue(this.getApplicationContext(), "location_string_settings", this.permissionHelper.getBackgroundLocationState(this.getApplicationContext(), this.keys));
                // The command sent is {"cmd":"getPermissionStatus"}. JSONObject.put can throw a
                // checked JSONException, which is why the body is wrapped in try.
                JSONObject command = new JSONObject();
                command.put("cmd", "getPermissionStatus");
                this.webAppBridge.processCommand(this.getApplicationContext(), command);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes sentFrom only when it is unset or differs from the new value, so repeated foreground
     * or background calls with the same value cause no writes.
     */
    void saveSentFrom(String activity) {
        if (this.preferences.getString(this, "sentFrom") == null) {
            this.preferences.setStringValue(this, "sentFrom", activity);
        } else if (!this.preferences.getString(this, "sentFrom").equals(activity)) {
            this.preferences.setStringValue(this, "sentFrom", activity);
        }

    }

    /**
     * Runs only for extended-country markets, using the market captured in onCreate. A stored
     * renewal window below zero is replaced by the default of 6 days.
     */
    public void checkCertificate(Context context) {
        if (this.marketHelper.isExtendedCountry(this.userSelectedMarket)) {
            String certificateExpirationDate = this.preferences.getStringOrDefault(context, "certificate_expiration_date", "");
            int certificateRenewalWindow = this.preferences.getIntOrDefault(context, "certificate_renewal_window", 6);
            if (certificateRenewalWindow < 0) {
                certificateRenewalWindow = 6;
            }

            // When renewal is needed and the gateway is running, the gateway config, certificate
            // info, device list and household id are cleared before the gateway shuts down. The
            // panelist is invalidated and the web app is sent to sign-in once, as guarded by
            // loginRedirectSent.
            boolean needToRenew = this.checkCertificateExpiry(context, certificateExpirationDate, certificateRenewalWindow);
            if (needToRenew) {
                GatewayAdapter gatewayAdapter = GatewayAdapter.getInstance(context);
                if (gatewayAdapter.isRunning()) {
                    FieldDiagnosticLog.debug(TAG, "Certificate expired, shutdown Gateway");
                    this.preferences.setStringValue(context, "gatewayConfig", "");
                    this.preferences.setStringValue(context, "gatewayCertificateInfo", "");
                    this.preferences.setStringValue(context, "deviceList", "");
                    this.preferences.setStringValue(context, "household_id", "");
                    GatewayAdapter.shutdown();
                }

                if (this.loginRedirectSent) {
                    FieldDiagnosticLog.debug(TAG, this.alreadyAtLoginMessage);
                } else {
                    PostLoginHelperFactory.getInstance().getInstance(context).invalidatePanelist(context);
                    MAFWebAppUtil.getInstance().setWebAppState(PanelUrls.getInstance().signInUrl, TAG);
                    this.loginRedirectSent = true;
                }
            } else if (!this.stateChecker.isPanelistInvalid(context, TAG)) {
                this.loginRedirectSent = false;
            }
        }
    }

    /**
     * An attempt counts only when the stored timestamp is above zero.
     */
    public boolean hasLastVpnAttempt() {
        return this.preferences.getLong(this, this.lastVpnAttemptKey) > 0L;
    }

    /**
     * Returns the static store, so every owner lookup gets the same instance.
     */
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    /**
     * Locks the orientation of each new activity according to its layout policy. The service is
     * started only when another activity is already in the foreground.
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
        LayoutPolicyFactory.getInstance().getPolicy(activity).lockOrientation(activity);
        if (this.hasForegroundActivities()) {
            this.launchServiceIfNeeded(activity);
        }

    }

    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Pausing counts as leaving the foreground, and any dialog open for this tag is dismissed so
     * that it does not outlive the activity.
     */
    public void onActivityPaused(Activity activity) {
        this.notifyBackground(activity);
        this.navigator.dismissOpenDialog(TAG);
    }

    /**
     * Tracks the activity, cancels notifications when the foreground service is not running and
     * starts the main service if needed. For a valid panelist with the EULA accepted, it then
     * walks the permission chain and returns after the first step that opens the permissions
     * screen. The permissions activity itself is excluded from the chain.
     */
    public void onActivityResumed(Activity activity) {
        this.notifyForeground(activity);
        // Passing null to cancelNotification covers the case where no meter status applies.
        if (!this.mainScreenHelper.isForegroundServiceRunning(this.getApplicationContext())) {
            this.notificator.cancelNotification(null);
        }

        KeyguardUtil.getInstance().isDeviceSecured(activity);
        this.launchServiceIfNeeded(activity);
        if (!(activity instanceof PermissionsActivity) && !this.stateChecker.isPanelistInvalid(activity, TAG) && this.activityChecker.isAccepted(activity)) {
            if (this.permissionHelper.isDisclaimerAccepted(this.getApplicationContext())) {
                this.sendEnterForegroundDelayed();
            }

            // Missing usage access, or a failed markStateChecked, stops the chain here. The
            // permissions screen opens only if usage was never accepted during initial setup, and
            // in either case the first-launch tracking below is skipped.
            if (!this.permissionHelper.isAppUsagePermitted(this.getApplicationContext()) || !this.permissionHelper.markStateChecked(this.getApplicationContext())) {
                boolean appUsageAccepted = this.preferences.getBooleanOrDefault(this.getApplicationContext(), "app_usage_accepted_at_initial_setup", false);
                if (!appUsageAccepted) {
                    this.navigator.openPermissionsActivity(activity);
                }

                return;
            }

            // While an upgrade is running the permissions screen is not opened, but the chain
            // still stops.
            if (!this.permissionHelper.isDisclaimerAccepted(this.getApplicationContext())) {
                if (!this.flowHelper.isUpgradeInProgress()) {
                    this.navigator.openPermissionsActivity(activity);
                }

                return;
            }

            // The meter state is read before the permission steps and is used only for the
            // first-launch tracking at the end.
            MeterState meterState = MeterState.fromCode(this.preferences.getInt(this.getApplicationContext(), "meter_state"));
            // Only the first missing permission among these is handled on each resume: auto-start
            // settings, then the lock-screen dialog, then the notification listener service.
            if (!this.permissionHelper.isAdvertisingAllowed(this.getApplicationContext())) {
                XiaomiUtil.getInstance().openAutoStartSettings(activity);
            } else if (!this.permissionHelper.isAlwaysPermitted(this.getApplicationContext())) {
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    onPermissionDialogClick(activity, dialog, which);
                };
                DialogUtil.getInstance().createAlertDialog(activity, R.string.alert_dialog_permission, listener).show();
            } else if (MeterSdk.isNotificationListenerEnabled(activity)) {
                boolean isRunning = MeterSdk.isServiceRunning(activity, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");
                if (!isRunning) {
                    this.startService(new Intent(this, MeterNotificationListenerService.class));
                } else {
                    boolean serviceEnabled = this.permissionHelper.isNotificationListenerEnabled(activity, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");
                    if (!serviceEnabled && !this.preferences.getBooleanOrDefault(this.getApplicationContext(), "notification_access_accepted_at_initial_setup", false)) {
                        this.navigator.openPermissionsActivity(activity);
                    }
                }
            }

            // For a fully functional meter: after an upgrade with the default config flag set,
            // that flag is consumed, initial launch is marked and a heartbeat is scheduled.
            // Otherwise the first resume only sets firstLaunchSeen, and the second and later
            // resumes mark initial launch.
            if (activity instanceof NielsenMobileMeterActivity) {
                if (meterState == MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL) {
                    if (this.preferences.getBoolean(this.getApplicationContext(), "upgraded_default_config")) {
                        this.preferences.setBooleanValue(this.getApplicationContext(), "upgraded_default_config", false);
                        this.preferences.setBooleanValue(this.getApplicationContext(), "app_launch_at_initial_setup", true);
                        this.sendEnterForegroundDelayed();
                    } else if (this.firstLaunchSeen) {
                        this.preferences.setBooleanValue(this.getApplicationContext(), "app_launch_at_initial_setup", true);
                    } else {
                        this.firstLaunchSeen = true;
                    }
                }

            }
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    /**
     * After removing the activity, posts at most one reminder notification when nothing is in the
     * foreground, no foreground service runs, the panelist is valid and the EULA is accepted. The
     * checks follow the same order as the resume chain.
     */
    public void onActivityStopped(Activity activity) {
        this.notifyBackground(activity);
        KeyguardUtil.getInstance().isDeviceSecured(activity);
        if (!this.hasForegroundActivities()) {
            if (!this.mainScreenHelper.isForegroundServiceRunning(this.getApplicationContext())) {
                if (!this.stateChecker.isPanelistInvalid(activity, TAG)) {
                    if (this.activityChecker.isAccepted(activity)) {
                        // The permissions activity gets no reminder, because the user is already
                        // on that screen.
                        if (activity instanceof PermissionsActivity) {
                        } else if (!this.permissionHelper.isAppUsagePermitted(this.getApplicationContext())) {
                            this.notificator.notifyAppUsageSettings();
                        } else if (!this.permissionHelper.markStateChecked(this.getApplicationContext())) {
                            this.notificator.notifyTurnPermissionsOnReminder();
                        } else if (!this.permissionHelper.isAdvertisingAllowed(this.getApplicationContext())) {
                            this.notificator.notifyTurnPermissionsOnReminder();
                        } else if (!this.permissionHelper.isAlwaysPermitted(this.getApplicationContext())) {
                            this.notificator.notifyTurnPermissionsOnReminder();
                        } else if (MeterSdk.isNotificationListenerEnabled(activity)) {
                            boolean isPermitted = this.permissionHelper.isNotificationListenerEnabled(activity, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");
                            if (!isPermitted) {
                                this.notificator.notifyTurnPermissionsOnReminder();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Startup order matters: the diagnostics context, certificate validation, wake lock and login
     * helpers are set up before the lifecycle callbacks are registered and the market is read. The
     * market then decides which watchers, receivers and services start. Any exception is logged
     * and the rest of the setup is skipped.
     */
    public void onCreate() {
        try {
            super.onCreate();
            // Runs before any other app setup, immediately after the platform's own onCreate.
            AppInitializer.init(this);
            VpnWatchdog.setContext(this);
            ContextService.INSTANCE.setAppContext(this);
            FieldDiagnosticLog.debug(TAG, "onCreate");
            CrashlyticsUtil.getInstance().registerTokenListener(this);
            HttpsCertificateValidationUtil.install(this);
            PowerManager powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
            // A flag value of 1 is the platform's partial wake lock level, which keeps the CPU
            // running while the screen may turn off.
            this.wakeLock = powerManager.newWakeLock(1, "com.torvetia.mqttsn-gateway:PARTIAL_WAKE_LOCK");
            LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
            loginHelperFactory.selectLoginHelper(this, PostLoginHelperFactory.getInstance().POST_LOGIN_HELPERS);
            // Replaces the helper class list after selectLoginHelper has run. These three classes
            // are what the login helper works with.
            loginHelperFactory.helperClasses = new Class[]{SignInActivity.class, WebAppWebViewActivity.class, MainForegroundService.class};
            this.registerActivityLifecycleCallbacks(this);
            Context appContext = this.getApplicationContext();
            String userSelectedMarket = PrefsHelper.getString(appContext, "user_selected_market", "");
            this.userSelectedMarket = userSelectedMarket;
            MeterSdk.setListener(ListenerFactory.getInstance());
            MeterSdk.setMeterVersion("10.4.0-UAT-11179");
            // Assigned only here, so earlier calls in this method that use getInstance see null.
            instance = this;
            this.notificator = Notificator.getInstance(this.getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            // The screen broadcasts are registered on the application context for the life of the
            // process, and nothing in this class unregisters them.
            if (Build.VERSION.SDK_INT >= 33) {
                this.registerReceiver(this.screenStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                this.registerReceiver(this.screenStateReceiver, intentFilter);
            }

            // A null market counts as extended. The usage watcher and the foreground service start
            // only for other markets.
            boolean isExtendedMarket = this.userSelectedMarket == null || this.marketHelper.isExtendedCountry(this.userSelectedMarket);
            if (!isExtendedMarket) {
                this.startWatchingUsage();
            }

            Log.d(TAG, "userSelectedMarket: " + this.userSelectedMarket);
            // The "NO" market additionally gets the location watchers, the gateway-config receiver
            // and the Bluetooth receiver.
            if (this.userSelectedMarket.compareTo("NO") == 0) {
                this.startWatchingLocation();
                this.resetReceivers();
            }

            String eulaString = this.activityChecker.getEulaString(this, R.string.vpn_title);
            this.preferences.setStringValue(this, "vpn_title", eulaString);
            this.preferences.setStringValue(this, "vpn_configure_activity", NielsenMobileMeterActivity.class.getCanonicalName());
            if (!isExtendedMarket) {
                Intent serviceIntent = new Intent(this, MainForegroundService.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.d(TAG, "Start Service in Foreground");
                this.startForegroundService(serviceIntent);
            }

            // An empty market logs an unknown-region event, and a market that is neither extended
            // nor EMM logs an unsupported-region event. Known markets log nothing.
            if (!TextUtils.isEmpty(this.userSelectedMarket)) {
                if (!this.marketHelper.isExtendedCountry(this.userSelectedMarket) && !this.marketHelper.isEmmCountry(this.userSelectedMarket)) {
                    FirebaseEventsUtil.getInstance().logRegionEvent(this, TAG, this.unsupportedRegionKey, this.userSelectedMarket);
                }
            } else {
                FirebaseEventsUtil.getInstance().logRegionEvent(this, TAG, this.unknownRegionKey, (String)null);
            }

            // Extended markets register the device-level receiver for Bluetooth and location
            // changes and take the wake lock for the life of the process. Other markets set up VPN
            // events once the congratulations message has been accepted at initial setup.
            if (isExtendedMarket) {
                this.deviceLevelReceiver = new DeviceLevelStateBroadcastReceiver();
                IntentFilter deviceLevelIntentFilter = new IntentFilter();
                deviceLevelIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                deviceLevelIntentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                if (Build.VERSION.SDK_INT >= 33) {
                    this.registerReceiver(this.deviceLevelReceiver, deviceLevelIntentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    this.registerReceiver(this.deviceLevelReceiver, deviceLevelIntentFilter);
                }

                if (!this.wakeLock.isHeld()) {
                    this.wakeLock.acquire();
                    FieldDiagnosticLog.debug(TAG, "wakeLock acquired");
                } else {
                    FieldDiagnosticLog.debug(TAG, "wakeLock already acquired");
                }
            } else {
                boolean congratsMsgAcceptedAtInitialSetup = this.preferences.getBooleanOrDefault(this, "congrats_msg_accepted_at_initial_setup", false);
                if (congratsMsgAcceptedAtInitialSetup) {
                    FieldDiagnosticLog.debug(TAG, "setting vpn events");
                    NielsenMobileMeterActivity.setupVpnEvents(this, TAG);
                }
            }
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
        }

    }

    /**
     * The platform calls onTerminate only in emulated process environments and not on production
     * devices, so this cleanup does not run on real hardware.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        try {
            if (this.deviceLevelReceiver != null) {
                this.unregisterReceiver(this.deviceLevelReceiver);
            }

            this.unregisterActivityLifecycleCallbacks(this);
        } catch (Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, "Unregister deviceLevelStateBroadcastReceiver", e);
        }

        // The isHeld check is needed because the lock is acquired only for extended markets or
        // after a gateway config broadcast.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

    }

    /**
     * Activities that are currently in the foreground, in order of arrival and possibly repeated.
     * Every read and write goes through activitiesLock.
     */
    private final List foregroundActivities = new ArrayList();
    private final Object activitiesLock = new Object();
    /**
     * Preference key for the time in milliseconds of the last gated VPN reset. resetVpnIfNeeded
     * and hasLastVpnAttempt read it.
     */
    private final String lastVpnAttemptKey = "appResetVPNLastAttempt";
    /**
     * One shared instance. Every post and repost, including the retries, goes through this same
     * object.
     */
    private final ResetVpnRunnable resetVpnRunnable = new ResetVpnRunnable();
    /**
     * Restarts the VPN once the panelist is valid, the EULA is accepted and the meter is fully
     * functional. It marks restarting_vpn for about 5 seconds, records the attempt time and
     * schedules a 10 second check that reposts this runnable if the tunnel is still down. It
     * handles legacy and DNS VPN types.
     */
    public class ResetVpnRunnable implements Runnable {
        private final String logTag;

        public ResetVpnRunnable() {
            logTag = "NMS:NielsenMobileApp:ResetVPNRunnable";
        }

        private void retryResetVpn(VpnController.VpnStatus vpnStatus) {
            // Reposts the runnable on the calling thread's looper when the status object reports
            // that it is not connected. A VPN that stays down is therefore retried every 10
            // seconds.
            if (!vpnStatus.isConnected()) {
                (new Handler()).post(NielsenMobileApp.this.resetVpnRunnable);
            }

        }

        private void retryResetVpnDns(boolean isDnsVPNActive) {
            // Uses the tunnel state read right after turnOn, captured before the 10 second delay,
            // to decide whether to repost.
            if (!isDnsVPNActive) {
                (new Handler()).post(NielsenMobileApp.this.resetVpnRunnable);
            }

        }

        /**
         * Called 5 seconds after a gated run so that other code can tell a restart was in
         * progress.
         */
        private void clearRestartingFlag() {
            NielsenMobileApp.this.preferences.setBooleanValue(NielsenMobileApp.this.getApplicationContext(), "restarting_vpn", false);
        }

        public void run() {
            try {
                // Set before the gate check, so restarting_vpn becomes true even when the gate
                // fails and no restart happens.
                NielsenMobileApp.this.preferences.setBooleanValue(NielsenMobileApp.this.getApplicationContext(), "restarting_vpn", true);
                FieldDiagnosticLog.debug(logTag, "onStart");
                boolean isPanelistValid = !NielsenMobileApp.this.stateChecker.isPanelistInvalid(NielsenMobileApp.this.getApplicationContext(), logTag);
                boolean isEulaAccepted = NielsenMobileApp.this.activityChecker.isAccepted(NielsenMobileApp.this.getApplicationContext());
                MeterState meterState = MeterState.fromCode(NielsenMobileApp.this.preferences.getInt(NielsenMobileApp.this.getApplicationContext(), "meter_state"));
                // Without a valid panelist, accepted EULA and fully functional meter nothing is
                // restarted, and neither the attempt time nor the delayed flag clear is recorded.
                if (isPanelistValid && isEulaAccepted && meterState == MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL) {
                    // A missing vpn_type pref is treated as "LegacyVPN". A type that matches
                    // neither branch skips the restart but still records the attempt below.
                    String vpnType = FileUtility.getStringPref(NielsenMobileApp.this.getApplicationContext(), "vpn_type", "LegacyVPN");
                    VpnController vpn;
                    VpnController.VpnStatus vpnStatus;
                    if (vpnType.equals("LegacyVPN")) {
                        vpn = MeterSdk.getVpn();
                        if (vpn != null) {
                            vpnStatus = MeterSdk.getVpnConfig();
                            if (vpnStatus != null) {
                                if (vpnStatus.isConnected()) {
                                    // A legacy VPN is restarted only when it is currently
                                    // connected. A disconnected one is logged as skipped and gets
                                    // no retry.
                                    vpn.restart();
                                    FieldDiagnosticLog.debug(logTag, NielsenMobileApp.this.restartVpnMessage + NielsenMobileApp.this.completedMessage);
                                    // A heartbeat tagged as a VPN restart is sent right after the
                                    // restart. The connection check follows 10 seconds later on
                                    // the main looper.
                                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.this.getApplicationContext(), HeartbeatUtil.HeartbeatReason.VPN_RESTART);
                                    (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                                        this.retryResetVpn(vpnStatus);
                                    }, 10000L);
                                } else {
                                    FieldDiagnosticLog.debug(logTag, NielsenMobileApp.this.restartVpnMessage + NielsenMobileApp.this.skippingMessage);
                                }
                            } else {
                                FieldDiagnosticLog.error(logTag, NielsenMobileApp.this.vpnStatusNullMessage);
                            }
                        } else {
                            FieldDiagnosticLog.error(logTag, NielsenMobileApp.this.vpnNullMessage);
                        }
                    } else if (vpnType.equals("DNSVPN")) {
                        HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.this.getApplicationContext(), HeartbeatUtil.HeartbeatReason.VPN_RESTART);
                        TunnelViewModel viewModel = (TunnelViewModel)(new ViewModelProvider(NielsenMobileApp.getInstance())).get(TunnelViewModel.class);
                        viewModel.turnOn(true);
                        // Reads the engine's tunnel status immediately after turnOn. This value,
                        // not a later one, feeds the retry check.
                        boolean isDnsVPNActive = EngineService.INSTANCE.getTunnelStatus().getActive();
                        FieldDiagnosticLog.info(logTag, "run: DNS - isDnsVPNActive " + isDnsVPNActive);
                        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                            this.retryResetVpnDns(isDnsVPNActive);
                        }, 10000L);
                    }

                    // Records the attempt time whichever VPN branch ran, so resetVpnIfNeeded waits
                    // a full interval from now.
                    NielsenMobileApp.this.preferences.setLongInRange(NielsenMobileApp.this.getApplicationContext(), NielsenMobileApp.this.lastVpnAttemptKey, System.currentTimeMillis(), Long.MIN_VALUE, Long.MAX_VALUE);
                    (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                        this.clearRestartingFlag();
                    }, 5000L);
                }
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
            }

        }
    }

    /**
     * Returns false on an empty list. Otherwise it logs every tracked class name followed by a
     * comma, for example "isAnyForeground: A,B," for two activities, and returns true.
     */
    public boolean hasForegroundActivities() {
        synchronized (activitiesLock) {
            int count = foregroundActivities.size();
            if (count <= 0) {
                return false;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(isAnyForegroundMessage);
                for (int i = 0; i < count; i++) {
                    sb.append(((Activity) foregroundActivities.get(i)).getClass().getName());
                    sb.append(",");
                }
                FieldDiagnosticLog.debug(TAG, sb.toString());
            }
        }
        return true;
    }

    /**
     * Matches only the exact runtime class, so a subclass of activityClass does not count. A null
     * class never matches.
     */
    public boolean isActivityOpen(Class activityClass) {
        synchronized (activitiesLock) {
            int count = foregroundActivities.size();
            for (int i = 0; i < count; i++) {
                Activity activity = (Activity) foregroundActivities.get(i);
                if (activityClass != null && activityClass == activity.getClass())
                    return true;
            }
        }
        return false;
    }

    // Helper: executes permission next steps
    public void launchPermissionsScreenIfNeeded(Activity activity) {
        // The same ordered chain as onActivityResumed without the heartbeat and first-launch
        // tracking. It stops at the first unmet requirement and acts only on that one. An invalid
        // panelist or unaccepted EULA returns with nothing done.
        if (stateChecker.isPanelistInvalid(activity, TAG)) {
          return;
        } else if (!activityChecker.isAccepted(activity)) {
          return;
        } else if (!permissionHelper.isAppUsagePermitted(getApplicationContext()) || !permissionHelper.markStateChecked(getApplicationContext())) {
            FieldDiagnosticLog.debug(TAG, needAppUsageMessage);
            boolean appUsageAccepted = preferences.getBooleanOrDefault(getApplicationContext(), "app_usage_accepted_at_initial_setup", false);
            if (!appUsageAccepted) {
                navigator.openPermissionsActivity(activity);
                return;
            } else {
                return;
            }
        } else if (!permissionHelper.isDisclaimerAccepted(getApplicationContext())) {
            FieldDiagnosticLog.debug(TAG, needDisclaimerMessage);
            if (!flowHelper.isUpgradeInProgress()) {
                navigator.openPermissionsActivity(activity);
                return;
            } else {
                return;
            }
        } else if (!permissionHelper.isNotificationAccessGranted(getApplicationContext())) {
          if (!flowHelper.isUpgradeInProgress()) {
              navigator.openPermissionsActivity(activity);
              return;
          } else {
              return;
          }
        } else {
          // Reached only when usage access, the disclaimer and notification access are all in
          // place.
          FieldDiagnosticLog.debug(TAG, lollipopMessage);
          if (!permissionHelper.isAdvertisingAllowed(getApplicationContext())) {
            XiaomiUtil.getInstance().openAutoStartSettings(activity);
            return;
          } else if (!permissionHelper.isAlwaysPermitted(getApplicationContext())) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                KeyguardUtil.getInstance().openLockScreenSettings(activity);
                dialog.dismiss();
              }
            };

            DialogUtil.getInstance().createAlertDialog(activity, R.string.alert_dialog_permission, listener).show();
            return;
          } else if (!MeterSdk.isNotificationListenerEnabled(activity)) {
            return;
          } else {
            // If the listener service is not running it is started and the chain stops. If it is
            // running but not enabled, the permissions screen opens only when notification access
            // was never accepted at initial setup.
            boolean isRunning = MeterSdk.isServiceRunning(activity, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");
            if (!isRunning) {
              startService(new Intent(this, MeterNotificationListenerService.class));
              return;
            } else {
                boolean serviceEnabled = permissionHelper.isNotificationListenerEnabled(
                    activity, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");
                if (!serviceEnabled) {
                    FieldDiagnosticLog.debug(TAG, needListenerServiceMessage);
                    boolean notificationAccessAccepted = preferences.getBooleanOrDefault(getApplicationContext(), "notification_access_accepted_at_initial_setup", false);
                    if (!notificationAccessAccepted) {
                        navigator.openPermissionsActivity(activity);
                    }
                    return;
                } else {
                    return;
                }
            }
          }
        }
    }

    /**
     * Called when the screen turns off. It empties the list under the lock, so
     * hasForegroundActivities reports false until activities resume again.
     */
    public void clearForegroundActivities() {
        synchronized (activitiesLock) {
            foregroundActivities.clear();
        }
    }
}
