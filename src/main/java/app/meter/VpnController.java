/*
 * Wraps a VpnMeter backend whose class is picked at construction from the "vpn_class" parameter,
 * falling back to LocalVpnService. Connect, disconnect and permission requests go to the backend
 * only when isEnabled holds. The nested VpnStatus registers with ParamStore and refreshes its
 * cached enabled, connected, proxy and network-state fields from whichever key changed, then
 * notifies its listeners. The "vpn_type" preference, defaulting to LegacyVPN, splits behaviour:
 * DNSVPN asks EngineService for live tunnel activity instead of relying on stored flags, and only
 * LegacyVPN obtains a permission intent. Audit start and stop are driven separately through
 * updateAuditState.
 */
package app.meter;

import app.battery.AppAuditMeter;
import app.battery.FeatureFlags;
import app.battery.VpnMeter;
import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentityFactory;
import app.util2.AppConfig;
import app.util2.ErrorReporter;
import app.util2.FileUtility;
import app.util2.ParamStore;
import app.util2.StateCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Observable;

import com.att.LocalVpnService;

import network.monitor.NetworkState;

import nlsn.emm.vpn.engine.EngineService;

public class VpnController {
    private final VpnMeter backend;
    private final String unsupportedMessage = "Vpn is supported on Android M and above and not: ";
    private final String disconnectLog = "disconnect: vpn isn't enabled.";
    private final String connectQuietlyTag = "connectQuietly";
    private final String connectQuietlyLog = "connectQuietly: vpn isn't enabled.";
    private final String connectTag = "connect";
    private final String connectLog = "connect: vpn isn't enabled.";
    private final String acceptedLog = "onUserAccepted - accepted: ";
    private final String auditLog = "AuditMeter has not run yet so we will process it here.";
    private final String loadAppIdentitiesTag = "loadAppIdentities";

    /**
     * With w true, the audit starts only when the backend reports the VPN enabled; an empty
     * identity list first triggers a synchronous audit run, and a null audit is logged without
     * blocking startAudit. With w false, stopAudit runs whatever the enabled state is.
     */
    public void updateAuditState(AppAuditMeter audit, boolean w) {
        if (w) {
            // App identities are loaded before the backend starts its audit
            if (backend.isVpnEnabled()) {
                if (audit != null) {
                    processAuditIfEmpty(audit);
                } else {
                    ErrorReporter.getInstance();
                    FieldDiagnosticLog.error("NMS:Vpn", "Exception");
                }

                backend.startAudit();
            }
        } else {
            backend.stopAudit();
        }
    }

