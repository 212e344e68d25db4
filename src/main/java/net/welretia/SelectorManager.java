/*
 * Owns one NIO Selector and the outbound TCP and UDP channels opened for sessions built from
 * captured IP packets. createSession reads a packet's protocol, addresses and ports, then
 * createTcpSession or createUdpSession gets a session from its cache, opens a non-blocking
 * channel, passes its socket to ProtectorRegistry, connects it and registers it with the selector.
 * Callers drive the selector with selectWithTimeout and processSelectedKeys, which hands each
 * ready key to its session's processData. processTcpKey and processUdpKey complete connects for a
 * key and pass its readiness to the executor through startSend and startReceive. select runs
 * holding selectedKeysLock, so registration first wakes the selector under channelLock and then
 * waits for selectedKeysLock; wherever this class nests the two monitors, channelLock is taken
 * first.
 */
package net.welretia;

import app.stream2.PacketSender;
import app.stream4.StreamDebug;
import app.udp.UdpSession;
import app.udp.UdpSessionCache;
import network.monitor.ProtectorRegistry;
import app.util2.ErrorReporter;
import app.util2.Separators;
import nmp.util.ThreadCache;
import packet.PacketUtil;
import packet.ProtocolTypes;
import tcpsession.TcpSession;
import tcpsession.TcpSessionCache;
import vpn.ip.GenericPacketFactory;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressWarnings("unused")
public class SelectorManager {
    private final String tag = "BRO:SelectorManager";
    private final boolean closed = false;
    private final Separators formatter;
    private final SessionLogStrings encoder;
    private final GenericPacketFactory parserFactory;
    private final ProtocolTypes pool;
    private final PacketUtil headerReader;
    private final TcpSessionCache tcpSessionFactory;
    private final UdpSessionCache udpSessionFactory;
    private final SessionManager2 sessionIds;
    private final KeyAttachmentFactory objectPool;
    private final ProtectorRegistry socketConfigurer;
    /**
     * Prefix of the error sendPacket logs when it is given no session; the rebuilt session key
     * description is appended after it.
     */
    private final String prepareSessionWarning = "prepareSessionForWrite - ARO:Session was null, so this packet was not processed with session: ";
    private final String tcpConnectLogPrefix = "processTCPSelectionKey - connecting to remote tcp server: ";
    /**
     * Logged by processSelectedKeys for a key that carries an attachment but whose channel matches
     * no session; the channel's local and remote addresses follow it.
     */
    private final String udpNullSessionMessage = "UDP ARO:Session == null.  ";
    private final String nullSessionMessage = "BRO:Session was null";
    private final String invalidKeyMessage = "Invalid Key: ";
    private final String selectTotalMessage = "select - total: ";
    private final byte retryLimit = 5;
    // OP_CONNECT | OP_READ
    private final int writeInterest = 9;
    /**
     * Upper bound in milliseconds for each select in selectWithTimeout, so the thread holding
     * selectedKeysLock gives it up at least this often even if nobody calls wakeup.
     */
    private final long selectTimeout = 250L;
    /**
     * Held around select, around reading and pruning the selector's selected-key set, around
     * channel registration and by sendPacket while it changes interest ops, so register never runs
     * while a select is blocked.
     */
    private final Object selectedKeysLock = new Object();
    /**
     * Held while waking the selector, while reading a key's validity, attachment or ready ops in
     * processSelectedKeys, and for the whole body of processTcpKey and processUdpKey.
     */
    private final Object channelLock = new Object();
    /**
     * Receives the send and receive work started by processReadyKey.
     */
    private final ThreadPoolExecutor executor;
    private final Selector selector;
    private long lastTime = 0L;

