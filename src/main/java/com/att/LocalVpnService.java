/*
 * Runs an Android VpnService that establishes a TUN interface and, on a worker thread, reads
 * outbound packets from it and hands each one to a PacketDispatcher, while a data-service thread
 * and a writer thread run alongside and responses go back through VpnWriter. Start, stop and
 * restart requests, proxy and network updates, state reports and watchdog heartbeats are posted as
 * messages to eventHandler and applied one at a time on its thread. The state moves through
 * DISABLED or ENABLED, STARTING, STARTED, STOPPING and STOPPED, and start, stop and restart
 * requests that arrive in an in-between state re-post themselves after 500 ms. vpnLock keeps
 * establish and teardown apart, and stopVpn waits on unbindMonitor until onUnbind reports that the
 * system has released its VPN binding. The watchdog polls heartbeats from this service and calls
 * back on a missed one, which can trigger a restart.
 */
package com.att;

import vpn.capture.NioDataService;
import vpn.capture.PacketDispatcher;

import vpn.service.AddressConstants;
import vpn.service.BuilderHelper;
import vpn.service.ContextHolder;
import vpn.service.Ipv4BuilderHelper;
import vpn.service.Ipv6BuilderHelper;
import vpn.service.NamedThreadFactory;
import vpn.service.RouteState;
import vpn.service.StateChange;
import vpn.service.VpnInterface;
import vpn.service.VpnListener;
import vpn.service.VpnWatchdog;

import network.monitor.NetworkListener;
import network.monitor.NetworkState;
import network.monitor.NetworkStateController;
import network.monitor.ProtectorRegistry;
import network.monitor.SocketProtector;

import app.vpn.parser.ParserConfig;
import app.vpn.parser.StreamParser;

import nmp.util.AppComponents;
import nmp.util.AppContext;
import nmp.util.BufferPool;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.Separators;
import nmp.util.StartupState;
import nmp.util.TelephonyStatus;
import nmp.util.ThreadCache;
import nmp.util.ThreadPoolExecutorUtil;

import app.network.TunnelController;
import app.network.VpnChangeListener;

import net.welretia.SessionManager;

import app.writer.ClientPacket;
import app.writer.PacketWriter;

import app.packet.PacketCache;
import app.packet.PacketCacheHolder;

import timing.TimingRecorder;

import usage.PayloadBuilder;

import debug.DebugSettings;

import proxy.ProxyRegistry;

import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

