package app.util2;

/**
 * Singleton that CrashlyticsUtil holds for its custom-key names; it carries no state.
 */
public class KeyProvider {
    private static final KeyProvider INSTANCE = new KeyProvider();

    public static KeyProvider getInstance() {
        return INSTANCE;
    }
}
