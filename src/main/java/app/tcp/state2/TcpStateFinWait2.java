/*
 * Handles FIN_WAIT_2, reached from FIN_WAIT_1 when getRecvBytes has passed getFinSeqNumber without
 * ackIfFlagged being true. The session waits, up to 30 seconds as judged by isTimedOut, and moves
 * to TIME_WAIT once a packet makes ackIfFlagged return true; on timeout it is passed to
 * resetConnection3.
 */
package app.tcp.state2;

import android.util.Log;

import packet.TcpPacket;
import net.welretia.Session;
import nmp.util.ThreadCache;
import app.stream4.StreamFlags;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public class TcpStateFinWait2 extends TcpState {
    private final String tag = "BRO:TcpStateFinWait2";
    private final long timeoutMillis = 30000;

    private static final TcpStateFinWait2 INSTANCE = new TcpStateFinWait2(ClosedState.getInstance());

    public String describeSession(TcpSession session) {
        return session.getNetTag();
    }

    public TcpStateFinWait2(ClosedState closedState) {
        super("FIN_WAIT_2", closedState);
    }

    /** Public access to the singleton instance */
    public static TcpStateFinWait2 getInstance() {
        return INSTANCE;
    }

    @Override
    public String getStateName(Session session) {
        return describeSession((TcpSession) session);
    }

    @Override
    public int getStateIndex() {
        // Index 3 picks this state's slots in stateTimestamps and stateTimeoutFlags.
        return 3;
    }

    @Override
    public long getTimeoutMs() {
        return timeoutMillis;
    }

    @Override
    protected boolean isTimedOut(TcpSession session) {
        boolean hasTimeout = this.hasTimeout();
        if (StreamFlags.debugLogging) {
            // The debug message is logged only while this state's flag is still false, and setting
            // it stops repeats for the session; the thread-cached StringBuilder is emptied before
            // reuse.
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
        // With the 30000 ms limit, a session whose index-3 timestamp is 5000 times out only once
        // the clock passes 35000.
        return hasTimeout && session.stateTimestamps[this.getStateIndex()] +
                this.getTimeoutMs() < System.currentTimeMillis();
    }

    @Override
    void onDataReceived(TcpSession session,
                          IpPacket ipPacket,
                          TcpPacket tcpPacket) {
        // Any other packet leaves the session in FIN_WAIT_2 until the timeout.
        if (ackIfFlagged(session, ipPacket, tcpPacket)) {
            moveToState(session, TcpStateTimeWait.getInstance());
        }
    }

    @Override
    public void onTimeout(TcpSession session) {
        resetConnection3(session, tag);
    }

}
