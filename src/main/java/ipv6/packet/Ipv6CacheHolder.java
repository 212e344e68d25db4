/*
 * Holds one process-wide ConcurrentIpv6HeaderCache, built eagerly at class load. Ipv6Handler
 * copies packets into it and returns them to it.
 */
package ipv6.packet;

import vpn.service.ContextHolder;

public class Ipv6CacheHolder {
    private static final Ipv6CacheHolder instance = new Ipv6CacheHolder();
    public final Ipv6HeaderCache headerCache;

    private Ipv6CacheHolder() {
        ContextHolder.getInstance();
        this.headerCache = new ConcurrentIpv6HeaderCache();
    }

    public static Ipv6CacheHolder getInstance() {
        return instance;
    }
}
