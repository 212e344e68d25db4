package vpn.capture;

import app.writer.ClientPacket;

import ipv6.exception.Ipv6ParseException;

import net.welretia.Session;
import net.welretia.SessionManager;
import net.welretia.SessionManager2;

import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import nmp.util.ThreadCache;

import packet.PacketUtil;

import vpn.ip.GenericPacketFactory;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;
import vpn.service.VpnWatchdog;

import android.util.Log;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Packet loop for one thread. Packets queued by deliver are parsed, matched to a session by key
 * and handed to the selector pool. Watchdog heartbeat requests are answered from inside the same
 * loop.
 */
public class NioDataService implements Runnable, PacketListener, VpnWatchdog.WatchdogSource {

    public final Queue packetQueue;
    public final SessionManager engine;
    private final Set supportedServices;
    private final SessionManager2 sessionManager;
    private final String invalidPacketMessage = "Unable to handle packet: ";
    private final String sessionLookupMessage = "BRO:NioDataService - getSessionByKey: ";
    private final String prepareSessionMessage = "prepareSessionForWrite - skip invalid packet - protocol: ";
    private final String ipVersionMessage = " ip version: ";
    private final byte defaultProtocol = 5;
    private final PacketUtil ipVersionDetector;
    private final PacketDispatcher dispatcher;
    private final GenericPacketFactory packetFactory;
    private final AtomicBoolean restartRequested;
    private volatile boolean stopped;
    private VpnWatchdog socketService;

    public NioDataService(SessionManager engine2) {
        this.supportedServices = new HashSet() {
            {
                this.add(VpnWatchdog.HeartbeatKind.NIO_DATA_SERVICE);
            }
        };
        this.ipVersionDetector = PacketUtil.getInstance();
        this.dispatcher = PacketDispatcher.getInstance();
        this.packetFactory = GenericPacketFactory.getInstance();
        this.sessionManager = SessionManager2.getInstance();
        this.restartRequested = new AtomicBoolean();
        // Default capacity is Integer.MAX_VALUE, so add in deliver fails for capacity only at that
        // many queued packets.
        this.packetQueue = new LinkedBlockingQueue();
        this.stopped = false;
        this.engine = engine2;
        // From here on the shared dispatcher's notifyListener feeds this queue, until stop2 resets
        // the listener.
        this.dispatcher.setListener(this);
    }

