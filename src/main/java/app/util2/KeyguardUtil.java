package app.util2;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

/**
 * Provides device authentication related helpers.
 */
public class KeyguardUtil {
    private static final KeyguardUtil INSTANCE = new KeyguardUtil();
    private final String logTag = "NMS:KeyguardManagerUtil";

    private final AndroidConstants activityUtil = AndroidConstants.getInstance();

    /**
     * FLAG_ACTIVITY_NEW_TASK lets any Context, not only an Activity, start the settings screen.
     * One Intent instance is shared by every call.
     */
    private final Intent lockScreenIntent = new Intent("com.android.settings.SETUP_LOCK_SCREEN").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    /**
     * Gets the singleton instance.
     */
    public static KeyguardUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns {@code true} if the device is currently protected by a pin, passcode, pattern, or
     * similar SDK provided authentication.
     * <p>
     * If no Keyguard Manager is available this method also returns {@code true}.
     *
     * @param context used to get the keyguardService
     * @return True if the device is secured or the Keyguard Manager is unavailable.
     */
    public boolean isDeviceSecured(Context context) {
        // Defaults to true, so a missing KeyguardManager counts as a secured device.
        boolean result = true;

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (km != null) {
            result = km.isDeviceSecure();
        }
        return result;
    }

    /**
     * Opens the lock screen settings so that the user can set or change the current credential.
     *
     * @param context used to open lock screen settings activity.
     */
    public void openLockScreenSettings(Context context) {
        activityUtil.startActivitySafely(context, lockScreenIntent);
    }
}
