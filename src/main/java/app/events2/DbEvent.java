package app.events2;

import android.content.Context;

/**
 * An event that writes itself as one row of the data store.
 */
public abstract class DbEvent {
    public int id;
    public int type;
    /** When the event happened; the recording time unless the caller sets it. */
    public long time;
    /** When the event was recorded (device clock, ms). */
    public long timestamp;
    public String action;
    public String comment;

    public DbEvent(int type) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
        this.time = this.timestamp;
    }

    public abstract void writeToDb(String tag, Context context);
}
