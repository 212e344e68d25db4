package vpn.service;

import android.net.VpnService;
import android.system.OsConstants;
import android.util.Log;

public class SocksIpv4BuilderHelper extends BuilderHelper {
    private final String tag = "VPN:SocksIPv4VpnBuilderHelper";
    protected final boolean ipv4Enabled = true;
    public final String trafficLabel = "IPv4 Traffic Enabled For VPN";

    @Override // vpn.service.BuilderHelper
    public boolean applyToBuilder(VpnService.Builder builder, RouteState rv, boolean[] trafficType) {
        // trafficType[0] gates IPv4. Unlike Ipv4BuilderHelper, only an address is added and no
        // route.
        if (!trafficType[0]) {
            return false;
        }
        Log.d(this.tag, "IPv4 Traffic Enabled For VPN");
        builder.allowFamily(OsConstants.AF_INET);
        builder.addAddress("26.26.26.1", 24);
        rv.trafficAllowed = false;
        rv.statusMessage = "IPv4 Traffic Enabled For VPN";
        return true;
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
