package nmp.util;

/**
 * Singleton of the common strings of the VPN side.
 */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    public final String EMPTY_STRING = "";
    public final String EMPTY_TAG = "";
    public final String UNKNOWN = "UNKNOWN";

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public ThreadCache getThreadCache() {
        return ThreadCache.getInstance();
    }
}
