/*
 * Handles the ESTABLISHED step of a per-session TCP state machine; one shared instance serves
 * every session, so per-session data lives on the TcpSession passed in. A local close through
 * closeConnection3 goes to FIN_WAIT_1 via triggerClose, while a packet for which ackIfFlagged
 * returns true moves the session to CloseWaitState.
 */
package app.tcp.state2;

import android.util.Log;

import packet.TcpPacket;
import app.stream4.StreamFlags;
import net.welretia.Session;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public class TcpStateEstablished extends TcpState {
    private final String tag = "BRO:TcpStateEstablished";

    private static final TcpStateEstablished INSTANCE = new TcpStateEstablished(
            ClosedState.getInstance());


    public TcpStateEstablished(ClosedState closedState) {
        super("ESTABLISHED", closedState);
    }

    /** Public access to the singleton instance */
    public static TcpStateEstablished getInstance() {
        return INSTANCE;
    }

    public void moveToFinWait1(TcpSession session) {
        triggerClose(session, TcpStateFinWait1.getInstance());
    }

    public String sessionLabel(TcpSession session) {
        return session.getHttpTag();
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
        // Each state returns a distinct index; the sibling states use theirs to pick slots in the
        // session's stateTimestamps and stateTimeoutFlags arrays.
        return 1;
    }

    @Override
    void onDataReceived(TcpSession session,
                          IpPacket ipPacket,
                          TcpPacket tcpPacket) {
        // Packets for which ackIfFlagged returns false leave the session in ESTABLISHED; the
        // optional debug line names the target state before the move.
        if (ackIfFlagged(session, ipPacket, tcpPacket)) {
            if (StreamFlags.debugLogging) {
                Log.d(tag, sessionLabel(session) + CloseWaitState.getInstance().getName());
            }
            this.moveToState(session, CloseWaitState.getInstance());
        }
    }

    @Override
    public void onTimeout(TcpSession session) {
        resetConnection3(session, tag);
    }

}
