package vpn.ip;

import java.net.InetAddress;

/**
 * Header fields of one packet, plus the parser passed at construction, which cannot change.
 */
public abstract class IpPacket {

    public final PacketParser parser;
    protected byte protocol;
    protected int headerLength;
    protected int totalLength;
    InetAddress sourceAddress;
    InetAddress destinationAddress;

    public IpPacket(PacketParser parser) {
        this.parser = parser;
    }

    public void appendDescription(StringBuilder builder) {

    }

    public InetAddress getDestinationAddress() {
        return this.destinationAddress;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public abstract byte getVersion();

    public byte getProtocol() {
        return protocol;
    }

    public InetAddress getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Overwrites all five header fields at once; the address references are stored as given.
     */
    public void setHeader(byte protocol, int headerLength, int totalLength, InetAddress sourceAddress, InetAddress destAddress) {
        this.headerLength = headerLength;
        this.totalLength = totalLength;
        this.protocol = protocol;
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destAddress;
    }

    public void setDestinationAddress(InetAddress destAddress) {
        this.destinationAddress = destAddress;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public void setSourceAddress(InetAddress sourceAddress) {
        this.sourceAddress = sourceAddress;
    }
}
