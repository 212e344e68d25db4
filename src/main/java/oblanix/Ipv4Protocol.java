/*
 * IPv4 PacketParser singleton that delegates header reading and writing to Ipv4PacketFactory,
 * checksums and byte work to byteHelper, and pools header copies. copyPacket draws from the shared
 * HeaderCacheHolder cache and updateChecksum returns headers to it. prepareForSend draws from the
 * calling thread's cache and finalizePacket returns headers there, so each copy goes back through
 * the method matching the one that made it.
 */
package oblanix;

import nmp.util.ThreadCache;

import vpn.ip.IpPacket;
import vpn.ip.PacketParser;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class Ipv4Protocol extends PacketParser {
    private static final Ipv4Protocol instance = new Ipv4Protocol();
    private final Ipv4PacketFactory factory = Ipv4PacketFactory.getInstance();

    public static Ipv4Protocol getInstance() {
        return instance;
    }

    @Override
    public void setPacketFlag(IpPacket packet, boolean flag) {
        ((Ipv4Header)packet).setMayFragment(flag);
    }

    @Override
    public void setPacketLength(IpPacket packet, int length) {
        ((Ipv4Header)packet).setLength(length);
    }

    @Override
    protected long hashAddressBytes(byte[] address, long hash) {
        int l = address.length;
        return (hash * 31) + byteHelper.readBigEndian(address, l,0, 4);
    }

    @Override
    public void onBytesRead(byte[] buffer, int max,int read) {
        // header checksum lives in bytes 10 and 11 and is zeroed before computing it
        buffer[10] = buffer[11] = 0;
        int checksum = byteHelper.checksum(buffer, max,0, read);
        // Stored high byte first: a checksum of 0xB1E6 puts 0xB1 in byte 10 and 0xE6 in byte 11.
        buffer[10] = (byte)((checksum >> 8) & 0xFF);
        buffer[11] = (byte)(checksum & 0xFF);
    }

    @Override
    public int writePayload(IpPacket packet, byte[] buffer, int offset, int headerLength, int payloadLength) {
        return byteHelper.transportChecksum(buffer, offset,headerLength + payloadLength ,packet.getDestinationAddress(), packet.getSourceAddress());
    }

    @Override
    public IpPacket copyPacket(IpPacket packet) {
        return factory.copyHeader((Ipv4Header)packet, HeaderCacheHolder.getInstance().cache);
    }

    @Override
    public IpPacket prepareForSend(IpPacket packet, ThreadCache.ThreadBuffers buffers) {
       return factory.copyHeader((Ipv4Header)packet,buffers.getIpv4HeaderCache());
    }

    @Override
    public IpPacket parsePacket(byte version, byte[] buffer, int offset) {
        return null;
    }

    @Override
    public void writeHeader(IpPacket packet, byte[] buffer, int offset) {
        factory.writeHeader((Ipv4Header)packet, buffer,offset);
    }

    @Override
    public InetAddress parseAddress(int version, byte[] buffer, int ipv4Offset, int ipv6Offset) {
        return factory.readAddress(buffer,ipv4Offset);
    }

    @Override
    public int getHeaderLength(int version, byte[] buffer, IpPacket packet) {
        return Ipv4PacketFactory.getInstance().readHeaderLength(buffer);
    }

    @Override
    public byte getVersion() {
        return 4;
    }

    @Override
    public byte getNextProtocol(int version, byte[] buffer, IpPacket packet) {
        return Ipv4PacketFactory.getInstance().readProtocol(buffer);
    }

    @Override
    public int getMinHeaderLength() {
        return 12;
    }

    @Override
    public String formatAddress(InetAddress address) {
        // This is a reference comparison: only the exact local address object takes this shortcut,
        // while an equal address held in another object is formatted by the loop.
        if (address==sessionRegistry.localIpv4Address) return "10.1.10.1";

        // The thread's shared builder is cleared before use, and the returned String does not
        // depend on it afterwards.
        StringBuilder builder = ThreadCache.getInstance().getBuffers().builder;
        byte[] buffer = address.getAddress();
        int last = buffer.length - 1;
        builder.delete(0,builder.length());

        for (int a = 0; a < last; a++) {
            // Masking with 0xFF prints bytes as unsigned, so the byte -64 appears as 192.
            builder.append(buffer[a] & 0xFF);
            builder.append('.');
        }

        return builder.append(buffer[last] & 0xFF).toString();
    }

    @Override
    public boolean isValidPacket(IpPacket packet) {
        // Accepts a packet only when its source address bytes equal the local IPv4 bytes from
        // sessionRegistry.
        return byteHelper.arraysEqual(packet.getSourceAddress().getAddress(), sessionRegistry.localIpv4Bytes);
    }

    @Override
    public boolean matchesAddresses(InetAddress address, byte[][] addresses) {
        // Only the first entry of addresses is compared.
        return byteHelper.arraysEqual(address.getAddress(), addresses[0]);
    }

    @Override
    public void writeBuffer(ByteBuffer buffer, int length) {
        // Writes a zero byte, the protocol value 6 that ProtocolTypes calls tcp, and then the
        // length as two bytes; the cast keeps only the low 16 bits, so 65536 is written as 0.
        buffer.put((byte)0);
        buffer.put((byte)6);
        buffer.putShort((short)length);
    }

    @Override
    public void updateChecksum(IpPacket packet) {
        // Computes no checksum; it only hands the header back to the shared cache that copyPacket
        // draws from.
        HeaderCacheHolder.getInstance().cache.recycle((Ipv4Header)packet);
    }

    @Override
    public void finalizePacket(IpPacket packet, ThreadCache.ThreadBuffers buffers) {
         // Returns a header obtained through prepareForSend to the same per-thread cache.
         buffers.getIpv4HeaderCache().recycle((Ipv4Header)packet);
    }

    @Override
    public void setIdentification(IpPacket packet, int value) {
        ((Ipv4Header)packet).setIdentification(value);
    }

}
