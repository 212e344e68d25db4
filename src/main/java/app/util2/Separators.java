package app.util2;

/**
 * Singleton of the separators used to build log lines and composite keys.
 */
public class Separators {
    private static final Separators INSTANCE = new Separators();

    public final String COLON = ":";
    public final String colon = COLON;
    public final String SPACE = " ";
    public final String _space = SPACE;
    public final String blank_space = SPACE;
    public final String NEWLINE = "\n";
    public final String newLine = NEWLINE;
    /** Joins an interface name and a key, as in "wlan0_rx_bytes". */
    public final String UNDERSCORE = "_";

    public static Separators getInstance() {
        return INSTANCE;
    }
}
