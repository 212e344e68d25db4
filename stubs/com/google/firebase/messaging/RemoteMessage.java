// Stand-in for Firebase Cloud Messaging's message, which can't be had here (see FirebaseMessaging).
// A message is read from the extras of the intent that delivers it, in the keys FCM uses: "from",
// "google.priority", "google.original_priority", "gcm.notification.title"/"body"/"link"; every other
// extra is a data entry.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public int getPriority() {
        return priority(bundle.getString("google.priority"));
    }

    public int getOriginalPriority() {
        return priority(bundle.getString("google.original_priority", bundle.getString("google.priority")));
    }

    private static int priority(String name) {
        if ("high".equals(name)) {
            return PRIORITY_HIGH;
        }
        return "normal".equals(name) ? PRIORITY_NORMAL : PRIORITY_UNKNOWN;
    }

    /** The notification part, or null when the message carries none. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.")) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String link;

        Notification(Bundle bundle) {
            title = bundle.getString("gcm.notification.title");
            body = bundle.getString("gcm.notification.body");
            link = bundle.getString("gcm.notification.link");
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getLink() {
            return link == null ? null : Uri.parse(link);
        }
    }
}
