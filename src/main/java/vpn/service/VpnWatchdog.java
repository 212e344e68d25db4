/*
 * Watches registered sources for periodic heartbeats and tells a listener when one is missed. All
 * bookkeeping runs as messages on a private handler thread, so only handleMessage touches the
 * source set and the heartbeat map. Each round clears every heartbeat flag, asks each source to
 * check in, and schedules a check 60 seconds later. The check reports misses, sends a broadcast
 * and starts the next round. start and stop flip the running flag, and reportHeartbeat marks a
 * kind only while the watchdog is running.
 */
package vpn.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import nlsn.emm.vpn.utils.DnsVpnConst;
import app.util2.CrashlyticsUtil;

public class VpnWatchdog implements Handler.Callback {
    /**
     * Set through setContext, and it must be set before the first check fires, because the check
     * sends its broadcast through it.
     */
    public static Context appContext;
    private final String removeLabel = "Removing Source: ";
    private final String addLabel = "Adding Source: ";
    private final WatchdogListener listener;
    private final Set<WatchdogSource> sources = new HashSet();
    /**
     * Maps each registered heartbeat kind to whether it arrived during the current round; a kind
     * can belong to only one source.
     */
    private final Map<HeartbeatKind, Boolean> heartbeats = new HashMap();
    private final AtomicBoolean running = new AtomicBoolean();
    private final Handler handler;

    public static void setContext(Context context) {
        appContext = context;
    }

    public enum HeartbeatKind {
        VPN_SERVICE,
        VPN_SERVICE_INPUT,
        VPN_SERVICE_OUTPUT,
        NIO_DATA_SERVICE
    }

    public interface WatchdogListener {
        void onMissedHeartbeat();
    }

    public interface WatchdogSource {
        void stop3();
        void checkHeartbeat();
        Set getHeartbeats();
    }

    public VpnWatchdog(WatchdogListener listener) {
        // Any exception that escapes the looper is logged here, including one thrown from
        // handleMessage, and then the thread's run ends.
        HandlerThread handlerThread = new HandlerThread("VPN:VpnWatchdog") {
            private final String tag = "VPN:VpnWatchdog:HandlerThread";

            @Override // android.os.HandlerThread, java.lang.Thread, java.lang.Runnable
            public void run() {
                try {
                    super.run();
                } catch (Exception e) {
                    CrashlyticsUtil.getInstance().logError(tag, "Exception", e);
                }
            }
        };
        handlerThread.start();
        // The thread is started first so that getLooper has a looper to return; the handler then
        // runs handleMessage on that thread.
        this.handler = new Handler(handlerThread.getLooper(), this);
        this.listener = listener;
    }

    /**
     * Drops any pending round start (4) and check (6) so that at most one cycle stays scheduled,
     * then starts a fresh round if asked to.
     */
    private void restartHeartbeat(boolean restart) {
        this.handler.removeMessages(4);
        this.handler.removeMessages(6);
        if (restart) {
            sendMessage(4);
        }
    }

    private void sendMessage(int msg) {
        this.handler.sendEmptyMessage(msg);
    }

    private void postMessage(int msg, Object obj) {
        this.handler.obtainMessage(msg, obj).sendToTarget();
    }

    private void sendDelayed(int msg, long delay) {
        this.handler.sendEmptyMessageDelayed(msg, delay);
    }

    public void addSource(WatchdogSource source) {
        postMessage(1, source);
    }

    boolean isRunning() {
        return this.running.get();
    }

    /**
     * This only posts message 5, so any thread may call it; while the watchdog is stopped, the
     * report is dropped.
     */
    public void reportHeartbeat(HeartbeatKind heartbeat) {
        if (isRunning()) {
            postMessage(5, heartbeat);
        }
    }

    public void removeSource(WatchdogSource source) {
        postMessage(2, source);
    }

