/*
 * Creates one shared TcpHeaderPool when the class is first initialized and exposes it through
 * getInstance().headerCache.
 */
package app.tcp;

import vpn.service.ContextHolder;

import java.util.Objects;

/**
 * Holds the shared {@link TcpHeaderPool}.
 */
public class TcpHeaderPoolHolder {
    /** Singleton container */
    private final static TcpHeaderPoolHolder INSTANCE = new TcpHeaderPoolHolder();

    /** @see #INSTANCE */
    public static TcpHeaderPoolHolder getInstance() {
        return INSTANCE;
    }

    public final TcpHeaderPool headerCache;

    private TcpHeaderPoolHolder() {
        // Throws if ContextHolder has no instance, which fails class initialization.
        Objects.requireNonNull(ContextHolder.getInstance());
        headerCache = new TcpHeaderPool();
    }
}
