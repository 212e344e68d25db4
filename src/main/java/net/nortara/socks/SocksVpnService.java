/*
 * Runs a SOCKS proxy VPN on Android. It builds a tun interface with VpnService.Builder, starts a
 * local DNS helper and the tun2socks process, hands them the tun file descriptor, and then keeps a
 * worker thread alive until it is stopped. Requests from callers, network monitors and the
 * watchdog become messages for one Handler, which owns the VPN state and reposts any message every
 * 500 ms while it arrives in a state that cannot take it yet. Starting runs on a separate VPN main
 * thread that builds the interface, launches the tunnel and sleeps in a capture loop. Stopping
 * interrupts that thread, whose exit path tears everything down and posts STOPPED back to the
 * handler. tunnelLock keeps building and teardown of the interface apart, and stopLock lets
 * teardown wait until the system has unbound the VPN binding.
 */
package net.nortara.socks;

import vpn.service.BuilderHelper;
import vpn.service.ContextHolder;
import vpn.ProxyAddresses;
import vpn.service.RouteState;
import vpn.service.SessionFactory;
import vpn.service.SocksIpv4BuilderHelper;
import vpn.service.SocksIpv6BuilderHelper;
import vpn.service.StateChange;
import vpn.service.VpnInterface;
import vpn.service.VpnListener;
import vpn.service.VpnWatchdog;

import network.NetworkController;
import network.monitor.NetworkState;
import network.NetworkStateListener;
import network.monitor.ProtectorRegistry;
import network.monitor.SocketProtector;

import parser.Parser;
import parser.ParserHolder;

import nmp.util.AppContext;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import util.LifecycleLogger;
import app.util2.Separators;
import vpn.service.NamedThreadFactory;
import nmp.util.ThreadCache;
import nmp.util.ThreadPoolExecutorUtil;

import tunnel.TunnelChangeListener;
import app.network.TunnelController;

import usage.UsagePayloadBuilder;

import tools.NativeProcess;
import tools.ProxyPreferences;

import app.timing.TimedEntry;

import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * This class is both the Android VpnService and the VpnInterface that callers control. It receives
 * network changes as a NetworkStateListener and serves VpnWatchdog both as its client and as a
 * heartbeat source.
 */
public class SocksVpnService extends VpnService implements VpnInterface, NetworkStateListener, VpnWatchdog.Client, VpnWatchdog.Source {
    private static final String TAG = "VPN:SocksVpnService";
    private static final String LOG_PREFIX = "VPN:SocksVpnService:";
    /**
     * Message codes for the handler. The proxy-address and IPvX codes re-evaluate whether the VPN
     * may be enabled, the state code applies a StateChange, and start, stop and restart drive the
     * lifecycle.
     */
    private static final int MSG_PROXY_ADDRESS = 1;
    private static final int MSG_IPVX = 2;
    private static final int MSG_STATE = 3;
    private static final int MSG_REQUEST = 4;
    private static final int MSG_START = 5;
    private static final int MSG_STOP = 6;
    private static final int MSG_RESTART = 7;
    private static final int MSG_HEARTBEAT = 8;
    /**
     * Delay before a start, stop or restart message that arrived in a busy state is posted again.
     */
    private static final int RETRY_DELAY_MILLIS = 500;
    private static final String THREAD_PREFIX = "LVS";
    private static final String THREAD_VPN_MAIN = "LVS:VpnMainThread";
    private static final String THREAD_DATA_STREAM_HANDLER = "LVS:DataStreamHandler";

