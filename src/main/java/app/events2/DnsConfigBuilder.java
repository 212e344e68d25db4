package app.events2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.monitor.NetworkState;

/**
 * The NETWORK_INFO of a network event: what the network offers the local VPN.
 */
public class DnsConfigBuilder {
    private static final DnsConfigBuilder INSTANCE = new DnsConfigBuilder();

    public static DnsConfigBuilder getInstance() {
        return INSTANCE;
    }

    /**
     * Each flag pair is [IPv4, IPv6]. The state's description is written to msg, which is
     * cleared first.
     */
    public JSONObject buildVpnConfigJson(Context context, NetworkState state, StringBuilder msg) throws JSONException {
        state.describeTo(msg);
        return new JSONObject()
                .put("name", state.networkName)
                .put("type_name", state.typeName)
                .put("vpn_allowed", pair(state.primaryFlags))
                .put("ip", pair(state.secondaryFlags))
                .put("default_route", pair(state.tertiaryFlags))
                .put("dns", pair(state.quaternaryFlags))
                .put("connected", state.isConnected());
    }

    private static JSONArray pair(boolean[] flags) {
        return new JSONArray().put(flags[0]).put(flags[1]);
    }
}
