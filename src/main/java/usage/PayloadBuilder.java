package usage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Names the app that was in the foreground when the VPN was taken away, from the usage events of
 * the last minute.
 */
public class PayloadBuilder {
    private static final String TAG = "NMS:PayloadBuilder";
    private static final PayloadBuilder INSTANCE = new PayloadBuilder();
    private final long windowMillis = 60000L;

    public static PayloadBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * The package of the last MOVE_TO_FOREGROUND event up to now, or null when there is none or
     * the app has no usage access. event is filled in turn with each event read.
     */
    public String buildPayload(Context context, long now, UsageEvents.Event event) {
        String foreground = null;
        try {
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            UsageEvents events = manager.queryEvents(now - windowMillis, now);
            while (events != null && events.getNextEvent(event)) {
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    foreground = event.getPackageName();
                }
            }
        } catch (Exception e) {
            FieldDiagnosticLog.warnWithCause(TAG, "buildPayload", e);
        }
        return foreground;
    }
}