    private final AppContext appContext = AppContext.getInstance();
    private final Separators logFormatter = Separators.getInstance();
    private final LifecycleLogger startup = LifecycleLogger.getInstance();
    private final CrashlyticsUtil crashlytics = CrashlyticsUtil.getInstance();
    private final ProxyAddresses addresses = ProxyAddresses.getInstance();
    private final UsagePayloadBuilder payloadBuilder = UsagePayloadBuilder.getInstance();
    private final Parser parser = ParserHolder.getInstance().parser;
    private final ThreadCache threadCache = ThreadCache.getInstance();
    private final NamedThreadFactory threadBuilder = NamedThreadFactory.getInstance();
    private final ContextHolder contextHolder = ContextHolder.getInstance();
    /**
     * A change reported by the tunnel controller restarts the VPN with the BROWSER_INSTALLED
     * reason.
     */
    private final TunnelChangeListener vpnChangeListener = new TunnelChangeListener() {
        private final String TAG = "VPN:SocksVpnService";

        @Override
        public void onChange() {
            Log.d(TAG, "onBrowserInstalled");
            sendRestart(VpnInterface.VpnStatus.BROWSER_INSTALLED);
        }
    };
    /**
     * Forwards both socket kinds to VpnService.protect. It is registered with ProtectorRegistry
     * only after establish succeeds.
     */
    private final SocketProtector socketProtector = new SocketProtector() {
        @Override
        public void protectSocket(Socket socket) {
            protect(socket);
        }

        @Override
        public void protectDatagram(DatagramSocket datagramSocket) {
            protect(datagramSocket);
        }
    };
    /**
     * Starts as the context holder's default listener and is replaced through setCallback. It is
     * volatile because the VPN main thread also reads it in startVpn.
     */
    private volatile VpnListener listener;
    /**
     * Changed only through updateState, which every caller reaches from the handler thread. It is
     * volatile because getState and the watchdog callbacks may read it from other threads.
     */
    private volatile VpnInterface.VpnState vpnState;
    /**
     * The thread running vpnRunnable. A retry replaces it with a fresh thread, and MSG_STOP
     * interrupts whichever thread it points to and then clears it.
     */
    private volatile Thread mainThread;
    /**
     * Reason reported with STOPPED. It is reset to INTERNAL at each start and set from the stop
     * message, and getStatus exposes it only once the state is STOPPED.
     */
    private volatile VpnInterface.VpnStatus stopReason;
    /**
     * Monitor on which stopVpn waits while vpnBound is true. onUnbind notifies it after clearing
     * the flag.
     */
    private final Object stopLock;
    /**
     * Set by onBind or onRebind when the intent carries the VPN service action, and cleared by
     * onUnbind with that action.
     */
    private volatile boolean vpnBound;
    /**
     * Guards tunInterface so that the build in startVpn and the teardown in stopVpn never overlap.
     */
    private final Object tunnelLock;
    /**
     * The established tun interface, or null while no VPN is up. A non-null value makes startVpn
     * report success without building again.
     */
    private ParcelFileDescriptor tunInterface;
    private VpnWatchdog watchdog;
    /**
     * Set by checkHeartbeat and consumed by the capture loop, which turns each set into one
     * VPN_SERVICE_INPUT heartbeat.
     */
    private AtomicBoolean heartbeatPending;
    /**
     * Prefilled in the constructor with the establish-failure message and passed to the session
     * factory when establish returns null.
     */
    private final JSONArray connectionFailureLog;
    /**
     * Prefilled with the revoke message and passed to the session factory from onRevoke.
     */
    private final JSONArray revokeLog;
    private NetworkController networkController;
    private NetworkState networkState;
    /**
     * Flags handed to the builder helpers. Index 0 is read as IPv4 allowed and index 1 as IPv6
     * allowed, and updateEnabledState sets them from the network's primary flags or from the
     * context holder defaults.
     */
    private boolean[] flags;
    private final Runnable vpnRunnable;
    private ProxyPreferences preferences;
    /**
     * Last metered value seen while the tunnel was up. A change triggers a watchdog-style restart.
     */
    private boolean lastDeviceSpecific;
    private final Handler handler;
    private final boolean tunnelEnabled;
    /**
     * Passed to the builder helpers in applyToState and applyToBuilder. Its statusMessage and
     * failureReason are compared to decide whether the interface must be rebuilt, and
     * trafficAllowed adds the IPv6 option to the logged tun2socks command.
     */
    private final RouteState routeState;
    private final SocksIpv4BuilderHelper ipv4Helper;
    private final SocksIpv6BuilderHelper ipv6Helper;
    private final int helperCount;
    /**
     * Helpers tried in order, IPv6 first and then IPv4. The first apply call that returns true
     * ends the loop.
     */
    private final BuilderHelper[] builderHelpers;
    private TunnelController tunnelController;
    private boolean tunnelStarted;
    /**
     * The heartbeat kinds this service reports to the watchdog, returned by getHeartbeats.
     */
    private final Set watchdogSources;

