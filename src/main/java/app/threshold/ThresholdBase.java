/*
 * Base usage listener that keeps a list of Sessions keyed by entry identity and reports one
 * overall threshold state. Subclasses update a session through getOrCreateSession, and after each
 * update handleSessions scans the list. It logs each live session's state, queues any session idle
 * longer than sessionTimeoutMs into expiredSessions, and logs the strongest state whenever it
 * changes. Queued sessions leave the list only on the next getOrCreateSession call, or through
 * closeSession. The constructor derives the log tag, the interned package key and trafficLimit
 * from the package name.
 */
package app.threshold;

import nmp.util.ThreadCache;
import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentityFactory;
import app.timing.TimedEntry;
import vpn.service.UsageThresholdListener;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.localvpn.parser.ParserResult;

public class ThresholdBase extends UsageThresholdListener {
    private final boolean enabled = false;

    private String lastMessage;
    private final ActivityHolder activityHolder = ActivityHolder.getInstance();

    /**
     * A session whose last update is more than 12000 ms older than the handleSessions timestamp is
     * queued for removal.
     */
    protected final long sessionTimeoutMs = 12000;
    /**
     * handleSessions and updateMessage compare these state strings by reference, so sessions must
     * store these exact fields, not equal copies.
     */
    protected final String msgThresholdTrue = "traffic threshold: true";
    protected final String msgThresholdContinued = "traffic threshold: continued";
    protected final String msgThresholdFalse = "traffic threshold: false";

    private final String msgHandleTrue = "handleSessions - traffic threshold: true";
    private final String msgHandleContinued = "handleSessions - traffic threshold: continued";
    private final String msgHandleFalse = "handleSessions - traffic threshold: false";
    private final String msgTotalSessions = "handleSessions - total Sessions: ";

    protected final String forSeparator = " for ";
    private final String msgTrueFor = msgHandleTrue + forSeparator;
    private final String msgContinuedFor = msgHandleContinued + forSeparator;
    private final String msgFalseFor = msgHandleFalse + forSeparator;

    private final String msgChanged = "handleSessions - message changed: ";
    private final String msgNotToast = "handleSessions - not toast for packageName: ";

    private final String msgReset = "reset";
    private final String msgCloseSession = "closeSession";

    private final String msgToastTooSoon = "handleSessions - toast to soon";

    private final String forSuffix = " for ";

    /**
     * Removals from sessions in removeExpiredSessions and closeSession happen while holding this
     * lock.
     */
    private final Object lock = new Object();

    /**
     * Holds the live sessions, searched by entry identity. expiredSessions holds the sessions
     * handleSessions found stale, until the next getOrCreateSession removes them.
     */
    public final ArrayList sessions = new ArrayList();
    public final ArrayList expiredSessions =
            new ArrayList();

    private final String resolvedKey;
    public final long startTime;

    private final String tag3;

    public final long trafficLimit;

    public ThresholdBase(String tag2, String packageName) {
        super();

        // Example: the tag "NMS:ForegroundApplicationThreshold" yields
        // "NMS:ForegroundApplicationThreshold:ApplicationThresholdBase".
        tag3 = tag2 + ":ApplicationThresholdBase";

        FieldDiagnosticLog.debug(":ApplicationThresholdBase", tag2);

        resolvedKey = AppIdentityFactory.getInstance().internPackageName(packageName);
        startTime = System.currentTimeMillis();

        // Uses the raw packageName rather than resolvedKey; the factory's default passes an empty
        // name, which yields 1048576.
        trafficLimit = TwitchLookup.getInstance().limitFor(packageName);
    }

    /**
     * Logs only when the state object differs by reference from the previous one, so repeated
     * identical states stay silent.
     */
    private void updateMessage(String newMessage, long messageTimeJustSet, StringBuilder builder) {
        if (newMessage != this.lastMessage) {
            FieldDiagnosticLog.debug(tag3, "handleSessions - message changed: " + newMessage);
            this.lastMessage = newMessage;
        }
    }

    /**
     * Walks expiredSessions backwards and removes each one from sessions using equals, which
     * Session does not override, so matching is by identity; then empties the queue.
     */
    private void removeExpiredSessions() {
        synchronized(this.lock) {
            for(int i = this.expiredSessions.size() - 1; i >= 0; --i) {
                Session expired = (Session) this.expiredSessions.get(i);
                this.sessions.remove(expired);
            }
            this.expiredSessions.clear();

        }
    }

