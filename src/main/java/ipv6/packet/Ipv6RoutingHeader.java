/*
 * Holds the fields of one parsed IPv6 routing extension header as a link in a packet's header
 * chain, typed with the factory's routing code 43.
 */
package ipv6.packet;

public class Ipv6RoutingHeader extends Ipv6TypedHeader {

    /**
     * Counts 8-byte units beyond the first 8 bytes, so the header spans headerExtLength * 8 + 8
     * bytes.
     */
    private short headerExtLength; // 8 bit - 1 byte
    private short routingType;
    private short segmentsLeft;
    private byte[] reservedBytes; // Only 4 byte
    private byte[] routingData;

    /**
     * Stores the given arrays by reference, so a header built from another one's getters shares
     * that header's reserved and routing data.
     */
    Ipv6RoutingHeader(short headerExtLength, short routingType, short segmentsLeft, byte[] reservedBytes,
                      byte[] routingData) {
        super(Ipv6PacketFactory.getInstance().routingCode);

        this.headerExtLength = headerExtLength;
        this.routingType = routingType;
        this.segmentsLeft = segmentsLeft;
        this.reservedBytes = reservedBytes;
        this.routingData = routingData;
    }

    public byte[] getReservedBytes() {
        return reservedBytes;
    }

    public byte[] getRoutingData() {
        return routingData;
    }

    public short getHeaderExtLength() {
        return headerExtLength;
    }

    public short getRoutingType() {
        return routingType;
    }

    public short getSegmentsLeft() {
        return segmentsLeft;
    }
}