    /**
     * Takes every collaborator from its getInstance singleton and opens a fresh Selector; an
     * IOException from Selector.open propagates, so no instance exists without a selector.
     */
    public SelectorManager(ThreadPoolExecutor executorService) throws IOException {
        this.formatter = Separators.getInstance();
        this.encoder = SessionLogStrings.getInstance();
        this.parserFactory = GenericPacketFactory.getInstance();
        this.pool = ProtocolTypes.getInstance();
        this.headerReader = PacketUtil.getInstance();
        this.tcpSessionFactory = TcpSessionCache.getInstance();
        this.udpSessionFactory = UdpSessionCache.getInstance();
        this.sessionIds = SessionManager2.getInstance();
        this.objectPool = KeyAttachmentFactory.getInstance();
        this.socketConfigurer = ProtectorRegistry.getInstance();
        this.executor = executorService;
        this.selector = Selector.open();
    }

    private TcpSession createTcpSession(PacketParser packetParser, SessionManager sessionManager, InetAddress srcAddr, int srcPort, InetAddress destAddr, int destPort, ThreadCache.ThreadBuffers threadBuffers) {
        // The per-thread builder is shared by every log line below, so each use clears it first.
        StringBuilder sb = threadBuffers.builder;
        Objects.requireNonNull(this.pool);
        // Protocol number 6 is TCP; the key is derived from both endpoint pairs in the order
        // received, and the cache gets that key together with the endpoints.
        long sessionKey = packetParser.computeSessionKey(6, srcAddr, srcPort, destAddr, destPort);
        TcpSession tcpSession = (TcpSession) this.tcpSessionFactory.obtainSession(sessionKey, packetParser, srcAddr, srcPort, destAddr, destPort, threadBuffers);
        tcpSession.onBound(srcAddr, srcPort, destAddr, destPort);
        sessionManager.updateProxyForSession(tcpSession);
        SocketChannel socketChannel = null;
        try {
            socketChannel = SocketChannel.open();
            // false leaves Nagle's algorithm enabled, keep-alive probes idle connections, and a
            // timeout of 0 means no read timeout, which only affects blocking reads.
            socketChannel.socket().setTcpNoDelay(false);
            socketChannel.socket().setKeepAlive(true);
            socketChannel.socket().setSoTimeout(0);
            // A selectable channel must be non-blocking before it can be registered, and in this
            // mode connect returns at once with the handshake left pending.
            socketChannel.configureBlocking(false);
            if (StreamDebug.debugEnabled) {
                sb.delete(0, sb.length());
                sb.append(StreamDebug.getInstance().channelOpenPrefix);
                sb.append(socketChannel);
                Log.d(this.tag, sb.toString());
            }
        } catch (SocketException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "SocketException" + tcpSession.describeWithName(sb), e);
            closeQuietly(socketChannel);
            return null;
        } catch (IOException e2) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "IOException" + tcpSession.describeWithName(sb), e2);
            closeQuietly(socketChannel);
            return null;
        }
        if (StreamDebug.debugEnabled) {
            sb.delete(0, sb.length());
            sb.append(StreamDebug.getInstance().openChannelPrefix);
            sb.append(tcpSession.getLabel());
            Log.d(this.tag, sb.toString());
        }
        // The socket goes to protectSocket before connectTcp, so whatever that applies is in place
        // before the first SYN leaves.
        this.socketConfigurer.protectSocket(socketChannel.socket());
        if (StreamDebug.debugEnabled) {
            sb.delete(0, sb.length());
            Log.d(this.tag, StreamDebug.getInstance().sessionPrefix + tcpSession);
        }
        // Called whatever came before: connectTcp logs and swallows every connect failure and
        // records through setActive only whether the connection finished at once; a pending
        // connect is finished later by processTcpKey.
        connectTcp(tcpSession, socketChannel, srcPort, sb);
        try {
            synchronized (this.channelLock) {
                // wakeup makes a blocked select return and release selectedKeysLock; taking that
                // lock next keeps a new select from starting until register finishes, since
                // register can block while a select is in progress on the same selector.
                this.selector.wakeup();
                try {
                    synchronized (this.selectedKeysLock) {
                        // Interest 9 waits for connect completion and incoming data; processTcpKey
                        // later swaps OP_CONNECT for OP_READ|OP_WRITE through updateInterestOps.
                        // No attachment is given, so processSelectedKeys never treats an unmatched
                        // TCP key as UDP.
                        SelectionKey selectionKey = socketChannel.register(this.selector, this.writeInterest);
                        tcpSession.setSelectionKey(selectionKey);
                        if (StreamDebug.debugEnabled) {
                            sb.delete(0, sb.length());
                            sb.append(StreamDebug.getInstance().registerPrefix);
                            sb.append(tcpSession);
                            sb.append(StreamDebug.getInstance().interestOpsPrefix);
                            sb.append(selectionKey.interestOps());
                            Log.d(this.tag, sb.toString());
                        }
                    }
                } catch (Exception e3) {
                    throw e3;
                }
            }
            // The channel is stored only after registration succeeded; the ClosedChannelException
            // path returns null before reaching this line.
            tcpSession.setChannel(socketChannel);
            if (StreamDebug.debugEnabled) {
                sb.delete(0, sb.length());
                sb.append("open channel: ");
                Objects.requireNonNull(this.encoder);
                sb.append(tcpSession.getLabel());
                Log.d(this.tag, sb.toString());
            }
            return tcpSession;
        } catch (ClosedChannelException e4) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "ClosedChannelException" + tcpSession.describeWithName(sb), e4);
            return null;
        }
    }

    /**
     * Passes work to the executor by readiness: a key that is both writable and readable starts
     * both a send and a receive in one call, and an invalid key starts nothing.
     */
    private void processReadyKey(SelectionKey selectionKey, Session session) {
        if (selectionKey.isValid()) {
            if (selectionKey.isWritable()) session.startSend(executor);
            if (selectionKey.isReadable()) session.startReceive(executor);
        }
    }

    /**
     * Clears the bits of mask from the key's interest set; a missing or invalid key is left alone,
     * and any exception, such as a key cancelled between the check and the update, is logged and
     * swallowed.
     */
    private void updateInterestOps(Session session, int mask) {
        SelectionKey key = session.getSelectionKey();
        if (key != null) {
            try {
                if (key.isValid()) {
                    // From the registration value 9, mask 8 gives 9 & ~8 = 1, then 1 | 5 = 5
                    // below; from 5, mask 4 gives 1, leaving only reads.
                    int ops = key.interestOps() & ~mask;
                    // once the connect interest is dropped, listen for read and write
                    if ((mask & 8) != 0) ops |= 5;
                    key.interestOps(ops);
                }
            } catch (Throwable t) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.d(this.tag, "Exception", t);
            }
        }
    }

    /**
     * Starts a non-blocking connect; channel.connect returns true only when the connection is
     * established at once, otherwise it stays pending and processTcpKey finishes it when the key
     * reports OP_CONNECT.
     */
    public void connectTcp(Session session, SocketChannel channel, int port, StringBuilder builder) {
        boolean connected = false;
        // The port argument replaces any port held by the session; createTcpSession passes the
        // same first port it gave obtainSession.
        InetSocketAddress addr = new InetSocketAddress(session.getSourceAddress(), port);
        if (StreamDebug.debugEnabled) {
            builder.delete(0, builder.length());
            builder.append(StreamDebug.getInstance().connectingPrefix);
            builder.append(session.getSourceHostName());
            Objects.requireNonNull(this.formatter);
            builder.append(":");
            builder.append(session.getSourcePortName());
            Log.d(this.tag, builder.toString());
        }
        try {
            // The timestamp is set before connecting, so it changes even when connect throws.
            session.setLastUpdateTime(System.currentTimeMillis());
            connected = channel.connect(addr);
        } catch (ClosedChannelException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "ClosedChannelException" + session.describeWithName(builder), e);
        } catch (UnresolvedAddressException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "UnresolvedAddressException" + session.describeWithName(builder), e);
        } catch (UnsupportedAddressTypeException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "UnsupportedAddressTypeException" + session.describeWithName(builder), e);
        } catch (SecurityException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "SecurityException" + session.describeWithName(builder), e);
        } catch (SocketException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "SocketException" + session.describeWithName(builder), e);
        } catch (IOException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "IOException" + session.describeWithName(builder), e);
        }
        // connected is still false after any caught exception, so a failed attempt marks the
        // session inactive, the same as a pending one.
        session.setActive(connected);
    }

    /**
     * A datagram connect sends nothing; it fixes the peer so the channel exchanges datagrams with
     * that address alone. Unlike connectTcp, an exception leaves the session's active flag
     * untouched, and createUdpSession detects failure from the channel instead.
     */
    public void connectUdp(Session session, DatagramChannel channel, int port, StringBuilder builder) {
        InetSocketAddress addr = new InetSocketAddress(session.getSourceAddress(), port);
        if (StreamDebug.debugEnabled) {
            builder.delete(0, builder.length());
            builder.append(StreamDebug.getInstance().udpConnectPrefix);
            builder.append(session.getLabel());
            Log.d(this.tag, builder.toString());
        }
        try {
            session.setLastUpdateTime(System.currentTimeMillis());
            channel.connect(addr);
            // Only reached when connect did not throw.
            session.setActive(channel.isConnected());
        } catch (ClosedChannelException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "ClosedChannelException" + session.describeWithName(builder), e);
        } catch (UnresolvedAddressException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "UnresolvedAddressException" + session.describeWithName(builder), e);
        } catch (UnsupportedAddressTypeException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "UnsupportedAddressTypeException" + session.describeWithName(builder), e);
        } catch (SecurityException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "SecurityException" + session.describeWithName(builder), e);
        } catch (SocketException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "SocketException" + session.describeWithName(builder), e);
        } catch (IOException e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "IOException" + session.describeWithName(builder), e);
        }
    }

    /**
     * Reads the IP version from the raw bytes, then the next protocol, addresses and ports through
     * the version-specific parser. The packet's destination is passed as the first address/port
     * pair and its source as the second, so both creation paths connect using the packet's
     * destination port.
     */
    public Session createSession(PacketParser packetParser, IpPacket ipPacket, SessionManager sessionManager, byte[] data, int length, ThreadCache.ThreadBuffers threadBuffers) {
        Session session;
        byte version = this.headerReader.getVersion(data);
        byte protocol = packetParser.getNextProtocol(version, data, ipPacket);
        InetAddress destAddr = packetParser.readDestinationAddress(version, data, length);
        int destPort = packetParser.readDestinationPort(version, data, length, ipPacket);
        InetAddress srcAddr = packetParser.readSourceAddress(version, data, length);
        int srcPort = packetParser.readSourcePort(version, data, length, ipPacket);
        Objects.requireNonNull(this.pool);
        // 6 is TCP and 17 is UDP; any other protocol returns null, as does a channel setup that
        // failed.
        if (protocol == 6) {
            session = createTcpSession(packetParser, sessionManager, destAddr, destPort, srcAddr, srcPort, threadBuffers);
        } else {
            Objects.requireNonNull(this.pool);
            session = protocol == 17 ? createUdpSession(packetParser, sessionManager, destAddr, destPort, srcAddr, srcPort, threadBuffers) : null;
        }
        return session;
    }

    public UdpSession createUdpSession(PacketParser packetParser, SessionManager sessionManager, InetAddress srcAddr, int srcPort, InetAddress destAddr, int destPort, ThreadCache.ThreadBuffers threadBuffers) {
        StringBuilder sb = threadBuffers.builder;
        Objects.requireNonNull(this.pool);
        // 17 is UDP; the key uses the same endpoint order as the TCP path.
        long sessionKey = packetParser.computeSessionKey(17, srcAddr, srcPort, destAddr, destPort);
        UdpSession udpSession = (UdpSession) this.udpSessionFactory.obtainSession(sessionKey, packetParser, srcAddr, srcPort, destAddr, destPort, threadBuffers);
        DatagramChannel datagramChannel = null;
        try {
            datagramChannel = DatagramChannel.open();
            datagramChannel.socket().setSoTimeout(0);
            datagramChannel.configureBlocking(false);
            // Protected before connecting, as in the TCP path.
            this.socketConfigurer.protectDatagram(datagramChannel.socket());
            connectUdp(udpSession, datagramChannel, srcPort, sb);
            // An unconnected datagram channel is closed and null returned, so every UDP channel
            // registered here is connected.
            if (!datagramChannel.isConnected()) {
                datagramChannel.close();
                return null;
            }
            // The attachment marks this key as UDP: processSelectedKeys casts an
            // attachment-bearing key with no matching session to DatagramChannel and closes it.
            Object attachment = this.objectPool.createAttachment();
            try {
                synchronized (this.channelLock) {
                    // Same wakeup-then-lock order as the TCP path, so register does not wait on a
                    // running select.
                    this.selector.wakeup();
                    synchronized (this.selectedKeysLock) {
                        // 1 is OP_READ alone and 9 adds OP_CONNECT. DatagramChannel supports only
                        // OP_READ and OP_WRITE, so the check below would leave an unconnected
                        // channel unregistered; such a channel was already closed above.
                        int interest = datagramChannel.isConnected() ? 1 : 9;
                        // register only when every requested op is supported by the channel
                        if ((~datagramChannel.validOps() & interest) == 0) {
                            udpSession.setSelectionKey(datagramChannel.register(this.selector, interest, attachment));
                        }
                        if (StreamDebug.debugEnabled) {
                            Log.d(this.tag, StreamDebug.getInstance().udpOpenPrefix + udpSession.getLabel());
                        }
                    }
                }
                udpSession.setChannel(datagramChannel);
                return udpSession;
            } catch (ClosedChannelException e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                Log.e(this.tag, "ClosedChannelException", e);
                return null;
            }
        } catch (SocketException e2) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "SocketException", e2);
            closeQuietly(datagramChannel);
            return null;
        } catch (IOException e3) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            Log.e(this.tag, "IOException", e3);
            closeQuietly(datagramChannel);
            return null;
        }
    }

    /**
     * Marks a session as having data to send: it adds OP_WRITE (4) to an active session's valid
     * key, resets the retry count that processSelectedKeys uses to drop OP_WRITE again, and
     * records packetLen with both PacketSender usage factories.
     */
    public void sendPacket(Session session, byte[] packet, int packetLen, ThreadCache.ThreadBuffers threadBuffers) {
        // Taking this lock waits for any running select to return, at most selectTimeout later
        // unless woken, so the changed interest set applies from the next select.
        synchronized (this.selectedKeysLock) {
            // A null session only produces an error log: the packet is parsed again to rebuild its
            // session key description, and new Exception() attaches the caller's stack trace;
            // nothing is sent or recorded.
            if (session == null) {
                byte version = this.headerReader.getVersion(packet);
                PacketParser packetParser = this.parserFactory.getPacketParser(version);
                IpPacket ipPacket = packetParser.parsePacket(version, packet, packetLen);
                long sessionKey = this.sessionIds.computeKey(packetParser, ipPacket, packet, packetLen);
                String keyDescription = this.sessionIds.describeKey(sessionKey, this.sessionIds.buildDescriptor(packetParser, ipPacket, packet, packetLen));
                StringBuilder sb = threadBuffers.builder;
                sb.delete(0, sb.length());
                sb.append(this.prepareSessionWarning);
                sb.append(keyDescription);
                Log.e(this.tag, sb.toString(), new Exception());
            } else {
                SelectionKey key = session.getSelectionKey();
                if (key != null && key.isValid() && session.isActive()) {
                    key.interestOps(key.interestOps() | 4);
                    session.resetRetryCount();
                }
                // Usage is recorded even when the session is inactive or has no key.
                PacketSender.factory.addUsage(session, packetLen, threadBuffers);
                PacketSender.fallbackFactory.addUsage(session, packetLen, threadBuffers);
            }
        }
    }

    public void processTcpKey(SelectionKey selectionKey, Session session, ThreadCache.ThreadBuffers threadBuffers) {
        try {
            synchronized (this.channelLock) {
                SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
                StringBuilder sb = threadBuffers.builder;
                // Connect handling runs only until the session is marked active, and only when the
                // key reports OP_CONNECT readiness.
                if (!session.isActive() && selectionKey.isConnectable()) {
                    String sourceHostName = session.getSourceHostName();
                    int sourcePort = session.getSourcePort();
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(session.getSourceAddress(), sourcePort);
                    if (StreamDebug.debugEnabled) {
                        sb.delete(0, sb.length());
                        sb.append(this.tcpConnectLogPrefix);
                        sb.append(session);
                        Log.d(this.tag, sb.toString());
                    }
                    boolean connectedNow = false;
                    // A new connect is issued only for a channel that is neither connected nor
                    // still connecting.
                    if (!socketChannel.isConnected() && !socketChannel.isConnectionPending()) {
                        try {
                            if (StreamDebug.debugEnabled) {
                                sb.delete(0, sb.length());
                                sb.append(StreamDebug.getInstance().tcpConnectPrefix);
                                sb.append(socketChannel);
                                Log.d(this.tag, sb.toString());
                            }
                            connectedNow = socketChannel.connect(inetSocketAddress);
                        } catch (Exception e) {
                            Objects.requireNonNull(ErrorReporter.getInstance());
                            Log.e(this.tag, "Exception" + session.getDestPort(), e);
                            session.onClose();
                        }
                        if (connectedNow) {
                            session.setActive(true);
                            // Swaps OP_CONNECT for OP_READ|OP_WRITE, so later selects report data
                            // and write space instead of connect completion.
                            updateInterestOps(session, 8);
                            if (StreamDebug.debugEnabled) {
                                sb.delete(0, sb.length());
                                sb.append(StreamDebug.getInstance().connectedPrefix);
                                sb.append(session.getDestPort());
                                Objects.requireNonNull(this.formatter);
                                sb.append(" -> ");
                                sb.append(sourceHostName);
                                Objects.requireNonNull(this.formatter);
                                sb.append(":");
                                sb.append(sourcePort);
                                Log.d(this.tag, sb.toString());
                            }
                        }
                    }
                    // a connection that completed immediately needs no finishConnect
                    if (!connectedNow) {
                        if (StreamDebug.debugEnabled) {
                            sb.delete(0, sb.length());
                            sb.append(StreamDebug.getInstance().connectFailPrefix);
                            sb.append(session.getDestPort());
                            Objects.requireNonNull(this.formatter);
                            sb.append(" -> ");
                            sb.append(sourceHostName);
                            Objects.requireNonNull(this.formatter);
                            sb.append(":");
                            sb.append(sourcePort);
                            Objects.requireNonNull(this.formatter);
                            sb.append(" ");
                            Objects.requireNonNull(this.formatter);
                            sb.append(" ");
                            sb.append(socketChannel.isConnectionPending());
                            Log.d(this.tag, sb.toString());
                        }
                        if (socketChannel.isConnectionPending()) {
                            // On a non-blocking channel finishConnect returns false while the
                            // handshake is still under way, leaving OP_CONNECT set for another
                            // round, and throws IOException if it failed; that exception reaches
                            // the outer catch.
                            boolean finished = socketChannel.finishConnect();
                            session.setActive(finished);
                            if (StreamDebug.debugEnabled) {
                                sb.delete(0, sb.length());
                                sb.append(StreamDebug.getInstance().finishPrefix);
                                sb.append(session.getDestPort());
                                Objects.requireNonNull(this.formatter);
                                sb.append(" -> ");
                                sb.append(sourceHostName);
                                Objects.requireNonNull(this.formatter);
                                sb.append(":");
                                sb.append(sourcePort);
                                sb.append(StreamDebug.getInstance().finishResultPrefix);
                                sb.append(finished);
                                Log.d(this.tag, sb.toString());
                            }
                            if (finished) {
                                updateInterestOps(session, 8);
                                if (StreamDebug.debugEnabled) {
                                    sb.delete(0, sb.length());
                                    sb.append(StreamDebug.getInstance().connectedAfterFinishPrefix);
                                    sb.append(session.getDestPort());
                                    Objects.requireNonNull(this.formatter);
                                    sb.append(" -> ");
                                    sb.append(sourceHostName);
                                    Objects.requireNonNull(this.formatter);
                                    sb.append(":");
                                    sb.append(sourcePort);
                                    Log.d(this.tag, sb.toString());
                                }
                            }
                        }
                    }
                }
                // Readiness is dispatched only for a connected channel, so a key still connecting
                // starts no send or receive; for an already active session this is the only branch
                // that runs.
                if (socketChannel.isConnected()) {
                    processReadyKey(selectionKey, session);
                }
            }
        } catch (Throwable t) {
            // finishConnect's IOException is passed on unchecked
            throw sneakyThrow(t);
        }
    }

    /**
     * A session not yet active whose key reports OP_CONNECT is connected again and its channel
     * replaced by the one connect returns; success swaps OP_CONNECT for OP_READ|OP_WRITE, and any
     * exception closes the session without being rethrown.
     */
    public void processUdpKey(SelectionKey selectionKey, UdpSession udpSession) {
        synchronized (this.channelLock) {
            DatagramChannel datagramChannel = (DatagramChannel) selectionKey.channel();
            if (!udpSession.isActive() && selectionKey.isConnectable()) {
                int sourcePort = udpSession.getSourcePort();
                InetSocketAddress inetSocketAddress = new InetSocketAddress(udpSession.getSourceAddress(), sourcePort);
                try {
                    // DatagramChannel.connect returns the same channel, so setChannel stores the
                    // channel this key already refers to.
                    DatagramChannel channel = datagramChannel.connect(inetSocketAddress);
                    udpSession.setChannel(channel);
                    if (StreamDebug.debugEnabled) {
                        // A fresh builder is used because this method receives no per-thread
                        // buffers.
                        StringBuilder sb = new StringBuilder();
                        sb.append("open channel: ");
                        Objects.requireNonNull(this.encoder);
                        sb.append(udpSession.getLabel());
                        Log.d(this.tag, sb.toString());
                    }
                    boolean connected = channel.isConnected();
                    udpSession.setActive(connected);
                    if (connected) {
                        updateInterestOps(udpSession, 8);
                    }
                } catch (Exception e) {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    Log.e(this.tag, "Exception", e);
                    udpSession.onClose();
                }
            }
            if (datagramChannel.isConnected()) {
                processReadyKey(selectionKey, udpSession);
            }
        }
    }

    public void processSelectedKeys(SessionManager sessionManager, ThreadCache.ThreadBuffers threadBuffers) {
        Set<SelectionKey> selectedKeys;
        boolean valid;
        ArrayList<SelectionKey> handledKeys = new ArrayList<>();
        synchronized (this.selectedKeysLock) {
            // selectedKeys returns the selector's live set, not a copy; the toArray below takes
            // the snapshot that is iterated.
            selectedKeys = this.selector.selectedKeys();
        }
        if (selectedKeys != null) {
            int size = selectedKeys.size();
            // The per-thread array from getKeys avoids allocating each round; toArray fills it
            // when it holds at least size elements, and only the first size entries are read.
            SelectionKey[] keys = selectedKeys.toArray(threadBuffers.getKeys(size));
            for (int i = 0; i < size; i++) {
                SelectionKey selectionKey = keys[i];
                synchronized (this.channelLock) {
                    valid = selectionKey.isValid();
                }
                if (valid) {
                    Session session = null;
                    try {
                        Object attachment;
                        synchronized (this.channelLock) {
                            attachment = selectionKey.attachment();
                        }
                        // Sessions are found by channel rather than by attachment, so TCP keys
                        // registered without an attachment still reach their session.
                        session = sessionManager.findSessionByChannel(selectionKey.channel());
                        if (session != null) {
                            session.processData(this, selectionKey, threadBuffers);
                        } else if (attachment != null) {
                            synchronized (this.channelLock) {
                                DatagramChannel datagramChannel = (DatagramChannel) selectionKey.channel();
                                StringBuilder sb = threadBuffers.builder;
                                sb.delete(0, sb.length());
                                sb.append(this.udpNullSessionMessage);
                                sb.append(datagramChannel.getLocalAddress());
                                Objects.requireNonNull(Separators.getInstance());
                                sb.append(" -> ");
                                sb.append(datagramChannel.getRemoteAddress());
                                Log.d(this.tag, sb.toString());
                                Session.closeWithoutSession(selectionKey);
                            }
                        }
                    } catch (IOException e) {
                        Objects.requireNonNull(ErrorReporter.getInstance());
                        Log.e(this.tag, "IOException", e);
                        selectionKey.cancel();
                    } catch (Throwable th) {
                        Objects.requireNonNull(ErrorReporter.getInstance());
                        Log.e(this.tag, "Exception", th);
                    }
                    int readyOps;
                    synchronized (this.channelLock) {
                        readyOps = selectionKey.readyOps();
                    }
                    // A write-ready key whose interest still includes OP_READ or OP_WRITE counts
                    // as one retry; once the session reports its limit reached, OP_WRITE is
                    // removed and the count reset, so the key stops waking the selector for write
                    // space until sendPacket sets OP_WRITE again.
                    if (session != null && (readyOps & 4) != 0 && (selectionKey.interestOps() & 5) != 0) {
                        session.incrementRetryCount();
                        if (session.isRetryLimitReached()) {
                            updateInterestOps(session, 4);
                            session.resetRetryCount();
                        }
                    }
                } else {
                    Log.d(this.tag, this.invalidKeyMessage + selectionKey);
                }
                // Every key in the snapshot is collected, valid or not.
                handledKeys.add(selectionKey);
            }
            synchronized (this.selectedKeysLock) {
                // The selector never removes keys from its selected set itself; removing the
                // handled ones lets a later select report them afresh, while keys added after the
                // snapshot remain for the next pass.
                selectedKeys.removeAll(handledKeys);
            }
        }
    }

    /**
     * Blocks for up to 250 ms, or until a wakeup or a ready key, holding selectedKeysLock
     * throughout, so registration and sendPacket wait for it to return.
     */
    public void selectWithTimeout() throws IOException {
        synchronized (this.selectedKeysLock) {
            this.selector.select(this.selectTimeout);
        }
    }

    public void idleTick() {
    }

    /**
     * Forces a blocked select to return so a thread waiting on selectedKeysLock can take it; a
     * wakeup with no select running makes the next select return immediately.
     */
    public void wakeup() {
        synchronized (this.channelLock) {
            this.selector.wakeup();
        }
    }

    /**
     * Null-safe close for failure paths where the channel may never have been opened; a close
     * error is dropped so the earlier failure is the one logged.
     */
    private static void closeQuietly(java.nio.channels.Channel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased at runtime, so checked
     * exceptions pass through unchanged. The RuntimeException return type only lets callers write
     * throw sneakyThrow(t); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
