/*
 * The IPv6 counterpart is keyed on trafficType[1], so the array needs at least two elements. When
 * the flag is set, it allows IPv6, adds one interface address, records its status in the
 * RouteState and sets trafficAllowed to true.
 */
package vpn.service;

import android.net.VpnService;
import android.system.OsConstants;
import android.util.Log;

public class SocksIpv6BuilderHelper extends BuilderHelper {
    private final String tag = "VPN:SocksIPv6VpnBuilderHelper";
    protected final boolean ipv6Enabled = true;
    public final String trafficLabel = "IPv6 Traffic Enabled For VPN";

    @Override // vpn.service.BuilderHelper
    public boolean applyToBuilder(VpnService.Builder builder, RouteState rv, boolean[] trafficType) {
        if (!trafficType[1]) {
            return false;
        }
        Log.d(this.tag, "IPv6 Traffic Enabled For VPN");
        builder.allowFamily(OsConstants.AF_INET6);
        // A /126 prefix covers four addresses, fdfe:dcba:9876:: through fdfe:dcba:9876::3, and the
        // interface takes ::1.
        builder.addAddress("fdfe:dcba:9876::1", 126);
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