// VPN service: reads packets from the TUN interface, hands them to the packet router and
// writes responses back to the interface through VpnWriter.
public class LocalVpnService
        extends VpnService
        implements VpnInterface, NetworkListener, VpnWatchdog.WatchdogSource, VpnWatchdog.WatchdogListener {
    /**
     * Holds the SessionManager of the latest capture run, assigned in startCapture only while
     * DebugSettings.enabled is set; it is static, so it is shared by every instance of the
     * service.
     */
    public static SessionManager sharedTracer;

    /**
     * Used as the log tag, as the owner tag when buffers are taken from the pool, as the name
     * given to the executor's thread factory, and as the summary written onto the network state
     * passed to emmManager.
     */
    private static final String TAG = "ARO:LocalVpnService";

    private final boolean useLegacyRouting = false;
    private final boolean useFallbackRouting = true;

    /**
     * The parser is reset just before each establish attempt and closed on both branches of
     * stopVpn.
     */
    private final StreamParser vpnLifecycle = ParserConfig.getInstance().parser;

    private final AppContext environmentInfo = AppContext.getInstance();
    private final Separators deviceInfo = Separators.getInstance();

    private final StartupState debugFlags = StartupState.getInstance();
    private final CrashlyticsUtil errorLogger = CrashlyticsUtil.getInstance();
    private final AddressConstants appSettings = AddressConstants.getInstance();
    private final PayloadBuilder usageTracker = PayloadBuilder.getInstance();

    private final ThreadCache bufferPool = ThreadCache.getInstance();
    private final TelephonyStatus networkNameProvider = TelephonyStatus.getInstance();
    private final ContextHolder appContext = ContextHolder.getInstance();

    /**
     * Registered with emmManager in registerEmm. A change posts a BROWSER_INSTALLED restart, which
     * handleRestart carries out only in STARTED and defers while STARTING, because the reason is
     * not WATCHDOG_ALERT.
     */
    private final VpnChangeListener browserListener = new VpnChangeListener() {

        final String tag = "onBrowserInstalled";

        @Override
        public void onChange() {

            Log.d(TAG, tag);

            requestRestart(VpnInterface.VpnStatus.BROWSER_INSTALLED);
        }
    };

    /**
     * Routes protect calls to VpnService.protect, which sends a socket's traffic around the VPN so
     * sockets opened by the service do not loop back into the tunnel. It is placed in
     * ProtectorRegistry only after establish succeeds.
     */
    private final SocketProtector socketProtector = new SocketProtector() {

        @Override
        public void protectDatagram(DatagramSocket datagramSocket) {

            LocalVpnService.this.protect(datagramSocket);
        }

        @Override
        public void protectSocket(Socket socket) {

            LocalVpnService.this.protect(socket);
        }
    };

    /**
     * Message codes are read from msg.what in eventHandler, and each one expects a particular type
     * in msg.obj, as the casts there show.
     */
    private final int MSG_SET_PROXY = 1;
    private final int MSG_IPV_CHANGED = 2;
    private final int MSG_SET_STATE = 3;
    private final int MSG_NETWORK_CHANGED = 4;
    private final int MSG_START_VPN = 5;
    private final int MSG_STOP_VPN = 6;
    private final int MSG_RESTART_VPN = 7;
    private final int MSG_UPDATE_INPUT = 8;

    private final long RETRY_DELAY_MS = 500;

    private final String TAG_PREFIX = "LVS";

    private final String MAIN_THREAD_NAME = "LVS:VpnMainThread";
    private final String DATA_THREAD_NAME = "LVS:DataStreamHandler";
    private final String DATA_SERVICE_THREAD_NAME = "LVS:DataService";
    private final String WRITER_THREAD_NAME = "LVS:VpnWriter";

    /**
     * Answers getHeartbeats with the two kinds this service reports. VPN_SERVICE is posted
     * directly by checkHeartbeat, and VPN_SERVICE_INPUT is posted by the capture loop after it
     * sees inputPending set.
     */
    private final Set vpnServiceActions = new HashSet() {
        {
            add(VpnWatchdog.HeartbeatKind.VPN_SERVICE);
            add(VpnWatchdog.HeartbeatKind.VPN_SERVICE_INPUT);
        }
    };

    private final String ON_BIND_PREFIX = "onBind ";
    private final String ON_REBIND_PREFIX = "onRebind ";
    private final String PROXY_ADDRESS_LOG_PREFIX = "onProxyAddressChange: ";
    private final String PROXY_HOST_LOG_PREFIX = "onProxyHostChange: ";
    private final String IPV_LOG_PREFIX = "onIPvXEnabled: ";
    private final String NETWORK_CHANGED_LOG = "onNetworkChanged";

    private final String IN_STATE_SUFFIX = " in state ";

    private final String CAPTURE_COMPLETED_LOG = "Capture completed";
    private final String START_VPN_LOG = "startVPN";
    private final String START_VPN_BUILD_LOG = "startVPN - lastVPNBuildType: ";

    private final String STOP_VPN_LOG = "stopVPN";
    private final String STOP_VPN_BUILD_LOG = "stopVPN - currentVPNBuildType: ";

    private final String START_ACTION = "start";
    private final String STOP_ACTION = "stop";

    private final String CAPTURE_START_LOG = "startCapture() :capture starting";
    private final String CAPTURE_FINISHED_LOG = "capture finished";

    private final String CONNECTED_LOG = "Connected!";
    private final String ALREADY_CONNECTED_LOG = "Already Connected!";

    private final String EMM_NOT_READY_LOG = "startVPN - EMM is not ready to start VPN";
    private final String RETRY_FAILED_LOG = "startVPN - failed - totalConnectionRetries: ";
    private final String RETRY_EXCEEDED_LOG = "startVPN - retries exceeded: ";
    private final String RETRY_DELAYED_LOG = "retryMessageDelayed";

    private final String SET_STATE_REQUEST_LOG = "setState: request ";
    private final String SET_STATE_LOG = "setState: ";
    private final String CLIENT_SUFFIX = " client: ";

    private final String REBUILD_LOG = "updateEnabledState - we must rebuild the VPN for: ";

    private final String REJECTED_EXECUTION_TAG = "rejectedExecution";
    private final String REJECTED_EXECUTION_LOG = "rejectedExecution: ";

    private final String BUILD_TYPE_LOG = "updateEnabledState - currentBuildType: ";

    private final String UNSUPPORTED_NETWORK_LOG = "updateEnabledState - Stop for unsupported network";

    private final String DEVICE_RESTART_LOG = "restart from device specific VPN config: ";

    private final String UNSUPPORTED_START_LOG = "startVPN - Unable to start for unsupported network";

    private final String START_VPN_MSG_LOG = "handleMessage" + " - START_VPN";

    private final String PROXY_STATE_LOG = "updateEnabledState - proxy: ";
    private final String OPERATOR_LOG_SUFFIX = " networkOperatorName: ";

    /**
     * Volatile because it is written on the handler thread and read from the watchdog callbacks
     * and getState on other threads.
     */
    private volatile VpnInterface.VpnState currentState = VpnInterface.VpnState.DISABLED;

    /**
     * currentBuildType is the type the network calls for (updateEnabledState), pendingBuildType the
     * one the interface was built with ("" after a failed establish). Both are compared with == and
     * != in stopVpn and updateEnabledState, so only the same String instance counts as unchanged.
     */
    private String currentBuildType = null;
    private String pendingBuildType = null;

    /**
     * Picked in updateEnabledState and passed to the configurators. Only indexes 0 and 1 are read,
     * so the array needs at least two entries.
     */
    private boolean[] supportedNetworks;

    /**
     * Runs vpnMainRunnable. A retry attempt replaces it from inside the runnable, and handleStop
     * interrupts it and sets it to null.
     */
    private Thread vpnThread;
    private Thread proxyThread;

    /**
     * Receives state changes and supplies the session label and activity class for the builder. It
     * can be swapped at any time through setCallback, which is why it is volatile.
     */
    private volatile VpnListener stateObserver = appContext.defaultListener;
    /**
     * Set by handleStop and reset to INTERNAL by handleStart. It is reported with STOPPED and by
     * getStatus.
     */
    private volatile VpnInterface.VpnStatus stopReason = VpnInterface.VpnStatus.INTERNAL;
    private final Object unbindMonitor = new Object();
    /**
     * True while the system holds a binding made with the VpnService action. stopVpn waits on
     * unbindMonitor until onUnbind clears it.
     */
    private volatile boolean boundAsVpn;
    /**
     * Guards both the establish step in startVpn and the teardown in stopVpn, so an interface
     * cannot be built halfway through closing one.
     */
    private final Object vpnLock = new Object();
    /**
     * Set by checkHeartbeat and cleared by the capture loop, which then posts the input heartbeat.
     * No input heartbeat is sent until the loop finishes an iteration after the check.
     */
    private AtomicBoolean inputPending = new AtomicBoolean();
    private final JSONArray startEvents = new JSONArray();
    private final JSONArray revokeEvents = new JSONArray();
    private NetworkStateController networkWatcher;
    /**
     * Holds the latest NetworkState. It starts as UNKNOWN and is read by updateEnabledState and
     * startVpn.
     */
    private NetworkState vpnConfig = NetworkState.UNKNOWN;
    /**
     * The TUN descriptor returned by establish, or null when no interface exists. It is written
     * only under vpnLock.
     */
    private ParcelFileDescriptor vpnInterface;

    /**
     * Created in onCreate, and also handed to NioDataService and VpnWriter in startCapture.
     */
    private VpnWatchdog vpnStateTracker;

    private final NamedThreadFactory threadCreator = NamedThreadFactory.getInstance();
    /**
     * Fetched lazily from appContext. While it stays null, startVpn returns -2 and no interface is
     * built.
     */
    private TunnelController emmManager;

    /**
     * Runs on vpnThread. retryCount lives in this single shared instance, so it carries across
     * retry threads and is reset only after a successful establish.
     */
    private final Runnable vpnMainRunnable = new Runnable() {
        private final String tag = TAG + ":VpnRunnable";
        private int retryCount = 0;

        @Override
        public void run() {
            boolean retrying = false;
            try {
                switch (startVpn()) {
                    case -1:
                        // Retry establishing the VPN on a new thread, waiting a little longer each time
                        if (retryCount < 3) {
                            Log.d(tag, RETRY_FAILED_LOG + retryCount);
                            // The pause grows from 0 ms to 500 ms to 1000 ms across the three
                            // retries. When the fourth attempt fails, retryCount is 3, the else
                            // branch logs, and this thread tears down.
                            Thread.sleep(retryCount * 500);
                            retryCount++;
                            vpnThread = threadCreator.newThread(vpnMainRunnable, MAIN_THREAD_NAME);
                            // The retry thread takes over teardown, so this thread's finally
                            // block skips stopVpn.
                            retrying = true;
                            vpnThread.start();
                        } else {
                            Log.w(tag, RETRY_EXCEEDED_LOG);
                        }
                        break;

                    case -2:
                        // No retry happens here. The finally block still runs stopVpn, which posts
                        // STOPPED.
                        Log.d(tag, EMM_NOT_READY_LOG);
                        break;

                    default:
                        // VPN interface established; capture packets until interrupted
                        try {
                            // startCapture returns when the thread is interrupted or the interface
                            // is missing, or it throws when a read fails. In every case the
                            // finally block then tears down.
                            retryCount = 0;
                            startCapture();
                            Log.d(tag, CAPTURE_COMPLETED_LOG);
                        } catch (IOException e) {
                            ErrorReporter.getInstance();
                            errorLogger.logError(tag, "Exception", e);
                        }
                        break;
                }
            } catch (Throwable e) {
                // An interrupt during the retry sleep arrives here while retrying is still false,
                // so that attempt tears down instead of starting a new thread.
                ErrorReporter.getInstance();
                errorLogger.logError(tag, "Exception", e);
            } finally {
                // Tear down the VPN when this attempt ends, unless a retry thread has taken over
                if (!retrying) {
                    stopVpn();
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * all handle* methods run one at a time on that thread. An exception from a handler, including
     * a ClassCastException from a wrong msg.obj type, is logged instead of reaching the looper.
     */
    private final Handler eventHandler = new Handler() {
        private final String tag = TAG + ":Handler";

        @Override
        public void handleMessage(Message msg) {
            try {
                if (DebugSettings.enabled) {
                    Log.d(tag, "handleMessage: " + msg.what + IN_STATE_SUFFIX
                            + currentState);
                }
                switch (msg.what) {
                    case MSG_SET_PROXY:
                        handleSetProxy((boolean) msg.obj);
                        break;
                    case MSG_IPV_CHANGED:
                        handleIPvXChange((NetworkState) msg.obj);
                        break;
                    case MSG_SET_STATE:
                        handleSetState((StateChange) msg.obj);
                        break;
                    case MSG_NETWORK_CHANGED:
                        handleNetworkChange((NetworkState) msg.obj);
                        break;
                    case MSG_START_VPN:
                        handleStart();
                        break;
                    case MSG_STOP_VPN:
                        handleStop((VpnInterface.VpnStatus) msg.obj);
                        break;
                    case MSG_RESTART_VPN:
                        handleRestart(msg);
                        break;
                    case MSG_UPDATE_INPUT:
                        handleUpdateInput(msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                ErrorReporter.getInstance();
                errorLogger.logError(tag, "Exception", e);
            }
        }
    };

    /**
     * Written by applyToState in updateEnabledState on the handler thread and read by
     * applyToBuilder in startVpn on vpnThread. Its failureReason becomes currentBuildType and its
     * statusMessage becomes pendingBuildType.
     */
    private final RouteState vpnBuildOptions = new RouteState();
    private final BuilderHelper ipv4Configurator = new Ipv4BuilderHelper();
    private final BuilderHelper ipv6Configurator = new Ipv6BuilderHelper();

/**
 * Can leave emmManager null when appContext has no controller yet. It runs from onCreate and again
 * from startVpn until a controller appears, and each successful call registers browserListener.
 */
private void registerEmm() {
        emmManager = appContext.emmController;
        if (null!=emmManager) {
            emmManager.onStateChanged(this, browserListener);
        }
    }

    private final int MAX_CONFIGURATORS = 2;

    /**
     * Tried in index order, and the first configurator that returns true decides the settings, so
     * the IPv6 helper placed at index 0 always gets the first chance.
     */
    private final BuilderHelper[] configurators = new BuilderHelper[MAX_CONFIGURATORS];

    // ctor
    public LocalVpnService() {
        // Fills the fixed event arrays passed to sessionFactory.create and sets the configurator
        // order.
        startEvents.put("ParcelFileDescriptor (VPNInterface from VPNService.Builder establish result) is null");
        revokeEvents.put("onRevoke");
        configurators[0] = ipv6Configurator;
        configurators[1] = ipv4Configurator;
    }

    /**
     * That action string is the one the system uses when it binds a VPN service, so bindings made
     * by clients through VpnBinder do not change boundAsVpn.
     */
    private boolean isVpnServiceIntent(Intent intent) {

        return "android.net.VpnService".equals(intent.getAction());
    }

    /**
     * Handler.removeMessages with an object removes only queued messages whose obj is that same
     * instance, which works here because the tokens are enum constants.
     */
    private void removePendingMessages(int what, Object token) {

        eventHandler.removeMessages(what, token);
    }

    /**
     * Sends a copy of the message after the delay, so the re-posted request is handled again later
     * by the same handle* method.
     */
    private void retryMessageDelayed(Message msg, long delayMillis) {

        eventHandler.sendMessageDelayed(Message.obtain(msg), delayMillis);
    }

    private void requestRestart(VpnStatus reason) {

        postMessage(MSG_RESTART_VPN, reason);
    }

    private void sendEmptyMessage(int what) {

        eventHandler.sendEmptyMessage(what);
    }

    /**
     * Adds the message to the end of the handler queue and can be called from any thread.
     */
    private void postMessage(int what, Object data) {

        eventHandler.obtainMessage(what, data).sendToTarget();
    }

    private void setNetworkState(NetworkState networkState) {

        vpnConfig = networkState;
    }

    /**
     * Uses reason INTERNAL and an empty detail.
     */
    private void setState(VpnInterface.VpnState state) {

        setStateWithReason(state, VpnInterface.VpnStatus.INTERNAL,
                "");
    }

    /**
     * Applies a change only when the state differs, and when it leaves DISABLED only a move to
     * ENABLED is accepted. For example, DISABLED to STOPPING or DISABLED to STOPPED is dropped,
     * while ENABLED to DISABLED is applied. The observer is notified only for changes that are
     * applied.
     */
    private void setStateWithReason(VpnInterface.VpnState state,
            VpnInterface.VpnStatus reason,
            String detail) {

        StringBuilder sb = ThreadCache.getInstance().getBuffers().builder;

        sb.setLength(0);
        sb.append(SET_STATE_REQUEST_LOG).append(currentState).append(" -> ").append(state)
                .append(" reason: ").append(reason);

        Log.d(TAG, sb.toString());

        if (currentState != state
                && (currentState != VpnInterface.VpnState.DISABLED || state == VpnInterface.VpnState.ENABLED)) {
            currentState = state;

            sb.setLength(0);

            Log.d(TAG, sb.append(SET_STATE_LOG).append(currentState)
                    .append(CLIENT_SUFFIX).append(stateObserver).toString());

            stateObserver.onStateChanged(state, reason, detail);
        }
    }

    private void setStateFromMessage(StateChange event) {

        setStateWithReason(event.state, event.status, event.message);
    }

    private void handleSetState(StateChange event) {

        // Applies a state change that another thread posted through MSG_SET_STATE.
        setStateFromMessage(event);
    }

    // Packet capture loop (runs in vpnThread): reads outbound packets from the TUN interface
    // and hands each one to the packet router until the thread is interrupted.
    private void startCapture() throws IOException {
        Log.d(TAG, CAPTURE_START_LOG);

        // With no interface, no worker threads are started, and the runnable's finally block then
        // runs stopVpn.
        if (vpnInterface == null) {

            Log.d(TAG, "ParcelFileDescriptor (VPNInterface from VPNService.Builder establish result) is null");

            return;
        }

        // Packets sent to the VPN are read from the input stream; responses are written
        // back to the interface through the output stream by VpnWriter.
        FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
        // Both streams wrap the same TUN descriptor. They stop working once stopVpn closes
        // vpnInterface.
        FileOutputStream out = new FileOutputStream(vpnInterface.getFileDescriptor());
        PacketWriter vpnWriterToDevice = new PacketWriter(out);

        // Uses the executor that onCreate builds and stores in appContext.
        SessionManager tracer = new SessionManager(appContext.executor);

        if (DebugSettings.enabled) {
            LocalVpnService.sharedTracer = tracer;
        }

        tracer.setProxy(networkWatcher);

        // Threads start in this order: the data service, then the writer, then the read loop on
        // this thread. stopVpn shuts down the writer first and then the data service.
        dataStreamHandler = new NioDataService(tracer);

        dataStreamHandler.setSocketService(vpnStateTracker);

        dataThread = threadCreator.newThread(dataStreamHandler, DATA_SERVICE_THREAD_NAME);
        dataThread.start();

        vpnWriter = new VpnWriter(this, tracer, vpnWriterToDevice, vpnStateTracker);

        writerThread = threadCreator.newThread(vpnWriter, WRITER_THREAD_NAME);

        writerThread.start();

        byte[] packetData = null;

        ThreadCache.ThreadBuffers localBuffers = bufferPool.getBuffers();
        AppComponents components = AppComponents.getInstance();
        BufferPool localBufferPool = components.bufferPool;
        PacketCache pool = PacketCacheHolder.getInstance().cache;
        PacketDispatcher router = PacketDispatcher.getInstance();

        // The 65535-byte buffer matches the MTU set in startVpn, so any single packet read from
        // the TUN descriptor fits in one buffer.
        packetData = localBufferPool.obtain(65535, TAG);

        // Read packets until interrupted, pausing in proportion to the reader's backlog.
        while (!Thread.currentThread().isInterrupted()) {
            int size = in.read(packetData);

            // A read of zero or fewer bytes produces no packet and leads only to the pause below.
            if (size > 0) {
                ClientPacket client = pool.obtainPacket(null);
                client.setPacketData(packetData, size, TAG, localBufferPool);
                // The filled buffer now belongs to the packet, so a new one is taken before the
                // next read would overwrite it.
                packetData = localBufferPool.obtain(65535, TAG);
                // Hand off the packet for processing.
                router.forwardToListener(client, localBuffers);

                try {
                    // The pause in milliseconds equals the current backlog. For example, 20 queued
                    // packets give a 20 ms pause and an empty queue gives none. An interrupt,
                    // including one that arrived while read was in progress, raises
                    // InterruptedException here and ends the loop.
                    Thread.sleep(dataStreamHandler.packetQueue.size());
                } catch (InterruptedException e) {
                    ErrorReporter.getInstance();

                    Log.d(TAG, "InterruptedException", e);

                    break;
                }
            } else {
                try {
                    // The same backlog-sized pause applies after an empty read, and an interrupt
                    // ends the loop the same way.
                    Thread.sleep(dataStreamHandler.packetQueue.size());
                } catch (InterruptedException e) {
                    ErrorReporter.getInstance();

                    Log.d(TAG, "InterruptedException", e);

                    break;
                }
            }

            // Atomically check-and-clear the inputPending flag; if it was set, report
            // VPN_SERVICE_INPUT activity to the watchdog via MSG_UPDATE_INPUT.
            if (inputPending.getAndSet(false)) {
                postMessage(MSG_UPDATE_INPUT, VpnWatchdog.HeartbeatKind.VPN_SERVICE_INPUT);
            }
        }

        Log.d(TAG, CAPTURE_FINISHED_LOG);
    }

    // Runs in vpnThread
    // Builds and establishes the VPN interface; returns 1 when connected, -1 on failure
    // and -2 when the EMM controller is not ready.
    private int startVpn() {

        Log.d(TAG, START_VPN_LOG);

        // emmManager may not have been available when onCreate ran, so the lookup is tried once
        // more before giving up.
        if (null == this.emmManager) {
            registerEmm();
        }

        if (null == this.emmManager) {
            Log.d(TAG, EMM_NOT_READY_LOG);
            return -2;
        }

        synchronized (vpnLock) {
            // When an interface already exists, nothing is rebuilt and the method reports success
            // after the lock is released.
            if (vpnInterface == null) {
                VpnService.Builder builder = new VpnService.Builder();

                // applyToBuilder fills the builder from vpnBuildOptions, and the status message it
                // leaves there records which build this interface uses.
                for (int i = 0; i < MAX_CONFIGURATORS; i++)
                    if (configurators[i].applyToBuilder(builder, this.vpnBuildOptions, supportedNetworks))
                        break;
                pendingBuildType = vpnBuildOptions.statusMessage;

                // The MTU matches the 65535-byte read buffer in startCapture.
                builder.setMtu(65535);

                // A non-null label is passed to setSession, which names the session shown in the
                // system VPN dialog.
                String title = stateObserver.getLabel();

                if (title != null)
                    builder.setSession(title);

                // The configure intent opens the observer's class as an activity.
                // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent, and
                // FLAG_IMMUTABLE stops its receiver from changing it.
                Class clazz = stateObserver.getServiceClass();
                if (null != clazz) {
                    Intent activityIntent = new Intent(this, clazz);
                    int bitFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent pendingIntent = PendingIntent.getActivity(this,
                            0, activityIntent, bitFlags);
                    builder.setConfigureIntent(pendingIntent);
                }

                // tempState refers to the same object as vpnConfig, so writing summary changes the
                // shared network state itself.
                NetworkState tempState = vpnConfig;
                tempState.summary = TAG;
                // emmManager receives the builder before establish, so anything it sets on the
                // builder becomes part of the interface.
                this.emmManager.start(this, builder, tempState);

                TimingRecorder.getInstance().startNanos = java.lang.System.nanoTime();

                try {
                    vpnLifecycle.reset();
                    // establish returns null when the app is not prepared for VPN use or its
                    // permission has been revoked, and that case is handled below.
                    this.vpnInterface = builder.establish();

                    if (null == this.vpnInterface) {
                        Log.d(TAG, "ParcelFileDescriptor (VPNInterface from VPNService.Builder establish result) is null");
                        appContext.sessionFactory.create(TAG, this, startEvents,
                                "ParcelFileDescriptor (VPNInterface from VPNService.Builder establish result) is null",
                                null);
                        Log.d(TAG, START_VPN_BUILD_LOG + "");
                        // An empty build type records the failed build, and getName reports it
                        // until the next build.
                        pendingBuildType = "";
                        return -1;
                    }

                    // The protector goes in only once an interface exists. STARTED is posted
                    // rather than set directly because this code runs on vpnThread and state
                    // changes belong to the handler thread.
                    ProtectorRegistry.getInstance().setProtector(socketProtector);
                    // VPN is up; report STARTED
                    postMessage(MSG_SET_STATE,
                            new StateChange(VpnInterface.VpnState.STARTED, ""));

                    Log.d(TAG, CONNECTED_LOG);

                    return 1;
                } catch (Throwable e) {
                    ErrorReporter.getInstance();
                    errorLogger.logError(TAG, "Exception", e);
                    // Any failure during establish counts as -1, so the runnable retries it within
                    // its limit.
                    return -1;
                }
            }
        }

        Log.d(TAG, ALREADY_CONNECTED_LOG);
        return 1;
    }

    private void requestStop(VpnInterface.VpnStatus reason) {

        postMessage(MSG_STOP_VPN, reason);
    }

    // Tears down the VPN: stops the writer and reader threads, closes the TUN file descriptor,
    // waits for the system to unbind and then reports STOPPED.
    private void stopVpn() {
        try {
            Log.d(TAG, STOP_VPN_LOG);
            // Holding vpnLock keeps startVpn from establishing a new interface while this one is
            // being taken down.
            synchronized (vpnLock) {
                // Each worker is stopped, interrupted and then joined, so teardown waits for it to
                // finish. A thread that has already ended, left over from an earlier run, returns
                // from join at once. An interrupted join is logged and teardown continues.
                if (writerThread != null) {
                    vpnWriter.stop();
                    writerThread.interrupt();
                    try {
                        writerThread.join();
                    } catch (InterruptedException e) {
                        ErrorReporter.getInstance();
                        errorLogger.logError(TAG, "InterruptedException", e);
                    }
                }
                if (dataThread != null) {
                    dataStreamHandler.stop2();
                    dataThread.interrupt();
                    try {
                        dataThread.join();
                    } catch (InterruptedException e) {
                        ErrorReporter.getInstance();
                        errorLogger.logError(TAG, "InterruptedException", e);
                    }
                }

                // Setting the field to null lets the next startVpn build a new interface instead
                // of reporting that it is already connected.
                if (vpnInterface != null) {
                    try {
                        vpnInterface.close();
                    } catch (Throwable t) {
                        errorLogger.logError(TAG, "Error close vpn", t);
                    }
                    vpnInterface = null;
                    vpnLifecycle.close();
                    bufferPool.clear();
                    // Kill Service
                    if (null != pendingBuildType && currentBuildType != pendingBuildType) {
                        // The service is stopped outright when the build type that
                        // updateEnabledState last computed is not the same instance as the one
                        // this interface was built with.
                        Log.d(TAG, STOP_VPN_BUILD_LOG + currentBuildType);
                        stopService(new Intent(this, LocalVpnService.class));
                    }
                } else {
                    // Even without an interface, the parser is closed and the buffer cache
                    // cleared, so a failed start leaves the same clean state.
                    vpnLifecycle.close();
                    bufferPool.clear();
                }
            }
            // Wait until the system has unbound the VPN service
            synchronized (unbindMonitor) {
                // Blocks this thread until onUnbind clears boundAsVpn and notifies the monitor.
                // The loop re-checks the flag, so a notify that came before wait, or a spurious
                // wakeup, is harmless. Interrupts are logged and do not end the wait. If the
                // service was never bound with the VPN action, it does not wait at all.
                while (boundAsVpn) {
                    try {
                        unbindMonitor.wait();
                    } catch (InterruptedException e) {
                        ErrorReporter.getInstance();
                        errorLogger.logError(TAG, "InterruptedException", e);
                    }
                }
            }
            VpnInterface.VpnState state = VpnInterface.VpnState.STOPPED;
            VpnStatus reason = stopReason;
            // STOPPED is posted with the recorded reason. If the state is still DISABLED,
            // setStateWithReason drops it.
            postMessage(MSG_SET_STATE, new StateChange(state, reason, ""));

        } catch (Exception e) {
            CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
            ErrorReporter.getInstance();
            logger.logError(TAG, "Exception", e);
        }
    }

    /**
     * Runs on the handler thread after proxy or network updates. It picks the network flags, lets
     * the first matching configurator update vpnBuildOptions, and then decides whether a live
     * interface must stop, be rebuilt or restart, or whether an idle service is ENABLED or
     * DISABLED.
     */
    private void updateEnabledState(boolean proxyActive) {
        String operatorName = networkNameProvider.getOperatorName(this);
        StringBuilder line = ThreadCache.getInstance().getBuffers().builder;

        line.setLength(0);
        Log.d(TAG, line.append(PROXY_STATE_LOG).append(proxyActive).append(OPERATOR_LOG_SUFFIX)
                .append(operatorName).toString());

        NetworkState networkState = vpnConfig;
        // A known state with a network name supplies its own primary flags. Otherwise the defaults
        // from appContext are used.
        if (networkState != NetworkState.UNKNOWN && null != networkState.networkName) {
            this.supportedNetworks = networkState.primaryFlags;
        } else {
            this.supportedNetworks = appContext.defaultNetworks;
        }

        for (int i = 0; i < MAX_CONFIGURATORS; i++)
            if (configurators[i].applyToState(this.vpnBuildOptions, this.supportedNetworks))
                break;
        currentBuildType = vpnBuildOptions.failureReason;

        if (vpnInterface != null) {
            Log.d(TAG, BUILD_TYPE_LOG + currentBuildType);

            // With both flags false, no configuration is usable, so the interface is stopped.
            if (!supportedNetworks[0]
                    && !supportedNetworks[1]) {
                Log.d(TAG, UNSUPPORTED_NETWORK_LOG);
                stop();
            } else if (pendingBuildType != null
                    && currentBuildType != pendingBuildType) {
                // A change of build type means the interface must be rebuilt. An intent is
                // broadcast and the VPN is stopped.
                Log.d(TAG, REBUILD_LOG + currentBuildType);
                Intent restartIntent = new Intent("com.torvetia.intent.ACTION_RECONNECT_ON_NETWORK_AVAIABLE");
                sendBroadcast(restartIntent);
                Log.d(TAG, REBUILD_LOG);
                stop();
            } else if (lastDeviceSpecific != networkState.metered) {
                Log.d(TAG, DEVICE_RESTART_LOG + networkState.metered);
                requestRestart(VpnStatus.WATCHDOG_ALERT);
                lastDeviceSpecific = networkState.metered;
            }
        } else if (proxyActive || (!supportedNetworks[0]
                && !supportedNetworks[1])) {

            // Without an interface, an active proxy or no usable network gives DISABLED. For
            // example, proxyActive false with flags {true, false} reaches the ENABLED branch
            // instead, which handleStart needs before it will start.
            setState(VpnInterface.VpnState.DISABLED);
        } else if (supportedNetworks[0]
                || supportedNetworks[1]) {
            setState(VpnInterface.VpnState.ENABLED);
        }
    }

    /**
     * The metered value last acted on while connected. It starts false, so the first connected
     * update that reports metered as true causes a restart.
     */
    private boolean lastDeviceSpecific;

    /**
     * Takes the network state fresh from the watcher, because the message carries only the proxy
     * flag.
     */
    private void handleSetProxy(boolean proxyActive) {

        stateObserver.onConnectionChanged(proxyActive);
        setNetworkState(networkWatcher.getState());
        updateEnabledState(proxyActive);
    }

    /**
     * The proxy flag is read from the watcher because the message carries only the network state.
     */
    private void handleIPvXChange(NetworkState config) {

        setNetworkState(config);
        stateObserver.onError(config);
        updateEnabledState(networkWatcher.isProxyResolved());
    }

    /**
     * Also calls onRequest on the observer before recomputing, which the IPv-change path does not
     * do.
     */
    private void handleNetworkChange(NetworkState config) {
        setNetworkState(config);
        stateObserver.onError(config);
        stateObserver.onRequest(config);
        updateEnabledState(networkWatcher.isProxyResolved());
    }

    /**
     * Starts only from ENABLED or STOPPED. While STOPPING, it re-posts itself every 500 ms until
     * teardown posts STOPPED. In DISABLED, STARTING or STARTED, the request is dropped.
     */
    private void handleStart() {

        if (currentState == VpnInterface.VpnState.ENABLED
                || currentState == VpnInterface.VpnState.STOPPED) {
            Log.d(TAG + ":Handler", START_VPN_MSG_LOG);
            setState(VpnInterface.VpnState.STARTING);
            bufferPool.clear();
            stopReason = VpnStatus.INTERNAL;
            vpnThread = threadCreator.newThread(vpnMainRunnable, MAIN_THREAD_NAME);
            vpnThread.start();
        } else if (currentState == VpnInterface.VpnState.STOPPING) {
            Log.d(TAG + ":Handler", RETRY_DELAYED_LOG + MSG_START_VPN);
            retryMessageDelayed(eventHandler.obtainMessage(MSG_START_VPN), 500);
        }
    }

    /**
     * Acts from DISABLED or STARTED, and defers while STARTING. Interrupting vpnThread ends the
     * capture loop or the retry sleep, and the runnable's finally block then tears down and posts
     * STOPPED. From DISABLED, the STOPPING change is refused, so the state stays DISABLED.
     */
    private void handleStop(VpnInterface.VpnStatus status) {
        if (currentState == VpnInterface.VpnState.DISABLED
                || currentState == VpnInterface.VpnState.STARTED) {

            stopReason = status != null ? status : VpnStatus.INTERNAL;
            setState(VpnInterface.VpnState.STOPPING);

            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }
            if (proxyThread != null) {
                proxyThread.interrupt();
                proxyThread = null;
                ProxyRegistry.getInstance().update(null);
            }

        } else if (currentState == VpnInterface.VpnState.STARTING) {

            Log.d(TAG + ":Handler", RETRY_DELAYED_LOG + MSG_STOP_VPN);
            retryMessageDelayed(eventHandler.obtainMessage(MSG_STOP_VPN, status),
                    500);
        }
    }

    /**
     * stop and start are queued in that order, so start is handled while the state is STOPPING and
     * keeps re-posting until teardown reaches STOPPED. Non-watchdog reasons in states other than
     * STARTED or STARTING are dropped.
     */
    private void handleRestart(Message msg) {
        VpnStatus restartReason = (VpnStatus) msg.obj;
        if (currentState == VpnInterface.VpnState.STARTED
                || restartReason == VpnStatus.WATCHDOG_ALERT) {
            Log.d(TAG, VpnStatus.WATCHDOG_ALERT.toString());
            stop();
            start();
        } else if (currentState == VpnInterface.VpnState.STARTING) {
            Log.d(TAG + ":Handler", RETRY_DELAYED_LOG + MSG_RESTART_VPN);
            retryMessageDelayed(eventHandler.obtainMessage(MSG_RESTART_VPN, restartReason),
                    500);
        }
    }

    /**
     * Passes the heartbeat kind carried in msg.obj on to the watchdog.
     */
    private void handleUpdateInput(Message msg) {
        vpnStateTracker.reportHeartbeat((VpnWatchdog.HeartbeatKind) msg.obj);
    }

    /**
     * An empty or null host means no proxy, so the handler receives false.
     */
    @Override
    public void onError(String proxyHost) {

        Log.d(TAG, PROXY_HOST_LOG_PREFIX + proxyHost);

        postMessage(MSG_SET_PROXY, !TextUtils.isEmpty(proxyHost));
    }

    @Override
    public void onClosed() {
        //nop
    }

    /**
     * Requests a restart only when the last stop was not external, the observer reports itself
     * inactive, and the service is not DISABLED.
     */
    @Override
    public void onMissedHeartbeat() {
        if (!stopReason.isExternal() && !stateObserver.isActive()
                && currentState != VpnInterface.VpnState.DISABLED) {
            requestRestart(VpnStatus.WATCHDOG_ALERT);
        }
    }

    /**
     * Clears the armed input flag and any queued heartbeat messages of both kinds.
     */
    @Override
    public void stop3() {
        inputPending.set(false);
        removePendingMessages(MSG_UPDATE_INPUT, VpnWatchdog.HeartbeatKind.VPN_SERVICE);
        removePendingMessages(MSG_UPDATE_INPUT,
                VpnWatchdog.HeartbeatKind.VPN_SERVICE_INPUT);
    }

    @Override
    public Set getHeartbeats() {

        return vpnServiceActions;
    }

    /**
     * The stop reason is meaningful only after a stop, so every other state reports INTERNAL.
     */
    @Override
    public VpnStatus getStatus() {

        return (currentState == VpnInterface.VpnState.STOPPED) ? stopReason : VpnInterface.VpnStatus.INTERNAL;
    }

    /**
     * The address is compared by reference with broadcastAddress, and any other object counts as
     * an active proxy.
     */
    @Override
    public void onAddress(InetAddress proxyAddress) {

        Log.d(TAG, PROXY_ADDRESS_LOG_PREFIX + proxyAddress);
        postMessage(MSG_SET_PROXY, proxyAddress != appSettings.broadcastAddress);
    }

    @Override
    public VpnInterface.VpnState getState() {
        return currentState;
    }

    /**
     * Posts the service heartbeat at once and arms inputPending, so the input heartbeat follows
     * only after the capture loop completes an iteration.
     */
    @Override
    public void checkHeartbeat() {
        postMessage(MSG_UPDATE_INPUT, VpnWatchdog.HeartbeatKind.VPN_SERVICE);
        inputPending.set(true);
    }

    @Override
    public void setCallback(VpnListener callback) {

        this.stateObserver = callback;
    }

    /**
     * These four fields are created in startCapture and shut down in stopVpn.
     */
    private NioDataService dataStreamHandler;
    private Thread dataThread;
    private VpnWriter vpnWriter;
    private Thread writerThread;

    /**
     * Returns null before the first build and an empty string after a failed establish.
     */
    @Override
    public String getName() {
        return pendingBuildType;
    }

    /**
     * describeTo fills the shared builder and returns the text. The builder is then cleared and
     * reused for the log line.
     */
    @Override
    public void onStateChanged(NetworkState config) {

        StringBuilder line = ThreadCache.getInstance().getBuffers().builder;

        line.setLength(0);
        String description = config.describeTo(line);

        line.setLength(0);
        Log.d(TAG, line.append(IPV_LOG_PREFIX).append(description).toString());

        postMessage(MSG_IPV_CHANGED, config);
    }

    @Override
    public void onStateUpdated(NetworkState config) {
        Log.d(TAG, NETWORK_CHANGED_LOG);
        postMessage(MSG_NETWORK_CHANGED, config);
    }

    /**
     * Each call returns a new binder that exposes this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, ON_BIND_PREFIX + intent.getAction());
        if (isVpnServiceIntent(intent)) {
            boundAsVpn = true;
        }

        return new VpnInterface.VpnBinder() {
            @Override
            public VpnInterface getService() {
                return LocalVpnService.this;
            }
        };
    }

    /**
     * Builds the shared executor, then registers emmManager, starts network monitoring and starts
     * the watchdog.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Sets the maximum number of threads in the pool.
        int maxThreads = Runtime.getRuntime().availableProcessors();
        if (maxThreads == 0)
            maxThreads = 4;

        Log.d(TAG, "onCreate" + maxThreads);

        errorLogger.logOnCreate(this);

        // An executor left by an earlier instance is shut down. Its queued tasks still run, but it
        // accepts no new ones.
        if (appContext.executor != null)
            appContext.executor.shutdown();

        // With 8 processors, the pool keeps 4 core threads and allows up to 8, and tasks beyond
        // the running threads wait in the unbounded queue.
        int corePoolSize = maxThreads / 2;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxThreads, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(TAG));

        // Rejected tasks run on a thread of their own; the first rejection is reported.
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            // Each rejected task gets a new thread of its own. Only the first rejection is sent to
            // the error logger together with the executor's description.
            private boolean firstRejection = true;

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                String msg = REJECTED_EXECUTION_LOG + r;
                Log.d(TAG, msg);
                NamedThreadFactory.getInstance().newThread(r, REJECTED_EXECUTION_TAG).start();
                if (firstRejection) {
                    StringBuilder line = ThreadCache.getInstance().getBuffers().builder;
                    line.setLength(0);
                    CrashlyticsUtil.getInstance().logError(TAG,
                            line.append(msg).append(' ')
                                    .append(ThreadPoolExecutorUtil.getInstance().describe(executor)).toString(),
                            new Exception());
                    firstRejection = false;
                }
            }
        });

        // Published so that SessionManager instances created in startCapture use this executor.
        appContext.executor = executor;

        registerEmm();

        this.networkWatcher = new NetworkStateController(this);
        // The initial state is posted before listening starts, so updateEnabledState runs and sets
        // supportedNetworks before any start request is handled.
        this.postMessage(MSG_IPV_CHANGED, networkWatcher.getState());
        this.networkWatcher.addListener(this);
        this.networkWatcher.startMonitoring();
        this.vpnStateTracker = new VpnWatchdog(this);
        this.vpnStateTracker.start();
        this.vpnStateTracker.addSource(this);
    }

    /**
     * Releases resources in roughly the reverse order of onCreate. shutdownNow interrupts running
     * executor tasks, and stop only queues a stop request.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        this.vpnStateTracker.removeSource(this);
        this.vpnStateTracker.stop();
        if (emmManager != null) {
            emmManager.stop(this);
        }
        this.networkWatcher.removeListener(this);
        this.networkWatcher.stopMonitoring();
        if (appContext.executor != null)
            appContext.executor.shutdownNow();

        Log.d(TAG, (new StringBuilder()).append("onDestroy")
                .append("onStop").toString());

        stop();
    }

    /**
     * Marks the VPN binding again when the system rebinds, which happens because onUnbind returns
     * true.
     */
    @Override
    public void onRebind(Intent intent) {

        Log.d(TAG, ON_REBIND_PREFIX + intent.getAction());
        if (isVpnServiceIntent(intent)) {
            boundAsVpn = true;
        }
    }

    /**
     * Records the revoke before calling super.onRevoke, which stops the service by default.
     */
    @Override
    public void onRevoke() {

        Log.d(TAG, "onRevoke");

        appContext.sessionFactory.create(TAG, this, revokeEvents,
                "onRevoke", null);
        super.onRevoke();
    }

    /**
     * Only logs the command and keeps the default return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For the VPN binding, it records a usage payload and a session event, clears boundAsVpn and
     * wakes stopVpn's wait. Unless the service is already stopping, it requests a stop with an
     * external status. Returning true asks the system to call onRebind on later bindings.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (intent != null) {
            StringBuilder line = ThreadCache.getInstance().getBuffers().builder;
            line.setLength(0);
            Log.d(TAG,
                    line.append("onUnbind ").append(intent.getAction()).toString());
            if (isVpnServiceIntent(intent)) {
                UsageEvents.Event event = new UsageEvents.Event();
                String httpCode = usageTracker
                        .buildPayload(this,
                                java.lang.System.currentTimeMillis(), event);
                JSONArray params = new JSONArray();
                params.put("onUnbind ");
                params.put(intent.getAction());
                params.put(httpCode);
                appContext.sessionFactory.create(TAG, this, params,
                        "onUnbind ", httpCode);
                boundAsVpn = false;
                synchronized (unbindMonitor) {
                    unbindMonitor.notify();
                }
                if (currentState != VpnInterface.VpnState.STOPPING) {
                    requestStop(new VpnInterface.VpnStatus(true, httpCode));
                }
            }
        }
        return true;
    }

    /**
     * Only queues MSG_START_VPN. Whether the start happens depends on the state when handleStart
     * runs.
     */
    @Override
    public void start() {
        Log.d(TAG, START_ACTION);
        sendEmptyMessage(MSG_START_VPN);
    }

    /**
     * Only queues MSG_STOP_VPN, so calling it from a handler does not stop anything until the
     * queue reaches that message.
     */
    @Override
    public void stop() {
        Log.d(TAG, STOP_ACTION);
        sendEmptyMessage(MSG_STOP_VPN);
    }
}
