package app.stream4;

/**
 * Debug switch of the TCP state logs.
 */
public class StreamFlags {
    public static boolean debugLogging;
}
