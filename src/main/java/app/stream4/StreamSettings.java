package app.stream4;

/**
 * Debug switches of the session manager and the UDP reader, and the log text they use.
 */
public class StreamSettings {
    private static final StreamSettings INSTANCE = new StreamSettings();
    public static boolean debugEnabled;
    public static boolean verboseLogging;

    public final String countPrefix = "closeAllSessions - total: ";

    public static StreamSettings getInstance() {
        return INSTANCE;
    }
}
