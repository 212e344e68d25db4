package usage;

import android.content.Context;

import app.util2.PermissionsUtility;

/**
 * Whether the panelist allowed this app usage access, for the screens that send them to the
 * usage-access settings. The state is read (and recorded when it changed) by PermissionsUtility.
 */
public class UsageAccess {
    private static PermissionsUtility permissions;

    public static void init() {
        permissions = PermissionsUtility.getInstance();
    }

    /** Also true when the app does not ask for usage access (feature_flag_app_usage off). */
    public static boolean isGranted(Context context) {
        return permissions.isAppUsagePermitted(context);
    }
}
