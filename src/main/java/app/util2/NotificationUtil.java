package app.util2;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The notifications in the status bar, as the meter's notification listener sees them while it is
 * connected.
 */
public class NotificationUtil {
    private static final NotificationUtil INSTANCE = new NotificationUtil();
    private NotificationListenerService listener;

    public static NotificationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The connected listener, or null once it is disconnected.
     */
    public synchronized void setListener(NotificationListenerService listener) {
        this.listener = listener;
    }

    /**
     * A new map of the active notifications by package name; empty while no listener is connected.
     */
    public synchronized Map<String, List<StatusBarNotification>> getActiveNotificationsByPackage() {
        Map<String, List<StatusBarNotification>> byPackage = new HashMap<>();
        StatusBarNotification[] active = listener == null ? null : listener.getActiveNotifications();
        if (active != null) {
            for (StatusBarNotification notification : active) {
                List<StatusBarNotification> list = byPackage.get(notification.getPackageName());
                if (list == null) {
                    list = new ArrayList<>();
                    byPackage.put(notification.getPackageName(), list);
                }
                list.add(notification);
            }
        }
        return byPackage;
    }
}
