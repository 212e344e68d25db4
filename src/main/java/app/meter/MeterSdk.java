package app.meter;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.service.notification.NotificationListenerService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.battery.AppAuditMeter;
import app.battery.PeriodicScheduler;
import app.core.EventLogVisitorFactory;
import app.core.ThreadPoolConnector;
import app.diagnostics.FieldDiagnosticLog;
import app.foreground.MediaInfoProcessorHandler;
import app.login.LoginHelperFactory;
import app.events2.MeterStateEvent;
import app.util2.EventLogRequestListener;
import app.util2.LocaleUtils;
import app.util2.ParamStore;
import app.util2.PrefsHelper;
import media.config.MediaAppConfigurations;
import app.util2.SdkState;
import app.util2.TokenRegistrar;
import common.ListenerFactory;
import vpn.service.InitCallback;
import meter.MeterCollectorFactory;

/**
 * Static facade of the meter SDK.
 */
public class MeterSdk {
    private static final String TAG = "NMS:MeterSdk";
    private static String meterVersion;
    private static volatile boolean mediaMeterRunning;
    private static volatile MediaAppConfigurations mediaConfig;
    private static ListenerFactory listener;
    private static MessageListener messageCallback;
    /** The package for which data measurement is enabled, or null while it is disabled. */
    private static String odmPackage;
    private static volatile boolean collecting;
    private static VpnController vpn;
    private static VpnController.VpnStatus vpnConfig;
    private static SystemListeners systemListeners;
    private static final List<InitCallback> vpnListeners = new ArrayList<>();
    private static Context meterContext;
    private static final LogPosting logPosting = new LogPosting();

    public static void setMeterVersion(String version) {
        meterVersion = version;
    }

    /** The version the app set at start, or null before that. */
    public static String getDefaultMeterVersion() {
        return meterVersion;
    }

    /** The versionName of that package, or null when it is not installed. */
    public static String getMeterVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isMediaMeterRunning() {
        return mediaMeterRunning;
    }

    public static void setMediaConfig(MediaAppConfigurations config) {
        mediaConfig = config;
    }

    /** The media app configurations, or null before they are set. */
    public static MediaAppConfigurations getMediaConfig() {
        return mediaConfig;
    }

    public static MediaAppConfigurations getMediaConfigOrThrow() {
        MediaAppConfigurations config = mediaConfig;
        if (config == null) {
            throw new IllegalStateException("media configurations not set");
        }
        return config;
    }

    /**
     * Starts the meter's listeners (see startSystemListeners) and the media meter, which loads the
     * media configurations set by then.
     */
    public static void startMediaMeter(Context context, NotificationCallback callback) {
        meterContext = context.getApplicationContext();
        startSystemListeners(context.getApplicationContext(), callback);
        new MediaInfoProcessorHandler(context).meter.onStart(context);
        mediaMeterRunning = true;
    }

    /**
     * The VPN status and controller are made and the system listeners registered on the first
     * start; the callback hears of notification, permission and usage access changes.
     */
    private static synchronized void startSystemListeners(Context context, NotificationCallback callback) {
        if (systemListeners == null) {
            vpnConfig = new VpnController.VpnStatus(context);
            vpn = new VpnController(context);
            // The VPN meter's audit runs while the VPN is enabled
            vpnConfig.registerObserver(status -> vpn.updateAuditState(new AppAuditMeter(context), status.isEnabledFlag()));
            systemListeners = new SystemListeners();
            systemListeners.register(context);
            for (InitCallback listener : vpnListeners) {
                listener.onInit();
            }
            vpnListeners.clear();
        }
        systemListeners.setCallback(callback);
    }

    /** The listener's onInit runs once the VPN controller exists: now, or when the meter starts. */
    public static synchronized void addVpnListener(InitCallback listener) {
        if (vpn != null) {
            listener.onInit();
        } else {
            vpnListeners.add(listener);
        }
    }

    /** Ends the meter session: the media meter ends its open plays and stops. */
    public static void closeSession() {
        Context context = meterContext;
        if (mediaMeterRunning && context != null) {
            new MediaInfoProcessorHandler(context).meter.onStop(context);
            mediaMeterRunning = false;
        }
    }

