package app.events2;

/**
 * One row of the EVENTS table as the log viewer shows it.
 */
public class EventEntry {
    private final long id;
    private final String action;
    private final String comment;
    private final String deviceTime;

    public EventEntry(long id, String action, String comment, String deviceTime) {
        this.id = id;
        this.action = action;
        this.comment = comment;
        this.deviceTime = deviceTime;
    }

    public long getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getComment() {
        return comment;
    }

    public String getDeviceTime() {
        return deviceTime;
    }
}
