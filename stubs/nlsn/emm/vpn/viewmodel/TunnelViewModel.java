package nlsn.emm.vpn.viewmodel;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

import nlsn.emm.vpn.engine.EngineService;
import nlsn.emm.vpn.service.ContextService;
import nlsn.emm.vpn.utils.DnsVpnConst;

/**
 * Stand-in for the DNS-VPN engine's view model (see EngineService): turning the tunnel on or off
 * sets the engine's status and sends the DNS_VPN_CONNECTED or DNS_VPN_DISCONNECTED broadcast the
 * app listens for. No tunnel is built.
 */
public class TunnelViewModel extends ViewModel {

    public void turnOn(Boolean on) {
        turnOn(on, false);
    }

    /** The second argument (a request from a push message) changes nothing here. */
    public void turnOn(Boolean on, boolean fromPush) {
        boolean active = Boolean.TRUE.equals(on);
        if (EngineService.INSTANCE.getTunnelStatus().getActive() != active) {
            EngineService.INSTANCE.setTunnelStatus(new EngineService.TunnelStatus(active));
            ContextService.INSTANCE.requireAppContext().sendBroadcast(new Intent(
                    active ? DnsVpnConst.Companion.getDNS_VPN_CONNECTED() : DnsVpnConst.Companion.getDNS_VPN_DISCONNECTED()));
        }
    }
}
