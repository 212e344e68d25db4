/*
 * Base session-lifecycle log whose methods do nothing; it is the one used when debugging is off.
 * It also holds the two tag strings SessionManager passes to logSessionWithTag when listing and
 * removing sessions.
 */
package app.network.selector;

import java.util.List;

public class SessionLog {
    public final String removeLogTag;
    public final String logTag;

    public SessionLog() {
        this.removeLogTag = "removeClosedSessions - SessionLog: ";
        this.logTag = "logAllSessions - SessionLog: ";
    }

    public void logSessionClose(String str, Session session){}

    public void logCloseAll(String str, List sessions){}

    public void logCreateSession(String str,Session session){}

    public void logAllSessions2(String str, List list){}

    public void updateCounter(int count){}

    public void logSessionWithTag(String str, Session session,String tag){}

    public void logSessionTotal(String str,int sessionCount){}
}
