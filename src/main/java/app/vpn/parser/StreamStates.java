package app.vpn.parser;

/**
 * One shared set of stream state tokens, compared by reference.
 */
public class StreamStates {
    private static final StreamStates INSTANCE = new StreamStates();

    public final StreamState ready = new StreamState();

    public final StreamState needsData = new StreamState();

    public final StreamState blocked = new StreamState();

    public final StreamState waiting = new StreamState();

    public final StreamState done = new StreamState();

    public static StreamStates getInstance() {
        return INSTANCE;
    }
}