    /**
     * Observable VPN status backed by the parameter store; notifies listeners when a
     * tracked key changes.
     */
    public static class VpnStatus extends Observable<VpnStatus.VpnStatusListener>
            implements StateCallback {
        /**
         * Evaluates to "NMS:Vpn:Status" and serves both as the log tag and as the name returned by
         * getName.
         */
        private static final String statusTag = "NMS:Vpn" + ":" + "Status";
        private final AppConfig sdkConfig = AppConfig.getInstance();
        private final ParamStore prefStore = ParamStore.getInstance();
        private final FeatureFlags featureFlags = FeatureFlags.getInstance();
        private final Context context;
        private final String errorPrefix = "onError: ";
        private final String enabledPrefix = "\n\tenabled ";
        private final String connectedPrefix = "\n\tconnected ";
        private final String userActionPrefix = "\n\tuserActionNeeded ";
        private final String proxyPrefix = "\n\tproxyEnabled ";
        private final String changedPrefix = "changed ";
        private final String arrowSeparator = " -> ";
        private boolean enabled;
        private boolean connected;
        /**
         * Starts true, which matches both the default used by readConnectedSinceLastDisconnection
         * and the value the constructor writes.
         */
        private boolean connectedSinceLastDisconnection = true;
        public boolean externalConnectionDisabled = true;
        /** Set when a disconnection must not bring the main screen up. */
        public boolean skipActivityLaunch;
        /**
         * Stays UNKNOWN until onChanged receives "vpn_status_ipv4_enabled" or "params".
         */
        private NetworkState state = NetworkState.UNKNOWN;
        private boolean proxyEnabled;
        /**
         * Null until the first assignment in onChanged, so getStaticIpvxType can return null
         * before then.
         */
        private String staticIpvxType;

        /**
         * Registers with the parameter store and resets the stored VPN status values.
         *
         * @param context The Context instance
         */
        VpnStatus(Context context) {
            FieldDiagnosticLog.debug(statusTag, statusTag);
            this.context = context;
            // The external-disable flag is read from the store right away; every other cached
            // field keeps its Java default until onChanged runs.
            externalConnectionDisabled = readExternalDisableRequest();
            this.prefStore.addListener(this);
            // Registration comes before these writes, so the cached fields depend on whether the
            // store delivers them to onChanged. Afterwards the status flags are false, the static
            // type is empty and the network detail keys are removed.
            this.prefStore.setBooleanValue(context,
                    "vpn_connected_since_last_disconnection_external", true);
            this.prefStore.setStringValueChecked(context, "vpn_static_ipvx_type", "");

            this.prefStore.setBooleanValue(context, "vpn_status_connected", false);
            this.prefStore.setBooleanValue(context, "vpn_status_enabled", false);
            this.prefStore.setBooleanValue(context, "vpn_status_proxy_enabled", false);
            this.prefStore.deleteValue(context, "vpn_status_ipv4_enabled");
            this.prefStore.deleteValue(context, "interface_name");
            this.prefStore.deleteValue(context, "type_name");
            this.prefStore.deleteValue(context, "ipv4_ip");
            this.prefStore.deleteValue(context, "ipv6_ip");
            this.prefStore.deleteValue(context, "ipv4_route");
            this.prefStore.deleteValue(context, "ipv4_dns");
            this.prefStore.deleteValue(context, "device_not_excluded");
            this.prefStore.deleteValue(context, "requires_restart");
            this.prefStore.deleteValue(context, "private_dns");
        }

        public NetworkState getState() {
            return this.state;
        }

        public String getStaticIpvxType() {
            return this.staticIpvxType;
        }

        /**
         * Provide a name which can be used to identify the class.
         *
         * @return The name.
         */
        @Override
        public String getName() {
            return statusTag;
        }

        /**
         * Read connection status from the parameter store
         *
         * @return true if connected
         */
        private boolean readConnectedStatus() {
            // The "vpn_type" preference is read again on every call. LegacyVPN and unrecognised
            // types return the stored flag. For DNSVPN only the EngineService tunnel status
            // decides the result, because the value read from the store on the next line is
            // discarded.
            if (FileUtility.getStringPref(context, "vpn_type", "LegacyVPN").equals("LegacyVPN")) {
                return prefStore.getBooleanOrDefault(context, "vpn_status_connected", false);
            } else if (FileUtility.getStringPref(context, "vpn_type", "LegacyVPN").equals("DNSVPN")) {
                boolean connected = EngineService.INSTANCE.getTunnelStatus().getActive();
                prefStore.getBooleanOrDefault(context, "vpn_status_connected", connected);
                return connected;
            } else {
                return prefStore.getBooleanOrDefault(context, "vpn_status_connected", false);
            }
        }

        private boolean readConnectedSinceLastDisconnection() {
            return prefStore.getBooleanOrDefault(context,
                    "vpn_connected_since_last_disconnection_external", true);
        }

        /**
         * Unlike the other readers this uses getBoolean with no explicit default, and each read is
         * logged with the value it returns.
         */
        private boolean readExternalDisableRequest() {
            boolean stored = prefStore.getBoolean(context,
                    "disable_vpn_external_connection_request");
            FieldDiagnosticLog.debug(statusTag, "disable_vpn_external_connection_request" + stored);
            return stored;
        }

        /**
         * Read enable status from the parameter store
         *
         * @return true if enabled
         */
        private boolean readEnabled() {
            // Both conditions must hold: with "vpn_status_enabled" true and "disable_vpn" true the
            // result is false, so the disable switch overrides the reported status.
            return prefStore.getBooleanOrDefault(context, "vpn_status_enabled", false) &&
                    !prefStore.getBooleanOrDefault(context, "disable_vpn", false);
        }

        private String readStaticIpvxType() {
            return prefStore.getStringOrDefault(context, "vpn_static_ipvx_type", "");
        }

        private NetworkState readState() {
            // Whether the encrypted IPv4 flag exists under "params" decides if any state is built
            // at all; without it the result is UNKNOWN and no other key is read.
            String stored = prefStore.getDecryptedString(context, "params",
                    "vpn_status_ipv4_enabled");
            if (stored != null) {
                boolean ipv4Enabled = prefStore.getBooleanOrDefault(context,
                        "vpn_status_ipv4_enabled", false);
                boolean ipv6Enabled = prefStore.getBooleanOrDefault(context,
                        "vpn_status_ipv6_enabled", false);
                // Missing names default to the literal string "null". "device_not_excluded"
                // defaults to true, and every other flag defaults to false.
                String interfaceName = prefStore.getStringOrDefault(context, "interface_name",
                        "null");
                String typeName = prefStore.getStringOrDefault(context, "type_name", "null");

                boolean ipv4Ip = prefStore.getBooleanOrDefault(context, "ipv4_ip", false);
                boolean ipv6Ip = prefStore.getBooleanOrDefault(context, "ipv6_ip", false);
                boolean ipv4Route = prefStore.getBooleanOrDefault(context,
                        "ipv4_route", false);
                boolean ipv6Route = prefStore.getBooleanOrDefault(context,
                        "ipv6_route", false);
                boolean ipv4Dns = prefStore.getBooleanOrDefault(context, "ipv4_dns", false);
                boolean ipv6Dns = prefStore.getBooleanOrDefault(context, "ipv6_dns", false);
                boolean deviceNotExcluded = prefStore.getBooleanOrDefault(context,
                        "device_not_excluded", true);
                boolean restartRequired = prefStore.getBooleanOrDefault(context,
                        "requires_restart", false);
                boolean privateDns = prefStore.getBooleanOrDefault(context,
                        "private_dns", false);

                // Each boolean pair is ordered IPv4 then IPv6, the order NetworkState's
                // constructor receives them in.
                return new NetworkState(interfaceName, typeName,
                        new boolean[]{ipv4Enabled, ipv6Enabled},
                        new boolean[]{ipv4Ip, ipv6Ip},
                        new boolean[]{ipv4Route, ipv6Route},
                        new boolean[]{ipv4Dns, ipv6Dns},
                        deviceNotExcluded, restartRequired, privateDns);
            }
            return NetworkState.UNKNOWN;
        }

        /**
         * Read proxy status from the parameter store
         *
         * @return true if enabled
         */
        private boolean readProxyEnabled() {
            return prefStore.getBooleanOrDefault(context, "vpn_status_proxy_enabled", false);
        }

        /**
         * Parameterized check for isConnected
         *
         * @return true if connected
         */
        public boolean isConnected() {
            // For LegacyVPN both cached flags must be true, so connected-but-disabled reports
            // false. DNSVPN asks the tunnel directly, and other types read the stored flag,
            // ignoring enabled.
            if (FileUtility.getStringPref(context, "vpn_type", "LegacyVPN").equals("LegacyVPN")) {
                return this.enabled && this.connected;
            } else if (FileUtility.getStringPref(context, "vpn_type", "LegacyVPN").equals("DNSVPN")) {
                boolean connected = EngineService.INSTANCE.getTunnelStatus().getActive();
                prefStore.getBooleanOrDefault(context, "vpn_status_connected", connected);
                return connected;
            } else {
                return this.prefStore.getBooleanOrDefault(context, "vpn_status_connected",
                        false);
            }

        }

        public boolean isRestartRequired() {
            return this.state.metered;
        }

        public boolean isEnabledFlag() {
            return this.enabled;
        }

        public boolean isProxyEnabled() {
            return this.proxyEnabled;
        }

        public boolean isUserActionNeeded() {
            // True only while the network state reports connected and either there has been no
            // connection since the last disconnection or the VPN is enabled but not connected.
            // Example: state connected, since-flag true, enabled true, connected false gives true.
            return this.state.isConnected() &&
                    (!this.connectedSinceLastDisconnection || (this.enabled && !this.connected));
        }

        /**
         * Refreshes the cached status for the changed key and notifies the listeners.
         * Keys that aren't tracked are ignored.
         *
         * @param key The parameter which changed
         */
        @Override
        public void onChanged(String key) {

            // The two disable keys are checked before the switch. "disable_vpn" also clears
            // staticIpvxType, so the type is re-read only after a later change sees enabled and
            // connected both true.
            if ("disable_vpn_external_connection_request".equals(key)) {
                this.externalConnectionDisabled = readExternalDisableRequest();

            } else if ("disable_vpn".equals(key)) {
                this.staticIpvxType = "";
                this.enabled = this.readEnabled();
                this.connectedSinceLastDisconnection = this.readConnectedSinceLastDisconnection();
            } else {
                switch (key) {
                    case "vpn_status_enabled":
                        this.enabled = this.readEnabled();
                        this.connectedSinceLastDisconnection = this.readConnectedSinceLastDisconnection();
                        // The static type is refreshed only when enabled and connected are both
                        // true; otherwise the previous value is kept.
                        if (this.enabled && this.connected) {
                            this.staticIpvxType = this.readStaticIpvxType();
                        }
                        break;
                    case "vpn_status_connected": {
                        this.connected = this.readConnectedStatus();
                        this.connectedSinceLastDisconnection =
                                this.readConnectedSinceLastDisconnection();

                        if (this.enabled && this.connected) {
                            this.staticIpvxType = this.readStaticIpvxType();
                        }
                        break;
                    }
                    case "vpn_status_ipv4_enabled": {
                        // Only the IPv4 flag key triggers a rebuild, so changing an IPv6, route or
                        // DNS key on its own leaves the cached state stale until this key or
                        // "params" changes.
                        state = readState();
                        break;
                    }
                    case "vpn_status_proxy_enabled": {
                        this.proxyEnabled = this.readProxyEnabled();
                        break;
                    }
                    // "params" re-reads every tracked value. Enabled and connected are read before
                    // the static-type check because that check needs both.
                    case "params": {
                        this.enabled = this.readEnabled();
                        this.connectedSinceLastDisconnection = this.readConnectedSinceLastDisconnection();
                        this.connected = this.readConnectedStatus();
                        this.proxyEnabled = this.readProxyEnabled();
                        this.state = this.readState();
                        if (this.enabled && this.connected) {
                            this.staticIpvxType = this.readStaticIpvxType();
                        }
                        break;
                    }
                    default:
                        // Untracked keys return here, so they are neither logged nor passed to
                        // listeners.
                        return;
                }
            }

            // The key is logged as a boolean read with default false, regardless of what type the
            // key actually stores.
            FieldDiagnosticLog.debug(statusTag, changedPrefix + key + arrowSeparator +
                    this.prefStore.getBooleanOrDefault(context, key, false));

            // Notify all observers
            synchronized (mObservers) {
                for (VpnStatusListener viewer : mObservers) {
                    viewer.onVpnStatusChanged(this);
                }
            }
        }

        /**
         * Handle error information
         *
         * @param error The exceptional error
         */
        @Override
        public void onError(String error) {
            FieldDiagnosticLog.debug(statusTag, errorPrefix + error);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // describeTo writes into the builder as well as returning text. The builder is cleared
            // afterwards so only the returned description appears at the end of the output.
            String networkStateDesc = this.state.describeTo(sb);

            sb.delete(0, sb.length());
            //@formatter:off
            sb.append(enabledPrefix).append(this.enabled).append(' ')
                    .append(connectedPrefix).append(this.isConnected()).append('\n')
                    .append("vpn_connected_since_last_disconnection_external")
                    .append(this.connectedSinceLastDisconnection).append('\n')
                    .append("disable_vpn_external_connection_request")
                    .append(this.externalConnectionDisabled).append(userActionPrefix)
                    .append(this.isUserActionNeeded()).append(' ')
                    .append(proxyPrefix).append(this.proxyEnabled).append('\n')
                    .append('\t').append(networkStateDesc);
            //@formatter:on

            return sb.toString();
        }

        /**
         * Interface provide callback for VPN status change
         */
        public interface VpnStatusListener {
            /**
             * Handle vpn status change.
             */
            void onVpnStatusChanged(VpnStatus status);
        }
    }

