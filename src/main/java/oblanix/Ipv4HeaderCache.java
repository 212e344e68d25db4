/*
 * ListCache of Ipv4Header with a default tag and a size of 96: obtain resets every header it hands
 * out, create builds fresh ones, and recycle returns headers through release.
 */
package oblanix;

import nmp.util.ListCache;

public class Ipv4HeaderCache extends ListCache<Ipv4Header> {
    private int size = 0;

    public Ipv4HeaderCache() {
        super("ARO:IPv4HeaderCache",96);
    }

    public Ipv4HeaderCache(String tag, int size) {
        super(tag,size);
    }

    public Ipv4Header obtain(Object param) {
        Ipv4Header acquiredObject = (Ipv4Header)super.acquire(param);
        acquiredObject.reset();
        return acquiredObject;
    }

    @Override
    public Ipv4Header create(Object object) {
        return new Ipv4Header();
    }

    public void recycle(Ipv4Header ipv4Header) {
        super.release(ipv4Header);
    }
}
