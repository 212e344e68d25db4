/*
 * Abstract base for tunnel controllers: subclasses start with a VpnService.Builder and network
 * state, stop with a context, and report state changes to a VpnChangeListener.
 */
package app.network;

import android.content.Context;
import android.net.VpnService;

import network.monitor.NetworkState;

public abstract class TunnelController {
    protected boolean started;

    public abstract void start(Context context, VpnService.Builder builder, NetworkState networkState);

    public abstract void stop(Context context);

    public abstract void onStateChanged(Context context, VpnChangeListener listener);
}
