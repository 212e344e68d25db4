package app.network;

import android.content.Context;
import android.net.VpnService;

import network.monitor.NetworkState;

/**
 * The controller the VPN starts with: it restricts the tunnel to no apps, so every app's traffic
 * goes through it and no app change ever asks for a rebuild.
 */
public class DefaultTunnelController extends TunnelController {

    @Override
    public void start(Context context, VpnService.Builder builder, NetworkState networkState) {
        started = true;
    }

    @Override
    public void stop(Context context) {
        started = false;
    }

    @Override
    public void onStateChanged(Context context, VpnChangeListener listener) {
    }
}
