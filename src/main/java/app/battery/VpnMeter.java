package app.battery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

import app.diagnostics.FieldDiagnosticLog;
import app.stream2.PacketSender;
import app.threshold.ThresholdFactory;
import app.util2.ParamStore;

import network.monitor.NetworkState;

import vpn.service.VpnInterface;
import vpn.service.VpnListener;

/**
 * The VPN backend of VpnController. It binds the VPN service class it is given, keeps the service's
 * state in the parameter store under the keys VpnController.VpnStatus reads, and starts or stops
 * the VPN on request.
 */
public class VpnMeter {
    private static final String TAG = "NMS:VpnMeter";
    private final ParamStore params = ParamStore.getInstance();
    private final Context context;
    private volatile VpnInterface service;
    private volatile VpnInterface.VpnState state;
    /** Set by a connect that came before the service was bound; the binding then starts it. */
    private volatile boolean startPending;

    private final VpnListener listener = new VpnListener() {
        @Override
        public Class getServiceClass() {
            String name = params.getString(context, "vpn_configure_activity");
            try {
                return name == null ? null : Class.forName(name);
            } catch (ClassNotFoundException e) {
                FieldDiagnosticLog.warnWithCause(TAG, "getServiceClass", e);
                return null;
            }
        }

        @Override
        public String getLabel() {
            return params.getString(context, "vpn_title");
        }

        @Override
        public void onStateChanged(VpnInterface.VpnState newState, VpnInterface.VpnStatus status, String message) {
            FieldDiagnosticLog.debug(TAG, "onStateChanged: " + newState + " " + status);
            state = newState;
            if (newState == VpnInterface.VpnState.STARTED) {
                params.setBooleanValue(context, "vpn_connected_since_last_disconnection_external", true);
            } else if (newState == VpnInterface.VpnState.STOPPED && status.isExternal()) {
                params.setBooleanValue(context, "vpn_connected_since_last_disconnection_external", false);
            }
            params.setBooleanValue(context, "vpn_status_enabled", newState != VpnInterface.VpnState.DISABLED);
            params.setBooleanValue(context, "vpn_status_connected", newState == VpnInterface.VpnState.STARTED);
        }

        @Override
        public void onConnectionChanged(boolean proxyActive) {
            params.setBooleanValue(context, "vpn_status_proxy_enabled", proxyActive);
        }

        /**
         * Stores the network state in the order VpnStatus reads it back; vpn_status_ipv4_enabled
         * goes last, as its change makes VpnStatus read them all.
         */
        @Override
        public void onError(NetworkState networkState) {
            params.setStringValue(context, "interface_name", networkState.networkName);
            params.setStringValue(context, "type_name", networkState.typeName);
            params.setBooleanValue(context, "ipv4_ip", networkState.secondaryFlags[0]);
            params.setBooleanValue(context, "ipv6_ip", networkState.secondaryFlags[1]);
            params.setBooleanValue(context, "ipv4_route", networkState.tertiaryFlags[0]);
            params.setBooleanValue(context, "ipv6_route", networkState.tertiaryFlags[1]);
            params.setBooleanValue(context, "ipv4_dns", networkState.quaternaryFlags[0]);
            params.setBooleanValue(context, "ipv6_dns", networkState.quaternaryFlags[1]);
            params.setBooleanValue(context, "device_not_excluded", networkState.roaming);
            params.setBooleanValue(context, "requires_restart", networkState.metered);
            params.setBooleanValue(context, "private_dns", networkState.vpn);
            params.setBooleanValue(context, "vpn_status_ipv6_enabled", networkState.primaryFlags[1]);
            params.setBooleanValue(context, "vpn_status_ipv4_enabled", networkState.primaryFlags[0]);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            FieldDiagnosticLog.debug(TAG, "onServiceConnected: " + name);
            VpnInterface bound = ((VpnInterface.VpnBinder) binder).getService();
            bound.setCallback(listener);
            // The service may have changed state before it had this listener.
            listener.onStateChanged(bound.getState(), bound.getStatus(), "");
            service = bound;
            if (startPending) {
                startPending = false;
                bound.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            FieldDiagnosticLog.debug(TAG, "onServiceDisconnected: " + name);
            service = null;
        }
    };

    /**
     * Binds the service at once: it then follows the network and reports whether a VPN can run.
     */
    public VpnMeter(Context context, Class serviceClass) {
        this.context = context.getApplicationContext();
        this.context.bindService(new Intent(this.context, serviceClass), connection, Context.BIND_AUTO_CREATE);
    }

    /** The service reports a network the VPN can run on, and the server has not disabled it. */
    public boolean isVpnEnabled() {
        return state != null && state != VpnInterface.VpnState.DISABLED
                && !params.getBooleanOrDefault(context, "disable_vpn", false);
    }

    /** The user has accepted this app's VPN. */
    public boolean isVpnAllowed() {
        return VpnService.prepare(context) == null;
    }

    /** The consent screen to show, or null when the user has already accepted. */
    public Intent requestVpnPermission(Activity activity) {
        return VpnService.prepare(activity);
    }

    public boolean connectVpnIfAllowed() {
        if (!isVpnAllowed()) {
            FieldDiagnosticLog.debug(TAG, "connectVpnIfAllowed: not allowed");
            return false;
        }
        connect();
        return true;
    }

    /** As connectVpnIfAllowed, but a running VPN is first stopped unless shouldAvoidDisconnecting. */
    public boolean canConnectVpn(boolean shouldAvoidDisconnecting) {
        if (!shouldAvoidDisconnecting && isVpnAllowed()) {
            disconnectVpn(TAG);
        }
        return connectVpnIfAllowed();
    }

    /** The user's answer on the consent screen. */
    public void connectVpnForced(boolean accepted) {
        if (accepted) {
            connect();
        }
    }

    public void disconnectVpn(String tag) {
        FieldDiagnosticLog.debug(TAG, "disconnectVpn: " + tag);
        VpnInterface bound = service;
        if (bound != null) {
            bound.stop();
        }
    }

    /** The relayed traffic's usage goes to the usage threshold meter. */
    public void startAudit() {
        FieldDiagnosticLog.debug(TAG, "startAudit");
        PacketSender.factory = ThresholdFactory.getInstance();
    }

    public void stopAudit() {
        FieldDiagnosticLog.debug(TAG, "stopAudit");
        PacketSender.factory = PacketSender.DEFAULT_HOLDER;
    }

    private void connect() {
        VpnInterface bound = service;
        if (bound != null) {
            bound.start();
        } else {
            startPending = true;
        }
    }
}
