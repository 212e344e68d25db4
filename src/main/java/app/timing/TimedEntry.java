/*
 * Base for entries carrying a settable timestamp, a public packet-sender listener, a label and a
 * closed check; debugEnabled is one flag shared by all entries.
 */
package app.timing;

import app.stream2.PacketSender;

public abstract class TimedEntry {
    public PacketSender listener;
    private long timestamp;
    public static boolean debugEnabled;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public abstract String getLabel();

    public abstract boolean isClosed();
}
