/*
 * Base for a session's state machine: each state handles packets and timeouts, logs through the
 * StateLog from PreferenceKeyCodec, and hands the session on to another state.
 * handleIncomingPacket records the packet on the session, then calls onPacket for a valid packet,
 * or otherwise logs and calls onTimeout. moveToState swaps the session's handler under the session
 * lock. The state being entered then stamps its entry time in session.sequenceNumbers at its
 * getIndex().
 */
package app.network.selector;

import app.writer.ClientPacket;
import app.writer.PacketWriter;
import nmp.util.ThreadCache;
import packet.dispatch.PacketRouter;
import vpn.ip.IpPacket;

import java.util.concurrent.locks.ReentrantLock;

public abstract class SessionState {
    private static String STATE_SUFFIX = "SessionState";
    private final int index;
    private final String name;
    protected final String label;
    protected final PacketRouter timer;
    protected final SessionState parentState;
    protected final StateLog stateLogger;
    public SessionState(String name, String label, SessionState parentState) {
        this.index = -1;
        this.timer = PacketRouter.getInstance();
        this.stateLogger = PreferenceKeyCodec.getInstance().getStateLog();
        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
        sb.delete( 0, sb.length());
        // The name is the given name plus "SessionState"; for example, "Listen" becomes
        // "ListenSessionState". It is built in the shared builder, which is cleared first.
        this.name = sb.append(name).append(STATE_SUFFIX).toString();
        this.label = label;
        this.parentState = parentState;
    }

    public abstract int getIndex();

    public abstract void onPacket(Session session, ClientPacket clientPacket, IpPacket ipPacket, PacketWriter extra);

    public abstract void onTimeout(Session session, String str);

    public abstract String describe(Session session);

    protected void onEnter() {}

    protected void onCloseConnection(Session session) {
        // Unless a subclass overrides it, closing a connection only logs a timeout message.
        this.stateLogger.logStateTimeout(session,this.name,this);
    }

    public final void handleIncomingPacket(Session session, ClientPacket clientPacket, IpPacket ipPacket, PacketWriter extra, ThreadCache.ThreadBuffers buffers) {
        session.errorCode = clientPacket.size;
        session.setReceivedState(ipPacket,extra,buffers);
        if (ipPacket.parser.isValidPacket(ipPacket)) {
            onPacket(session, clientPacket, ipPacket, extra);
        } else {
            this.stateLogger.logResetAddressLength(session, this.name, ipPacket);
            onTimeout(session, this.name);
        }
    }

    public void exitState(Session session) {
        this.stateLogger.logSessionStart(session, this.name, this);
        moveToState(session, this.parentState);
    }

    public void closeConnection(Session session) {
        onCloseConnection(session);
    }

    protected void moveToState(Session session, SessionState state) {
        this.stateLogger.logMoveToState(session, this.name, this, state);
        ReentrantLock lock = session.getLock();
        // No move happens for a null target, a move to the same state, or when the lock is held
        // elsewhere. tryLock does not wait, so a contended move is dropped without notice,
        // although it has already been logged.
        if (state == null || this == state || !lock.tryLock()) {
            return;
        }
        try {
            // onEnter runs on the state being left, not on the target, before the handler is
            // swapped.
            onEnter();
            session.attachHandler(state);
            state.markEntered(session);
        } finally {
            lock.unlock();
        }
    }

    protected void markEntered(Session session) {
        this.stateLogger.logEnterState(session, this.name, this);
        // getIndex() must be a valid index into sequenceNumbers, or this throws
        // ArrayIndexOutOfBoundsException.
        session.sequenceNumbers[getIndex()] = System.currentTimeMillis();
    }

    public long getTimeout() {
        return -1L;
    }

    public boolean hasTimeout() {
        // -1 is the value meaning no timeout; any other value, including 0, counts as a timeout.
        return getTimeout() != -1L;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
