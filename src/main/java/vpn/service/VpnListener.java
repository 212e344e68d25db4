/*
 * Base for VPN event callbacks: every hook is a no-op and the getters return null or false, so
 * subclasses override only what they need.
 */
package vpn.service;

import network.monitor.NetworkState;

public abstract class VpnListener {
    public Class getServiceClass() {
        return null;
    }

    public String getLabel() {
        return null;
    }

    public boolean isActive() {
        return false;
    }

    public void onRequest(NetworkState networkState) {
    }

    public void onConnectionChanged(boolean connected) {
    }

    public void onStateChanged(VpnInterface.VpnState state, VpnInterface.VpnStatus status, String message) {
    }

    public void onError(NetworkState networkState) {
    }
}
