/*
 * Data for the fragment extension header: a typed header with type 44 carrying the fragment
 * offset, the more-fragments flag and the identification.
 */
package ipv6.packet;

public class Ipv6FragmentHeader extends Ipv6TypedHeader {
    private short fragmentOffset;
    private long identification;
    private boolean moreFragments;

    Ipv6FragmentHeader(short offset, boolean more, long identification) {
        // 44 is the IPv6 Next Header value for a fragment header, so getType on this link reports
        // a fragment header.
        super((short) 44);
        Ipv6PacketFactory.getInstance();
        this.fragmentOffset = offset;
        this.moreFragments = more;
        this.identification = identification;
    }

    public boolean isMoreFragments() {
        return this.moreFragments;
    }

    public long getIdentification() {
        return this.identification;
    }

    public short getFragmentOffset() {
        return this.fragmentOffset;
    }

    /**
     * Ipv6Handler.setIdentification writes an int into this field.
     */
    public void setIdentification(long j) {
        this.identification = j;
    }
}
