/*
 * Handles FIN_WAIT_1, reached from ESTABLISHED or SYN_RCVD through their closeConnection3. For
 * each packet it chooses among TIME_WAIT, FIN_WAIT_2 and CLOSING by comparing getRecvBytes with
 * getFinSeqNumber and by the result of ackIfFlagged. Expiry is judged from the session's timestamp
 * in this state's slot of stateTimestamps, and onTimeout hands the session to resetConnection3.
 */
package app.tcp.state2;

import android.util.Log;

import packet.TcpPacket;
import net.welretia.Session;
import nmp.util.ThreadCache;
import app.stream4.StreamFlags;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public class TcpStateFinWait1 extends TcpState {
    private static final TcpStateFinWait1 INSTANCE = new TcpStateFinWait1(ClosedState.getInstance());

    private final String tag = "BRO:TcpStateFinWait1";
    /**
     * Thirty seconds, returned by getTimeoutMs and also used by the debug check in isTimedOut.
     */
    private final long timeoutMillis = 30000;

    public TcpStateFinWait1(ClosedState closedState) {
        super("FIN_WAIT_1", closedState);
    }

    /** Public access to the singleton instance */
    public static TcpStateFinWait1 getInstance() {
        return INSTANCE;
    }

    public String describeSession(TcpSession session) {
        return session.getServerTag();
    }

    @Override
    public String getStateName(Session session) {
        return describeSession((TcpSession) session);
    }

    @Override
    public int getStateIndex() {
        return 2;
    }

    @Override
    public long getTimeoutMs() {
        return timeoutMillis;
    }

    @Override
    protected boolean isTimedOut(TcpSession session) {
        // Times out only when hasTimeout is true and strictly more than getTimeoutMs has passed
        // since the session's index-2 timestamp; for example a timestamp of 1000 with 30000 ms
        // gives true at 31001 but false at 31000.
        boolean hasTimeout = this.hasTimeout();
        if (StreamFlags.debugLogging) {
            // Once the flag is set, the debug message is not repeated for this session while it
            // stays true; the per-thread StringBuilder from ThreadCache is cleared first so
            // earlier text is not kept.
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
                            append(describeSession(session)).toString());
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
        // There are four outcomes. If the counter is past getFinSeqNumber and ackIfFlagged is
        // true, go to TIME_WAIT. If only the counter is past, go to FIN_WAIT_2. If only
        // ackIfFlagged is true, go to CLOSING. If neither holds, the state is unchanged.
        if (session.getRecvBytes() > session.getFinSeqNumber()) {
            if (ackIfFlagged(session, ipPacket, tcpPacket)) {
                moveToState(session, TcpStateTimeWait.getInstance());
            } else {
                moveToState(session, TcpStateFinWait2.getInstance());
            }
        } else {
            if (ackIfFlagged(session, ipPacket, tcpPacket)) {
                moveToState(session, ClosingState.getInstance());
            }
        }
    }

    @Override
    public void onTimeout(TcpSession session) {
        resetConnection3(session, tag);
    }

}
