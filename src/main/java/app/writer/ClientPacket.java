package app.writer;

import app.packet.PacketBase;
import packet.TcpPacket;

/**
 * One IP packet read from or written to the VPN interface. A TCP packet built for the client also
 * carries its own TCP header as the handle.
 */
public class ClientPacket extends PacketBase {
    private TcpPacket handle;

    public TcpPacket getHandle() {
        return handle;
    }

    public void setHandle(TcpPacket handle) {
        this.handle = handle;
    }
}
