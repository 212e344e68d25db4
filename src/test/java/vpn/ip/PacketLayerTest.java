package vpn.ip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.writer.ClientPacket;
import ipv6.exception.Ipv6ParseException;
import ipv6.packet.Ipv6Packet;
import net.udp.UdpPacketFactory;
import net.udp.UdpPacketInfo;
import nmp.util.ThreadCache;
import oblanix.Ipv4Header;
import packet.PacketUtil;
import packet.TcpPacket;
import tcppacket.PacketFactory;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * Hand-made client packets go through the engine's parsers, and the replies its builders make
 * must carry the checksums a real IP stack checks.
 */
public class PacketLayerTest {
    private static final byte[] CLIENT_V4 = {10, 1, 10, 1};
    private static final byte[] REMOTE_V4 = {(byte) 192, 0, 2, 7};
    private static final byte[] CLIENT_V6 = {-3, 0, 0, 1, -3, 0, 0, 1, -3, 0, 0, 1, -3, 0, 0, 1};
    private static final byte[] REMOTE_V6 = {0x20, 0x01, 0x0d, (byte) 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    private final GenericPacketFactory factory = GenericPacketFactory.getInstance();
    private final ThreadCache.ThreadBuffers buffers = ThreadCache.getInstance().getBuffers();

    /** IPv4 SYN from 10.1.10.1:40000 to 192.0.2.7:443 with MSS 1460, window scale 7, timestamps. */
    private static byte[] ipv4Syn() {
        ByteBuffer b = ByteBuffer.allocate(60);
        b.put((byte) 0x45).put((byte) 0).putShort((short) 60).putShort((short) 0x1234).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 6).putShort((short) 0).put(CLIENT_V4).put(REMOTE_V4);
        b.putShort((short) 40000).putShort((short) 443).putInt(0xA0000001).putInt(0).put((byte) 0xA0).put((byte) 0x02)
                .putShort((short) 64240).putInt(0);
        b.put(new byte[]{2, 4, 0x05, (byte) 0xB4, 1, 3, 3, 7, 1, 1, 8, 10}).putInt(0x11223344).putInt(0);
        return b.array();
    }

    /** IPv6 UDP datagram with a hop-by-hop header, fd00:1:...:1 port 5353 to 2001:db8::1 port 53. */
    private static byte[] ipv6Udp() {
        ByteBuffer b = ByteBuffer.allocate(60);
        b.putInt(0x6A012345).putShort((short) 20).put((byte) 0).put((byte) 33).put(CLIENT_V6).put(REMOTE_V6);
        b.put((byte) 17).put((byte) 0).put(new byte[]{1, 4, 0, 0, 0, 0});
        b.putShort((short) 5353).putShort((short) 53).putShort((short) 12).putShort((short) 0).putInt(0xCAFEBABE);
        return b.array();
    }

    @Test
    public void ipv4TcpSynParsesIntoTheFieldsTheEngineReads() throws Exception {
        byte[] syn = ipv4Syn();
        IpPacket ip = factory.createPacket(syn, 60, buffers);
        PacketParser parser = factory.getPacketParser((byte) 4);

        assertEquals(4, ip.getVersion());
        assertEquals(6, ip.getProtocol());
        assertEquals(20, ip.getTotalLength());
        assertEquals(60, ((Ipv4Header) ip).getLength());
        assertEquals(0x1234, ((Ipv4Header) ip).getIdentification());
        assertTrue(parser.isValidPacket(ip));
        // the four values the session key is built from
        assertEquals(InetAddress.getByAddress(REMOTE_V4), parser.readDestinationAddress((byte) 4, syn, 60));
        assertEquals(443, parser.readDestinationPort((byte) 4, syn, 60, null));
        assertEquals(InetAddress.getByAddress(CLIENT_V4), parser.readSourceAddress((byte) 4, syn, 60));
        assertEquals(40000, parser.readSourcePort((byte) 4, syn, 60, null));

        TcpPacket tcp = PacketFactory.getInstance().parse(syn, 60, ip.getTotalLength());
        assertEquals(0xA0000001L, tcp.getSeqNumber());
        assertEquals(40, tcp.getHeaderLength());
        assertTrue(tcp.isSyn());
        assertFalse(tcp.hasData() || tcp.isClose() || tcp.isPush() || tcp.isAckRequired());
        assertEquals(64240, tcp.getWindow());
        assertEquals(1460, tcp.getMaxSegmentSize());
        assertEquals(7, tcp.getWindowScale());
        assertEquals(0x11223344, tcp.getAckCount());
        assertFalse(PacketUtil.getInstance().checkOptions(tcp));
    }

