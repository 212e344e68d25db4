package vpn.service;

import app.events2.LocalVpnEventFactory;
import app.network.DefaultTunnelController;
import app.network.TunnelController;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Process-wide holder of the objects the VPN side shares; the header caches are built through it.
 */
public class ContextHolder {
    private static final ContextHolder INSTANCE = new ContextHolder();

    /**
     * The session workers' pool; LocalVpnService creates it in onCreate.
     */
    public ThreadPoolExecutor executor;
    /**
     * Without a controller startVpn reports "EMM is not ready" and the VPN never starts.
     */
    public TunnelController emmController = new DefaultTunnelController();
    public VpnListener defaultListener = new NoOpVpnListener();
    /**
     * The {IPv4, IPv6} flags used while the network state is unknown.
     */
    public boolean[] defaultNetworks = new boolean[]{true, false};
    /**
     * Records the service's events (interface not established, revoked, unbound) as VPN events.
     */
    public SessionFactory sessionFactory = new LocalVpnEventFactory();

    public static ContextHolder getInstance() {
        return INSTANCE;
    }
}
