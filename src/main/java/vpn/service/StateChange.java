/*
 * Immutable record of one VPN state transition with its status and message; the two-argument
 * constructor fills the status with VpnStatus.INTERNAL.
 */
package vpn.service;

public class StateChange {
    public final VpnInterface.VpnState state;
    public final VpnInterface.VpnStatus status;
    public final String message;

    public StateChange(VpnInterface.VpnState state, String message) {
        this(state, VpnInterface.VpnStatus.INTERNAL, message);
    }

    public StateChange(VpnInterface.VpnState state, VpnInterface.VpnStatus status, String message) {
        this.state = state;
        this.status = status;
        this.message = message;
    }
}
