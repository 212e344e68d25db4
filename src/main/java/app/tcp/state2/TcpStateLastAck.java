/*
 * Handles LAST_ACK with a 15-second limit: the session waits until getRecvBytes exceeds
 * getFinSeqNumber and then moves to parentState. Timeout checks use this state's slot in the
 * session's timestamp and flag arrays, and onTimeout passes the session to resetConnection3.
 */
package app.tcp.state2;

import android.util.Log;

import packet.TcpPacket;
import net.welretia.Session;
import nmp.util.ThreadCache;
import app.stream4.StreamFlags;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public class TcpStateLastAck extends TcpState {
    private static final TcpStateLastAck INSTANCE = new TcpStateLastAck(ClosedState.getInstance());

    private final String tag = "BRO:TcpStateLastAck";
    /**
     * Half the 30000 ms used by the FIN_WAIT and SYN_RCVD states.
     */
    private final long timeoutMillis = 15000;

    public TcpStateLastAck(ClosedState closedState) {
        super("LAST_ACK", closedState);
    }

    /** Public access to the singleton instance */
    public static TcpStateLastAck getInstance() {
        return INSTANCE;
    }

    public String describeSession(TcpSession session) {
        return session.getDnsTag2();
    }

    @Override
    public String getStateName(Session session) {
        return describeSession((TcpSession) session);
    }

    @Override
    public int getStateIndex() {
        return 4;
    }

    @Override
    public long getTimeoutMs() {
        return timeoutMillis;
    }

    @Override
    protected boolean isTimedOut(TcpSession session) {
        // Timed out once the index-4 timestamp plus 15000 ms is strictly before now, e.g. a
        // timestamp of 2000 expires at 17001; hasTimeout being false disables expiry entirely.
        boolean hasTimeout = this.hasTimeout();
        if (StreamFlags.debugLogging) {
            // The debug warning is emitted only while the flag for index 4 is false, and the flag
            // is then set so it is not repeated for this session.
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
    public void onDataReceived(TcpSession session,
                          IpPacket ipPacket,
                          TcpPacket tcpPacket) {
        // The session leaves for parentState only once getRecvBytes exceeds getFinSeqNumber.
        // Other packets are ignored.
        if (session.getRecvBytes() > session.getFinSeqNumber()) {
            // Unlike the other state logs, this message depends on isIdle rather than
            // StreamFlags.debugLogging; the per-thread StringBuilder is cleared before reuse.
            if (!session.isIdle()) {
                StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;
                sb.delete(0, sb.length());

                Log.d(tag, sb.append(settings.handlePacketStateMessage).append(describeSession(session)).toString());
            }
            moveToState(session, parentState);
        }

    }

    @Override
    public void onTimeout(TcpSession session) {
        resetConnection3(session, tag);
    }

}
