/*
 * A VpnListener that keeps every default hook, so it reacts to nothing.
 */
package vpn.service;

public class NoOpVpnListener extends VpnListener {
    public NoOpVpnListener() {
        super();
    }
}
