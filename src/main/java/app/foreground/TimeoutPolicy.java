package app.foreground;

/**
 * Timing of the media events; its times are written where they are used.
 */
public class TimeoutPolicy {
    private static final TimeoutPolicy INSTANCE = new TimeoutPolicy();

    public static TimeoutPolicy getInstance() {
        return INSTANCE;
    }
}
