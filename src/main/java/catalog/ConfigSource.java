package catalog;

/**
 * Singleton of the find-meter states sent to the web app.
 */
public class ConfigSource {
    private static final ConfigSource INSTANCE = new ConfigSource();

    public final String meterDetected = "detected";
    public final String meterLost = "lost";

    public static ConfigSource getInstance() {
        return INSTANCE;
    }
}
