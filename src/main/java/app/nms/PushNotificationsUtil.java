/*
 * Keeps push notifications as JSON strings under one key in the ParamStore singleton, and drops
 * read ones older than a configurable number of days each time they are loaded. addNotification
 * and countUnread both start from loadNotifications, so the archive filter runs before adding or
 * counting. addNotification then writes the filtered list plus the new item back through
 * saveNotifications, which is how old read notifications leave storage. A shared instance is
 * created eagerly and returned by getInstance, though the constructor is public too.
 */
package app.nms;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;
import app.util2.TimeUtils;
import notification2.PushNotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushNotificationsUtil {

    private final String tag;
    private final ParamStore preferences;
    private final int defaultArchiveIntervalDays;
    public final String notificationsKey;
    public final String archiveIntervalKey;
    private final String loadLogMessage;
    private final String saveLogMessage;
    private final String addLogMessage;
    private final String archiveLogMessage;

    private static final PushNotificationsUtil instance = new PushNotificationsUtil();

    public PushNotificationsUtil() {
        tag = "NMS:PushNotificationsUtil";
        preferences = ParamStore.getInstance();
        defaultArchiveIntervalDays = 7;
        notificationsKey = "notifications_list";
        archiveIntervalKey = "notifications_archive_interval_in_days";
        loadLogMessage = "loadNotifications, size: ";
        saveLogMessage = "saveNotifications, size: ";
        addLogMessage = "addNotifications";
        archiveLogMessage = "notifications archive interval in days: ";
    }

    public static PushNotificationsUtil getInstance() {
        return instance;
    }

    public void addNotification(Context context, PushNotification notification) {

        List<PushNotification> existingNotifications = loadNotifications(context);
        FieldDiagnosticLog.debug(tag, addLogMessage);
        // The new notification is appended even if an equal one is already stored; identical JSON
        // only collapses into one entry when saved as a set.
        existingNotifications.add(notification);
        saveNotifications(context, existingNotifications);
    }

    /**
     * Unread notifications are never archived, so the load filter does not change this count, but
     * each call still parses the whole stored list.
     */
    public int countUnread(Context context) {
        List<PushNotification> notifications = loadNotifications(context);
        int unreadCount = 0;
        int size = notifications.size();
        if (!notifications.isEmpty()) {
            for (int i = 0; i < size; i++) {
                PushNotification notification = notifications.get(i);
                if (!notification.isRead()) {
                    unreadCount++;
                }
            }
        }
        return unreadCount;
    }

    public List<PushNotification> loadNotifications(Context context) {
        List<PushNotification> parsedNotifications = new ArrayList<>();
        // saveNotifications writes this key as a string set, with each entry holding one
        // notification's JSON.
        List<String> notifications = preferences.getStringList(context, notificationsKey);

        //Check for archive interval in days from config, if not found, default to 7 days
        int archiveIntervalInDays = preferences.getIntOrDefault(context, archiveIntervalKey,
                defaultArchiveIntervalDays);
        FieldDiagnosticLog.debug(tag, archiveLogMessage + archiveIntervalInDays);

        int size = notifications.size();
        long now = TimeUtils.getCurrentTimeMillis();
        for (int i = 0; i < size; i++) {
            String notification = notifications.get(i);
            // Entries for which fromJson returns null are skipped here, so they are also left out
            // of the next save.
            PushNotification pushNotification = PushNotification.fromJson(notification);
            // A notification is dropped only when it is both read and older than the interval;
            // unread ones stay at any age. With the default 7 days the cutoff is 7 × 86,400,000 =
            // 604,800,000 ms, and the multiplication runs in long, so large day counts do not
            // overflow int. The timestamp must be a decimal millisecond string, or Long.parseLong
            // throws NumberFormatException out of this method.
            if (null != pushNotification) {
                //Keep all unarchived notifcations, archive read notifications which are more than archiveIntervalDays old
                if (!((now - Long.parseLong(pushNotification.getTimestamp())
                        > archiveIntervalInDays * (24L * 60 * 60 * 1000))
                        && pushNotification.isRead())) {
                    parsedNotifications.add(pushNotification);
                }
            }
        }
        FieldDiagnosticLog.debug(tag, loadLogMessage + parsedNotifications.size());
        return parsedNotifications;
    }

    public void saveNotifications(Context context, List<PushNotification> notifications) {
        FieldDiagnosticLog.debug(tag, saveLogMessage + notifications.size());
        // A HashSet stores identical JSON strings once and keeps no order, so a later load may
        // return notifications in a different order than given here.
        Set<String> notificationSet = new HashSet<>();
        for (PushNotification notification : notifications) {
            notificationSet.add(notification.toJson().toString());
        }
        preferences.setStringSet(context, notificationsKey, notificationSet);
    }
}
