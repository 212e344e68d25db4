/*
 * Contract for per-address-family helpers that configure a VpnService.Builder or a RouteState and
 * report whether they acted.
 */
package vpn.service;

import android.net.VpnService;

public abstract class BuilderHelper {
    public abstract boolean applyToBuilder(VpnService.Builder builder, RouteState routeState, boolean[] trafficType);

    public abstract boolean applyToState(RouteState routeState, boolean[] trafficType);
}