    /**
     * The backend class is taken from "vpn_class". If the key is absent, or loading or
     * constructing the class throws, LocalVpnService is used instead, so the backend is never
     * null.
     */
    VpnController(Context context) {
        VpnMeter virtualNetworkMeter = null;
        ParamStore prefStore = ParamStore.getInstance();
        String className = prefStore.getString(context, "vpn_class");
        // With no "vpn_class" key the load is skipped and the fallback below is used directly.
        if (className != null) {
            try {
                // The class is resolved with this class's own loader. Any exception from loading
                // or from the VpnMeter constructor leaves virtualNetworkMeter null, which selects
                // the fallback.
                Class vpnClass = getClass().getClassLoader().loadClass(className);
                FieldDiagnosticLog.debug("NMS:Vpn", "VPN Class: " + vpnClass.getName());
                virtualNetworkMeter = new VpnMeter(context, vpnClass);
            } catch (Exception ex) {
                ErrorReporter.getInstance();
                FieldDiagnosticLog.errorWithCause("NMS:Vpn", "Exception", ex);
            }
        }
        if (virtualNetworkMeter == null) {
            // Both lines are logged for either fallback reason, a missing key or a failed load.
            FieldDiagnosticLog.debug("NMS:Vpn", "VPN Class: " + "null");
            FieldDiagnosticLog.debug("NMS:Vpn", "VPN Class: " + LocalVpnService.class.getName());
            virtualNetworkMeter = new VpnMeter(context, LocalVpnService.class);
        }
        this.backend = virtualNetworkMeter;
    }

