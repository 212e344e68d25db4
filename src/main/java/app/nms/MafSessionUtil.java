/*
 * Judges whether a session is still active from the last foreground time kept in ParamStore. A
 * session lapses once more than 2592000000 ms (30 days) have passed since then, and the lapse is
 * logged as a warning with both times as ISO timestamps.
 */
package app.nms;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.TimeUtils;

public class MafSessionUtil {

    private static final MafSessionUtil INSTANCE = new MafSessionUtil();
    private final String tag = "NMS:MAFSessionUtil";
    private final AppConfig sessionConfig = AppConfig.getInstance();
    private final ParamStore preferenceStore = ParamStore.getInstance();
    private final TimeUtils timeFormatter = TimeUtils.getInstance();

    private final String inactiveMessage = "iTAM Denmark - inactive 30 or more days! currentTime: ";
    private final String futureTimeSeparator = ", futureTime: ";

    public static MafSessionUtil getInstance() {
        return INSTANCE;
    }

    public boolean isSessionActive(Context context) {
        long timeLastForeground = getTimeLastForeground(context);
        long timeNow = System.currentTimeMillis();
        long futureInactive = timeLastForeground + 2592000000L;
        boolean active = true;
        // A stored time of 0 or less, which includes the default when nothing is stored, always
        // counts as active. Otherwise, with a last foreground time of 1000, the session lapses
        // only when now exceeds 2592001000.
        if (timeLastForeground > 0 && timeNow > futureInactive) {
            StringBuilder sb = new StringBuilder();
            sb.append(inactiveMessage);
            sb.append(timeFormatter.formatIsoTimestamp(timeNow));
            sb.append(futureTimeSeparator);
            sb.append(timeFormatter.formatIsoTimestamp(futureInactive));
            FieldDiagnosticLog.warn(tag, sb.toString());
            active = false;
        }

        return active;
    }

    private long getTimeLastForeground(Context context) {
        return preferenceStore.getLongOrDefault(context, "last_foreground_time_as_long", 0L);
    }
}
