/*
 * Logs session lifecycle events with Log.d, reusing the builder from ThreadCache and clearing it
 * before each message. Counter updates are forwarded to the SessionCounter singleton.
 * logSessionTotal remembers the last total it logged, so repeated calls with an unchanged count
 * stay silent.
 */
package app.network.selector;

import android.util.Log;

import app.vpn.state.VpnLogMessages;
import nmp.util.ThreadCache;

import java.util.List;
import java.util.Objects;

public class DebugSessionLog extends SessionLog{
    private final VpnLogMessages logHelper;
    private final SessionCounter sessionCounter;
    /**
     * Holds the last total logged by logSessionTotal. It starts at 0, so a first call with a total
     * of 0 logs nothing.
     */
    private int sessionCount;
    private final String removeMessage;
    private final String createMessage;
    private final String closeAllMessage;
    private final String logAllMessage;

    public DebugSessionLog() {
        this.logHelper = VpnLogMessages.getInstance();
        this.sessionCounter = SessionCounter.getInstance();
        this.removeMessage = "removeClosedSessions - current total: ";
        this.createMessage = "createSession - with key: ";
        this.closeAllMessage = "closeAllSessions() sessionsSize=";
        this.logAllMessage = "logAllSessions() - SessionLog: sessionsSize=";
    }

    @Override
    public void logSessionClose(String str, Session session) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        // describe writes into the shared builder, which is cleared on the next line, so only the
        // session name reaches the log.
        session.describe(sb);
        sb.delete( 0, sb.length());
        Objects.requireNonNull(this.logHelper);
        Log.d(str, ":close channel: " + session.getName());
    }

    @Override
    public void logCloseAll(String str,List sessions) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(this.closeAllMessage).append(sessions.size());
        Log.d(str, sb.toString());
    }

    @Override
    public void logCreateSession(String str,Session session) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        // The key logged is the session's start time, the same value
        // SessionManager.findSessionById matches ids against.
        sb.append(this.createMessage).append(session.getStartTime());
        Log.d(str, sb.toString());
    }

    @Override
    public void logAllSessions2(String str, List list) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        sb.append(this.logAllMessage).append( list.size());
        Log.d(str, sb.toString());
    }

    @Override
    public void updateCounter(int count){
        // The only override here that does not log; it passes the count straight to
        // SessionCounter.
        this.sessionCounter.setCount(count);
    }

    @Override
    public void logSessionWithTag(String str, Session session,String tag) {
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        // The String returned by describe is independent of the builder, so it survives the clear
        // below and is appended after the tag.
        String describeName = session.describe(sb);
        sb.delete( 0, sb.length());
        sb.append(tag).append(describeName);
        Log.d(str, sb.toString());
    }

    @Override
    public void logSessionTotal(String str,int sessionCount) {
        // Only log when the total has changed since the last call
        if(this.sessionCount != sessionCount) {
            this.sessionCount = sessionCount;
            StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
            sb.delete( 0, sb.length());
            sb.append(this.removeMessage).append(sessionCount);
            Log.d(str,sb.toString());
        }
    }
}
