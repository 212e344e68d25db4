/*
 * Eagerly built singleton that owns one ConcurrentIpv4HeaderCache shared by all callers; class
 * initialization fails if ContextHolder has no instance at that moment.
 */
package oblanix;

import vpn.service.ContextHolder;

import java.util.Objects;

public class HeaderCacheHolder {
    private static final HeaderCacheHolder instance = new HeaderCacheHolder();
    public final Ipv4HeaderCache cache;

    private HeaderCacheHolder() {
        Objects.requireNonNull(ContextHolder.getInstance());
        cache = new ConcurrentIpv4HeaderCache();
    }

    public static HeaderCacheHolder getInstance() {
        return instance;
    }
}
