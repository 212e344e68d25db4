package app.meter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import app.diagnostics.FieldDiagnosticLog;
import app.foreground.MediaInfoProcessorHandler;
import app.util2.LocaleUtils;
import app.util2.PrefsHelper;
import media.config.MediaAppConfigurations;

/**
 * Static facade of the meter SDK.
 */
public class MeterSdk {
    private static final String TAG = "NMS:MeterSdk";
    private static String meterVersion;
    private static volatile boolean mediaMeterRunning;
    private static volatile MediaAppConfigurations mediaConfig;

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

    /** Starts the media meter, which loads the media configurations set by then. */
    public static void startMediaMeter(Context context, NotificationCallback callback) {
        new MediaInfoProcessorHandler(context).meter.onStart(context);
        mediaMeterRunning = true;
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
}
