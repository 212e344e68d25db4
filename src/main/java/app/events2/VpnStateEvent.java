package app.events2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.monitor.NetworkState;
import vpn.service.VpnInterface;

/**
 * A change of the VPN's state as the app sees it: up or down, and who brought it about. When
 * another app did, its package goes in the external reasons.
 */
public class VpnStateEvent extends LocalVpnEvent {
    private final boolean connected;
    private final VpnInterface.VpnStatus origin;
    private final String vpn;

    /** name: the VPN's, or a description of the network it ran on. */
    public VpnStateEvent(boolean connected, VpnInterface.VpnStatus origin, String name) {
        super(origin.isExternal() ? new JSONArray().put(origin.getDetail()) : new JSONArray());
        this.connected = connected;
        this.origin = origin;
        this.vpn = name;
    }

    public VpnStateEvent(boolean connected, VpnInterface.VpnStatus origin, NetworkState networkState) {
        this(connected, origin, networkState.describeTo(new StringBuilder()));
    }

    public boolean isExternal() {
        return origin.isExternal();
    }

    @Override
    public void addReasons(JSONObject json) throws JSONException {
        super.addReasons(json);
        json.getJSONObject(ValueKey.REASONS).put("connected", connected).put("vpn", vpn);
    }
}
