/*
 * Drains datagrams from the session's channel and turns each into a tunnel packet. processData
 * reads into the worker's buffer, copies the bytes out, wraps them with the session's stored
 * packet and route header through UdpPacketCodec, then hands the result to settings.onPacket and
 * then settings.writePacket.
 */
package app.datagram;

import app.vpn.SocketDataWorker;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import net.udp2.UdpHeader;
import net.udp2.UdpPacketCodec;

/** Reads datagrams from the session's channel and hands each one on as a built packet. */
public class DatagramReader extends SocketDataWorker {
    public DatagramReader(DatagramSession tunnel) {
        super(tunnel);
    }

    /** Reads until the channel has no more data. */
    @Override
    protected void processData(ByteBuffer buf) throws IOException {
        final DatagramChannel ch = (DatagramChannel) ((DatagramSession) session).getChannel();
        int n;
        do {
            // The loop ends on a read of zero or less; the channel drops any part of a datagram
            // that does not fit the buffer.
            n = ch.read(buf);
            if (n > 0) {
                ((Buffer) buf).limit(n);

                ((Buffer) buf).flip();
                final byte[] data = new byte[n];
                // Copies from index 0 of the backing array, so the buffer must be array-backed
                // with its data starting there.
                System.arraycopy(buf.array(), 0, data, 0, n);

                final byte[] packet = UdpPacketCodec.getInstance().buildPacket(((DatagramSession) session).getPacket(),
                        (UdpHeader) ((DatagramSession) session).getRouteInfo(), data);
                settings.onPacket(packet);

                settings.writePacket(packet, false);
            }
            ((Buffer) buf).clear();
        } while (n > 0);
    }
}
