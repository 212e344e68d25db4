package app.util2;

/**
 * Singleton that the senders hold next to their endpoint settings; it carries no state.
 */
public class NetworkHolder {
    private static final NetworkHolder INSTANCE = new NetworkHolder();

    public static NetworkHolder getInstance() {
        return INSTANCE;
    }
}
