/*
 * Handles LISTEN: on a SYN it builds a SYN-ACK through packetFactory, copies the reply's window,
 * sequence and acknowledgement numbers into the session, queues the reply on stateContext and
 * moves to SYN_RCVD. Packets without SYN are ignored; the state has a 30-second limit and
 * onTimeout passes the session to resetConnection3.
 */
package app.tcp.state2;

import android.util.Log;

import packet.TcpPacket;
import app.stream4.StreamFlags;
import app.writer.ClientPacket;
import net.welretia.Session;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public class TcpStateListen extends TcpState {
    private static final TcpStateListen INSTANCE = new TcpStateListen(ClosedState.getInstance());

    private final String tag = "BRO:TcpStateListen";
    private final long timeoutMillis = 30000;

    public TcpStateListen(ClosedState closedState) {
        super("LISTEN", closedState);
    }

    /** Public access to the singleton instance */
    public static TcpStateListen getInstance() {
        return INSTANCE;
    }


    private void acceptSyn(TcpSession session,
                                          IpPacket ipPacket,
                                          TcpPacket tcpPacket) {
        ClientPacket synAckPacket = packetFactory.buildSynAck(ipPacket, tcpPacket);

        TcpPacket tcpSynAckPacket = synAckPacket.getHandle();
        // The window multiplier is two to the power of the SYN-ACK's window scale, e.g. a scale of
        // 7 gives 128; Math.pow returns a double, which is cast back to int.
        int optMultipler = (int) Math.pow(2, tcpSynAckPacket.getWindowScale());

        session.setWindow(tcpSynAckPacket.getWindow(), optMultipler);
        session.setAckSeq(tcpSynAckPacket.getAckNumber());
        // The sequence number is set one past the SYN-ACK's, since a SYN consumes one sequence
        // number; recvBytes and pendingTimeout both start at the SYN-ACK's own number, which
        // TcpStateSynRcvd later compares.
        session.setSeqNumber(tcpSynAckPacket.getSeqNumber() + 1);
        session.setRecvBytes(tcpSynAckPacket.getSeqNumber());
        session.setSentBytes(tcpSynAckPacket.getAckNumber());
        session.setPendingTimeout(tcpSynAckPacket.getSeqNumber());

        stateContext.enqueue(synAckPacket);
        if (StreamFlags.debugLogging) {
            Log.d(tag, describeSession(session) + settings.addedSynAckLabel);
        }
    }

    public String describeSession(TcpSession session) {
        return session.getAppTag();
    }

    @Override
    public String getStateName(Session session) {
        return describeSession((TcpSession) session);
    }

    @Override
    public int getStateIndex() {
        return 0;
    }

    @Override
    public long getTimeoutMs() {
        return timeoutMillis;
    }

    @Override
    public void onDataReceived(TcpSession session,
                          IpPacket ipPacket,
                          TcpPacket tcpPacket) {
        if (tcpPacket.isSyn()) {
            if (StreamFlags.debugLogging) {
                Log.d(tag, describeSession(session) + settings.gotSynLabel);
            }

            // acceptSyn runs before the state change so the session already carries the SYN-ACK
            // numbers when SYN_RCVD handles the next packet.
            acceptSyn(session, ipPacket, tcpPacket);
            moveToState(session, TcpStateSynRcvd.getInstance());
        }
    }

    @Override
    public void onTimeout(TcpSession session) {
        resetConnection3(session, tag);
    }


}