    public boolean isSupported() {
        // Always true, so isEnabled depends only on the backend's two checks.
        return true;
    }

    /**
     * Check whether VPN is enabled
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        // The backend must report the VPN both enabled and allowed. This gate controls disconnect,
        // both quiet connects and prepareConnect.
        return this.isSupported() && this.backend.isVpnEnabled() && this.backend.isVpnAllowed();
    }

    /**
     * VPN disconnect
     */
    public void disconnect() {
        if (this.isEnabled()) {
            // The "NMS:Vpn" tag is passed to the backend with the disconnect request.
            this.backend.disconnectVpn("NMS:Vpn");
        } else {
            FieldDiagnosticLog.debug("NMS:Vpn", disconnectLog);
        }
    }

    /**
     * Connect VPN quietly
     *
     * @return the backend's result, or false if the VPN isn't enabled
     */
    public boolean connectQuietly() {
        FieldDiagnosticLog.debug("NMS:Vpn", connectQuietlyTag);
        if (this.isEnabled()) {
            // Returns the backend's answer, so true means the backend connected or accepted the
            // request under its own allowance rules.
            return this.backend.connectVpnIfAllowed();
        } else {
            FieldDiagnosticLog.debug("NMS:Vpn", connectQuietlyLog);
            return false;
        }
    }

