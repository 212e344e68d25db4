package app.udpstate;

import app.udp.UdpSession;
import app.writer.PacketInfo;
import net.udp.UdpPacketFactory;
import net.welretia.Session;
import net.welretia.SessionState;
import nmp.util.AppComponents;
import nmp.util.BufferPool;
import vpn.ip.IpPacket;

/**
 * A UDP flow's first state. Each datagram's payload is queued for the writer worker, which sends
 * it on the next write-ready select; the first one establishes the flow.
 */
public class ListenState extends SessionState {
    private static final ListenState INSTANCE = new ListenState("LISTEN");
    private final String tag = "BRO:UdpStateListen";

    protected ListenState(String name) {
        super(name, ClosedState.getInstance());
    }

    public static ListenState getInstance() {
        return INSTANCE;
    }

    @Override
    public String getStateName(Session session) {
        return ((UdpSession) session).getLocalTag();
    }

    @Override
    public int getStateIndex() {
        return 10;
    }

    @Override
    public void onPacket(Session session, byte[] data, int packetSize, IpPacket packet, PacketInfo packetInfo) {
        int offset = packet.getTotalLength() + UdpPacketFactory.getInstance().headerLength;
        int length = packetSize - offset;
        BufferPool pool = AppComponents.getBufferPool();
        byte[] payload = pool.allocate(length, tag);
        System.arraycopy(data, offset, payload, 0, length);
        session.appendSendData("write", payload, length);
        pool.release(payload, tag);
        session.setWritePending(true);
        moveToState(session, EstablishedState.getInstance());
    }

    @Override
    public void resetConnection(Session session, String message) {
        moveToState(session, parentState);
    }
}
