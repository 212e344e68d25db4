/*
 * A singleton that returns a fresh, unshared Ipv6HeaderCache, with the default 96 setting, on each
 * newHeaderCache call.
 */
package ipv6.packet;

import vpn.service.ContextHolder;

public class Ipv6HeaderCacheFactory {
    private static final Ipv6HeaderCacheFactory instance = new Ipv6HeaderCacheFactory();

    private Ipv6HeaderCacheFactory() {
    }

    public static Ipv6HeaderCacheFactory getInstance() {
        return instance;
    }

    public Ipv6HeaderCache newHeaderCache() {
        ContextHolder.getInstance();
        return new Ipv6HeaderCache();
    }
}
