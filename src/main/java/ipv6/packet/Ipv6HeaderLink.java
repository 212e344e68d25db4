/*
 * One link in a singly linked chain of extension headers; next is null at the chain's end, and
 * hasNext reports whether another header follows.
 */
package ipv6.packet;

public class Ipv6HeaderLink {
    private Ipv6TypedHeader next;

    public Ipv6HeaderLink() {
        this.next = null;
    }

    public Ipv6TypedHeader getNext() {
        return this.next;
    }

    public boolean hasNext() {
        return this.next != null;
    }

    public void setNext(Ipv6TypedHeader header) {
        this.next = header;
    }
}
