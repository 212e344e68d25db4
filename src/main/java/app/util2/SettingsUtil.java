package app.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Singleton for the system settings screens the app sends the panelist to.
 */
public class SettingsUtil {
    private static final SettingsUtil INSTANCE = new SettingsUtil();
    private final String TAG = "NMS:SettingsUtil";

    public final Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    private final Intent autoStartIntent = XiaomiUtil.getInstance().autoStartIntent;

    public static SettingsUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the device has a usage-access settings screen to grant the access on. */
    public boolean isUsageAccessEnabled(Context context) {
        return usageAccessIntent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Whether the device has an auto-start manager that can hold the app back. */
    public boolean isAutoStartEnabled(Context context) {
        return autoStartIntent.resolveActivity(context.getPackageManager()) != null;
    }

    public void openAppDetailsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        AndroidConstants.getInstance().startActivity(context, intent);
        FieldDiagnosticLog.debug(TAG, "openAppDetailsSettings");
    }
}
