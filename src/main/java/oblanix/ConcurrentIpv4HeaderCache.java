/*
 * Pools Ipv4Header objects across threads: obtain pops the last stored header under a private
 * lock, or creates and counts a new one, and does not call reset.
 */
package oblanix;

public class ConcurrentIpv4HeaderCache extends Ipv4HeaderCache {
    private final Object lock = new Object();

    public ConcurrentIpv4HeaderCache() {
        super("ARO:ConcurrentIPv4HeaderCache",256);
    }

    @Override
    public Ipv4Header obtain(Object object) {
        Ipv4Header obj = null;
        synchronized (lock) {
            int size = items.size();
            obj = size > 0 ? (Ipv4Header) items.remove(size-1) : null;
            if (obj == null) {
                obj = new Ipv4Header();
                ++createdCount;
            }
        }
        return obj;
    }
}