    // android.os.Handler.Callback
    @Override
    public boolean handleMessage(Message msg) {
        // The message codes are 1 add a source, 2 remove a source, 3 stop the sources, 4 start a
        // round, 5 mark a heartbeat and 6 check the round.
        switch (msg.what) {
            case 1:
                WatchdogSource source = (WatchdogSource) msg.obj;
                Log.d("VPN:VpnWatchdog", this.addLabel + source);
                for (HeartbeatKind heartbeat : (Set<HeartbeatKind>) source.getHeartbeats()) {
                    if (this.heartbeats.keySet().contains(heartbeat)) {
                        // The exception is thrown on the handler thread, not to the caller of
                        // addSource; kinds put before the duplicate stay in the map, and the
                        // source is not added.
                        throw new RuntimeException("Heartbeat " + heartbeat + " has already been added");
                    }
                    Log.d("VPN:VpnWatchdog", this.addLabel + heartbeat);
                    this.heartbeats.put(heartbeat, Boolean.FALSE);
                }
                this.sources.add(source);
                restartHeartbeat(true);
                break;
            case 2:
                WatchdogSource source2 = (WatchdogSource) msg.obj;
                // A null source is skipped, but the round is still restarted while running.
                if (source2 != null) {
                    Log.d("VPN:VpnWatchdog", this.removeLabel + source2);
                    this.sources.remove(source2);
                    for (HeartbeatKind heartbeat : (Set<HeartbeatKind>) source2.getHeartbeats()) {
                        Log.d("VPN:VpnWatchdog", this.removeLabel + heartbeat);
                        this.heartbeats.remove(heartbeat);
                    }
                }
                restartHeartbeat(isRunning());
                break;
            case 3:
                // Stopping asks each source to stop and cancels pending rounds, but the sources
                // and their heartbeat kinds stay registered.
                for (WatchdogSource source3 : this.sources) {
                    source3.stop3();
                }
                restartHeartbeat(false);
                break;
            case 4:
                // Clearing the flags first means only heartbeats marked after this point count
                // toward the coming check.
                for (Map.Entry<HeartbeatKind, Boolean> entry : this.heartbeats.entrySet()) {
                    entry.setValue(Boolean.FALSE);
                }
                for (WatchdogSource source4 : this.sources) {
                    source4.checkHeartbeat();
                }
                // Removing any pending check keeps a single check scheduled; a round started at 0
                // s is checked at 60 s.
                this.handler.removeMessages(6);
                sendDelayed(6, 60000L);
                break;
            case 5:
                // Only kinds that a current source registered are marked; others are ignored.
                if (this.heartbeats.containsKey((HeartbeatKind) msg.obj)) {
                    this.heartbeats.put((HeartbeatKind) msg.obj, true);
                }
                break;
            case 6:
                boolean missed = false;
                // Each missed kind is logged, but the listener is called at most once per check,
                // however many kinds were missed.
                for (Map.Entry<HeartbeatKind, Boolean> entry : this.heartbeats.entrySet()) {
                    if (!entry.getValue()) {
                        Log.d("VPN:VpnWatchdog", "Missed heartbeat " + entry.getKey());
                        missed = true;
                    }
                }
                if (missed) {
                    this.listener.onMissedHeartbeat();
                }
                // The broadcast goes out after every check, missed or not, and message 4 starts
                // the next round at once, so checks repeat every 60 seconds until stop cancels
                // them.
                appContext.sendBroadcast(new Intent(DnsVpnConst.Companion.getDNS_VPN_HEARTBEAT_CHECK()));
                sendMessage(4);
                break;
        }
        return true;
    }

    public void start() {
        // getAndSet means repeated start calls post only one round. addSource also starts a round
        // whether or not the watchdog is running; removeSource does so only while running.
        if (!this.running.getAndSet(true)) {
            sendMessage(4);
        }
    }

    public void stop() {
        // Only a running watchdog posts message 3, so repeated stop calls stop the sources just
        // once.
        if (this.running.getAndSet(false)) {
            sendMessage(3);
        }
    }
}
