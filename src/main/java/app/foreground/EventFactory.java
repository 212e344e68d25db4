package app.foreground;

import app.events2.EventRecord;

/**
 * Describes media events for the logs.
 */
public class EventFactory {
    private static final EventFactory INSTANCE = new EventFactory();

    public static EventFactory getInstance() {
        return INSTANCE;
    }

    public String describe(EventRecord event) {
        return "[" + event.getEventType() + " " + event.source + " " + event.getTime() + " " + event.dataText + "]";
    }
}
