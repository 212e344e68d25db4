package app.listener;

/**
 * Shared instance of {@link CallbackBase} with its do-nothing callbacks.
 */
public class DefaultCallback extends CallbackBase {
    /** Singleton */
    private final static DefaultCallback INSTANCE = new DefaultCallback();

    /** @see #INSTANCE */
    public static DefaultCallback getInstance() {
        // Always the same instance, created when the class loads; it adds no overrides to
        // CallbackBase.
        return INSTANCE;
    }
}
