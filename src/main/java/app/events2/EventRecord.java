package app.events2;

import org.json.JSONObject;

/**
 * One event in a media info's history: its type, the source that caused it, its data and its time
 * (device clock, ms). Type and source are interned, so callers compare them with ==.
 */
public class EventRecord {
    private final String eventType;
    public final String source;
    private final JSONObject json;
    /** The data as text, for the logs. */
    public final String dataText;
    private final long time;

    public EventRecord(String eventType, JSONObject data, String source, long time) {
        this.eventType = eventType == null ? null : eventType.intern();
        this.source = source == null ? null : source.intern();
        this.json = data == null ? new JSONObject() : data;
        this.dataText = json.toString();
        this.time = time;
    }

    public EventRecord(String eventType, Object data, long time) {
        this.eventType = eventType == null ? null : eventType.intern();
        this.source = null;
        this.json = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        this.dataText = String.valueOf(data);
        this.time = time;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEventName() {
        return eventType;
    }

    public long getTime() {
        return time;
    }

    public long getTimestamp() {
        return time;
    }

    public JSONObject getJson() {
        return json;
    }
}
