/*
 * A pool of Ipv6Packet objects shared across threads. acquirePacket takes the most recently pooled
 * packet under a private lock, or builds and counts a new one when the pool is empty.
 */
package ipv6.packet;

public class ConcurrentIpv6HeaderCache extends Ipv6HeaderCache {
    private final Object lock = new Object();

    public ConcurrentIpv6HeaderCache() {
        super("ARO:ConcurrentIPv6HeaderCache", 256);
    }

    @Override
    public Ipv6Packet acquirePacket(Object obj) {
        Ipv6Packet header;
        synchronized (this.lock) {
            int size = this.items.size();
            if (size > 0) {
                header = (Ipv6Packet) this.items.remove(size - 1);
            } else {
                header = null;
            }
            // Unlike the base acquirePacket, a reused packet is not reset here, so it still holds
            // its earlier field values until the caller reinitializes it.
            if (header == null) {
                header = new Ipv6Packet();
                this.createdCount++;
            }
        }
        return header;
    }
}
