package app.records;

/**
 * One interval of a media info's play time (device clock, ms).
 */
public class DurationRecord {
    public final long startTime;
    public final long endTime;
    /** The network time of the start, or -1 when there is none. */
    public final long networkTime;
    public final long duration;

    public DurationRecord(long startTime, long endTime, long networkTime, long duration) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.networkTime = networkTime;
        this.duration = duration;
    }
}
