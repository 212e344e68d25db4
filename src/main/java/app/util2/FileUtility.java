package app.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Arrays;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Device ids, the plain "MeterSdkPreferences" values (through PrefsHelper) and the store of event
 * log files waiting for upload: exported files in files/chimera, older ones in files/legacy.
 */
public class FileUtility {
    private static final FileUtility INSTANCE = new FileUtility();
    private static final String TAG = "NMS:FileUtility";

    public static FileUtility getInstance() {
        return INSTANCE;
    }

    public static String getStringPref(Context context, String name, String defaultValue) {
        return PrefsHelper.getStringPref(context, name, defaultValue);
    }

    public static void putStringPref(Context context, String name, String value) {
        PrefsHelper.putStringPref(context, name, value);
    }

    public static boolean getBooleanPref(Context context, String name, boolean defaultValue) {
        return PrefsHelper.getBooleanPref(context, name, defaultValue);
    }

    public static void putBooleanPref(Context context, String name, boolean value) {
        PrefsHelper.putBooleanPref(context, name, value);
    }

    /** Settings.Secure.ANDROID_ID; it is also the key material of EncryptUtils. */
    @SuppressLint("HardwareIds")
    public static String getDeviceAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAndroidId(Context context) {
        return getDeviceAndroidId(context);
    }

    /** Null from API 29 on, where apps may no longer read the IMEI, and on any refusal. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getCellularImei(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            FieldDiagnosticLog.warnWithCause(TAG, "getCellularImei", e);
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            FieldDiagnosticLog.warnWithCause(TAG, "getMacAddress", e);
            return null;
        }
    }

    public static String getHardwareId(Context context, boolean useAsDefault) {
        return LegacyUtility.getInstance().getHardwareId(context, useAsDefault);
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** {local path, upload name} of the oldest exported event log, or null when there is none. */
    public String[] getFirstChimeraFile(Context context) {
        return firstFile(new File(context.getFilesDir(), "chimera"));
    }

    public String[] getPendingLegacyLog(Context context) {
        return firstFile(new File(context.getFilesDir(), "legacy"));
    }

    public boolean hasLegacyLogs(Context context) {
        return getPendingLegacyLog(context) != null;
    }

    private String[] firstFile(File dir) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return new String[] {files[0].getAbsolutePath(), files[0].getName()};
    }
}
