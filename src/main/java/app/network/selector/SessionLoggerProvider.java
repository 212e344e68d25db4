/*
 * Holds a single SessionLogger chosen once, when the class initializes, from
 * TimedEntry.debugEnabled. It is the verbose logger when that flag is true and the no-op base
 * otherwise. Changing the flag later does not swap the logger.
 */
package app.network.selector;

import app.timing.TimedEntry;

public class SessionLoggerProvider {

    private static final SessionLoggerProvider INSTANCE = new SessionLoggerProvider();
    private final SessionLogger logger;

    private SessionLoggerProvider() {
        if (TimedEntry.debugEnabled) {
            logger = new VerboseSessionLogger();
        } else {
            logger = new SessionLogger();
        }
    }

    public static SessionLoggerProvider get() {
        return INSTANCE;
    }

    public SessionLogger getLogger() {
        return logger;
    }
}
