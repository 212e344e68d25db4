/*
 * Watches the device's non-VPN internet networks, decides for the active one whether the VPN may
 * run, and reports results to registered NetworkListener objects. A ConnectivityManager callback
 * and two broadcast receivers drive setActiveNetwork, refreshActiveProxy and checkVpnEnabled,
 * which read link properties, apply JSON rules from VpnConfigUtil and build a NetworkState. A
 * proxy change starts a ProxyIpTask thread that resolves the proxy host to an IPv4 address.
 * Changes are posted as numbered messages to NotificationHandler, which calls the listeners on its
 * own HandlerThread. activeNetwork, activeProxy, proxyHost, proxyAddress and currentState are
 * shared between these threads under stateLock.
 */
package network.monitor;

import nmp.util.AppContext;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.Separators;
import nmp.util.MeterSdkParams;
import nmp.util.PrefKeys;
import nmp.util.ThreadCache;
import vpn.service.NamedThreadFactory;
import nmp.util.VpnConfigUtil;
import vpn.service.AddressConstants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.ProxyInfo;
import android.net.RouteInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class NetworkStateController {
    private final Separators settings = Separators.getInstance();
    final private AppContext defaults = AppContext.getInstance();
    final private ThreadCache debugLogs = ThreadCache.getInstance();
    final private NetworkTracker networkTracker = NetworkTracker.getInstance();
    final private Intent disableVpnIntent = new Intent("com.torvetia.intent.ACTION_DISABLE_VPN_INTENT");
    final private IntentFilter proxyChangeFilter = new IntentFilter("android.intent.action.PROXY_CHANGE");
    final private IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * Matches only networks that offer internet and are not VPNs, so the callback below never
     * reports a VPN network.
     */
    final private NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
    /**
     * The proxy lookup tries at most 5 times and sleeps 3000 ms before each retry, so one task
     * sleeps at most 4 × 3000 = 12000 ms, plus the time of the lookups themselves.
     */
    final private int maxAttempts = 5;
    final private int retryDelayMs = 3000;
    /**
     * Message codes 1 to 5; NotificationHandler switches on the literal values, so 1 goes to
     * onAddress, 2 to onError with the host, 3 to onStateChanged, 4 to onClosed and 5 to
     * onStateUpdated. Renumbering these needs the same change in the handler's switch.
     */
    final private int msgAddressChanged = 1;
    final private int msgHostChanged = msgAddressChanged + 1;
    final private int msgStateChanged = msgHostChanged + 1;
    final private int msgProxyAvailable = msgStateChanged + 1;
    final private int msgStateRefresh = msgProxyAvailable + 1;
    final private String noDefaultRouteMessage = "No Default Route";
    final private String proxyHostLookupMessage = "run - proxy != null -> try getHost()";
    final private String proxyNullMessage = "run - proxy = mProxy = null";
    final private String activeNetworkPrefix = "setActiveNetwork: ";
    final private String ipvxAddressPrefix = "getIPvXAddress: ";
    final private String linkAddressPrefix = "    Active network LinkAddress = ";
    final private String nullLinkPropertiesText = "    Active network LinkProperties = null";
    final private String typeNamePrefix = "    getTypeName = ";
    final private String extraInfoPrefix = "    getExtraInfo = ";
    final private String connectedPrefix = "    isConnected = ";
    final private String connectedOrConnectingPrefix = "    isConnectedOrConnecting = ";
    final private String availablePrefix = "    isAvailable = ";
    final private String reasonPrefix = "    getReason = ";
    final private String failoverPrefix = "    isFailover = ";
    final private String detailedStatePrefix = "    getDetailedState = ";
    final private String typePrefix = "    getType = ";
    final private String defaultRoutePrefix = "hasIPvXDefaultRoute: ";
    final private String dnsServerPrefix = "hasIPvXDnsServer: ";
    final private String trackNetworkPrefix = " trackNetworksState: network ";
    final private String trackActivePrefix = " trackNetworksState: ACTIVE network ";
    final private String notificationThreadSuffix = ".Notification";
    /**
     * Raw set of NetworkListener objects, guarded by listenersLock; it is created on the first
     * addListener and set back to null when removeListener empties it, so readers must check for
     * null.
     */
    private HashSet listeners;
    /**
     * Holds the most recently started lookup thread; startProxyTask hands it to the next task,
     * which interrupts and joins it before starting its own lookup.
     */
    private Thread proxyTaskThread;
    /**
     * Network that is currently active, written by setActiveNetwork and read under stateLock;
     * ProxyIpTask waits on stateLock while it is null.
     */
    private Network activeNetwork;
    /**
     * Last proxy seen by refreshActiveProxy; a change to a non-null value starts a new lookup.
     */
    private ProxyInfo activeProxy;
    /**
     * Null before startMonitoring and after stopMonitoring, which makes sendMessage drop messages
     * in those periods.
     */
    private Handler notificationHandler;
    private HandlerThread notificationThread;
    /**
     * Set to true when a ProxyIpTask begins and to false when one ends with an exception.
     */
    private boolean proxyTaskStarted;
    private Context context;
    /**
     * Registered with the PROXY_CHANGE filter, so a system proxy change makes it re-read the proxy
     * of the active network.
     */
    final private BroadcastReceiver disableVpnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                // refreshActiveProxy reads activeNetwork and writes activeProxy, so it runs under
                // stateLock like its other callers.
                synchronized(NetworkStateController.this.stateLock) {
                    NetworkStateController.this.refreshActiveProxy();
                }

            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e("VPN:NetworkStateController", "Exception", e);
            }
        }
    };
    /**
     * Callback for the networkRequest above; it keeps NetworkTracker in step with available
     * networks and re-evaluates the active one when its link changes.
     */
    final private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(final Network network) {
            NetworkStateController.this.networkTracker.addNetwork(network);
            NetworkStateController.this.logNetworkState("NetworkCallback.onAvailable ", network);

            if (NetworkStateController.this.notificationHandler != null) {
                // Code 4 (msgProxyAvailable) reaches the listeners as onClosed.
                NetworkStateController.this.notificationHandler.obtainMessage(msgProxyAvailable).sendToTarget();
            }
        }

        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            NetworkStateController.this.logNetworkState("NetworkCallback.onLinkPropertiesChanged", network);
            NetworkInfo networkInfo;
            synchronized(NetworkStateController.this.stateLock) {
                // Only link changes of the network already chosen as active matter here; other
                // networks are just logged.
                if (network.equals(NetworkStateController.this.activeNetwork)) {
                    NetworkStateController.this.refreshActiveProxy();
                    NetworkStateController.this.checkVpnEnabled();
                }
            }

            // Checked outside stateLock, so message 4 is sent for any connected network whose link
            // properties change, not only the active one.
            networkInfo = NetworkStateController.this.getConnectivityManager().getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected() && NetworkStateController.this.notificationHandler != null) {
                NetworkStateController.this.notificationHandler.obtainMessage(msgProxyAvailable).sendToTarget();
            }
        }

        public void onLosing(Network network, int maxMsToLive) {
            NetworkStateController.this.logNetworkState("NetworkCallback.onLosing", network);
        }

        public void onLost(Network network) {
            // The tracker drops the network, but activeNetwork is left as is; it is replaced only
            // when the connectivity receiver sees a new active network.
            NetworkStateController.this.networkTracker.removeNetwork(network);
            NetworkStateController.this.logNetworkState("NetworkCallback.onLost", network);
        }
    };
    /**
     * Handles the CONNECTIVITY_CHANGE broadcast, which sets the active network in the shown code.
     */
    final private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                NetworkStateController.this.logNetworkState("ConnectivityReceiver: network changed", null);
                // Takes the system's current active network rather than any network named in the
                // intent; setActiveNetwork does nothing when it is unchanged.
                NetworkStateController.this.setActiveNetwork(NetworkStateController.this.getConnectivityManager().getActiveNetwork());
                if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                    Log.d("VPN:NetworkStateController", "ConnectivityReceiver: EXTRA_NO_CONNECTIVITY " + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                }

                if (intent.hasExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)) {
                    // The extra is cast to NetworkDetails so that appendNetworkInfo can format it.
                    NetworkDetails otherNetwork = (NetworkDetails)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                    StringBuilder trace = NetworkStateController.this.debugLogs.getBuffers().builder;
                    // The builder comes from a shared ThreadCache buffer, so it is cleared before
                    // use to drop text left by an earlier caller.
                    trace.delete(0, trace.length());
                    trace.append(" ConnectivityReceiver: EXTRA_OTHER_NETWORK_INFO");
                    NetworkStateController.this.appendNetworkInfo(otherNetwork, trace);
                    Log.d("VPN:NetworkStateController", trace.toString());
                }
            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e("VPN:NetworkStateController", "Exception", e);
            }
        }
    };
    /**
     * listenersLock guards only the listeners set; stateLock guards the network, proxy and state
     * fields and is also the monitor ProxyIpTask waits on.
     */
    private final Object listenersLock = new Object();
    private final Object stateLock = new Object();
    /**
     * Holds the AddressConstants broadcastAddress object when no proxy address is known;
     * isProxyResolved and setProxyAddress compare against it by reference.
     */
    private InetAddress proxyAddress;
    private String proxyHost;
    private NetworkState currentState;
    /**
     * Despite the name, it stores the enableVPN value of the last state that counted as changed,
     * and starts as true.
     */
    private boolean initialOnboardingComplete;


    /**
     * Starts with no proxy address, an empty host and NetworkState.UNKNOWN; no system calls are
     * made until startMonitoring.
     */
    public NetworkStateController(Context context) {
        this.proxyAddress = AddressConstants.getInstance().broadcastAddress;
        this.proxyHost = this.defaults.EMPTY_STRING;
        this.currentState = NetworkState.UNKNOWN;
        this.initialOnboardingComplete = true;
        this.context = context;
    }

    private boolean[] checkDnsServers(LinkProperties lp) {
        StringBuilder trace = new StringBuilder();
        boolean[] hasDNSIPvX = new boolean[2];

        for (InetAddress dnsServer : lp.getDnsServers()) {
            trace.delete(0, trace.length());
            trace.append("hasIPvXDnsServer: ").append(dnsServer);
            Log.d("VPN:NetworkStateController", trace.toString());
            if (dnsServer instanceof Inet4Address) {
                hasDNSIPvX[0] = true;
            } else if (dnsServer instanceof Inet6Address) {
                hasDNSIPvX[1] = true;
            }
        }

        trace.delete(0, trace.length());
        Log.d("VPN:NetworkStateController", trace.append("hasIPvXDnsServer: ").append(hasDNSIPvX[0]).append('&').append(hasDNSIPvX[1]).toString());
        return hasDNSIPvX;
    }

    /**
     * True when any connected network, not only the active one, reports private DNS as active;
     * networks with no NetworkInfo or no LinkProperties are skipped. The loop does not stop at the
     * first hit, so each connected network is logged.
     */
    private boolean hasPrivateDns() {
        boolean result = false;
        ConnectivityManager cm = this.getConnectivityManager();
        Network netList[] = cm.getAllNetworks();

        for (Network netx : netList) {
            LinkProperties lpx;
            NetworkInfo networkInfo = cm.getNetworkInfo(netx);
            if (networkInfo != null && networkInfo.isConnected()) {
                lpx = cm.getLinkProperties(netx);
                if (lpx != null) {
                    Log.d("VPN:NetworkStateController", "iface = " + lpx.getInterfaceName());
                    Log.d("VPN:NetworkStateController", "dns = " + lpx.getDnsServers());
                    if (lpx.isPrivateDnsActive()) {
                        result = true;
                    }
                    Log.d("VPN:NetworkStateController", "PrivateDnsActive = " + lpx.isPrivateDnsActive());
                    Log.d("VPN:NetworkStateController", "PrivateDnsServerName = " + lpx.getPrivateDnsServerName());
                }
            }
        }

        return result;
    }

    /**
     * Drops the message silently when the handler is null, so changes made while not monitoring
     * reach no listener.
     */
    private void sendMessage(int what, Object object) {
        if (this.notificationHandler != null) {
            this.notificationHandler.obtainMessage(what, object).sendToTarget();
        }

    }

    /**
     * Adds two lines of flags: the scope tests, then the multicast scope tests; a null address
     * adds nothing.
     */
    private void appendAddressDetails(InetAddress ia, StringBuilder trace) {
        if (ia != null) {
            trace.append(ia.isLoopbackAddress()).append(',');
            trace.append(ia.isMulticastAddress()).append(',');
            trace.append(ia.isAnyLocalAddress()).append(',');
            trace.append(ia.isLinkLocalAddress()).append(',');
            trace.append(ia.isSiteLocalAddress()).append('\n');
            trace.append(ia.isMCGlobal()).append(',');
            trace.append(ia.isMCLinkLocal()).append(',');
            trace.append(ia.isMCNodeLocal()).append(',');
            trace.append(ia.isMCOrgLocal()).append(',');
            trace.append(ia.isMCSiteLocal()).append('\n');
        }

    }

    private void appendNetworkInfo(NetworkDetails netInfo, StringBuilder trace) {
        if (netInfo != null) {
            trace.append(this.typeNamePrefix).append(netInfo.getTypeName()).append('\n');
            trace.append(this.extraInfoPrefix).append(netInfo.getExtraInfo()).append('\n');
            trace.append(this.connectedPrefix).append(netInfo.isConnected()).append('\n');
            trace.append(this.connectedOrConnectingPrefix).append(netInfo.isConnectedOrConnecting()).append('\n');
            trace.append(this.availablePrefix).append(netInfo.isAvailable()).append('\n');
            trace.append(this.reasonPrefix).append(netInfo.getReason()).append('\n');
            trace.append(this.failoverPrefix).append(netInfo.isFailover()).append('\n');
            trace.append(this.detailedStatePrefix).append(netInfo.getDetailedState()).append('\n');
            trace.append(this.typePrefix).append(netInfo.getType()).append('\n');
        }

    }

    /**
     * A null LinkProperties makes getLinkAddresses throw, and the catch turns that into the
     * nullLinkPropertiesText line. The NetworkInfo details are appended in either case.
     */
    private void appendLinkInfo(Network netw, StringBuilder trace) {
        try {
            LinkProperties netLink = this.getConnectivityManager().getLinkProperties(netw);
            List<LinkAddress> links = netLink.getLinkAddresses();
            int noLinks = links.size();

            for(int iLink = 0; iLink < noLinks; ++iLink) {
                // Each address gets its own line, its scope flags, then its LinkAddress flags,
                // prefix length and scope.
                LinkAddress la = (LinkAddress)links.get(iLink);
                trace.append(this.linkAddressPrefix).append(la).append('\n');
                InetAddress ia = la.getAddress();
                this.appendAddressDetails(ia, trace);
                trace.append(la.getFlags()).append(',');
                trace.append(la.getPrefixLength()).append(',');
                trace.append(la.getScope()).append('\n');
            }
        } catch (Throwable e) {
            trace.append(this.nullLinkPropertiesText).append('\n');
        }

        this.appendNetworkInfo(this.networkTracker.getDetailsForNetwork(this.getConnectivityManager(), netw), trace);
    }

    /**
     * Runs the whole update under stateLock, so refreshActiveProxy and checkVpnEnabled see the new
     * network together with no other writer in between.
     */
    private void setActiveNetwork(Network nw) {
        synchronized(this.stateLock) {
            StringBuilder trace = this.debugLogs.getBuffers().builder;
            trace.delete(0, trace.length());
            trace.append("setActiveNetwork: ").append(this.activeNetwork);
            Objects.requireNonNull(this.settings);
            Log.d("VPN:NetworkStateController", trace.append(" -> ").append(nw).toString());
            // Objects.equals handles null on either side; if the active network is unchanged,
            // proxy and VPN checks are skipped.
            if (!Objects.equals(nw, this.activeNetwork)) {
                this.activeNetwork = nw;
                this.refreshActiveProxy();
                this.checkVpnEnabled();
                // Wakes any ProxyIpTask waiting for a non-null active network; notifyAll is legal
                // here only because stateLock is held.
                this.stateLock.notifyAll();
            }

        }
    }

    /**
     * The comparison ignores case, so "Proxy.Example" replacing "proxy.example" is not a change
     * and sends no message. The message goes out after the lock is released, carrying the new
     * host.
     */
    private void setProxyHost(String proxyHost) {
        boolean isChanged = false;
        synchronized(this.stateLock) {
            isChanged = !this.proxyHost.equalsIgnoreCase(proxyHost);
            if (isChanged) {
                this.proxyHost = proxyHost;
            }

        }

        if (isChanged) {
            this.sendMessage(msgHostChanged, proxyHost);
        }

    }

    /**
     * Compared with != on references, so an equal address held in a different InetAddress object
     * still counts as a change and sends message 1.
     */
    private void setProxyAddress(InetAddress proxyAddress) {
        boolean isChanged = false;
        synchronized(this.stateLock) {
            isChanged = this.proxyAddress != proxyAddress;
            if (isChanged) {
                this.proxyAddress = proxyAddress;
            }

        }

        if (isChanged) {
            this.sendMessage(msgAddressChanged, proxyAddress);
        }

    }

    /**
     * Writes the event, then the link and NetworkInfo details of the given network (if any) and of
     * the system's active network, into one log entry.
     */
    private void logNetworkState(String event, Network rtUtil) {
        StringBuilder trace = this.debugLogs.getBuffers().builder;
        trace.delete(0, trace.length());
        trace.append(event).append('\n');
        if (rtUtil != null) {
            trace.append(this.trackNetworkPrefix).append(rtUtil).append('\n');
            this.appendLinkInfo(rtUtil, trace);
        }

        // Any error while reading the active network is sent to CrashlyticsUtil and the text
        // gathered so far is still logged.
        try {
            Network activeNW = this.getConnectivityManager().getActiveNetwork();
            trace.append(this.trackActivePrefix).append(activeNW).append('\n');
            this.appendLinkInfo(activeNW, trace);
        } catch (Throwable e) {
            CrashlyticsUtil crml = CrashlyticsUtil.getInstance();
            Objects.requireNonNull(ErrorReporter.getInstance());
            crml.logError("VPN:NetworkStateController", "Exception", e);
        }

        Log.d("VPN:NetworkStateController", trace.toString());
    }

    /**
     * The argument is read before the field is overwritten, so the new task receives the previous
     * thread and can stop and join it.
     */
    private void startProxyTask() {
        this.proxyTaskThread = NamedThreadFactory.getInstance().newThread(new ProxyIpTask(this.proxyTaskThread), "VPN:NetworkStateController");
        this.proxyTaskThread.start();
    }

    /**
     * Callers hold stateLock. The proxy comes from the active network's LinkProperties, or, when
     * there is no active network or no LinkProperties, from the system default proxy.
     */
    private void refreshActiveProxy() {
        LinkProperties lp = this.getActiveLinkProperties();
        ProxyInfo proxyInfo = null;
        if (lp != null) {
            proxyInfo = lp.getHttpProxy();
        } else {
            ConnectivityManager connMgr = this.getConnectivityManager();
            if (connMgr != null) {
                try {
                    proxyInfo = connMgr.getDefaultProxy();
                } catch (Throwable e) {
                    CrashlyticsUtil crml = CrashlyticsUtil.getInstance();
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    crml.logError("VPN:NetworkStateController", "Exception", e);
                }
            }
        }

        AddressConstants addressConstants = AddressConstants.getInstance();
        // A different non-null proxy starts a lookup thread; the address and host are left as they
        // are until that thread sets them.
        if (!Objects.equals(proxyInfo, this.activeProxy)) {
            this.activeProxy = proxyInfo;
            if (this.activeProxy != null) {
                this.startProxyTask();
            } else {
                this.setProxyAddress(addressConstants.broadcastAddress);
                this.setProxyHost(this.defaults.EMPTY_STRING);
            }
        }

        // Runs on every call with no proxy, changed or not, so a null proxy always leaves
        // broadcastAddress and defaults.EMPTY_STRING; the setters send messages only when a value
        // really changes.
        if (this.activeProxy == null) {
            this.setProxyAddress(addressConstants.broadcastAddress);
            this.setProxyHost(this.defaults.EMPTY_STRING);
        }

    }

    /**
     * Called with stateLock held. Returns with no message when there is no active network or no
     * LinkProperties for it, so listeners keep the last state.
     */
    private void checkVpnEnabled() {
        if(this.activeNetwork == null){
            return;
        }

        LinkProperties lp = this.getActiveLinkProperties();
        if(lp == null){
            return;
        }

        StringBuilder trace = new StringBuilder();
        ConnectivityManager connectivityMgr = this.getConnectivityManager();
        NetworkInfo netInfo = connectivityMgr.getNetworkInfo(this.activeNetwork);
        String typeName;
        // A missing NetworkInfo or type name becomes defaults.UNKNOWN, which only matches a
        // type_name rule with that exact text.
        if (netInfo != null) {
            typeName = netInfo.getTypeName();
            if (typeName == null) {
                typeName = this.defaults.UNKNOWN;
            }
        } else {
            typeName = this.defaults.UNKNOWN;
        }

        // Both rule checks receive ipvxAddress[1], that is, whether the network has any IPv6
        // address.
        boolean[] ipvxAddress = this.checkIpAddresses(lp);
        List<JSONObject> configList = VpnConfigUtil.getInstance().getMatchingConfigs(this.context);

        boolean canShowVpn = true;
        if (this.hasDisableRule(configList, ipvxAddress[1], typeName, trace)) {
            canShowVpn = false;
        }

        MeterSdkParams metrx = MeterSdkParams.getInstance();
        Objects.requireNonNull(PrefKeys.getInstance());
        // Read on every check from MeterSdkParams, defaulting to false when the key has not been
        // saved.
        boolean initOnbComplte = metrx.getBooleanOrDefault(this.context, "vpn_accepted_at_initial_setup", false);
        Log.d("VPN:NetworkStateController", "checkVPNEnabledLocked: isInitialOnboardingComplete: " + initOnbComplte);
        boolean enableVPN = this.hasRestartRule(configList, ipvxAddress[1], typeName, trace);

        boolean[] defRoute = this.checkDefaultRoutes(lp);
        boolean[] dnsServers = this.checkDnsServers(lp);
        // VPN needs an IPv4 address, IPv4 default route and IPv4 DNS, no disable rule, and after onboarding a restart rule
        boolean[] vpnAllowed = new boolean[]{ipvxAddress[0] && canShowVpn && defRoute[0] && dnsServers[0] && (!initOnbComplte || enableVPN), false};
        boolean isPDNS = hasPrivateDns();
        NetworkState state = new NetworkState(lp.getInterfaceName(), typeName, vpnAllowed, ipvxAddress, defRoute, dnsServers, canShowVpn, enableVPN, isPDNS);
        // A state counts as changed only when the allowed flags differ from
        // currentState.primaryFlags or enableVPN differs from the stored value; otherwise
        // listeners get onStateUpdated and currentState keeps the older object.
        if (this.currentState.primaryFlags[0] == vpnAllowed[0] && this.currentState.primaryFlags[1] == vpnAllowed[1] && this.initialOnboardingComplete == enableVPN) {
            this.sendMessage(msgStateRefresh, state);
        } else {
            Log.d("VPN:NetworkStateController", state.describeTo(trace));
            this.currentState = state;
            this.initialOnboardingComplete = enableVPN;
            this.sendMessage(msgStateChanged, state);
        }

    }

    private ConnectivityManager getConnectivityManager() {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        return (ConnectivityManager)this.context.getSystemService("connectivity");
    }

    private boolean[] checkIpAddresses(LinkProperties lp) {
        StringBuilder trace = new StringBuilder();
        boolean[] hasIPvX = new boolean[2];
        List<LinkAddress> links = lp.getLinkAddresses();
        int noLinks = links.size();

        for(int iLink = 0; iLink < noLinks; ++iLink) {
            LinkAddress la = (LinkAddress)links.get(iLink);
            InetAddress ia = la.getAddress();
            trace.delete(0, trace.length());
            trace.append(la).append('\n');
            this.appendAddressDetails(ia, trace);
            Log.d("VPN:NetworkStateController", "getIPvXAddress: " + trace.toString());
            if (ia instanceof Inet4Address) {
                hasIPvX[0] = true;
            } else if (ia instanceof Inet6Address) {
                hasIPvX[1] = true;
            }
        }

        trace.delete(0, trace.length());
        Log.d("VPN:NetworkStateController", trace.append("getIPvXAddress: ").append(hasIPvX[0]).append('&').append(hasIPvX[1]).toString());
        return hasIPvX;
    }

    /**
     * Returns null when there is no ConnectivityManager, no active network, or the lookup throws;
     * callers treat null as nothing to check.
     */
    private LinkProperties getActiveLinkProperties() {
        ConnectivityManager connMgr = this.getConnectivityManager();
        if (connMgr != null) {
            // Copied to a local so the null check and the lookup use the same value even if
            // another thread changes the field.
            Network network = this.activeNetwork;
            if (network != null) {
                try {
                    return connMgr.getLinkProperties(network);
                } catch (Throwable e) {
                    CrashlyticsUtil crml = CrashlyticsUtil.getInstance();
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    crml.logError("VPN:NetworkStateController", "Exception", e);
                }
            }
        }
        return null;
    }

    private boolean[] checkDefaultRoutes(LinkProperties lp) {
        StringBuilder trace = new StringBuilder();
        boolean haveRoute = false;
        boolean[] hasIPvX = new boolean[2];
        List<RouteInfo> routes = lp.getRoutes();
        int noRoutes = routes.size();

        for(int iRoute = 0; iRoute < noRoutes; ++iRoute) {
            RouteInfo route = (RouteInfo)routes.get(iRoute);
            if (route.isDefaultRoute()) {
                trace.delete(0, trace.length());
                trace.append("hasIPvXDefaultRoute: ").append(route);
                Log.d("VPN:NetworkStateController", trace.toString());
                InetAddress ia = route.getDestination().getAddress();
                if (ia instanceof Inet4Address) {
                    hasIPvX[0] = true;
                } else if (ia instanceof Inet6Address) {
                    hasIPvX[1] = true;
                }

                haveRoute = true;
            }
        }

        // When the only route is a default route, it also sends an error to CrashlyticsUtil with
        // the text "No Default Route", logs the route and sets that route's family flag.
        if (haveRoute && noRoutes == 1) {
            RouteInfo route = (RouteInfo)routes.get(0);
            InetAddress ia = route.getDestination().getAddress();
            if (ia instanceof Inet4Address) {
                CrashlyticsUtil.getInstance().logError("VPN:NetworkStateController", "No Default Route", new Exception());
                trace.delete(0, trace.length());
                trace.append("hasIPvXDefaultRoute: ").append(route);
                Log.d("VPN:NetworkStateController", trace.toString());
                hasIPvX[0] = true;
            } else if (ia instanceof Inet6Address) {
                CrashlyticsUtil.getInstance().logError("VPN:NetworkStateController", "No Default Route", new Exception());
                trace.delete(0, trace.length());
                trace.append("hasIPvXDefaultRoute: ").append(route);
                Log.d("VPN:NetworkStateController", trace.toString());
                hasIPvX[1] = true;
            }
        }

        trace.delete(0, trace.length());
        Log.d("VPN:NetworkStateController", trace.append("hasIPvXDefaultRoute: ").append(hasIPvX[0]).append('&').append(hasIPvX[1]).toString());
        return hasIPvX;
    }

    /**
     * True once a proxy address other than broadcastAddress, or a non-empty host, has been stored;
     * stopMonitoring and a missing proxy set both back.
     */
    public boolean isProxyResolved() {
        synchronized(this.stateLock) {
            return this.proxyAddress != AddressConstants.getInstance().broadcastAddress ||
                    !this.proxyHost.equalsIgnoreCase(this.defaults.EMPTY_STRING);
        }
    }

    /**
     * Scans the rules in order and stops at the first "disable" entry that matches. A rule with
     * type_name matches by exact, case-sensitive equality; a rule without type_name matches when
     * it has an IPv6Address key and isIPv6 is true. Example: {action:"disable",
     * type_name:"MOBILE"} matches type "MOBILE" but not "WIFI". A null list or a JSON error is
     * logged and returns the result reached so far.
     */
    public boolean hasDisableRule(List<JSONObject> configList, boolean isIPv6, String typeName, StringBuilder trace){
        boolean hasDisableRules = false;
        try{
            VpnConfigUtil vpnConfigUtil = VpnConfigUtil.getInstance();
            int sizeAppList = configList.size();
            if(sizeAppList > 0){
                for(int countA = 0; countA < sizeAppList; countA++){
                    JSONObject appRuleObj = configList.get(countA);
                    Objects.requireNonNull(vpnConfigUtil);
                    // A rule with type_name never falls back to the IPv6Address test, even when
                    // its type does not match.
                    if(appRuleObj.has("action") && appRuleObj.getString("action").compareTo("disable") == 0){
                        if(appRuleObj.has("type_name")){
                            if(appRuleObj.getString("type_name").compareTo(typeName) == 0){
                                hasDisableRules = true;
                                trace.delete( 0, trace.length());
                                trace.append("Disabled VPN from ").append("type_name").append(typeName);
                                Log.d("VPN:NetworkStateController", trace.toString());
                                break;
                            }
                        }else {
                            if(appRuleObj.has("IPv6Address") && isIPv6){
                                hasDisableRules = true;
                                trace.delete( 0, trace.length());
                                trace.append("Disabled VPN from ").append("IPv6Address");
                                Log.d("VPN:NetworkStateController", trace.toString());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e("VPN:NetworkStateController", "Exception", e);
        }

        return hasDisableRules;
    }

    /**
     * Works like hasDisableRule but looks for action "restart"; the result becomes enableVPN in
     * checkVpnEnabled, and after onboarding the VPN is allowed only when it is true.
     */
    public boolean hasRestartRule(List<JSONObject> configList, boolean isIPv6, String typeName, StringBuilder trace){
        boolean hasRestartRules = false;
        try {
            VpnConfigUtil vpnConfigUtil = VpnConfigUtil.getInstance();
            int sizeAppList = configList.size();
            if (sizeAppList > 0) {
                for (int countA = 0; countA < sizeAppList; countA++) {
                    JSONObject appRuleObj = configList.get(countA);
                    Objects.requireNonNull(vpnConfigUtil);
                    if (appRuleObj.has("action") && appRuleObj.getString("action").compareTo("restart") == 0) {
                        if (appRuleObj.has("type_name")) {
                            if (appRuleObj.getString("type_name").compareTo(typeName) == 0) {
                                hasRestartRules = true;
                                trace.delete( 0, trace.length());
                                trace.append("Restart VPN from ").append("type_name").append(typeName);
                                Log.d("VPN:NetworkStateController", trace.toString());
                                break;
                            }
                        }else {
                            if(appRuleObj.has("IPv6Address") && isIPv6){
                                hasRestartRules = true;
                                trace.delete( 0, trace.length());
                                trace.append("Restart VPN from ").append("IPv6Address");
                                Log.d("VPN:NetworkStateController", trace.toString());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e("VPN:NetworkStateController", "Exception", e);
        }
        return hasRestartRules;
    }

    /**
     * Null is ignored. When the last listener is removed the set is dropped, so a later
     * addListener creates a new one.
     */
    public void removeListener(NetworkListener listener) {
        if (listener != null) {
            synchronized(this.listenersLock) {
                if (this.listeners != null) {
                    this.listeners.remove(listener);
                    if (this.listeners.isEmpty()) {
                        this.listeners = null;
                    }
                }
            }

        }
    }

    /**
     * Must run once before stopMonitoring. The thread is started before the handler is built
     * because NotificationHandler takes that thread's looper.
     */
    public void startMonitoring() {
        // The subclass catches an exception thrown out of the looper and logs it to
        // CrashlyticsUtil; the thread then ends, and later messages are no longer handled.
        this.notificationThread = new HandlerThread("VPN:NetworkStateController" + ".Notification") {
            public void run() {
                try {
                    super.run();
                } catch (Exception e) {
                    CrashlyticsUtil crml = CrashlyticsUtil.getInstance();
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    crml.logError("VPN:NetworkStateController", "Exception", e);
                }

            }
        };
        this.notificationThread.start();
        this.notificationHandler = this.new NotificationHandler();
        // API level 33 and later use the registerReceiver overload with a flags value; earlier
        // levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this.disableVpnReceiver, this.proxyChangeFilter, 2);
        } else {
            this.context.registerReceiver(this.disableVpnReceiver, this.proxyChangeFilter);
        }

        // Registered after the handler exists, so messages sent from the first callbacks are not
        // dropped.
        this.getConnectivityManager().registerNetworkCallback(this.networkRequest, this.networkCallback);
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(this.connectivityReceiver, this.connectivityFilter, 2);
        } else {
            this.context.registerReceiver(this.connectivityReceiver, this.connectivityFilter);
        }

    }

    /**
     * Must follow startMonitoring: unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, and notificationThread would be null.
     */
    public void stopMonitoring() {
        this.context.unregisterReceiver(this.disableVpnReceiver);
        this.getConnectivityManager().unregisterNetworkCallback(this.networkCallback);
        this.context.unregisterReceiver(this.connectivityReceiver);
        if (this.proxyTaskThread != null) {
            // Interrupting stops a task that is waiting for a network or sleeping between retries;
            // it then skips publishing its result.
            this.proxyTaskThread.interrupt();
        }

        // Fields are reset directly, not through the setters, so no address or host message is
        // sent; currentState keeps its last value.
        synchronized(this.stateLock) {
            this.activeNetwork = null;
            this.activeProxy = null;
            this.proxyAddress = AddressConstants.getInstance().broadcastAddress;
            this.proxyHost = this.defaults.EMPTY_STRING;
        }

        // Quitting the looper and nulling the handler make later sendMessage calls no-ops.
        this.notificationThread.quit();
        this.notificationHandler = null;
    }

    /**
     * Null is ignored, and since a set holds the listeners, adding the same listener twice keeps
     * one entry.
     */
    public void addListener(NetworkListener listener) {
        if (listener != null) {
            synchronized(this.listenersLock) {
                if (this.listeners == null) {
                    this.listeners = new HashSet();
                }

                this.listeners.add(listener);
            }
        }

    }

    /**
     * Returns NetworkState.UNKNOWN until checkVpnEnabled first records a changed state.
     */
    public NetworkState getState() {
        synchronized(this.stateLock) {
            return this.currentState;
        }
    }

    /**
     * Resolves the active proxy's host to an IPv4 address off the caller's thread, then stores the
     * host and address through setProxyHost and setProxyAddress.
     */
    private class ProxyIpTask implements Runnable {
        Thread previousThread;

         ProxyIpTask(Thread previousThread) {
            this.previousThread = previousThread;
        }

        public void run() {
            try {
                NetworkStateController.this.proxyTaskStarted = true;
                // Interrupts the earlier lookup and waits for it, so two tasks never write the
                // proxy fields at once; if this thread is interrupted during the wait, it returns
                // without a lookup.
                if (this.previousThread != null) {
                    this.previousThread.interrupt();
                    try{
                        this.previousThread.join();
                    } catch (InterruptedException ie) {
                        Objects.requireNonNull(ErrorReporter.getInstance());
                        Log.d("XRO:GetProxyIpTask", "InterruptedException", ie);
                        return;
                    }
                }

                ProxyInfo mProxy;
                synchronized(NetworkStateController.this.stateLock) {
                    // Waits on stateLock until setActiveNetwork makes the network non-null and
                    // calls notifyAll; wait releases the lock meanwhile, and the loop rechecks
                    // after every wake-up.
                    while(true) {
                        if (NetworkStateController.this.activeNetwork == null) {
                            try {
                                NetworkStateController.this.stateLock.wait();
                                continue;
                            } catch (InterruptedException ie) {
                                Objects.requireNonNull(ErrorReporter.getInstance());
                                Log.d("XRO:GetProxyIpTask", "InterruptedException", ie);
                                return;
                            }
                        }

                        // The proxy is copied under the lock, so later changes to activeProxy do
                        // not affect this run.
                        mProxy = NetworkStateController.this.activeProxy;
                        break;
                    }
                }

                if (mProxy != null) {
                    AddressConstants addressConstants = AddressConstants.getInstance();
                    InetAddress proxyAddress = addressConstants.broadcastAddress;
                    String proxyHost = mProxy.getHost();
                    if (proxyHost != null) {
                        Log.d("XRO:GetProxyIpTask", NetworkStateController.this.proxyHostLookupMessage);
                        // A non-empty host is published before the lookup, so listeners get the
                        // host even if resolution fails.
                        if (!proxyHost.equalsIgnoreCase(NetworkStateController.this.defaults.EMPTY_STRING)) {
                            NetworkStateController.this.setProxyHost(proxyHost);
                        }

                        // Only an IPv4 result ends the loop early; an IPv6 result or
                        // UnknownHostException moves on to the next try. A host that resolves only
                        // to IPv6 uses all 5 tries and about 12 s of sleep.
                        for(int tries = 0; tries < NetworkStateController.this.maxAttempts; ++tries) {
                            try {
                                if (tries > 0) {
                                    Thread.sleep((long)NetworkStateController.this.retryDelayMs);
                                }

                                InetAddress addr = InetAddress.getByName(proxyHost);
                                if (addr instanceof Inet4Address) {
                                    proxyAddress = addr;
                                    break;
                                }
                            } catch (UnknownHostException host) {
                                Objects.requireNonNull(ErrorReporter.getInstance());
                                Log.e("XRO:GetProxyIpTask", "UnknownHostException", host);
                            } catch (InterruptedException ie) {
                                Objects.requireNonNull(ErrorReporter.getInstance());
                                Log.e("XRO:GetProxyIpTask", "InterruptedException", ie);
                                // Restores the interrupt flag that catching the exception cleared,
                                // so the check below skips publishing.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }

                        // An interrupted task publishes nothing, leaving the fields to the task
                        // that replaced it or to stopMonitoring.
                        if (!Thread.currentThread().isInterrupted()) {
                            // A resolved IPv4 address goes out as message 1; an empty host resets
                            // the address; otherwise the host is set again, which sends nothing
                            // when it is unchanged.
                            if (proxyAddress != addressConstants.broadcastAddress) {
                                NetworkStateController.this.setProxyAddress(proxyAddress);
                            } else if (proxyHost.equalsIgnoreCase(NetworkStateController.this.defaults.EMPTY_STRING)) {
                                NetworkStateController.this.setProxyAddress(addressConstants.broadcastAddress);
                            } else {
                                NetworkStateController.this.setProxyHost(proxyHost);
                            }
                        }
                    }
                } else {
                    Log.d("XRO:GetProxyIpTask", NetworkStateController.this.proxyNullMessage);
                }
            } catch (Exception e) {
                NetworkStateController.this.proxyTaskStarted = false;
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e("XRO:GetProxyIpTask", "Exception", e);
            }

        }
    }

    /**
     * Runs on notificationThread's looper, so every listener callback happens on that thread, one
     * message at a time, in the order sent.
     */
    private class NotificationHandler extends Handler {
         NotificationHandler() {
            super(NetworkStateController.this.notificationThread.getLooper());
        }

        public void handleMessage(Message msg) {
            try {
                Iterator iterator;
                NetworkListener listener;
                switch (msg.what) {
                    // Each case walks the set while holding listenersLock, so addListener and
                    // removeListener from other threads wait until the callbacks finish.
                    case 1 -> {
                        InetAddress address = (InetAddress)msg.obj;
                        synchronized(NetworkStateController.this.listenersLock) {
                            if (NetworkStateController.this.listeners != null) {
                                iterator = NetworkStateController.this.listeners.iterator();

                                while(iterator.hasNext()) {
                                    listener = (NetworkListener)iterator.next();
                                    listener.onAddress(address);
                                }
                            }
                        }
                    }

                    case 2 -> {
                        // The host from message 2 is passed to listeners through onError.
                        String host = (String)msg.obj;
                        Object lock = NetworkStateController.this.listenersLock;
                        synchronized(lock) {
                            if (NetworkStateController.this.listeners != null) {
                                iterator = NetworkStateController.this.listeners.iterator();

                                while(iterator.hasNext()) {
                                    listener = (NetworkListener)iterator.next();
                                    listener.onError(host);
                                }
                            }
                        }
                    }

                    case 3 -> {
                        NetworkState state = (NetworkState)msg.obj;
                        Object lock = NetworkStateController.this.listenersLock;
                        synchronized(lock) {
                            if (NetworkStateController.this.listeners != null) {
                                iterator = NetworkStateController.this.listeners.iterator();

                                while(iterator.hasNext()) {
                                    listener = (NetworkListener)iterator.next();
                                    listener.onStateChanged(state);
                                }
                            }
                        }
                    }

                    // Message 4 carries no object; listeners are called through onClosed.
                    case 4 -> {
                        Object lock = NetworkStateController.this.listenersLock;
                        synchronized(lock) {
                            if (NetworkStateController.this.listeners != null) {
                                iterator = NetworkStateController.this.listeners.iterator();

                                while(iterator.hasNext()) {
                                    listener = (NetworkListener)iterator.next();
                                    listener.onClosed();
                                }
                            }
                        }
                    }

                    case 5 -> {
                        NetworkState state = (NetworkState)msg.obj;
                        Object lock = NetworkStateController.this.listenersLock;
                        synchronized(lock) {
                            if (NetworkStateController.this.listeners != null) {
                                iterator = NetworkStateController.this.listeners.iterator();

                               while(iterator.hasNext()) {
                                    listener = (NetworkListener)iterator.next();
                                    listener.onStateUpdated(state);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                CrashlyticsUtil crml = CrashlyticsUtil.getInstance();
                Objects.requireNonNull(ErrorReporter.getInstance());
                crml.logError("XRO:NotificationHandler", "Exception", e);
            }

        }
    }
}
