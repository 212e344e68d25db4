package app.events2;

/**
 * An event with a type and the device time it was recorded at.
 */
public class Event {
    public int type;
    public long time;
    public long timestamp;

    public Event(int type) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
        this.time = this.timestamp;
    }
}
