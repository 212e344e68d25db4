package vpn.ip;

import nmp.util.ThreadCache;

import vpn.packet.PacketUtil;
import vpn.service.AddressConstants;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Version-specific header access; subclasses supply offsets, lengths and address parsing.
 */
public abstract class PacketParser {

    protected final AddressConstants sessionRegistry;
    protected final PacketUtil byteHelper;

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

    public InetAddress readV6Address(byte ipVersion, byte[] packetData, int headerLength) {
        return readV6AddressAt(ipVersion, packetData, headerLength, 0);
    }

    private InetAddress readV6AddressAt(byte ipv6, byte[] packet, int base, int offset) {
        return parseAddress(ipv6, packet, 16 + offset, 24 + offset);
    }

    public int computeChecksum(byte ipVersion, byte[] packetData, int base, IpPacket parsedPacket) {
        return this.byteHelper.readDestPort(packetData, base, getHeaderLength(ipVersion, packetData, parsedPacket));
    }

    public abstract InetAddress parseAddress(int ipVersion, byte[] packetData, int srcStart, int dstStart);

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

    public InetAddress readV4Address(byte ipVersion, byte[] packetData, int headerLength) {
        return readV4AddressAt(ipVersion, packetData, headerLength, 0);
    }

    private InetAddress readV4AddressAt(byte ipVersion, byte[] packetData, int headerLength, int offset) {
        return parseAddress(ipVersion, packetData, 12 + offset, 8 + offset);
    }

    public int getPayloadLength(byte ipVersion, byte[] packetData, int srcPort, IpPacket parsedPacket) {
        return this.byteHelper.readShortAtOffset(packetData, srcPort, getHeaderLength(ipVersion, packetData, parsedPacket));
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

    public abstract void setPayloadLength(IpPacket parsedPacket, int length);
}