    /**
     * Empty here; ForegroundThreshold overrides it, so the factory's default threshold ignores all
     * usage.
     */
    @Override
    public void addUsage(TimedEntry entry, long newBytes, ThreadCache.ThreadBuffers buffers) {
    }

    /**
     * Sums the size of each ParserResult and calls onBytesUpdated after every element with the
     * running total. For example, sizes 100 and 50 give two calls, with 100 and then 150; an empty
     * list makes no call.
     */
    @Override
    public void addUsageList(List list, ThreadCache.ThreadBuffers buffers) {
        int size = list.size();
        if (size > 0) {
            ParserResult parserResult;
            long totalUsage = 0;
            for (int i = 0; i < size; i++) {
                parserResult = (ParserResult) list.get(i);
                totalUsage += parserResult.size;
                this.onBytesUpdated(totalUsage, buffers);
            }
        }
    }

    @Override
    public void closeSession(TimedEntry entry) {
        FieldDiagnosticLog.debug(tag3, msgCloseSession);
        // getOrCreateSession first purges the queued expired sessions. If the entry had no
        // session, one is created and then removed, so either way the entry ends up absent.
        if(entry != null) {
            Session session = this.getOrCreateSession(entry);
            synchronized(this.lock) {
                this.sessions.remove(session);
            }
        }

        // handleSessions runs even for a null entry, so the aggregate state is refreshed at the
        // current time.
        this.handleSessions(System.currentTimeMillis(), new StringBuilder());
    }

    public void onBytesUpdated(long totalUsage, ThreadCache.ThreadBuffers buffers) {
    }

    /**
     * Matches the entry by reference, not equals. On a miss it appends a new Session whose
     * startTime is now and whose lastTime is still 0.
     */
    public Session getOrCreateSession(TimedEntry entry) {
        // Purging first keeps the linear scan from returning a session that handleSessions already
        // marked stale.
        this.removeExpiredSessions();
        int size = this.sessions.size();

        Session session;
        for(int i = 0; i < size; ++i) {
            session = (Session) this.sessions.get(i);
            TimedEntry existing = session.session;
            if (existing == entry) {
                return session;
            }
        }

        session = new Session(entry);
        this.sessions.add(session);
        return session;
    }

    // Logs every live session, queues timed-out ones for removal and reports the strongest state seen
    public void handleSessions(long nowMs, StringBuilder builder) {
        int hasTrue = 0;
        int hasContinued = 0;
        int size = this.sessions.size();
        FieldDiagnosticLog.debug(tag3, msgTotalSessions + size);

        int i;
        for(i = 0; i < size; ++i) {
            Session session = (Session)this.sessions.get(i);
            // Example: a lastTime 13000 ms before nowMs exceeds 12000, so the session is queued
            // and its state is ignored; at exactly 12000 it still counts.
            long lastPushTime = nowMs - session.lastTime;
            if(lastPushTime > this.sessionTimeoutMs) {
                this.expiredSessions.add(session);
            } else {
                // A null state, as on a session never rated, matches no branch and is neither
                // logged nor counted.
                String state = session.state;
                if(state == msgThresholdTrue) {
                    FieldDiagnosticLog.debug(tag3, msgTrueFor + session.describeElapsed(builder, lastPushTime));
                    hasTrue = 1;
                } else if(state == msgThresholdContinued) {
                    FieldDiagnosticLog.debug(tag3, msgContinuedFor + session.describeElapsed(builder, lastPushTime));
                    hasContinued = 1;
                } else if(state == msgThresholdFalse) {
                    FieldDiagnosticLog.debug(tag3, msgFalseFor + session.describeElapsed(builder, lastPushTime));
                }
            }
        }

        // True outranks continued, which outranks false; with no live sessions the false state is
        // reported.
        if(hasTrue != 0) {
            this.updateMessage(this.msgThresholdTrue, nowMs, builder);
        } else if(hasContinued != 0) {
            this.updateMessage(this.msgThresholdContinued, nowMs, builder);
        } else {
            this.updateMessage(this.msgThresholdFalse, nowMs, builder);
        }
    }

    /**
     * Zeroes the byte count and elapsed time and moves startTime to nowMs; lastTime and state are
     * left unchanged.
     */
    public void resetSession(Session session, long nowMs) {
        FieldDiagnosticLog.debug(tag3, "reset");
        session.totalTime = 0L;
        session.startTime = nowMs;
        session.totalBytes = 0L;
    }
}
