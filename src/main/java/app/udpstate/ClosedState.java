package app.udpstate;

import app.udp.UdpSession;
import app.writer.PacketInfo;
import net.welretia.Session;
import net.welretia.SessionState;
import vpn.ip.IpPacket;

/**
 * Final state of a UDP flow: entering it closes the channel, and datagrams still arriving are
 * dropped until the idle sweep takes the session.
 */
public class ClosedState extends SessionState {
    private static final ClosedState INSTANCE = new ClosedState();
    private final String tag = "BRO:UdpStateClosed";

    private ClosedState() {
        super("CLOSED", null);
    }

    public static ClosedState getInstance() {
        return INSTANCE;
    }

    @Override
    public String getStateName(Session session) {
        return ((UdpSession) session).getSessionTag();
    }

    @Override
    public int getStateIndex() {
        return 12;
    }

    @Override
    protected void markStateTimestamp(Session session) {
        super.markStateTimestamp(session);
        session.closeChannel(tag);
    }

    @Override
    public void onPacket(Session session, byte[] data, int packetSize, IpPacket packet, PacketInfo packetInfo) {
    }

    @Override
    public void resetConnection(Session session, String message) {
    }
}