    /** The media configurations set are loaded again from the params. */
    public static void refreshConfig(Context context) {
        MediaAppConfigurations config = mediaConfig;
        if (config != null) {
            config.loadHomePackages(context);
        }
    }

    /** The VPN controller, or null before the meter started. */
    public static synchronized VpnController getVpn() {
        return vpn;
    }

    /** The VPN status, or null before the meter started. */
    public static synchronized VpnController.VpnStatus getVpnConfig() {
        return vpnConfig;
    }

    /** The business unit of the market the panelist chose, or null before a market is chosen. */
    public static String getBusinessUnit(Context context) {
        String market = PrefsHelper.getStringPref(context, "user_selected_market", null);
        return market == null || market.isEmpty() ? null : resolveBusinessUnit(market);
    }

    public static String resolveBusinessUnit(String countryCode) {
        if (LocaleUtils.getInstance().isExtendedCountry(countryCode)) {
            return "iTAM";
        }
        return LocaleUtils.getInstance().isSouthAfrica(countryCode) ? "NPM" : "EMM";
    }

    /** Stops every service the app declares, which ends the meter's background work. */
    public static void stopServices(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    context.stopService(new Intent().setClassName(context, service.name));
                }
            }
        } catch (Exception e) {
            FieldDiagnosticLog.warnWithCause(TAG, "stopServices", e);
        }
    }

    /**
     * Stops the meter's foreground service, the third of the classes the app hands the login
     * helpers (none before the app set them).
     */
    public static void stopMeterSdkService(Context context) {
        Class[] classes = LoginHelperFactory.getInstance().helperClasses;
        if (classes != null) {
            context.stopService(new Intent(context, classes[2]));
        }
    }

    /** Starts the meter's foreground service again, which brings its levels up anew. */
    public static void startMeterSdkService(Context context) {
        Class[] classes = LoginHelperFactory.getInstance().helperClasses;
        if (classes != null) {
            context.startForegroundService(new Intent(context, classes[2]));
        }
    }

    /** Whether a service of that class name is running. */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the app holds an enabled notification listener service, the media meter's source. */
    public static boolean isNotificationListenerEnabled(Context context) {
        Intent intent = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    public static void setListener(ListenerFactory sdkListener) {
        listener = sdkListener;
    }

    /** Sets the receiver of push messages and hands it the push token already known. */
    public static void setMessageCallback(MessageListener callback) {
        messageCallback = callback;
        String token = TokenRegistrar.getInstance().getToken();
        if (callback != null && token != null) {
            callback.onFcmTokenRefreshed(token);
        }
    }

    public static void onFcmDataMessage(Map<String, String> data) {
        MessageListener callback = messageCallback;
        if (callback != null) {
            callback.onDataMessageReceived(data);
        } else {
            FieldDiagnosticLog.warn(TAG, "onFcmDataMessage - no message callback");
        }
    }

    public static void onFcmNotification(Object notification) {
        MessageListener callback = messageCallback;
        if (callback != null) {
            callback.onNotificationMessageReceived(notification);
        } else {
            FieldDiagnosticLog.warn(TAG, "onFcmNotification - no message callback");
        }
    }

    public static void onFcmTokenRefreshed(String token) {
        MessageListener callback = messageCallback;
        if (callback != null) {
            callback.onFcmTokenRefreshed(token);
        }
    }

    /** Enables data measurement for the package. */
    public static void enableODM(Context context, String packageName) {
        FieldDiagnosticLog.debug(TAG, "enableODM - " + packageName);
        odmPackage = packageName;
    }

    public static void disableODM(Context context) {
        FieldDiagnosticLog.debug(TAG, "disableODM");
        odmPackage = null;
    }

    /** Starts collecting; a meter start event is recorded. */
    public static synchronized void startCollection(Context context, String logSource) {
        if (!collecting) {
            FieldDiagnosticLog.debug(TAG, "startCollection - " + logSource);
            collecting = true;
            MeterStateEvent event = new MeterStateEvent(50);
            event.started = true;
            event.saveToDb(TAG, context);
        }
    }

    /** Stops collecting; a meter stop event with the reason is recorded. */
    public static synchronized void stopCollection(Context context, MeterStateEvent.StopReason reason) {
        if (collecting) {
            FieldDiagnosticLog.debug(TAG, "stopCollection - " + reason);
            collecting = false;
            MeterStateEvent event = new MeterStateEvent(51);
            event.stopReason = reason;
            event.saveToDb(TAG, context);
        }
    }

    /** Starts collecting when data measurement is enabled. */
    public static void startCollectionIfEnabled(Context context) {
        String packageName = odmPackage;
        if (packageName != null) {
            startCollection(context, packageName);
        }
    }

    /**
     * Broadcasts action (within the app) once "logout_interval" ms have passed; nothing is
     * scheduled while that parameter is not set.
     */
    public static void scheduleLogout(Context context, String action) {
        long interval = ParamStore.getInstance().getLongOrDefault(context, "logout_interval", 0);
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending);
        if (interval > 0) {
            FieldDiagnosticLog.debug(TAG, "scheduleLogout in " + interval + " ms");
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + interval, pending);
        }
    }

    /** Sets each meter's in-use interval back to its configured interval. */
    public static void restoreMeterState(Context context) {
        SdkState keys = SdkState.getInstance();
        ParamStore store = ParamStore.getInstance();
        for (int i = 0; i < keys.meterIntervalKeys.length; i++) {
            String key = keys.meterIntervalKeys[i];
            if (key != null && keys.meterInUseIntervalKeys[i] != null) {
                long interval = store.getLong(context, key);
                if (interval != Long.MIN_VALUE) {
                    store.setLongValue(context, keys.meterInUseIntervalKeys[i], interval);
                }
            }
        }
    }

    /** The meter's version, state and switches, with its status counters when includeStatus is set. */
    public static JSONObject buildMeterJson(Context context, String packageName, boolean includeStatus) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("meter_version", getMeterVersion(context, packageName));
        json.put("meter_state", ParamStore.getInstance().getString(context, "meter_state_output_string"));
        json.put("odm_enabled", odmPackage != null);
        json.put("media_meter_running", mediaMeterRunning);
        if (includeStatus) {
            json.put("status_msg", MeterStatus.getInstance().buildStatusJson(context, false, false, false, false));
        }
        return json;
    }

    /**
     * Starts posting the event logs of the meter key: once now and then daily, the recorded rows
     * go into an event log file and the pending files are uploaded.
     */
    public static void startLogUploads(Context context, String key, String tag) {
        FieldDiagnosticLog.debug(TAG, tag + ": startLogUploads - " + key);
        logPosting.start(context.getApplicationContext(), key);
    }

    public static void stopLogUploads(Context context) {
        FieldDiagnosticLog.debug(TAG, "stopLogUploads");
        logPosting.stop();
    }

    /**
     * A config was applied: while the event logs are posted, the files waiting are sent now,
     * e.g. to a new link or after uploads were allowed again.
     */
    public static void schedulePosting(Context context, String cmdId, String tag) {
        FieldDiagnosticLog.debug(TAG, tag + ": schedulePosting - " + cmdId);
        logPosting.sendPending();
    }

    /**
     * The daily posting of the event logs; the time of the last one is kept as
     * "last_daily_periodic".
     */
    private static class LogPosting extends PeriodicScheduler {
        private volatile String key;

        private final Runnable post = new Runnable() {
            @Override
            public void run() {
                try {
                    EventLogRequestListener listener = new EventLogRequestListener(mContext, key, new EventLogVisitorFactory());
                    MeterCollectorFactory.getCollector(mContext).send(1, listener, key, false);
                } catch (Exception e) {
                    FieldDiagnosticLog.errorWithCause(TAG, "post", e);
                }
            }
        };

        /** A start while started begins the schedule again from now. */
        synchronized void start(Context context, String key) {
            stop();
            this.key = key;
            setup(TAG, context, SdkState.getInstance().lastDailyPeriodicKey);
            onStart();
        }

        synchronized void sendPending() {
            if (started) {
                new EventLogRequestListener(mContext, key, new EventLogVisitorFactory()).sendFileIfPresent();
            }
        }

        @Override
        protected boolean configHasChanged() {
            setPeriod(AlarmManager.INTERVAL_DAY);
            setDelay(0);
            return false;
        }

        @Override
        protected void onPeriodic() {
            ThreadPoolConnector.getInstance().execute(post);
        }
    }
}
