/*
 * Singleton whose createCache checks that ContextHolder has an instance, throwing
 * NullPointerException otherwise, and returns a new, unshared default Ipv4HeaderCache on each
 * call.
 */
package oblanix;

import vpn.service.ContextHolder;

import java.util.Objects;

public class HeaderCacheFactory {
    private static final HeaderCacheFactory instance = new HeaderCacheFactory();

    private HeaderCacheFactory() {
    }

    public static HeaderCacheFactory getInstance() {
        return instance;
    }

    public Ipv4HeaderCache createCache() {
        Objects.requireNonNull(ContextHolder.getInstance());
        return new Ipv4HeaderCache();
    }
}
