/*
 * A ListCache of Ipv6Packet objects. acquirePacket takes a pooled packet, with create building one
 * when needed, and resets it. release returns the packet to the pool.
 */
package ipv6.packet;

import nmp.util.ListCache;

public class Ipv6HeaderCache extends ListCache<Ipv6Packet> {
    private int allocatedCount;

    public Ipv6HeaderCache() {
        super("ARO:IPv6HeaderCache", 96);
        this.allocatedCount = 0;
    }

    public Ipv6HeaderCache(String name, int maxSize) {
        super(name, maxSize);
        this.allocatedCount = 0;
    }

    public Ipv6Packet acquirePacket(Object obj) {
        Ipv6Packet header = (Ipv6Packet) super.acquire(obj);
        // Clears the previous user's addresses, header chain and fragment data before the packet
        // is handed out.
        header.reset();
        return header;
    }

    @Override
    public Ipv6Packet create(Object obj) {
        return new Ipv6Packet();
    }

    public void release(Ipv6Packet header) {
        super.release(header);
    }
}
