package common;

/**
 * Singleton that the Application hands to the meter SDK as its listener; it carries no state.
 */
public class ListenerFactory {
    private static final ListenerFactory INSTANCE = new ListenerFactory();

    public static ListenerFactory getInstance() {
        return INSTANCE;
    }
}
