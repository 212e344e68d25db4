/*
 * Registers and tears down system watchers for one context. These are a connectivity receiver that
 * only logs, a wifi receiver, a health broadcast receiver, a content observer on the secure
 * data-roaming setting that re-broadcasts enabled or disabled intents, an AppOps watcher on
 * usage-stats access, and a PermissionMonitor. register must run first: it stores the context that
 * release, the observer and the AppOps watcher all use. setCallback hands the callback to the
 * monitor that register creates. The stored NotificationCallback is shared by the usage-access
 * watcher and isNotificationShown.
 */
package app.meter;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import app.diagnostics.FieldDiagnosticLog;
import app.events.GatewayReceiver;
import app.events.PermissionMonitor;
import app.events.WifiUploadReceiver;
import app.util2.NetworkUtil;
import app.util2.PermissionsUtility;
import app.util2.TelephonyInfo;

/**
 * Wifi - handle wifi state change
 * Roaming - handle roaming setting change
 * ConnectivityManager - handle network change
 * Notification - track if the notification is showing in the notification drawer
 */
public class SystemListeners {
    private TelephonyInfo preferences = TelephonyInfo.getInstance();

    /**
     * Assigned by register; release and the roaming observer dereference it, so calling them
     * before register throws NullPointerException.
     */
    private Context context = null;
    private RoamingObserver roamingObserver;
    public Handler handler = null;
    private int counter = 0;
    private AppOpsManager.OnOpChangedListener opChangedListener = null;
    /**
     * Tri-state: null until the first AppOps callback, then the last grant state seen.
     */
    private Boolean usageAccessGranted = null;
    private PermissionMonitor monitor = null;
    /**
     * Null until setCallback; release sets it back to null, so later callbacks are dropped.
     */
    private NotificationCallback callback = null;
    // ---------------------------------------------------------------------------------
    // PRIVATE
    // ---------------------------------------------------------------------------------
    private WifiUploadReceiver wifiReceiver = new WifiUploadReceiver();
    private GatewayReceiver healthReceiver = new GatewayReceiver();
    /**
     * Only logs when a network is connected; the catch keeps any failure from leaving onReceive.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                NetworkUtil network = NetworkUtil.getInstance();
                if (network.isNetworkConnected(context)) {
                    FieldDiagnosticLog.debug("NMS:SystemListeners", "Active network changed");
                }

            } catch (Exception e) {
                FieldDiagnosticLog.exception("NMS:SystemListeners", "Exception", e);
            }
        }
    };

    /**
     * The null check keeps repeated calls from registering a second AppOps listener.
     */
    private void startWatchingUsageAccess() {
        if (this.opChangedListener == null) {
            AppOpsManager opsManager =
                    ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE));
            this.opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    // The op and packageName arguments are ignored; the current grant state is
                    // read again on each callback.
                    boolean isGranted = PermissionsUtility.getInstance()
                            .isAppUsagePermitted(SystemListeners.this.context);

                    // With no earlier state, the field is seeded with the opposite of the current
                    // value. That forces the check below to pass on the first callback. Example:
                    // first callback with isGranted true seeds false, the values differ, true is
                    // stored and the callback is notified.
                    if (SystemListeners.this.usageAccessGranted == null) {
                        SystemListeners.this.usageAccessGranted = !isGranted;
                    }

