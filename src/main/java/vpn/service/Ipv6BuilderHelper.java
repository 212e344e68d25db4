package vpn.service;

import android.net.VpnService;
import android.system.OsConstants;
import android.util.Log;

public class Ipv6BuilderHelper extends BuilderHelper {
    private final String tag = "VPN:IPv6VpnBuilderHelper";
    private final AddressConstants addressConstants = AddressConstants.getInstance();

    @Override // vpn.service.BuilderHelper
    public boolean applyToBuilder(VpnService.Builder builder, RouteState rv, boolean[] trafficType) {
        if (!trafficType[1]) {
            return false;
        }
        Log.d(this.tag, "IPv6 Traffic Enabled For VPN");
        builder.allowFamily(OsConstants.AF_INET6);
        // The one address fd00:1:fd00:1:fd00:1:fd00:1, the source the IPv6 replies are checked for.
        builder.addAddress(this.addressConstants.localIpv6, 128);
        builder.addRoute(this.addressConstants.anyIpv6, 0);
        rv.trafficAllowed = true;
        rv.statusMessage = "IPv6 Traffic Enabled For VPN";
        return true;
    }

    @Override // vpn.service.BuilderHelper
    public boolean applyToState(RouteState state, boolean[] trafficType) {
        if (!trafficType[1]) {
            return false;
        }
        state.failureReason = "IPv6 Traffic Enabled For VPN";
        return true;
    }
}
