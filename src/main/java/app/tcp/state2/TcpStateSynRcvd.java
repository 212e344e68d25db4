/*
 * Handles SYN_RCVD, entered from LISTEN after a SYN-ACK is queued: the session moves to
 * ESTABLISHED once getRecvBytes exceeds getPendingTimeout, and a local close through
 * closeConnection3 goes to FIN_WAIT_1 as from ESTABLISHED. It has a 30-second limit, checked
 * against this state's slot in the session's timestamp and flag arrays, and onTimeout passes the
 * session to resetConnection3.
 */
package app.tcp.state2;

import android.util.Log;

import packet.TcpPacket;
import net.welretia.Session;
import nmp.util.ThreadCache;
import app.stream4.StreamFlags;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public class TcpStateSynRcvd extends TcpState {
    public final String tag = "BRO:TcpStateSynRcvd";

    private static final TcpStateSynRcvd INSTANCE = new TcpStateSynRcvd(
            ClosedState.getInstance());

    private final long timeoutMillis = 30000;

    public TcpStateSynRcvd(ClosedState closedState) {
        super("SYN_RCVD", closedState);
    }

    /** Public access to the singleton instance */
    public static TcpStateSynRcvd getInstance() {
        return INSTANCE;
    }

    public void moveToFinWait1(TcpSession session) {
        triggerClose(session, TcpStateFinWait1.getInstance());
    }

    public String sessionLabel(TcpSession session) {
        return session.getStreamTag();
    }

    @Override
    public void closeConnection3(Session session) {
        this.moveToFinWait1((TcpSession) session);
    }

    @Override
    public String getStateName(Session session) {
        return sessionLabel((TcpSession) session);
    }

    @Override
    public int getStateIndex() {
        // Index 5, so SYN_RCVD uses the slots after LAST_ACK's 4 in stateTimestamps and
        // stateTimeoutFlags.
        return 5;
    }

    @Override
    public long getTimeoutMs() {
        return timeoutMillis;
    }

    @Override
    protected boolean isTimedOut(TcpSession session) {
        boolean hasTimeout = this.hasTimeout();
        if (StreamFlags.debugLogging) {
           // The warning is logged only while the index-5 flag is false; the flag is then set so
           // it does not repeat, and the per-thread StringBuilder is cleared before use.
           if (!session.stateTimeoutFlags[this.getStateIndex()]) {
                if (hasTimeout && session.stateTimestamps[this.getStateIndex()] + timeoutMillis < System.currentTimeMillis()) {
                    session.stateTimeoutFlags[this.getStateIndex()] = true;
                    StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
                    sb.delete(0, sb.length());
                    Log.d(tag, sb.
                            append("TIMEOUT was to short for ").
                            append(tag).
                            append(" ").
                            append(" SessionState name: ").
                            append(sessionLabel(session)).toString());
                }
            }
        }
        return hasTimeout && session.stateTimestamps[this.getStateIndex()] +
                this.getTimeoutMs() < System.currentTimeMillis();
    }

    @Override
    void onDataReceived(TcpSession session,
                          IpPacket ipPacket,
                          TcpPacket tcpPacket) {
        // TcpStateListen.acceptSyn sets recvBytes and pendingTimeout to the same SYN-ACK sequence
        // number, so this holds only once recvBytes has been raised above it; e.g. both start at
        // 1000 and the move happens at 1001.
        if (session.getRecvBytes() > session.getPendingTimeout()) {
            moveToState(session, TcpStateEstablished.getInstance());
        }

    }

    @Override
    public void onTimeout(TcpSession session) {
        resetConnection3(session, tag);
    }


}
