package nlsn.emm.vpn.engine;

/**
 * Stand-in for the DNS-VPN engine, which the tree does not hold: it keeps only the tunnel status
 * that TunnelViewModel sets, in the shape the Java callers read from the engine's Kotlin object.
 */
public final class EngineService {
    public static final EngineService INSTANCE = new EngineService();
    private volatile TunnelStatus tunnelStatus = new TunnelStatus(false);

    private EngineService() {
    }

    public TunnelStatus getTunnelStatus() {
        return tunnelStatus;
    }

    public void setTunnelStatus(TunnelStatus tunnelStatus) {
        this.tunnelStatus = tunnelStatus;
    }

    public static final class TunnelStatus {
        private final boolean active;

        public TunnelStatus(boolean active) {
            this.active = active;
        }

        public boolean getActive() {
            return active;
        }
    }
}
