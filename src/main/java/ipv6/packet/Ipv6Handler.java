/*
 * Adapts the generic PacketParser hooks to IPv6 by casting to Ipv6Packet and delegating parsing,
 * address reads, protocol lookup and serialization to Ipv6PacketFactory. copyPacket fills packets
 * from the shared Ipv6CacheHolder cache and prepareForSend fills them from the calling thread's
 * cache. updateChecksum returns packets to the shared cache and finalizePacket to the thread
 * cache. A packet should go back to the cache it was copied from.
 */
package ipv6.packet;

import nmp.util.ThreadCache;

import vpn.ip.IpPacket;
import vpn.ip.PacketParser;

import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class Ipv6Handler extends PacketParser {
    private static final Ipv6Handler instance = new Ipv6Handler();
    private final String headerLengthMethod;
    private final String logTag;
    private final Ipv6PacketFactory packetFactory;
    /**
     * A sixteen-byte address that isValidPacket compares with each packet's source address.
     */
    public final byte[] localIpv6Bytes;

    public Ipv6Handler() {
        this.logTag = "ARO:IPv6Handler";
        this.packetFactory = Ipv6PacketFactory.getInstance();
        this.headerLengthMethod = "getIpHeaderLength";
        this.localIpv6Bytes = new byte[]{-3, 0, 0, 1, -3, 0, 0, 1, -3, 0, 0, 1, -3, 0, 0, 1};
    }

    public static Ipv6Handler getInstance() {
        return instance;
    }

    @Override
    public void setPacketFlag(IpPacket ipPacket, boolean flag) {
    }

    @Override
    public void setPacketLength(IpPacket ipPacket, int length) {
        Ipv6Packet ipv6Packet = (Ipv6Packet) ipPacket;
        // The IPv6 payload length excludes the fixed 40-byte header, so a total length of 1500
        // stores a payload length of 1460.
        ipv6Packet.setPayloadLength(length - 40);
    }

    @Override
    protected long hashAddressBytes(byte[] address, long hash) {
        int length = address.length;
        // Folds the address as four 4-byte big-endian chunks at offsets 0, 4, 8 and 12 into the
        // running hash: ((((hash*31+w0)*31+w1)*31+w2)*31+w3).
        return (((((((hash * 31) + this.byteHelper.readBigEndian(address, length, 0, 4)) * 31) + this.byteHelper.readBigEndian(address, length, 4, 4)) * 31) + this.byteHelper.readBigEndian(address, length, 8, 4)) * 31) + this.byteHelper.readBigEndian(address, length, 12, 4);
    }

    @Override
    public int writePayload(IpPacket ipPacket, byte[] buffer, int offset, int headerLength, int payloadLength) {
        // The checksum spans headerLength + payloadLength bytes. The destination address is passed
        // before the source.
        return this.byteHelper.computePacketChecksum(ipPacket, buffer, offset, headerLength + payloadLength, ipPacket.getDestinationAddress().getAddress(), ipPacket.getSourceAddress().getAddress());
    }

    @Override
    public IpPacket copyPacket(IpPacket ipPacket) {
        // Copies into the shared cache; the copy is released later through updateChecksum.
        return this.packetFactory.copyPacket((Ipv6Packet) ipPacket, Ipv6CacheHolder.getInstance().headerCache);
    }

    @Override
    public IpPacket prepareForSend(IpPacket ipPacket, ThreadCache.ThreadBuffers threadBuffers) {
        // Copies into the calling thread's cache; the copy is released later through
        // finalizePacket.
        return this.packetFactory.copyPacket((Ipv6Packet) ipPacket, threadBuffers.getIpv6HeaderCache());
    }

    @Override
    public IpPacket parsePacket(byte version, byte[] buffer, int length) {
        return this.packetFactory.parsePacket(buffer, length);
    }

    @Override
    public void writeHeader(IpPacket ipPacket, byte[] buffer, int offset) {
        byte[] header = this.packetFactory.toBytes((Ipv6Packet) ipPacket);
        // Copies getTotalLength() bytes of the serialized header, so buffer needs that much room
        // from offset.
        System.arraycopy(header, 0, buffer, offset, ipPacket.getTotalLength());
    }

    @Override
    public InetAddress parseAddress(int version, byte[] buffer, int ipv4Offset, int ipv6Offset) {
        // Only ipv6Offset is read; the version and ipv4Offset arguments are ignored.
        return this.packetFactory.readAddress(buffer, ipv6Offset);
    }

    @Override
    public int getHeaderLength(int version, byte[] buffer, IpPacket ipPacket) {
        if (ipPacket != null) {
            return ipPacket.getTotalLength();
        }
        // Without a parsed packet there is no length to report, so the call logs a debug entry
        // with a stack trace and returns -128.
        Log.d(this.logTag, this.headerLengthMethod, new Exception());
        return -128;
    }

    @Override
    public byte getVersion() {
        return 6;
    }

    @Override
    public byte getNextProtocol(int version, byte[] buffer, IpPacket ipPacket) {
        return this.packetFactory.getProtocol(buffer, ipPacket);
    }

    @Override
    public int getMinHeaderLength() {
        return 40;
    }

    @Override
    public String formatAddress(InetAddress inetAddress) {
        StringBuilder stringBuilder = ThreadCache.getInstance().getBuffers().builder;
        // Clears the thread's reused StringBuilder first, so text from an earlier call cannot leak
        // into this result.
        stringBuilder.delete(0, stringBuilder.length());
        // Appends '%' and the numeric scope id after the host address; the cast requires an
        // Inet6Address.
        return stringBuilder.append(inetAddress.getHostAddress()).append('%').append(((Inet6Address) inetAddress).getScopeId()).toString();
    }

    @Override
    public boolean isValidPacket(IpPacket ipPacket) {
        return this.byteHelper.arraysEqual(ipPacket.getSourceAddress().getAddress(), this.localIpv6Bytes);
    }

    @Override
    public void writeBuffer(ByteBuffer byteBuffer, int length) {
        // Writes a four-byte length, then three zero bytes, then the byte 6, for eight bytes in
        // all.
        byteBuffer.putInt(length);
        byteBuffer.putShort((short) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 6);
    }

    @Override
    public void updateChecksum(IpPacket ipPacket) {
        // No checksum is computed; the packet is only handed back to the shared cache for reuse.
        Ipv6CacheHolder.getInstance().headerCache.release((Ipv6Packet) ipPacket);
    }

    @Override
    public void finalizePacket(IpPacket ipPacket, ThreadCache.ThreadBuffers threadBuffers) {
        threadBuffers.getIpv6HeaderCache().release((Ipv6Packet) ipPacket);
    }

    @Override
    public void setIdentification(IpPacket ipPacket, int value) {
        Ipv6Packet ipv6Packet = (Ipv6Packet) ipPacket;
        // Packets without a fragment header have no identification field, so the value is dropped;
        // a negative int stays negative when widened to the long field.
        if (ipv6Packet.getFragmentHeader() != null) {
            ipv6Packet.getFragmentHeader().setIdentification(value);
        }
    }
}
