/*
 * Configures the VPN builder for IPv4 when the first traffic flag is set: the builder gets one
 * host address and a default route, and the RouteState records the status text.
 */
package vpn.service;

import android.net.VpnService;
import android.system.OsConstants;
import android.util.Log;

public class Ipv4BuilderHelper extends BuilderHelper {
    private final String tag = "VPN:IPv4VpnBuilderHelper";
    private final AddressConstants addressConstants = AddressConstants.getInstance();
    protected final boolean ipv4Enabled = true;
    public final String trafficLabel = "IPv4 Traffic Enabled For VPN";


    @Override // vpn.service.BuilderHelper
    public boolean applyToBuilder(VpnService.Builder builder, RouteState rv, boolean[] trafficType) {
        // trafficType[0] is the IPv4 flag, so the array needs at least one element; when it is
        // false, nothing is changed and false is returned.
        if (trafficType[0]) {
            Log.d(this.tag, "IPv4 Traffic Enabled For VPN");
            Log.d(this.tag, "IPv4 Traffic Enabled For VPN");
            builder.allowFamily(OsConstants.AF_INET);
            builder.addAddress(this.addressConstants.localIpv4, 32);
            builder.addRoute(this.addressConstants.anyIpv4, 0);
            rv.trafficAllowed = false;
            rv.statusMessage = "IPv4 Traffic Enabled For VPN";
            return true;
        }
        return false;
    }

    @Override // vpn.service.BuilderHelper
    public boolean applyToState(RouteState state, boolean[] trafficType) {
        if (!trafficType[0]) {
            return false;
        }
        state.failureReason = "IPv4 Traffic Enabled For VPN";
        return true;
    }
}
