/*
 * Lazily created, process-wide registry holding SessionStream objects in a concurrent map keyed by
 * their getDelay value.
 */
package app.vpn;

import app.vpn.session.SessionStream;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionRegistry2 {
    private static volatile SessionRegistry2 instance;
    public Map sessions = new ConcurrentHashMap<>();

    private SessionRegistry2() {
    }

    public static synchronized SessionRegistry2 getInstance() {
        if (instance == null) {
            synchronized(SessionRegistry2.class) {
                if (instance == null) {
                    instance = new SessionRegistry2();
                }
            }
        }

        return instance;
    }

    public void register(SessionStream sessionStream) {
        // A stream whose getDelay value matches an earlier one replaces it.
        this.sessions.put(sessionStream.getDelay(),sessionStream);
    }

    public void clear() {
        this.sessions.clear();
    }
}
