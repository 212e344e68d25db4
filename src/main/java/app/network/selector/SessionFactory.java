/*
 * Exposes one shared instance; its createSession requires a ContextHolder instance and then throws
 * RuntimeException.
 */
package app.network.selector;

import java.util.Objects;

import app.network.ConnectionTracker;
import vpn.service.ContextHolder;

public class SessionFactory {
    private static final SessionFactory INSTANCE = new SessionFactory();

    public static SessionFactory get() {
        return INSTANCE;
    }

    public ConnectionTracker createSession(String name) {
        Objects.requireNonNull(ContextHolder.getInstance());
        throw new RuntimeException();
    }
}
