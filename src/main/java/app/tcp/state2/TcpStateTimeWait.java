/*
 * Handles TIME_WAIT: entering it runs handleTimeout at once, which runs the base handling and then
 * closeConnection3, and packets arriving meanwhile are dropped because processPacket has an empty
 * body. It keeps a 15-second limit and passes the session to resetConnection3 on timeout.
 */
package app.tcp.state2;

import packet.TcpPacket;
import app.writer.PacketInfo;
import net.welretia.Session;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public class TcpStateTimeWait extends TcpState {
    private static final TcpStateTimeWait INSTANCE = new TcpStateTimeWait(ClosedState.getInstance());

    private final String tag = "BRO:TcpStateTimeWait";
    private final long timeoutMillis = 15000;

    public TcpStateTimeWait(ClosedState closedState) {
        super("TIME_WAIT", closedState);
    }

    /** Public access to the singleton instance */
    public static TcpStateTimeWait getInstance() {
        return INSTANCE;
    }

    public String describeSession(TcpSession session) {
        return session.getDataTag();
    }

    @Override
    public String getStateName(Session session) {
        return describeSession((TcpSession) session);
    }

    @Override
    public int getStateIndex() {
        return 6;
    }

    @Override
    public long getTimeoutMs() {
        return timeoutMillis;
    }

    @Override
    public void onPacket(Session session, byte[] buffer, int dataSize,
                         IpPacket ipPacket, PacketInfo packet) {
        // The casts assume the session is a TcpSession and the packet a TcpPacket; any other type
        // throws ClassCastException.
        this.processPacket((TcpSession)session, buffer, dataSize,
                ipPacket, (TcpPacket)packet);
    }

    @Override
    public void processPacket(TcpSession session, byte[] buffer, int dataSize,
                              IpPacket ipPacket, TcpPacket tcpPacket) {
    }

    @Override
    protected void onEnterState(Session session) {
        this.handleTimeout((TcpSession) session);
    }

    @Override
    protected void handleTimeout(TcpSession session) {
        // The base handling runs first; closeConnection3 is not overridden here, so the inherited
        // version is used.
        super.handleTimeout(session);
        this.closeConnection3(session);
    }

    @Override
    public void onTimeout(TcpSession session) {
        resetConnection3(session, tag);
    }

}
