package proxy;

import java.net.InetAddress;

/**
 * The HTTP proxy address the VPN last learned; null when there is none.
 */
public class ProxyRegistry {
    private static final ProxyRegistry INSTANCE = new ProxyRegistry();
    private volatile InetAddress proxy;

    public static ProxyRegistry getInstance() {
        return INSTANCE;
    }

    public void update(InetAddress proxy) {
        this.proxy = proxy;
    }
}
