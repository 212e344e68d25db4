package nmp.util;

/**
 * Singleton that the object pools hold for their statistics; it carries no state.
 */
public class CacheConfig {
    private static final CacheConfig INSTANCE = new CacheConfig();

    public static CacheConfig getInstance() {
        return INSTANCE;
    }
}
