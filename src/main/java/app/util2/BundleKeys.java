package app.util2;

/**
 * Singleton that the review-rating analytics event holds next to its bundle keys; it carries no
 * state.
 */
public class BundleKeys {
    private static final BundleKeys INSTANCE = new BundleKeys();

    public static BundleKeys getInstance() {
        return INSTANCE;
    }
}
