package vpn.ip;

import nmp.util.ThreadCache;

import packet.PacketUtil;
import vpn.service.AddressConstants;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Version-specific header access; subclasses supply offsets, lengths and address parsing.
 */
public abstract class PacketParser {

    protected final AddressConstants sessionRegistry;
    protected final PacketUtil byteHelper;
    private final AtomicInteger replyId = new AtomicInteger();

    public PacketParser() {
        this.sessionRegistry = AddressConstants.getInstance();
        this.byteHelper = PacketUtil.getInstance();
    }

    public abstract void setPacketFlag(IpPacket packet, boolean isPcapPacket);

    public abstract void setPacketLength(IpPacket packet, int length);

    protected abstract long hashAddressBytes(byte[] address, long hash);

    /**
     * Hook that does nothing here; subclasses may override it.
     */
    public void onBytesRead(byte[] byteBuffer, int offset, int bytesRead) {
    }

    public abstract int writePayload(IpPacket parsedPacket, byte[] packet, int headerOffset, int dataOffset, int readBytes);

    public abstract IpPacket copyPacket(IpPacket base);

    public abstract IpPacket prepareForSend(IpPacket base, ThreadCache.ThreadBuffers buffers);

    public abstract IpPacket parsePacket(byte ipVersion, byte[] packetData, int length);

    public abstract void writeHeader(IpPacket sendPacket, byte[] destination, int offset);

    public InetAddress readDestinationAddress(byte ipVersion, byte[] packetData, int length) {
        return readDestinationAddressAt(ipVersion, packetData, length, 0);
    }

    private InetAddress readDestinationAddressAt(byte ipVersion, byte[] packetData, int length, int offset) {
        return parseAddress(ipVersion, packetData, 16 + offset, 24 + offset);
    }

    public int readDestinationPort(byte ipVersion, byte[] packetData, int length, IpPacket parsedPacket) {
        return this.byteHelper.readDestPort(packetData, length, getHeaderLength(ipVersion, packetData, parsedPacket));
    }

    public abstract InetAddress parseAddress(int ipVersion, byte[] packetData, int ipv4Offset, int ipv6Offset);

    public abstract int getHeaderLength(int ipVersion, byte[] packetData, IpPacket parsedPacket);

    public abstract byte getVersion();

    public abstract byte getNextProtocol(int ipVersion, byte[] packetData, IpPacket parsedPacket);

    /**
     * Hash in the 31-multiplier style with seed 527 (17*31). Version, source bytes, maskCodeVal,
     * destination bytes and protocol are folded in that order; overflow wraps silently. Example:
     * ipVersion 4 seeds the source hash with 531. Swapping source and destination gives a
     * different key.
     */
    public long computeSessionKey(int ipVersion, InetAddress sourceAddr, int maskCodeVal, InetAddress destAddr, int protocol) {
        long num = hashAddressBytes(sourceAddr.getAddress(), 527L + ipVersion) * 31L + maskCodeVal;
        return hashAddressBytes(destAddr.getAddress(), num) * 31L + protocol;
    }

    public InetAddress readSourceAddress(byte ipVersion, byte[] packetData, int length) {
        return readSourceAddressAt(ipVersion, packetData, length, 0);
    }

    private InetAddress readSourceAddressAt(byte ipVersion, byte[] packetData, int length, int offset) {
        return parseAddress(ipVersion, packetData, 12 + offset, 8 + offset);
    }

    public int readSourcePort(byte ipVersion, byte[] packetData, int length, IpPacket parsedPacket) {
        return this.byteHelper.readShortAtOffset(packetData, length, getHeaderLength(ipVersion, packetData, parsedPacket));
    }

    public abstract int getMinHeaderLength();

    public abstract String formatAddress(InetAddress inetAddress);

    public abstract boolean isValidPacket(IpPacket parsedPacket);

    /**
     * Matches nothing here; subclasses may override it.
     */
    public boolean matchesAddresses(InetAddress addr, byte[][] addresses) {
        return false;
    }

    public abstract void writeBuffer(ByteBuffer packetBuffer, int packetLength);

    public abstract void updateChecksum(IpPacket parsedPacket);

    public abstract void finalizePacket(IpPacket parsedPacket, ThreadCache.ThreadBuffers buffers);

    public abstract void setIdentification(IpPacket parsedPacket, int identification);

    /**
     * Completes a reply to packet in out, where the transport header (checksum field zero) and
     * payload already follow an IP header as long as packet's: writes the IP header of a copy of
     * packet with the addresses swapped, the header checksum where the version has one, and the
     * transport checksum at checksumOffset within the transport header.
     */
    public void writeReply(IpPacket packet, byte[] out, int transportHeaderLength, int payloadLength, int checksumOffset, ThreadCache.ThreadBuffers buffers) {
        IpPacket reply = prepareForSend(packet, buffers);
        reply.setSourceAddress(packet.getDestinationAddress());
        reply.setDestinationAddress(packet.getSourceAddress());
        int headerLength = reply.getTotalLength();
        int totalLength = headerLength + transportHeaderLength + payloadLength;
        setPacketLength(reply, totalLength);
        setIdentification(reply, replyId.incrementAndGet());
        setPacketFlag(reply, true);
        writeHeader(reply, out, 0);
        onBytesRead(out, totalLength, headerLength);
        int checksum = writePayload(reply, out, headerLength, transportHeaderLength, payloadLength);
        // A computed 0 goes out as 0xFFFF, the same sum, because 0 tells UDP there is no checksum.
        byteHelper.writeInt(checksum == 0 ? 0xFFFF : checksum, out, headerLength + checksumOffset, 2);
        finalizePacket(reply, buffers);
    }
}