    /**
     * Connect VPN quietly with an option of whether to avoid disconnection
     *
     * @return the backend's result, or false if the VPN isn't enabled
     */
    public boolean connectQuietlyWithOption(boolean shouldAvoidDisconnecting) {
        FieldDiagnosticLog.debug("NMS:Vpn", connectQuietlyTag);
        if (this.isEnabled()) {
            // The option goes straight to the backend's canConnectVpn, and its result becomes this
            // method's result.
            return this.backend.canConnectVpn(shouldAvoidDisconnecting);
        } else {
            FieldDiagnosticLog.debug("NMS:Vpn", connectQuietlyLog);
            return false;
        }
    }

    /**
     * Requests the VPN permission intent from the backend when the legacy VPN is used
     * and the VPN is enabled.
     *
     * @param activity Activity instance
     * @return the intent to launch, or null
     */
    public Intent prepareConnect(Activity activity) {
        FieldDiagnosticLog.debug("NMS:Vpn", connectTag);
        // Every non-legacy type, DNSVPN included, gets null here, as does a disabled VPN, so
        // callers must handle null before launching anything.
        if (FileUtility.getStringPref(activity, "vpn_type", "LegacyVPN").equals("LegacyVPN") && this.isEnabled()) {
            return this.backend.requestVpnPermission(activity);
        } else {
            FieldDiagnosticLog.debug("NMS:Vpn", connectLog);
        }
        return null;
    }

    /*
     *  Passes the user's answer to the VPN consent on to the backend.
     */
    public void onUserAccepted(boolean accepted) {
        // Only isVpnEnabled is checked, not isVpnAllowed, so the answer reaches the backend even
        // where isEnabled would be false. Both true and false answers are forwarded.
        if (this.backend.isVpnEnabled()) {
            FieldDiagnosticLog.debug("NMS:Vpn", acceptedLog + accepted);
            this.backend.connectVpnForced(accepted);
        }
    }

    private void processAuditIfEmpty(AppAuditMeter appAuditMeter) {
        FieldDiagnosticLog.debug("NMS:Vpn", loadAppIdentitiesTag);
        try {
            // Exceptions from the identity factory or the audit run are caught here, so
            // updateAuditState still goes on to startAudit.
            if (AppIdentityFactory.getInstance().getIdentities().size() == 0) {
                FieldDiagnosticLog.debug("NMS:Vpn", this.auditLog);
                appAuditMeter.runAudit();
            }
        } catch (Exception ex) {
            ErrorReporter.getInstance();
            FieldDiagnosticLog.errorWithCause("NMS:Vpn", "Exception", ex);
        }
    }

    public void restart() {
        // Each step checks isEnabled on its own. When the VPN is disabled both steps only log, and
        // the connect result is dropped.
        this.disconnect();
        this.connectQuietly();
    }
}