    /**
     * Each pass removes closed sessions, checks for stop, handles at most one queued packet, runs
     * one select round and sleeps 5 ms. Sessions are removed before the stop check, so they are
     * cleared on the final pass too.
     */
    private void processPackets() {
        ClientPacket packet;
        ThreadCache.ThreadBuffers buffers = ThreadCache.getInstance().getBuffers();
        while (true) {
            engine.removeClosedSessions();
            if (stopped) {
                Log.e("BRO:NioDataService", "DataService stopped");
                return;
            } else if (restartRequested.getAndSet(false)) {
                socketService.reportHeartbeat(VpnWatchdog.HeartbeatKind.NIO_DATA_SERVICE);
            }
            // poll does not block; when the queue is empty, the select call below paces the loop.
            packet = (ClientPacket) packetQueue.poll();
            if (packet != null) {
                byte[] packetData = packet.getData();
                if (packetData != null) {
                    try {
                        // keeps the catch below legal for the undeclared Ipv6ParseException
                        if (false) {
                            throw (Ipv6ParseException) null;
                        }
                        byte version = ipVersionDetector.getVersion(packetData);
                        PacketParser parser = packetFactory.getPacketParser(version);
                        IpPacket rawPacket = parser.parsePacket(version, packetData, packet.length);
                        // A key of -1 means no session is looked up or created; the packet takes
                        // the else branch.
                        long id = this.sessionManager.computeKey(parser, rawPacket, packetData, packet.length);
                        Session session = engine.findSession(id, "BRO:NioDataService - getSessionByKey: ");
                        Objects.requireNonNull(this.ipVersionDetector);
                        Objects.requireNonNull(this.sessionManager);
                        byte protocol;
                        if (id != -1L) {
                            if (session == null) {
                                session = engine.createSession(parser, rawPacket, packetData, packet.length, buffers);
                            }
                            // Wake the selector so that a select blocked on other channels returns
                            // and sees the new session data.
                            engine.sessionPool.wakeup();
                            engine.sessionPool.sendPacket(session, packetData, packet.length, buffers);
                            // -128 is neither 1 nor 58. If session is still null, the packet is
                            // therefore logged as invalid rather than silently skipped.
                            protocol = -128;
                        } else {
                            // Used only to decide below whether a packet without a session is
                            // logged.
                            protocol = parser.getNextProtocol(version, packetData, rawPacket);
                            StringBuilder builder = buffers.builder;
                            // The per-thread builder is reused; clear it before each message.
                            builder.delete(0, builder.length());
                            Log.d("BRO:NioDataService", builder.append(prepareSessionMessage).append(protocol).append(ipVersionMessage).append(version).toString());
                        }
                        if (session != null) {
                            session.handlePacket(packet, buffers);
                        } else if (!packetFactory.isIcmpProtocol(protocol)) {
                            SessionManager2 instance2 = this.sessionManager;
                            String descriptor = instance2.describeKey(id, instance2.buildDescriptor(parser, rawPacket, packetData, packet.length));
                            StringBuilder builder = buffers.builder;
                            builder.delete(0, builder.length());
                            Log.d("BRO:NioDataService", builder.append(invalidPacketMessage).append(descriptor).toString());
                        }
                    } catch (Ipv6ParseException ex) {
                        Objects.requireNonNull(ErrorReporter.getInstance());
                        Log.e("BRO:NioDataService", "PacketHeaderException", ex);
                    }
                } else {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    // A packet with null data is logged and dropped.
                    Log.e("BRO:NioDataService", "Exception", new Exception());
                }
            }
            // select may block until I/O is ready or wakeup is called; processKeys then services
            // the ready sessions.
            try {
                engine.sessionPool.selectWithTimeout();
                engine.sessionPool.processSelectedKeys(engine, buffers);
            } catch (IOException e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e("BRO:NioDataService", "IOException", e);
                // Back off 100 ms after an I/O error so a failing selector does not spin.
                try {
                    Thread.sleep(100L);
                    // continue skips the 5 ms sleep, since the 100 ms pause already happened.
                    continue;
                } catch (InterruptedException interrupted) {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    Log.e("BRO:NioDataService", "InterruptedException", e);
                    continue;
                }
            } catch (CancelledKeyException e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e("BRO:NioDataService", "CancelledKeyException", e);
                continue;
            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e("BRO:NioDataService", "Exception", e);
                continue;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e("BRO:NioDataService", "Exception", e);
            }

        }
    }

    /**
     * Only enqueues; the loop thread does the work. LinkedBlockingQueue rejects null, so a null
     * packet ends in the NullPointerException branch and is never queued.
     */
    @Override
    public void deliver(ClientPacket packet, int position, ThreadCache.ThreadBuffers buffers) {
        try {
            packetQueue.add(packet);
        } catch (IllegalStateException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e("BRO:NioDataService", "InterruptedException", e);
        } catch (NullPointerException e) {
            CrashlyticsUtil instance = CrashlyticsUtil.getInstance();
            Objects.requireNonNull(ErrorReporter.getInstance());
            instance.logError("BRO:NioDataService", "NullPointerException", e);
        } catch (Exception e) {
            CrashlyticsUtil instance = CrashlyticsUtil.getInstance();
            Objects.requireNonNull(ErrorReporter.getInstance());
            instance.logError("BRO:NioDataService", "Exception", e);
        }
    }

    public void setSocketService(VpnWatchdog socketService) {
        this.socketService = socketService;
    }

    @Override
    public void stop3() {
        restartRequested.set(false);
    }

    @Override
    public Set getHeartbeats() {
        return supportedServices;
    }

    /**
     * The loop sees stopped only at the top of its next pass. The listener is unhooked last, so
     * later packets go to noopListener.
     */
    public void stop2() {
        stopped = true;
        engine.stop();
        dispatcher.resetListener(this);
    }

    @Override
    public void checkHeartbeat() {
        restartRequested.set(true);
        engine.sessionPool.wakeup();
    }

    @Override
    public void run() {
        try {
            Log.d("BRO:NioDataService", "SocketDataService starting in background...");
            socketService.addSource(this);
            processPackets();
        } catch (Exception e) {
            CrashlyticsUtil instance = CrashlyticsUtil.getInstance();
            Objects.requireNonNull(ErrorReporter.getInstance());
            instance.logError("BRO:NioDataService", "Exception", e);
        } finally {
            try {
                socketService.removeSource(this);
            } catch (Exception e) {
                CrashlyticsUtil instance = CrashlyticsUtil.getInstance();
                Objects.requireNonNull(ErrorReporter.getInstance());
                instance.logError("BRO:NioDataService", "Exception", e);
            }

        }
    }
}