    /**
     * Sets the initial state to DISABLED with an INTERNAL stop reason and an UNKNOWN network
     * state, then builds the runnable, the handler and the helper array. Nothing starts here:
     * onCreate wires up the monitors, and start posts MSG_START.
     */
    public SocksVpnService() {
        VpnInterface.VpnState defaultState = VpnInterface.VpnState.DISABLED;
        VpnInterface.VpnStatus initialStop = VpnInterface.VpnStatus.INTERNAL;
        vpnState = defaultState;
        listener = contextHolder.defaultListener;
        stopReason = initialStop;
        connectionFailureLog = new JSONArray();
        revokeLog = new JSONArray();
        networkState = NetworkState.UNKNOWN;
        // Body of the VPN main thread: it builds the interface, runs the tunnel until interrupted,
        // then tears down. The retry counter lives in this single runnable object, so it carries
        // across retry threads and resets only after a successful start.
        vpnRunnable = new Runnable() {
            private final String TAG;
            private int totalConnectionRetries;
            {
                TAG = LOG_PREFIX + "VpnRunnable";
                totalConnectionRetries = 0;
            }

            @Override
            public void run() {
                boolean retrying = false;
                try {
                    Objects.requireNonNull(startup);
                    Log.d(SocksVpnService.TAG, "onStart");
                    // startVpn returns 1 when the interface is up, -1 on failure, and -2 when no
                    // tunnel controller is attached yet.
                    int startResult = startVpn();
                    if (startResult == -1) {
                        // Allows up to three retries, each on a new thread after a growing pause.
                        // With the counter at 0, 1 and 2 the waits are 0, 500 and 1000 ms; a
                        // fourth failure only logs, and the finally block then stops the VPN.
                        if (totalConnectionRetries < 3) {
                            Log.d(TAG, "startVPN - failed - totalConnectionRetries: " + totalConnectionRetries);
                            Thread.sleep(totalConnectionRetries * 500L);
                            totalConnectionRetries += 1;
                            mainThread = threadBuilder.newThread(SocksVpnService.this.vpnRunnable, "LVS:VpnMainThread");
                            mainThread.start();
                            retrying = true;
                        } else {
                            Log.w(TAG, "startVPN - retries exceeded: ");
                        }
                    } else if (startResult == -2) {
                        Log.d(TAG, "startVPN - EMM is not ready to start VPN");
                    } else {
                        // Success clears the counter, and startCapture then blocks this thread
                        // until it is interrupted.
                        totalConnectionRetries = 0;
                        startCapture();
                        Log.d(TAG, "Capture completed");
                    }
                } catch (Throwable throwable) {
                    crashlytics.logError(TAG, "Exception", throwable);
                } finally {
                    // This runs on every exit from run, including after the capture loop ends.
                    // Once a retry thread has been started, that thread owns the stop.
                    Objects.requireNonNull(startup);
                    Log.d(SocksVpnService.TAG, "onStop");
                    if (!retrying) {
                        stopVpn();
                    }
                }
            }
        };
        // Created with the no-argument constructor, so it runs on the looper of the thread that
        // constructs the service. Every updateState call happens in here, which keeps changes to
        // vpnState on that one thread.
        handler = new Handler() {
            private final String TAG = "VPN:SocksVpnService:Handler";

            @Override
            public void handleMessage(Message msg) {
                try {
                    if (TimedEntry.debugEnabled) {
                        Objects.requireNonNull(startup);
                        Log.d(TAG, "handleMessage: " + msg.what + " in state " + vpnState);
                    }
                    switch (msg.what) {
                        // The proxy address appeared or vanished. The network state is refreshed
                        // from the controller, then the enabled state is recomputed with the new
                        // connected value.
                        case MSG_PROXY_ADDRESS: {
                            boolean connected = (boolean) msg.obj;
                            listener.onConnectionChanged(connected);
                            setNetworkState(networkController.getNetworkState());
                            updateEnabledState(connected);
                            break;
                        }
                        // A new network state arrived from the monitor. The enabled state is
                        // recomputed using the controller's current proxy resolution.
                        case MSG_IPVX: {
                            NetworkState state = (NetworkState) msg.obj;
                            setNetworkState(state);
                            listener.onNetworkStateChanged(state);
                            updateEnabledState(networkController.isProxyResolved());
                            break;
                        }
                        // A network update passed on to the listener as a request. Unlike
                        // MSG_IPVX, it does not recompute the enabled state.
                        case MSG_REQUEST: {
                            NetworkState newState = (NetworkState) msg.obj;
                            setNetworkState(newState);
                            listener.onNetworkStateChanged(newState);
                            listener.onRequest(newState);
                            break;
                        }
                        case MSG_STATE:
                            handleStateChange((StateChange) msg.obj);
                            break;
                        // Starts only from ENABLED or STOPPED. While STOPPING, the message is
                        // reposted every 500 ms until the STOPPED posted by stopVpn arrives; in
                        // any other state it is dropped.
                        case MSG_START:
                            if (vpnState == VpnInterface.VpnState.ENABLED || vpnState == VpnInterface.VpnState.STOPPED) {
                                Log.d(TAG, "handleMessage - START_VPN");
                                setState(VpnInterface.VpnState.STARTING);
                                threadCache.clear();
                                stopReason = VpnInterface.VpnStatus.INTERNAL;
                                mainThread = threadBuilder.newThread(SocksVpnService.this.vpnRunnable, "LVS:VpnMainThread");
                                mainThread.start();
                            } else if (vpnState == VpnInterface.VpnState.STOPPING) {
                                Log.d(TAG, "retryMessageDelayed5");
                                retryMessageDelayed(msg, RETRY_DELAY_MILLIS);
                            }
                            break;
                        // Stops only from DISABLED or STARTED, with a null reason stored as
                        // INTERNAL. During STARTING it waits in 500 ms steps for the start to
                        // finish; in any other state it is dropped. Interrupting the main thread
                        // ends its capture loop, and that thread's finally block calls stopVpn.
                        case MSG_STOP:
                            if (vpnState == VpnInterface.VpnState.DISABLED || vpnState == VpnInterface.VpnState.STARTED) {
                                VpnInterface.VpnStatus status = (VpnInterface.VpnStatus) msg.obj;
                                stopReason = status == null ? VpnInterface.VpnStatus.INTERNAL : status;
                                setState(VpnInterface.VpnState.STOPPING);
                                if (mainThread != null) {
                                    mainThread.interrupt();
                                    mainThread = null;
                                }
                            } else if (vpnState == VpnInterface.VpnState.STARTING) {
                                Log.d(TAG, "retryMessageDelayed6");
                                retryMessageDelayed(msg, RETRY_DELAY_MILLIS);
                            }
                            break;
                        // A restart enqueues a stop and then a start. For example, from STARTED,
                        // MSG_STOP moves the state to STOPPING; MSG_START then finds STOPPING and
                        // reposts itself until STOPPED arrives, and then starts again. A
                        // WATCHDOG_ALERT takes the first branch in any state, while other reasons
                        // act only from STARTED and wait out STARTING.
                        case MSG_RESTART: {
                            VpnInterface.VpnStatus reason = (VpnInterface.VpnStatus) msg.obj;
                            if (vpnState == VpnInterface.VpnState.STARTED || reason == VpnInterface.VpnStatus.WATCHDOG_ALERT) {
                                Log.d(SocksVpnService.TAG, VpnInterface.VpnStatus.WATCHDOG_ALERT.toString());
                                stop();
                                start();
                            } else if (vpnState == VpnInterface.VpnState.STARTING) {
                                Log.d(TAG, "retryMessageDelayed7");
                                retryMessageDelayed(msg, RETRY_DELAY_MILLIS);
                            }
                            break;
                        }
                        // Passes the heartbeat kind to the watchdog on the handler thread.
                        case MSG_HEARTBEAT:
                            watchdog.reportHeartbeat((VpnWatchdog.HeartbeatKind) msg.obj);
                            break;
                    }
                } catch (Exception ex) {
                    crashlytics.logError(TAG, "Exception", ex);
                }
            }
        };
        this.tunnelEnabled = true;
        // Anonymous HashSet subclass whose initializer adds the two heartbeat kinds this service
        // reports.
        this.watchdogSources = new HashSet() {
            {
                add(VpnWatchdog.HeartbeatKind.VPN_SERVICE);
                add(VpnWatchdog.HeartbeatKind.VPN_SERVICE_INPUT);
            }
        };
        this.routeState = new RouteState();
        this.ipv4Helper = new SocksIpv4BuilderHelper();
        this.ipv6Helper = new SocksIpv6BuilderHelper();
        this.helperCount = 2;
        this.builderHelpers = new BuilderHelper[this.helperCount];
        this.tunnelStarted = false;
        Objects.requireNonNull(contextHolder);
        this.connectionFailureLog.put("ParcelFileDescriptor (VPNInterface from VPNService.Builder establish result) is null");
        Objects.requireNonNull(contextHolder);
        this.revokeLog.put("onRevoke");
        // The IPv6 helper is placed first, so both the builder loop and the state loop try it
        // before IPv4.
        BuilderHelper[] helpers = new BuilderHelper[]{
                ipv6Helper,
                ipv4Helper
        };
        this.builderHelpers[0] = helpers[0];
        this.builderHelpers[1] = helpers[1];
        this.heartbeatPending = new AtomicBoolean();
        this.stopLock = new Object();
        this.tunnelLock = new Object();
    }

