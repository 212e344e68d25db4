package net.udp;

import app.writer.ClientPacket;
import ipv6.exception.Ipv6ParseException;
import lombok.SneakyThrows;
import nmp.util.AppComponents;
import nmp.util.BufferPool;
import nmp.util.ThreadCache;
import packet.PacketUtil;
import vpn.ip.IpPacket;

/**
 * Singleton that reads UDP headers and builds the datagrams the client gets from the remote side.
 */
public class UdpPacketFactory {
    private static final UdpPacketFactory instance = new UdpPacketFactory();
    private final String tag = "BRO:UdpPacketFactory";
    private final String notEnoughBufferMessage = "Not enough buffer length";
    public final int headerLength = 8;
    private final PacketUtil byteHelper = PacketUtil.getInstance();
    private final BufferPool pool = AppComponents.getInstance().bufferPool;

    public static UdpPacketFactory getInstance() {
        return instance;
    }

    /**
     * The UDP header after the IP header; it must lie within length bytes.
     */
    @SneakyThrows
    public UdpPacketInfo parsePacket(byte[] packet, int length, int ipHeaderLength) {
        if (length - ipHeaderLength < headerLength) {
            throw new Ipv6ParseException(notEnoughBufferMessage);
        }
        return new UdpPacketInfo(byteHelper.readShortAtOffset(packet, length, ipHeaderLength),
                byteHelper.readDestPort(packet, length, ipHeaderLength));
    }

    /**
     * The first n bytes of payload as a datagram from the client packet's destination back to its
     * source.
     */
    public ClientPacket buildPacket(IpPacket clientIp, UdpPacketInfo clientUdp, byte[] payload, int n) {
        int at = clientIp.getTotalLength();
        int totalLength = at + headerLength + n;
        byte[] out = pool.allocate(totalLength, tag);
        byteHelper.writeInt(clientUdp.getDestPort(), out, at, 2);
        byteHelper.writeInt(clientUdp.getSourcePort(), out, at + 2, 2);
        byteHelper.writeInt(headerLength + n, out, at + 4, 2);
        // checksum, filled in by writeReply
        byteHelper.writeInt(0, out, at + 6, 2);
        System.arraycopy(payload, 0, out, at + headerLength, n);
        clientIp.parser.writeReply(clientIp, out, headerLength, n, 6, ThreadCache.getInstance().getBuffers());
        ClientPacket packet = new ClientPacket();
        packet.setPacketData(out, totalLength, tag, pool);
        return packet;
    }
}
