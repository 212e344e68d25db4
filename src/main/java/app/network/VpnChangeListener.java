package app.network;

/**
 * Told by a TunnelController when the tunnel has to be rebuilt.
 */
public interface VpnChangeListener {
    void onChange();
}