    /**
     * Reads the tunnel controller from the context holder and registers the change listener with
     * it. If none is set yet, the field stays null and startVpn returns -2.
     */
    private void attachTunnelController() {
        tunnelController = contextHolder.tunnelController;
        if (tunnelController != null) {
            tunnelController.register(this, vpnChangeListener);
        }
    }

    /**
     * True only for the binding made with VpnService.SERVICE_INTERFACE, which is the binding that
     * vpnBound tracks.
     */
    private boolean isVpnIntent(Intent intent) {
        return VpnService.SERVICE_INTERFACE.equals(intent.getAction());
    }

    private void removeMessages(int what, Object token) {
        handler.removeMessages(what, token);
    }

    /**
     * Message.obtain copies what and obj into a new message, because the Looper recycles the
     * original once handleMessage returns.
     */
    private void retryMessageDelayed(Message sourceMessage, long delayMs) {
        Message retryMessage = Message.obtain(sourceMessage);
        handler.sendMessageDelayed(retryMessage, delayMs);
    }

    private void sendRestart(VpnInterface.VpnStatus stopKind) {
        postMessage(MSG_RESTART, stopKind);
    }

    private void sendEmpty(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * Every request that crosses threads goes through here, so the handler processes them in the
     * order they were posted.
     */
    private void postMessage(int what, Object obj) {
        Message message = handler.obtainMessage(what, obj);
        message.sendToTarget();
    }

    private void setNetworkState(NetworkState state) {
        this.networkState = state;
    }

    /**
     * Shorthand that reports an INTERNAL reason with an empty detail.
     */
    private void setState(VpnInterface.VpnState newState) {
        updateState(newState, VpnInterface.VpnStatus.INTERNAL, "");
    }

    /**
     * Logs the request, then applies it unless the state is unchanged or the move leaves DISABLED
     * for anything other than ENABLED. For example, DISABLED to STARTING is ignored, while
     * DISABLED to ENABLED is applied and reported to the listener.
     */
    private void updateState(VpnInterface.VpnState newState, VpnInterface.VpnStatus reason, String detail) {
        // The shared buffer is cleared before each use because it may still hold text from an
        // earlier caller.
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().buffer;
        buffer.delete(0, buffer.length());
        buffer.append("setState: request ").append(vpnState);
        Objects.requireNonNull(logFormatter);
        buffer.append(" -> ").append(newState);
        Objects.requireNonNull(appContext);
        String arrow = " reason: ";
        buffer.append(arrow).append(reason);
        Log.d(TAG, buffer.toString());
        boolean disable = vpnState == VpnInterface.VpnState.DISABLED && newState != VpnInterface.VpnState.ENABLED;
        if (vpnState != newState && !disable) {
            vpnState = newState;
            buffer.delete(0, buffer.length());
            Log.d(TAG, buffer.append("setState: ").append(vpnState).append(" client: ").append(listener).toString());
            listener.onVpnStateChanged(newState, reason, detail);
        }
    }

    private void handleStateChange(StateChange stateChange) {
        updateState(stateChange.state, stateChange.status, stateChange.message);
    }

    /**
     * Reads the proxy server, credentials and DNS settings from the stored preferences. destHost
     * is always null here, so the remote UDP gateway option is never added.
     */
    private void startTunnel(int fd) {
        launchTunnel(
                fd,
                preferences.getServer(), preferences.getPort(),
                preferences.getUsername(), preferences.getPassword(),
                preferences.getDns(), preferences.getDnsPort(),
                routeState.trafficAllowed,
                null
        );
    }

    /**
     * Starts the DNS helper, runs tun2socks through System.start on the shared executor, then
     * passes the tun descriptor over the socket file until it is accepted. The command string
     * built here is only logged; the values actually used are the ones given to System.start.
     */
    private void launchTunnel(int fd, String server, int port, String username, String password, String dns, int dnsPort, boolean allowTraffic, String destHost) {
        NativeProcess.startPdnsd(this, dns, dnsPort);
        NativeProcess.exec(String.format(Locale.US, "%s/libpdnsd.so --debug -c %s/pdnsd.conf",
                this.getApplicationInfo().nativeLibraryDir, this.getFilesDir()));
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.US,
                "%s/libtun2socks.so --netif-ipaddr 26.26.26.2 --netif-netmask 255.255.255.0 --socks-server-addr %s:%d --tunfd %d --tunmtu 1500 --loglevel 5 --pid %s/tun2socks.pid --sock %s/sock_path",
                this.getApplicationInfo().nativeLibraryDir, server, port, fd, this.getFilesDir(), this.getApplicationInfo().dataDir));
        // Both options are added only when a username is set. The string is only logged, so
        // neither credential is written out.
        if (username != null) {
            builder.append(" --username ").append("***");
            builder.append(" --password ").append("***");
        }
        // The IPv6 interface option appears in the logged command only when routeState allows
        // traffic.
        if (allowTraffic) {
            builder.append(" --netif-ip6addr fdfe:dcba:9876::2");
        }
        builder.append(" --dnsgw 26.26.26.1:8091");
        if (destHost != null) {
            builder.append(" --udpgw-remote-server-addr ").append(destHost);
        }
        final String consoleLog = builder.toString();
        Log.d(TAG, consoleLog);
        final int finalFd = fd;
        final String tag = server + ": " + port;
        // Socket file in the data directory. It is given to System.start, and sendfd later sends
        // the descriptor to it.
        final String file = this.getApplicationInfo().dataDir + "/sock_path";
        // Runs on the executor so this thread can go on to send the descriptor. A result other
        // than 1 tears the VPN down.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    long result = System.start(finalFd, 1500, "26.26.26.2", "255.255.255.0", "fdfe:dcba:9876::2", tag, null, null, "26.26.26.1:8091", file, 0, 0);

