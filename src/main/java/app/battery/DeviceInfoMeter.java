package app.battery;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.DeviceInfo;
import app.meter.MeterSdk;
import app.util2.FileUtility;
import app.util2.ParamStore;
import emm.db.DataStoreProvider;

/**
 * Collects the device's identity and build facts, and the panelist, mobile and web ids of the
 * params, into a DeviceInfo.
 */
public class DeviceInfoMeter {
    private static final DeviceInfoMeter INSTANCE = new DeviceInfoMeter();
    private final String TAG = "NMS:DeviceInfoMeter";
    private final String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    public static DeviceInfoMeter getInstance() {
        return INSTANCE;
    }

    /**
     * The meter version is that of packageName. With store set, the result becomes the data
     * store's device info.
     */
    public DeviceInfo collectDeviceInfo(Context context, String packageName, boolean store) {
        DeviceInfo info = new DeviceInfo();
        info.setAndroidId(FileUtility.getDeviceAndroidId(context));
        info.setHardwareId(FileUtility.getHardwareId(context, false));
        info.setApiLevel(String.valueOf(Build.VERSION.SDK_INT));
        info.setOsName("Android");
        info.setOsVersion(Build.VERSION.RELEASE);
        info.setBrandName(Build.BRAND);
        info.setManufacturer(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        info.setDeviceName(Build.DEVICE);
        info.setBoard(Build.BOARD);
        info.setProduct(Build.PRODUCT);
        info.setBuildId(Build.ID);
        info.setBootloader(Build.BOOTLOADER);
        info.setFingerprint(Build.FINGERPRINT);
        info.setRadioVersion(Build.getRadioVersion());
        info.setSupportedAbis(Build.SUPPORTED_ABIS);
        info.setKernel(System.getProperty("os.version"));
        info.setTimezone(TimeZone.getDefault().getID());
        info.setCountry(Locale.getDefault().getCountry());
        info.setMeterVersion(MeterSdk.getMeterVersion(context, packageName));
        ParamStore params = ParamStore.getInstance();
        info.setPanelistId(params.getString(context, "panelist_id"));
        info.setMobileId(params.getString(context, "mobile_id"));
        info.setWebId(params.getString(context, "web_id"));
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            info.setSimSupportedCount(tm.getPhoneCount());
        }
        boolean rooted = false;
        for (String path : suPaths) {
            rooted |= new File(path).exists();
        }
        info.setRooted(rooted);
        if (store) {
            DataStoreProvider.getStore(context).setDeviceInfo(info);
        }
        FieldDiagnosticLog.debug(TAG, "collectDeviceInfo - " + packageName);
        return info;
    }
}
