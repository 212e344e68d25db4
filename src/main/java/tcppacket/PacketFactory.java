package tcppacket;

import app.writer.ClientPacket;
import ipv6.exception.Ipv6ParseException;
import lombok.SneakyThrows;
import nmp.util.AppComponents;
import nmp.util.BufferPool;
import nmp.util.ThreadCache;
import packet.PacketUtil;
import packet.TcpPacket;
import vpn.ip.IpPacket;

import java.util.Random;

/**
 * Singleton that reads TCP headers and builds the TCP packets the client gets: SYN-ACK, ACK, data,
 * FIN and RST. Each reply goes from the client packet's destination back to its source, with the
 * client's timestamps echoed when its packet carries them.
 */
public class PacketFactory {
    private static final PacketFactory instance = new PacketFactory();
    private static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;
    private final String tag = "BRO:PacketFactory";
    private final String notEnoughBufferMessage = "Not enough buffer length";
    public final int headerLength = 20;
    // The window offered to the client; what the remote side hasn't taken yet waits in the session.
    private final int receiveWindow = 65535;
    private final Random random = new Random();
    private final PacketUtil byteHelper = PacketUtil.getInstance();
    private final BufferPool pool = AppComponents.getInstance().bufferPool;

    public static PacketFactory getInstance() {
        return instance;
    }

    /**
     * The TCP header after the IP header; with its options it must lie within length bytes.
     */
    @SneakyThrows
    public TcpPacket parse(byte[] packet, int length, int ipHeaderLength) {
        int tcpHeaderLength = length - ipHeaderLength < headerLength ? 0 : ((packet[ipHeaderLength + 12] & 0xFF) >>> 4) * 4;
        if (tcpHeaderLength < headerLength || length - ipHeaderLength < tcpHeaderLength) {
            throw new Ipv6ParseException(notEnoughBufferMessage);
        }
        return new TcpPacket(packet, ipHeaderLength);
    }

    /**
     * Our timestamp value (TSval), a millisecond clock.
     */
    public int getWindowSize() {
        return (int) System.currentTimeMillis();
    }

    /**
     * Answers a SYN with a random initial sequence number (below 2^31, so the session's counters
     * have room before the 32-bit wrap) and the client's MSS, window scale and timestamps echoed.
     * The packet's handle is its own TCP header.
     */
    public ClientPacket buildSynAck(IpPacket ip, TcpPacket tcp) {
        ClientPacket packet = build(ip, tcp, random.nextInt() & 0x7FFFFFFF, tcp.getSeqNumber() + 1, SYN | ACK,
                tcp.hasTimestamps(), getWindowSize(), tcp.getAckCount(), null, 0);
        packet.setHandle(parse(packet.getData(), packet.length, ip.getTotalLength()));
        return packet;
    }

    public ClientPacket createAck(IpPacket ip, TcpPacket tcp, long ack, long seq) {
        return build(ip, tcp, seq, ack, ACK, tcp.hasTimestamps(), getWindowSize(), tcp.getAckCount(), null, 0);
    }

    public ClientPacket createData(IpPacket ip, TcpPacket tcp, long ack, long seq, int tsVal, int tsEcr, byte[] data, int length) {
        return build(ip, tcp, seq, ack, ACK | PSH, tcp.hasTimestamps(), tsVal, tsEcr, data, length);
    }

    public ClientPacket createFin(IpPacket ip, TcpPacket tcp, long ack, long seq, int tsVal, int tsEcr) {
        return build(ip, tcp, seq, ack, FIN | ACK, tcp.hasTimestamps(), tsVal, tsEcr, null, 0);
    }

    /**
     * Resets the client's connection: the sequence number is the one the client expects next (its
     * acknowledgement number), and its sequence number plus dataLength is acknowledged.
     */
    public ClientPacket createRst(IpPacket ip, TcpPacket tcp, long dataLength) {
        return build(ip, tcp, tcp.getAckNumber(), tcp.getSeqNumber() + dataLength, RST | ACK, false, 0, 0, null, 0);
    }

    private ClientPacket build(IpPacket ip, TcpPacket tcp, long seq, long ack, int flags, boolean timestamps,
                               int tsVal, int tsEcr, byte[] data, int dataLength) {
        boolean syn = (flags & SYN) != 0;
        boolean mss = syn && tcp.getMaxSegmentSize() > 0;
        boolean windowScale = syn && tcp.hasWindowScale();
        int tcpLength = headerLength + (mss ? 4 : 0) + (windowScale ? 4 : 0) + (timestamps ? 12 : 0);
        int totalLength = ip.getTotalLength() + tcpLength + dataLength;
        byte[] out = pool.allocate(totalLength, tag);
        int at = ip.getTotalLength();
        byteHelper.writeInt(tcp.getDestPort(), out, at, 2);
        byteHelper.writeInt(tcp.getSourcePort(), out, at + 2, 2);
        byteHelper.writeInt(seq, out, at + 4, 4);
        byteHelper.writeInt(ack, out, at + 8, 4);
        out[at + 12] = (byte) ((tcpLength / 4) << 4);
        out[at + 13] = (byte) flags;
        byteHelper.writeInt(receiveWindow, out, at + 14, 2);
        // checksum (filled in by writeReply) and urgent pointer
        byteHelper.writeInt(0, out, at + 16, 4);
        at += headerLength;
        if (mss) {
            out[at] = 2;
            out[at + 1] = 4;
            byteHelper.writeInt(tcp.getMaxSegmentSize(), out, at + 2, 2);
            at += 4;
        }
        if (windowScale) {
            // NOP, then kind 3 of length 3
            byteHelper.writeInt(0x010303, out, at, 3);
            out[at + 3] = (byte) tcp.getWindowScale();
            at += 4;
        }
        if (timestamps) {
            // NOP, NOP, then kind 8 of length 10
            byteHelper.writeInt(0x0101080A, out, at, 4);
            byteHelper.writeInt(tsVal, out, at + 4, 4);
            byteHelper.writeInt(tsEcr, out, at + 8, 4);
            at += 12;
        }
        if (dataLength > 0) {
            System.arraycopy(data, 0, out, at, dataLength);
        }
        ip.parser.writeReply(ip, out, tcpLength, dataLength, 16, ThreadCache.getInstance().getBuffers());
        ClientPacket packet = new ClientPacket();
        packet.setPacketData(out, totalLength, tag, pool);
        return packet;
    }
}