                    if (result != 1) {
                        Log.e(TAG, "failed to execute", new Exception());
                        stopVpn();
                    }
                } catch (Exception ex) {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    Log.e(TAG, "Exception", ex);
                }
            }
        };
        contextHolder.executor.execute(runnable);
        // Hand the tun fd over to tun2socks, waiting longer after each failed attempt.
        for (int i = 0; i < 5; i++) {
            int ret = System.sendfd(fd, file);
            if (ret != -1) {
                this.tunnelStarted = true;
                return;
            }

            // Waits 1, 2, 3, 4 and 5 seconds after the failed attempts, so five failures take
            // about 15 seconds before stopVpn runs.
            int delay = (i + 1) * 1000;
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                e.printStackTrace();
                // A stop interrupted the wait: the flag is kept so the capture loop ends, and the
                // runnable's finally block tears down.
                Thread.currentThread().interrupt();
                return;
            }
        }

        Log.e(TAG, "unknown failure", new Exception());
        stopVpn();
    }

    /**
     * Launches the tunnel on the established interface, then keeps the VPN main thread alive,
     * waking every 6 seconds to answer pending watchdog checks. It returns once the thread is
     * interrupted, which MSG_STOP does, and the caller's finally block then runs stopVpn.
     */
    private void startCapture() {
        Log.d(TAG, "startCapture() :capture starting");
        ParcelFileDescriptor tun = this.tunInterface;
        // tunInterface is read only once here. Returning early on null lets the caller's finally
        // block stop the VPN.
        if (tun == null) {
            Objects.requireNonNull(contextHolder);
            Log.d(TAG, "ParcelFileDescriptor (VPNInterface from VPNService.Builder establish result) is null");
            return;
        }
        startTunnel(tun.getFd());
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(6000L);
            } catch (InterruptedException ex) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.d(TAG, "InterruptedException", ex);
                break;
            }
            // getAndSet consumes the flag, so each checkHeartbeat yields at most one input
            // heartbeat.
            if (heartbeatPending.getAndSet(false)) {
                postMessage(MSG_HEARTBEAT, VpnWatchdog.HeartbeatKind.VPN_SERVICE_INPUT);
            }
        }
        Log.d(TAG, "capture finished");
    }

    /**
     * Builds and establishes the tun interface under tunnelLock and posts STARTED on success. It
     * returns 1 if the interface is up or already was, -1 if establish returned null or threw, and
     * -2 if no tunnel controller is available.
     */
    private int startVpn() {
        int ret = -1;
        Log.d(TAG, "startVPN");
        if (tunnelController == null) {
            attachTunnelController();
        }
        if (tunnelController == null) {
            Log.d(TAG, "startVPN - EMM is not ready to start VPN");
            ret = -2;
        } else {
            synchronized (tunnelLock) {
                if (tunInterface == null) {
                    Builder builder = new VpnService.Builder();
                    Objects.requireNonNull(appContext);
                    // Each helper is offered the builder together with routeState and flags. The
                    // first one that returns true ends the loop, so IPv6 gets the first chance.
                    for (int i = 0; i < helperCount; i++) {
                        boolean applied = builderHelpers[i].applyToBuilder(builder, this.routeState, this.flags);
                        if (applied) {
                            break;
                        }
                    }
                    builder.setMtu(1500);
                    String session = listener.getLabel();
                    if (session != null) {
                        builder.setSession(session);
                    }
                    builder.addDnsServer("8.8.8.8");
                    builder.addRoute("8.8.8.8", 32);
                    // When the listener supplies a service class, it becomes the configure intent:
                    // an immutable PendingIntent that opens that class as an activity.
                    Class<?> serviceClass = this.listener.getServiceClass();
                    if (serviceClass != null) {
                        Intent intent = new Intent(this, serviceClass);
                        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, intentFlags);
                        builder.setConfigureIntent(pending);
                    }
                    // The current network state object is tagged with this service's tag before
                    // the tunnel controller configures the builder with it.
                    NetworkState networkState = this.networkState;
                    networkState.summary = TAG;
                    this.tunnelController.configure(this, builder, networkState);
                    try {
                        // The parser is reset before each new interface, and stopVpn closes it.
                        this.parser.reset();
                        tunInterface = builder.establish();
                        // A null result means establish failed. A session report is created from
                        // the prefilled failure log and ret stays -1, so the runnable retries.
                        if (tunInterface == null) {
                            Objects.requireNonNull(contextHolder);
                            Log.d(TAG, "ParcelFileDescriptor (VPNInterface from VPNService.Builder establish result) is null");
                            SessionFactory sessionFactory = contextHolder.sessionFactory;
                            JSONArray sessionLog = this.connectionFailureLog;
                            Objects.requireNonNull(contextHolder);
                            sessionFactory.create(TAG, this, sessionLog, "ParcelFileDescriptor (VPNInterface from VPNService.Builder establish result) is null", null);
                            Log.d(TAG, "startVPN - lastVPNBuildType: " + "");
                            this.routeState.statusMessage = "";
                        } else {
                            // Registers the protector so sockets opened elsewhere can be excluded
                            // from the tunnel through VpnService.protect.
                            ProtectorRegistry.getInstance().setProtector(socketProtector);
                            ret = 1;
                            // STARTED is posted through the handler so the state changes on the
                            // handler thread.
                            postMessage(MSG_STATE, new StateChange(VpnInterface.VpnState.STARTED, ""));
                            Log.d(TAG, "Connected!");
                        }
                    } catch (Throwable throwable) {
                        ret = -1;
                        crashlytics.logError(TAG, "Exception", throwable);
                    }
                } else {
                    Log.d(TAG, "Already Connected!");
                    ret = 1;
                }
            }
        }
        return ret;
    }

    private void sendStop(VpnInterface.VpnStatus stopKind) {
        postMessage(MSG_STOP, stopKind);
    }

    /**
     * Stops the tunnel process, kills the DNS helper through its pid file, and closes the
     * interface under tunnelLock. It then waits until the system unbinds the VPN before posting
     * STOPPED with the stored reason and calling stopSelf. Its callers are the VPN main thread and
     * the executor task, so the wait does not block the handler.
     */
    private void stopVpn() {
        try {
            Log.d(TAG, "stopVPN");
            synchronized (tunnelLock) {
                System.stop();
                NativeProcess.killByPidFile(getFilesDir() + "/pdnsd.pid");
                if (this.tunInterface != null) {
                    try {
                        System.jniclose(this.tunInterface.getFd());

                        // A close failure is only logged, and the field is still cleared below, so
                        // a later start builds a new interface.
                        tunInterface.close();
                    } catch (Throwable throwable) {
                        crashlytics.logError(TAG, "Error close vpn", throwable);
                    }
                    tunInterface = null;
                    parser.close();
                    threadCache.clear();
                    RouteState state = this.routeState;
                    String current = state.statusMessage;
                    // When the route status message is set and differs from the failure reason,
                    // the service itself is stopped as well.
                    if (current != null && !TextUtils.equals(state.failureReason, current)) {
                        Log.d(TAG, "stopVPN - currentVPNBuildType: " + this.routeState.failureReason);
                        Intent myDestroy = new Intent(this, SocksVpnService.class);
                        this.stopService(myDestroy);
                    }
                } else {
                    this.parser.close();
                    this.threadCache.clear();
                }
            }
            synchronized (this.stopLock) {
                // This is a loop because an interrupt only logs while the flag may still be set.
                // Only onUnbind, by clearing vpnBound and notifying, ends the wait.
                while (vpnBound) {
                    try {
                        stopLock.wait();
                    } catch (InterruptedException ex) {
                        crashlytics.logError(TAG, "InterruptedException", ex);
                    }
                }
            }
            VpnInterface.VpnState stoppedState = VpnInterface.VpnState.STOPPED;
            VpnInterface.VpnStatus reason = this.stopReason;
            Objects.requireNonNull(appContext);
            String detail = "";
            // STOPPED is posted through the handler, where it also releases any MSG_START that is
            // waiting in STOPPING.
            postMessage(MSG_STATE, new StateChange(stoppedState, reason, detail));
            this.stopSelf();
        } catch (Exception ex) {
            CrashlyticsUtil.getInstance().logError(TAG, "Exception", ex);
        }
    }

    /**
     * Chooses the flags for the current network and lets the helpers update routeState. It then
     * decides between stopping, rebuilding, restarting, or just setting ENABLED or DISABLED.
     */
    private void updateEnabledState(boolean connected) {
        NetworkState currentState = this.networkState;
        // A known, named network uses its primary flags. An UNKNOWN or unnamed network falls back
        // to the context holder defaults.
        if (currentState != NetworkState.UNKNOWN && currentState.networkName != null) {
            this.flags = currentState.primaryFlags;
        } else {
            this.flags = contextHolder.defaultFlags;
        }
        for (int index = 0; index < helperCount; index++) {
            boolean done = builderHelpers[index].applyToState(this.routeState, this.flags);
            if (done) break;
        }
        // A network marked as vpn gets a broadcast and then a stop, whether or not an interface is
        // up.
        if (currentState.vpn) {
            Log.d(TAG, "updateEnabledState - Stop for unsupported network");
            Objects.requireNonNull(contextHolder);
            sendBroadcast(new Intent("com.torvetia.intent.PRIVATE_DNS_DETECTED"));
            stop();
        } else if (tunInterface != null) {
            Log.d(TAG, "updateEnabledState - currentBuildType: " + this.routeState.failureReason);
            boolean allowsIpv4 = this.flags[0];
            boolean allowsIpv6 = this.flags[1];
            if (allowsIpv4 || allowsIpv6) {
                String currentBuildType = this.routeState.failureReason;
                String vpnBuilder = this.routeState.statusMessage;
                if (vpnBuilder != null && !TextUtils.equals(currentBuildType, vpnBuilder)) {
                    Log.d(TAG, "updateEnabledState - we must rebuild the VPN for: " + this.routeState.failureReason);
                    Objects.requireNonNull(contextHolder);
                    sendBroadcast(new Intent("com.torvetia.intent.ACTION_RECONNECT_ON_NETWORK_AVAIABLE"));
                    Log.d(TAG, "updateEnabledState - we must rebuild the VPN for: ");
                    stop();
                } else if (this.lastDeviceSpecific != currentState.metered) {
                    Log.d(TAG, "restart from device specific VPN config: " + currentState.metered);
                    sendRestart(VpnInterface.VpnStatus.WATCHDOG_ALERT);
                    this.lastDeviceSpecific = currentState.metered;
                }
            } else {
                Log.d(TAG, "updateEnabledState - Stop for unsupported network");
                stop();
            }
        } else {
            // Without an interface, only the state changes: ENABLED when a family is allowed and
            // the proxy is not connected, otherwise DISABLED. For example, flags {true, false}
            // with connected false gives ENABLED.
            boolean allowsIpv4 = this.flags[0];
            boolean allowsIpv6 = this.flags[1];
            boolean enabled = allowsIpv4 || allowsIpv6;
            if (connected) {
                enabled = false;
            }
            VpnInterface.VpnState stateToUse = enabled ? VpnInterface.VpnState.ENABLED : VpnInterface.VpnState.DISABLED;
            setState(stateToUse);
        }
    }

    /**
     * A non-empty id counts as a proxy address being present. TextUtils.isEmpty treats null as
     * empty, so null posts false.
     */
    @Override
    public void onError(String id) {
        Log.d(TAG, "onProxyHostChange: " + id);
        boolean hasId = !TextUtils.isEmpty(id);
        postMessage(MSG_PROXY_ADDRESS, hasId);
    }

    @Override
    public void onClosed() {
        // no-op
    }

    /**
     * The restart is skipped after an external stop, while the listener reports active, or while
     * DISABLED. Otherwise the WATCHDOG_ALERT restart goes ahead in any state.
     */
    @Override
    public void onMissedHeartbeat() {
        if (stopReason.isExternal() || listener.isActive() || vpnState == VpnInterface.VpnState.DISABLED) {
            return;
        }
        sendRestart(VpnInterface.VpnStatus.WATCHDOG_ALERT);
    }

    /**
     * Drops the pending input check and any queued heartbeat messages of both kinds, so stale
     * heartbeats never reach the watchdog.
     */
    @Override
    public void resetHeartbeats() {
        heartbeatPending.set(false);
        removeMessages(MSG_HEARTBEAT, VpnWatchdog.HeartbeatKind.VPN_SERVICE);
        removeMessages(MSG_HEARTBEAT, VpnWatchdog.HeartbeatKind.VPN_SERVICE_INPUT);
    }

    @Override
    public Set getHeartbeats() {
        return watchdogSources;
    }

    /**
     * The stop reason is exposed only once stopped. In every other state INTERNAL is returned.
     */
    @Override
    public VpnInterface.VpnStatus getStatus() {
        return vpnState == VpnInterface.VpnState.STOPPED ? stopReason : VpnInterface.VpnStatus.INTERNAL;
    }

    /**
     * Compared by reference with the broadcast address from ProxyAddresses; any other address
     * object counts as present.
     */
    @Override
    public void onAddress(InetAddress address) {
        Log.d(TAG, "onProxyAddressChange: " + address);
        boolean hasAddress = address != addresses.broadcastAddress;
        postMessage(MSG_PROXY_ADDRESS, hasAddress);
    }

    @Override
    public VpnInterface.VpnState getState() {
        return vpnState;
    }

    /**
     * Posts the service heartbeat now and sets the flag. If the capture loop is running, it posts
     * the input heartbeat when it next wakes, at most 6 seconds later.
     */
    @Override
    public void checkHeartbeat() {
        postMessage(MSG_HEARTBEAT, VpnWatchdog.HeartbeatKind.VPN_SERVICE);
        heartbeatPending.set(true);
    }

    @Override
    public void setCallback(VpnListener client) {
        this.listener = client;
    }

    /**
     * Returns the route status message, which startVpn sets to an empty string when establish
     * fails.
     */
    @Override
    public String getName() {
        return this.routeState.statusMessage;
    }

    /**
     * describeTo writes into the shared buffer and returns a string, so the buffer is cleared
     * again before the log line is built.
     */
    @Override
    public void onStateChanged(NetworkState state) {
        StringBuilder builder = ThreadCache.getInstance().getBuffers().buffer;
        builder.delete(0, builder.length());
        String description = state.describeTo(builder);
        builder.delete(0, builder.length());
        Log.d(TAG, builder.append("onIPvXEnabled: ").append(description).toString());
        postMessage(MSG_IPVX, state);
    }

    @Override
    public void onStateUpdated(NetworkState state) {
        Log.d(TAG, "onNetworkChanged");
        postMessage(MSG_REQUEST, state);
    }

    /**
     * Only the VPN framework's binding marks the service bound. Every binding gets a binder that
     * hands back this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind " + intent.getAction());
        if (isVpnIntent(intent)) {
            vpnBound = true;
        }
        return new VpnInterface.ServiceBinder() {
            @Override
            public VpnInterface getService() {
                return SocksVpnService.this;
            }
        };
    }

    /**
     * Loads the proxy settings, replaces the shared executor and attaches the tunnel controller.
     * It then posts the current network state and starts network monitoring and the watchdog.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Objects.requireNonNull(LifecycleLogger.getInstance());
        Log.d(TAG, "onCreate");
        crashlytics.logOnCreate(this);
        SharedPreferences legacyPrefs = getSharedPreferences("params", Context.MODE_PRIVATE);
        preferences = new ProxyPreferences(legacyPrefs, "Socks");
        // Any executor left in the context holder is shut down, so it runs its queued tasks but
        // accepts no new ones.
        ThreadPoolExecutor oldExecutor = this.contextHolder.executor;
        if (oldExecutor != null) {
            oldExecutor.shutdown();
        }
        Objects.requireNonNull(ContextHolder.getInstance());
        // With an unbounded queue the pool stays at its 64 core threads and queues extra tasks
        // rather than growing. The rejection handler below therefore only sees tasks submitted
        // after shutdown.
        ThreadPoolExecutor newExecutor = new ThreadPoolExecutor(
                64,
                128,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );
        newExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            private boolean firstTime = true;

            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                String message = "rejectedExecution: " + runnable;
                Log.d(TAG, message);
                Thread worker = NamedThreadFactory.getInstance().newThread(runnable, "rejectedExecution");
                worker.start();
                // Only the first rejection is reported.
                if (!firstTime) {
                    return;
                }

                StringBuilder buffer = ThreadCache.getInstance().getBuffers().buffer;
                buffer.delete(0, buffer.length());
                String source = "VPN:SocksVpnService";
                Object exception = new Exception();
                buffer.append(message).append(' ');
                buffer.append(ThreadPoolExecutorUtil.getInstance().describe(executor));
                CrashlyticsUtil.getInstance().logError(source, buffer.toString(), (Throwable) exception);
                firstTime = false;
            }
        });
        contextHolder.executor = newExecutor;
        attachTunnelController();
        networkController = new NetworkController(this);
        // The current network state is posted before listening starts, so the enabled state is
        // computed once even if no change is ever reported.
        postMessage(MSG_IPVX, networkController.getNetworkState());
        networkController.addListener(this);
        networkController.startMonitoring();
        watchdog = new VpnWatchdog(this);
        watchdog.startWatching();
        watchdog.addSource(this);
    }

    /**
     * Unhooks the watchdog, the tunnel controller and the network monitor, and stops the executor
     * with shutdownNow, which interrupts running tasks. It then posts MSG_STOP.
     */
    @Override
    public void onDestroy() {
        Objects.requireNonNull(startup);
        Log.d(TAG, "onDestroy");
        watchdog.removeSource(this);
        watchdog.stopWatching();
        if (tunnelController != null) {
            tunnelController.unregister(this);
        }
        networkController.removeListener(this);
        networkController.stopMonitoring();
        ThreadPoolExecutor executor = contextHolder.executor;
        if (executor != null) {
            executor.shutdownNow();
        }
        StringBuilder stringBuilder = new StringBuilder();
        Objects.requireNonNull(startup);
        stringBuilder.append("onDestroy");
        Objects.requireNonNull(startup);
        stringBuilder.append("onStop");
        Log.d(TAG, stringBuilder.toString());
        stop();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind " + intent.getAction());
        if (isVpnIntent(intent)) {
            vpnBound = true;
        }
    }

    /**
     * Reports the revoke with the prefilled log before the framework's default handling runs.
     */
    @Override
    public void onRevoke() {
        Objects.requireNonNull(contextHolder);
        Log.d(TAG, "onRevoke");
        SessionFactory sessionFactory = contextHolder.sessionFactory;
        JSONArray sessionLog = this.revokeLog;
        Objects.requireNonNull(contextHolder);
        sessionFactory.create(TAG, this, sessionLog, "onRevoke", null);
        super.onRevoke();
    }

    /**
     * Only logs; the return value comes from VpnService's default.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int flags2) {
        Objects.requireNonNull(startup);
        Log.d(TAG, "onStartCommand: " + startIntent);
        return super.onStartCommand(startIntent, flags, flags2);
    }

    /**
     * For the VPN binding, it reports a usage payload, clears vpnBound and wakes the wait in
     * stopVpn, then posts a stop unless one is already under way. Returning true makes the
     * framework call onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (intent != null) {
            StringBuilder builder = ThreadCache.getInstance().getBuffers().buffer;
            builder.delete(0, builder.length());
            Objects.requireNonNull(contextHolder);
            Log.d(TAG, builder.append("onUnbind ").append(intent.getAction()).toString());
            if (isVpnIntent(intent)) {
                UsageEvents.Event event = new UsageEvents.Event();
                long currentTime = java.lang.System.currentTimeMillis();
                String payload = payloadBuilder.collect(this, currentTime, event);
                JSONArray logs = new JSONArray();
                Objects.requireNonNull(contextHolder);
                logs.put("onUnbind ");
                logs.put(intent.getAction());
                logs.put(payload);
                SessionFactory sessionFactory = contextHolder.sessionFactory;
                Objects.requireNonNull(contextHolder);
                sessionFactory.create(TAG, this, logs, "onUnbind ", payload);
                vpnBound = false;
                synchronized (stopLock) {
                    stopLock.notify();
                }
                // While STOPPING, a stop is already running, and another MSG_STOP would be dropped
                // in that state.
                if (vpnState != VpnInterface.VpnState.STOPPING) {
                    VpnInterface.VpnStatus reason = new VpnInterface.VpnStatus(true, payload);
                    sendStop(reason);
                }
            }
        }
        return true;
    }

    /**
     * start and stop only post messages. The handler decides, from the state, whether each one
     * acts now, later, or not at all.
     */
    @Override
    public void start() {
        Log.d(TAG, "start");
        sendEmpty(MSG_START);
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        sendEmpty(MSG_STOP);
    }
}
