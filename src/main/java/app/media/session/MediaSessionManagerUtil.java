package app.media.session;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AndroidConstants;
import app.util2.ParamStore;

/**
 * Singleton that sends the panelist to the notification access settings, where the app's
 * notification listener (which reads the media sessions) is granted.
 */
public class MediaSessionManagerUtil {
    private static final MediaSessionManagerUtil INSTANCE = new MediaSessionManagerUtil();

    public static MediaSessionManagerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the settings screen and records that it was opened under the screen's action; the
     * main screen clears that record when it comes back.
     */
    public void showNotificationAccessSettings(Activity activity, String tag) {
        FieldDiagnosticLog.debug(tag, "showNotificationAccessSettings");
        ParamStore.getInstance().setBooleanValue(activity, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, true);
        AndroidConstants.getInstance().startActivity(activity, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }
}
