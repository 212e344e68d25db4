package com.att;

import app.util2.CrashlyticsUtil;
import app.writer.ClientPacket;
import app.writer.PacketWriter;

import net.welretia.SessionManager;

import vpn.capture.EmptyPacketHandler;
import vpn.capture.PacketDispatcher;
import vpn.service.VpnWatchdog;

import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The dispatcher's sink while the VPN runs: reply packets for the apps are queued here and written
 * to the VPN interface on the writer thread, one packet per write. It answers the watchdog's
 * VPN_SERVICE_OUTPUT heartbeat from the same loop. The service and the session manager it is
 * built with are the ones of the capture that started it.
 */
public class VpnWriter extends EmptyPacketHandler implements Runnable, VpnWatchdog.WatchdogSource {
    private static final String TAG = "ARO:VpnWriter";

    private final LinkedBlockingQueue<ClientPacket> packets = new LinkedBlockingQueue<>();
    private final Set heartbeats = Collections.singleton(VpnWatchdog.HeartbeatKind.VPN_SERVICE_OUTPUT);
    private final AtomicBoolean heartbeatRequested = new AtomicBoolean();
    private final PacketWriter writer;
    private final VpnWatchdog watchdog;
    private volatile boolean stopped;

    public VpnWriter(LocalVpnService service, SessionManager tracer, PacketWriter writer, VpnWatchdog watchdog) {
        this.writer = writer;
        this.watchdog = watchdog;
        PacketDispatcher.getInstance().setSink(this);
    }

    @Override
    public void handlePacket(ClientPacket packet) {
        packets.add(packet);
    }

    @Override
    public void run() {
        watchdog.addSource(this);
        try {
            // The poll timeout lets a heartbeat request be answered while no reply is waiting.
            while (!stopped) {
                ClientPacket packet = packets.poll(250, TimeUnit.MILLISECONDS);
                if (heartbeatRequested.getAndSet(false)) {
                    watchdog.reportHeartbeat(VpnWatchdog.HeartbeatKind.VPN_SERVICE_OUTPUT);
                }
                if (packet != null) {
                    writer.write(packet);
                    // The reply's array came from the buffer pool; giving the packet no array
                    // returns it there.
                    packet.setPacketData(null, 0, TAG, null);
                }
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "InterruptedException", e);
        } catch (IOException e) {
            CrashlyticsUtil.getInstance().logError(TAG, "IOException", e);
            stop();
            ClientPacket queued;
            while ((queued = packets.poll()) != null) {
                queued.setPacketData(null, 0, TAG, null);
            }
        } finally {
            watchdog.removeSource(this);
        }
    }

    /**
     * The loop ends at its next pass; replies queued after this go to the dispatcher's empty sink.
     */
    public void stop() {
        stopped = true;
        PacketDispatcher.getInstance().resetSink(this);
    }

    @Override
    public void stop3() {
        heartbeatRequested.set(false);
    }

    @Override
    public void checkHeartbeat() {
        heartbeatRequested.set(true);
    }

    @Override
    public Set getHeartbeats() {
        return heartbeats;
    }
}
