/*
 * Listens to a NetworkStateController. When it reports onClosed, the listener quietly reconnects
 * the VPN, if the stored VPN type is the legacy one and that VPN is enabled, and then stops
 * monitoring. enableAutoConnect creates a single controller lazily, adds this object as its
 * listener, and starts monitoring on every call. The other listener callbacks do nothing.
 */
package app.meter;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.FileUtility;

import java.net.InetAddress;

import network.monitor.NetworkListener;
import network.monitor.NetworkState;
import network.monitor.NetworkStateController;
import nlsn.emm.vpn.service.ContextService;

/**
 * The type Auto connect vpn when network available.
 */
public class VpnAutoConnect implements NetworkListener {
    private final String tag = "NMS:QuietlyConnectVpnWhenNetworkAvailable";
    private final String keyEnable = "enable";
    private final String msgVpnWasNull = "onNetworkAvailable - vpn: was null";
    private final String msgOnNetworkAvailable = "onNetworkAvailable";
    private final String msgConnectQuietly = "onNetworkAvailable - vpn: connect quietly";
    /**
     * Created by the first enableAutoConnect; onClosed dereferences it.
     */
    private NetworkStateController vpn;

    /**
     * Instantiates a new Auto connect vpn when network available.
     */
    public VpnAutoConnect() {
    }

    @Override
    public void onAddress(InetAddress address) {

    }

    @Override
    public void onClosed() {
        // The preference defaults to LegacyVPN, so a missing value takes the reconnect path; any
        // other type does nothing.
        String vpnType = FileUtility.getStringPref(ContextService.INSTANCE.requireAppContext(), "vpn_type", "LegacyVPN");
        if (vpnType.equals("LegacyVPN")) {
            VpnController vpn = MeterSdk.getVpn();
            if (vpn == null) {
                FieldDiagnosticLog.debug(tag, msgVpnWasNull);
                return;
            }

            FieldDiagnosticLog.debug(tag, msgOnNetworkAvailable);

            if (vpn.isEnabled()) {
                FieldDiagnosticLog.debug(tag, msgConnectQuietly);
                vpn.connectQuietly();
                // Monitoring stops only after a reconnect. If the VPN is disabled, monitoring
                // keeps running and a later onClosed checks again.
                this.vpn.stopMonitoring();
            }
        }

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void onStateChanged(NetworkState progress) {

    }

    @Override
    public void onStateUpdated(NetworkState progress) {

    }

    /**
     * Enable auto connect.
     *
     * @param context the context
     */
    public void enableAutoConnect(Context context) {
        FieldDiagnosticLog.debug(tag, keyEnable);
        // Reusing the controller adds this listener only once; repeated calls just start
        // monitoring again.
        if (vpn == null) {
            vpn = new NetworkStateController(context);
            vpn.addListener(this);
        }
        vpn.startMonitoring();
    }
}
