package app.meter;

import android.content.Context;

/**
 * Callback for notifications - is the notification visible and if it has been dismissed
 */
public interface NotificationCallback {

    void onAppUsageChanged();

    void onAllPermissionsAllowed();

    void onPermissionGranted();

    void onPermissionRevoked();

    /**
     * Backs SystemListeners.isNotificationShown, which returns false while no callback is set.
     */
    boolean isNotificationVisible(Context context);
}
