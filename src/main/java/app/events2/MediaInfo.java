package app.events2;

import android.content.ContentValues;
import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.records.DurationRecord;
import media.config.MediaAppConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * One media play of an app: its events in time order, the metadata of what played, and the play
 * intervals and times the duration calculation finds in the events.
 */
public class MediaInfo {
    private static final String TAG = "NGM:MediaInfo";

    /** Times of the app's activity around the media (device clock, ms); unknown until set. */
    public static class ActivityTimes {
        public long firstEvent = Long.MIN_VALUE;
        public long startTime = Long.MAX_VALUE;
        public long foregroundTime = Long.MAX_VALUE;
    }

    /** What played, as the media session's metadata told. */
    public static class EpisodeMetadata {
        public String name;
        public String artistName;
        public boolean audioMeteringComplete;
    }

    public final ActivityTimes activityTimes = new ActivityTimes();
    public final EpisodeMetadata episodeMetadata = new EpisodeMetadata();
    /** Set when the media ended because its metadata changed. */
    public boolean onMetadataEnd;
    private final String packageName;
    private final int id;
    private final MediaAppConfiguration config;
    private final List<EventRecord> mediaEvents = new ArrayList<>();
    private final List<EventRecord> activeEvents = new ArrayList<>();
    private final List<DurationRecord> pipIntervals = new ArrayList<>();
    private long startTime = Long.MAX_VALUE;
    private long endTime = Long.MAX_VALUE;

    /** An id of -1 leaves the row id to the data store. */
    public MediaInfo(String packageName, int id, MediaAppConfiguration config) {
        this.packageName = packageName;
        this.id = id;
        this.config = config;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getId() {
        return id;
    }

    public MediaAppConfiguration getConfig() {
        return config;
    }

    public List<EventRecord> getMediaEvents() {
        return mediaEvents;
    }

    public List<EventRecord> getEvents() {
        return mediaEvents;
    }

    /** The events that closed a play interval. */
    public List<EventRecord> getActiveEvents() {
        return activeEvents;
    }

    /** Adds the event after the events of its time or earlier. */
    public void addEventInOrder(Context context, EventRecord event, StringBuilder logMessage) {
        int index = mediaEvents.size();
        while (index > 0 && mediaEvents.get(index - 1).getTime() > event.getTime()) {
            index--;
        }
        mediaEvents.add(index, event);
    }

    public EventRecord getLastEventOfType(String eventType) {
        for (int i = mediaEvents.size() - 1; i >= 0; i--) {
            if (mediaEvents.get(i).getEventType() == eventType) {
                return mediaEvents.get(i);
            }
        }
        return null;
    }

    /** The index of the last event of that type, or 0 when there is none. */
    public int getEventIndex(String eventType) {
        EventRecord event = getLastEventOfType(eventType);
        return event == null ? 0 : mediaEvents.lastIndexOf(event);
    }

    public void clearPipIntervals() {
        pipIntervals.clear();
    }

    public void addPipInterval(DurationRecord interval) {
        pipIntervals.add(interval);
    }

    public void setStartTime(Context context, EventRecord event, long time, String reason, StringBuilder logMessage) {
        startTime = time;
        FieldDiagnosticLog.debug(TAG, reason);
    }

    public void setEndTimeFromEvent(Context context, EventRecord event, long time, StringBuilder logMessage) {
        endTime = time;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** Whether the last playback state at or before that time was playing. */
    public boolean isInPlayback(long time, StringBuilder logMessage) {
        return lastSourceAt("playback_state", time) == "STATE_PLAYING";
    }

    /** Whether the app's transport notification was showing at that time. */
    public boolean isTransportNotification(long time, StringBuilder logMessage) {
        return lastSourceAt("TransportNotification", time) == "posted";
    }

    private String lastSourceAt(String eventType, long time) {
        for (int i = mediaEvents.size() - 1; i >= 0; i--) {
            EventRecord event = mediaEvents.get(i);
            if (event.getEventType() == eventType && event.getTime() <= time) {
                return event.source;
            }
        }
        return null;
    }

    public void appendPackageAndId(StringBuilder builder) {
        builder.append(packageName).append(", id=").append(id);
    }

    /** Puts the id (unless -1), what played and its duration, the sum of the play intervals. */
    public void fillContentValues(Context context, ContentValues values) {
        if (id != -1) {
            values.put("id", id);
        }
        long duration = 0;
        for (DurationRecord interval : pipIntervals) {
            duration += interval.duration;
        }
        values.put("name", episodeMetadata.name);
        values.put("artist_name", episodeMetadata.artistName);
        values.put("duration", duration);
    }
}
