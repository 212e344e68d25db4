/*
 * A mutable IPv6 header model that the header caches pool for reuse. reset clears it, initialize
 * fills it from parsed fields and starts an empty extension-header chain, and setFragmentHeader
 * attaches fragment data. Addresses and shared header values live in IpPacket and are set through
 * setHeader.
 */
package ipv6.packet;

import vpn.ip.IpPacket;
import packet.PacketUtil;
import vpn.service.AddressConstants;

import java.net.InetAddress;

public class Ipv6Packet extends IpPacket {
    private byte explicitCongestionNotification;
    /**
     * Null after reset until initialize creates a new, empty chain.
     */
    private Ipv6HeaderLink headerChain;
    private byte trafficClass;
    private Ipv6FragmentHeader fragmentHeader;
    /**
     * Excludes the 40-byte fixed header; Ipv6Handler.setPacketLength stores total length minus 40.
     */
    private int payloadLength;
    private short hopLimit;
    private int flowLabel;

    public Ipv6Packet() {
        super(Ipv6Handler.getInstance());
        this.headerChain = null;
        this.fragmentHeader = null;
    }

    @Override
    public byte getVersion() {
        return 6;
    }

    /**
     * Clears header fields and sets both addresses to the broadcast constant. fragmentHeader is
     * cleared as well.
     */
    public void reset() {
        super.setHeader((byte) 0, 0, 0, AddressConstants.getInstance().broadcastAddress, AddressConstants.getInstance().broadcastAddress);
        this.headerChain = null;
        this.fragmentHeader = null;
        this.trafficClass = 0;
        this.explicitCongestionNotification = 0;
        this.flowLabel = 0;
        this.payloadLength = 0;
        this.hopLimit = 0;
    }

    public byte getTrafficClass() {
        return this.trafficClass;
    }

    /**
     * initialize stores the ECN in its second parameter, which is this field.
     */
    public byte getExplicitCongestionNotification() {
        return this.explicitCongestionNotification;
    }

    public int getFlowLabel() {
        return this.flowLabel;
    }

    public Ipv6FragmentHeader getFragmentHeader() {
        return this.fragmentHeader;
    }

    public Ipv6HeaderLink getHeaderChain() {
        return this.headerChain;
    }

    public short getHopLimit() {
        return this.hopLimit;
    }

    public int getPayloadLength() {
        return this.payloadLength;
    }

    public void initialize(byte trafficClass, byte explicitCongestionNotification, int flowLabel, int payloadLength, short hopLimit, InetAddress sourceAddress, InetAddress destinationAddress) {
        PacketUtil.getInstance();
        PacketUtil.getInstance();
        PacketUtil.getInstance();
        // Passes -128 for the three base values, unlike the zeros that reset uses.
        super.setHeader((byte) -128, -128, -128, sourceAddress, destinationAddress);
        // A new chain on each initialize keeps a reused packet from keeping earlier extension
        // headers.
        this.headerChain = new Ipv6HeaderLink();
        this.trafficClass = trafficClass;
        this.explicitCongestionNotification = explicitCongestionNotification;
        this.flowLabel = flowLabel;
        this.payloadLength = payloadLength;
        // initialize leaves fragmentHeader untouched; only reset and setFragmentHeader change it.
        this.hopLimit = hopLimit;
    }

    /**
     * Package-private, so only code in this package can attach fragment data.
     */
    void setFragmentHeader(Ipv6FragmentHeader ipv6FragmentHeader) {
        this.fragmentHeader = ipv6FragmentHeader;
    }

    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }
}
