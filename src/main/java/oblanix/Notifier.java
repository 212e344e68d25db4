package oblanix;

/**
 * Singleton the IPv4 header holds for its description text.
 */
public class Notifier {
    private static final Notifier INSTANCE = new Notifier();

    public static Notifier getInstance() {
        return INSTANCE;
    }
}