                    if (SystemListeners.this.usageAccessGranted != isGranted) {
                        FieldDiagnosticLog.debug("NMS:SystemListeners", "Usage access setting changed");
                        SystemListeners.this.usageAccessGranted = isGranted;
                        if (SystemListeners.this.callback != null) {
                            SystemListeners.this.callback.onAppUsageChanged();
                        }
                    }
                }
            };


            opsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    context.getPackageName(),
                    this.opChangedListener);
        }
    }

    /**
     * Clearing the field afterwards lets startWatchingUsageAccess register again; a second call
     * does nothing.
     */
    private void stopWatchingUsageAccess() {
        if (this.opChangedListener != null) {
            AppOpsManager opsManager =
                    ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE));
            opsManager.stopWatchingMode(this.opChangedListener);
            this.opChangedListener = null;
        }
    }

    /**
     * Must follow exactly one register. A second call reaches unregisterReceiver for receivers
     * already removed, which throws IllegalArgumentException. The monitor is stopped and the
     * callback cleared first, so no notifications reach the callback during teardown.
     */
    void release() {
        if (this.monitor != null) {
            this.monitor.stop();
            this.monitor = null;
        }

        this.callback = null;

        stopWatchingUsageAccess();

        this.context.unregisterReceiver(this.connectivityReceiver);

        this.context.unregisterReceiver(this.wifiReceiver);

        this.context.unregisterReceiver(this.healthReceiver);

        this.roamingObserver.unregister();
    }

    /**
     * Register state listeners
     *
     * @param context The application context
     */
    public void register(Context context) {
        // Must be set before the RoamingObserver is built below, since its constructor registers
        // through this context.
        this.context = context;

        IntentFilter wifiStateFilter;
        IntentFilter healthFilter;
        IntentFilter networkFilter;

        wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction("android.net.wifi.STATE_CHANGE");

        networkFilter = new IntentFilter();
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        healthFilter = new IntentFilter();
        healthFilter.addAction("com.torvetia.mqttsn.health");

        // API 33 and later use the overload that takes a flags argument; earlier releases only
        // offer the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this.connectivityReceiver, networkFilter, 4);
        } else {
            this.context.registerReceiver(this.connectivityReceiver, networkFilter);
        }

        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this.wifiReceiver, wifiStateFilter, 4);
        } else {
            this.context.registerReceiver(this.wifiReceiver, wifiStateFilter);
        }


        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from this app.
            this.context.registerReceiver(this.healthReceiver, healthFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.healthReceiver, healthFilter);
        }



        this.roamingObserver = new RoamingObserver();

        startWatchingUsageAccess();

        // Created last; setCallback called before this point cannot attach its listener to the
        // monitor.
        this.monitor = new PermissionMonitor(context);
    }

    /**
     * Returns true if the notification is still showing
     * and has not been swiped off the notification drawer.
     *
     * @return true if notification is still showing
     */
    public boolean isNotificationShown() {
        // Reports false whenever no callback has been set.
        boolean shown = false;
        if (this.callback != null) {
            shown = this.callback.isNotificationVisible(this.context);
        }

        return shown;
    }

    /**
     * Callback for Notification Change listener
     *
     * @param callback the callback
     */
    public void setCallback(NotificationCallback callback) {
        this.callback = callback;

        // Without register the callback is still stored, but the monitor is not wired; a synthetic
        // exception is logged to record that.
        if (this.monitor != null) {
            this.monitor.setListener(callback);
        } else {
            FieldDiagnosticLog.exception("NMS:SystemListeners", "Exception", new Exception());
        }

    }


    // ---------------------------------------------------------------------------------
    // CLASS
    // Roaming setting changed
    // ---------------------------------------------------------------------------------

    private class RoamingObserver extends ContentObserver {
        RoamingObserver() {
            // No Handler is given, so onChange is not posted to a looper thread.
            super(null);

            // notifyForDescendants is true, so changes under this setting URI also trigger
            // onChange.
            SystemListeners.this.context.getContentResolver().
                    registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DATA_ROAMING),
                            true,
                            this);

        }

        void unregister() {
            SystemListeners.this.context.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            int value;

            try {
                value = Settings.Secure.getInt(SystemListeners.this.context.getContentResolver(),
                        Settings.Secure.DATA_ROAMING);
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting sends no broadcast at all.
                FieldDiagnosticLog.error("NMS:SystemListeners", "Unable to retrieve DATA_ROAMING setting");
                return;
            }

            // Zero means roaming is off; any nonzero value is treated as enabled.
            if (value == 0) {
                FieldDiagnosticLog.debug("NMS:SystemListeners", "DATA_ROAMING setting becomes disabled");
                SystemListeners.this.context
                        .sendBroadcast(new Intent("nielsen.metersdk.intent.DATA_ROAMING_DISABLED"));
            } else {
                FieldDiagnosticLog.debug("NMS:SystemListeners", "DATA_ROAMING setting becomes enabled");
                SystemListeners.this.context
                        .sendBroadcast(new Intent("nielsen.metersdk.intent.DATA_ROAMING_ENABLED"));
            }
        }


    }

}
