/*
 * A header-chain link that also carries a next-header type, fixed at construction.
 */
package ipv6.packet;

public class Ipv6TypedHeader extends Ipv6HeaderLink {
    private short type;

    Ipv6TypedHeader(short s) {
        this.type = s;
    }

    public short getType() {
        return this.type;
    }
}