    @Test
    public void ackWithASackBlockAfterOtherOptionsPassesTheOptionCheck() throws Exception {
        // the client's ACK after a lost segment: NOP, NOP, timestamps, NOP, NOP, one SACK block
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put((byte) 0x45).put((byte) 0).putShort((short) 64).putShort((short) 0x1235).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 6).putShort((short) 0).put(CLIENT_V4).put(REMOTE_V4);
        b.putShort((short) 40000).putShort((short) 443).putInt(0xA0000002).putInt(0x7F0105AF).put((byte) 0xB0).put((byte) 0x10)
                .putShort((short) 502).putInt(0);
        b.put(new byte[]{1, 1, 8, 10}).putInt(0x11223345).putInt(0x55667788)
                .put(new byte[]{1, 1, 5, 10}).putInt(0x7F010B63).putInt(0x7F011117);

        TcpPacket tcp = PacketFactory.getInstance().parse(b.array(), 64, 20);
        assertEquals(44, tcp.getHeaderLength());
        assertFalse(PacketUtil.getInstance().checkOptions(tcp));
    }

    @Test
    public void ipv6UdpParsesPastItsExtensionHeader() throws Exception {
        byte[] datagram = ipv6Udp();
        Ipv6Packet ip = (Ipv6Packet) factory.createPacket(datagram, 60, buffers);
        PacketParser parser = factory.getPacketParser((byte) 6);

        assertEquals(6, ip.getVersion());
        assertEquals(17, ip.getProtocol());
        assertEquals(48, ip.getTotalLength());
        assertEquals(20, ip.getPayloadLength());
        assertEquals(0x12345, ip.getFlowLabel());
        assertEquals(0xA0 >> 2, ip.getTrafficClass());
        assertEquals(33, ip.getHopLimit());
        assertTrue(parser.isValidPacket(ip));
        assertEquals(InetAddress.getByAddress(REMOTE_V6), parser.readDestinationAddress((byte) 6, datagram, 60));
        assertEquals(53, parser.readDestinationPort((byte) 6, datagram, 60, ip));

        UdpPacketInfo udp = UdpPacketFactory.getInstance().parsePacket(datagram, 60, ip.getTotalLength());
        assertEquals(5353, udp.getSourcePort());
        assertEquals(53, udp.getDestPort());
    }

    @Test
    public void synAckToAnIpv4ClientIsSwappedAndChecksummed() throws Exception {
        byte[] syn = ipv4Syn();
        IpPacket ip = factory.createPacket(syn, 60, buffers);
        TcpPacket tcp = PacketFactory.getInstance().parse(syn, 60, 20);

        ClientPacket synAck = PacketFactory.getInstance().buildSynAck(ip, tcp);
        byte[] out = Arrays.copyOf(synAck.getData(), synAck.length);
        IpPacket replyIp = factory.createPacket(out, out.length, buffers);
        TcpPacket reply = PacketFactory.getInstance().parse(out, out.length, 20);

        assertEquals(InetAddress.getByAddress(REMOTE_V4), replyIp.getSourceAddress());
        assertEquals(InetAddress.getByAddress(CLIENT_V4), replyIp.getDestinationAddress());
        assertEquals(out.length, ((Ipv4Header) replyIp).getLength());
        assertEquals(0xFFFF, onesComplementSum(Arrays.copyOf(out, 20)));
        assertEquals(0xFFFF, onesComplementSum(ipv4Pseudo(out, 6), Arrays.copyOfRange(out, 20, out.length)));
        assertEquals(443, reply.getSourcePort());
        assertEquals(40000, reply.getDestPort());
        assertTrue(reply.isSyn() && reply.hasData());
        assertEquals(0xA0000002L, reply.getAckNumber());
        assertEquals(1460, reply.getMaxSegmentSize());
        assertEquals(7, reply.getWindowScale());
        assertEquals(0x11223344L, PacketUtil.getInstance().readBigEndian(out, out.length, out.length - 4, 4));
        assertEquals(reply.getSeqNumber(), synAck.getHandle().getSeqNumber());

        // an odd-length payload pads the checksum's last word
        ClientPacket data = PacketFactory.getInstance().createData(ip, tcp, 0xA0000002L, reply.getSeqNumber() + 1, 5, 0x11223344, "hello".getBytes(), 5);
        byte[] segment = Arrays.copyOf(data.getData(), data.length);
        assertEquals(0xFFFF, onesComplementSum(ipv4Pseudo(segment, 6), Arrays.copyOfRange(segment, 20, segment.length)));
        assertEquals("hello", new String(segment, segment.length - 5, 5));
    }

    @Test
    public void udpReplyToAnIpv6ClientCarriesItsIpv6HeaderAndChecksum() throws Exception {
        byte[] datagram = ipv6Udp();
        IpPacket ip = factory.createPacket(datagram, 60, buffers);
        UdpPacketInfo udp = UdpPacketFactory.getInstance().parsePacket(datagram, 60, 48);
        byte[] answer = {1, 2, 3, 4, 5, 6, 7};

        ClientPacket reply = UdpPacketFactory.getInstance().buildPacket(ip, udp, answer, answer.length);
        byte[] out = Arrays.copyOf(reply.getData(), reply.length);
        Ipv6Packet replyIp = (Ipv6Packet) factory.createPacket(out, out.length, buffers);

        assertEquals(6, out[0] >> 4);
        assertEquals(out.length - 40, replyIp.getPayloadLength());
        assertEquals(17, replyIp.getProtocol());
        assertEquals(48, replyIp.getTotalLength());
        assertEquals(InetAddress.getByAddress(REMOTE_V6), replyIp.getSourceAddress());
        assertEquals(InetAddress.getByAddress(CLIENT_V6), replyIp.getDestinationAddress());
        ByteBuffer pseudo = ByteBuffer.allocate(40).put(REMOTE_V6).put(CLIENT_V6).putInt(15).putInt(17);
        assertEquals(0xFFFF, onesComplementSum(pseudo.array(), Arrays.copyOfRange(out, 48, out.length)));
        assertEquals(53, PacketUtil.getInstance().readShortAtOffset(out, out.length, 48));
        assertEquals(5353, PacketUtil.getInstance().readDestPort(out, out.length, 48));
        assertArrayEquals(answer, Arrays.copyOfRange(out, 56, out.length));
    }

    @Test
    public void udpToAnIpv4MappedIpv6AddressIsParsedAndAnswered() throws Exception {
        byte[] mapped = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, (byte) 192, 0, 2, 7};
        byte[] datagram = ipv6Udp();
        System.arraycopy(mapped, 0, datagram, 24, 16);
        IpPacket ip = factory.createPacket(datagram, 60, buffers);
        assertArrayEquals(mapped, ip.getDestinationAddress().getAddress());

        UdpPacketInfo udp = UdpPacketFactory.getInstance().parsePacket(datagram, 60, 48);
        ClientPacket reply = UdpPacketFactory.getInstance().buildPacket(ip, udp, new byte[]{1}, 1);
        byte[] out = Arrays.copyOf(reply.getData(), reply.length);
        assertArrayEquals(mapped, Arrays.copyOfRange(out, 8, 24));
        assertArrayEquals(CLIENT_V6, Arrays.copyOfRange(out, 24, 40));
    }

    @Test
    public void ipv6WithAnAuthenticationHeaderIsRejectedAsUnparsed() {
        byte[] datagram = ipv6Udp();
        datagram[6] = 51;
        assertThrows(Ipv6ParseException.class, () -> factory.createPacket(datagram, 60, buffers));
    }

    @Test
    public void truncatedPacketsAreRejected() {
        byte[] datagram = ipv6Udp();
        // shorter than the fixed IPv6 header, then cut inside the hop-by-hop header
        assertThrows(Ipv6ParseException.class, () -> factory.createPacket(datagram, 39, buffers));
        assertThrows(Ipv6ParseException.class, () -> factory.createPacket(datagram, 44, buffers));
        assertThrows(Ipv6ParseException.class, () -> UdpPacketFactory.getInstance().parsePacket(datagram, 52, 48));

        byte[] syn = ipv4Syn();
        assertThrows(Ipv6ParseException.class, () -> factory.createPacket(syn, 19, buffers));
        // the data offset says 40 bytes of TCP header, 30 are there
        assertThrows(Ipv6ParseException.class, () -> PacketFactory.getInstance().parse(syn, 50, 20));
    }

    public static byte[] ipv4Pseudo(byte[] packet, int protocol) {
        return ByteBuffer.allocate(12).put(packet, 12, 8).put((byte) 0).put((byte) protocol)
                .putShort((short) (packet.length - 20)).array();
    }

    /** One's complement sum of the big-endian 16-bit words of each part, 0xFFFF when valid. */
    public static int onesComplementSum(byte[]... parts) {
        long sum = 0;
        for (byte[] part : parts) {
            for (int i = 0; i < part.length; i += 2) {
                sum += ((part[i] & 0xFF) << 8) | (i + 1 < part.length ? part[i + 1] & 0xFF : 0);
            }
        }
        while (sum > 0xFFFF) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }
}
