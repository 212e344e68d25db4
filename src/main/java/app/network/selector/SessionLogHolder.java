/*
 * Singleton that chooses DebugSessionLog or the no-op SessionLog once, at class initialisation,
 * from TimedEntry.debugEnabled; SessionManager takes its log from here.
 */
package app.network.selector;

import app.timing.TimedEntry;

public class SessionLogHolder {
    private static final SessionLogHolder INSTANCE = new SessionLogHolder();
    private final SessionLog sessionLog;

    public static SessionLogHolder getInstance(){
        return INSTANCE;
    }

    private SessionLogHolder() {
        if (TimedEntry.debugEnabled) {
            this.sessionLog = new DebugSessionLog();
            return;
        }
        this.sessionLog = new SessionLog();
    }

    public SessionLog getSessionLog() {
        return this.sessionLog;
    }
}
