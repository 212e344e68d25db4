package app.writer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes whole packets to the VPN interface, one write call per packet, as the tun device takes
 * them.
 */
public class PacketWriter {
    private final OutputStream out;

    public PacketWriter(OutputStream out) {
        this.out = out;
    }

    public void write(ClientPacket packet) throws IOException {
        out.write(packet.getData(), 0, packet.length);
    }
}
