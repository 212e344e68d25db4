/*
 * Abstract base for one network connection driven by a NIO selector. It logs and parses each
 * client packet and tracks a read-pause state from IPv4 lengths under stateLock. Packets that pass
 * the codec's isUnsupportedPacket check and match getProtocol() go to the subclass's parsePacket
 * and then handlePacket. Two ErrorReporter tasks built by the ConnectionFactory gate work: while
 * either reports done, submitTask parks tasks in taskQueue, and drainQueue runs one once neither
 * is done. Channel and SelectionKey handling, closing, and debug text live here, while readiness
 * checks, selection handling and cleanup come from subclasses.
 */
package app.network.selector;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import app.codec.FrameCodes;
import app.stream2.PacketSender;
import app.stream3.SessionStreamCache;
import app.timing.TimedEntry;
import app.vpn.state.SessionInfo;
import app.vpn.state.SessionRegistry;
import app.vpn.state.TimeValue;
import app.vpn.state.VpnLogMessages;
import app.writer.ClientPacket;
import app.writer.PacketRequest;
import oblanix.Ipv4Header;
import nmp.util.AppContext;
import app.util2.CrashlyticsUtil;
import app.util2.Separators;
import nmp.util.ThreadCache;
import packet.dispatch.PacketRouter;
import peer.PeerSessionManagerUtil;
import vpn.ip.GenericPacketFactory;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;
import vpn.ipv6.Ipv6ParseException;
import vpn.packet.PacketUtil;
import vpn.service.AddressConstants;

public abstract class Session extends TimedEntry {

    public boolean paused;
    public boolean pending;
    public int errorCode;
    public boolean authenticated;
    public boolean rejected;
    public boolean finished;
    public boolean connected;
    public boolean receiving;
    public boolean sending;
    public boolean writing;
    public boolean waitingAck;
    /**
     * Last IPv4 length that paused reading in processPacket (370, 369, 569 or 394), or 0 after
     * reinitialize; it is written under stateLock.
     */
    public int lastCode;
    public boolean awaitingReply;
    public long lastRead;
    public long lastWrite;
    public long bytesIn;
    public long bytesOut;
    public long activityTime;
    public PacketParser config;
    protected final Separators formatter;
    protected final ErrorReporter primaryTask;
    protected final ErrorReporter secondaryTask;
    protected final VpnLogMessages tracer = VpnLogMessages.getInstance();
    protected final FrameCodes bufferPool = FrameCodes.getInstance();
    protected final PacketUtil timer = PacketUtil.getInstance();
    private AddressConstants traceSink = AddressConstants.getInstance();
    private final GenericPacketFactory codec = GenericPacketFactory.getInstance();
    protected final ThreadCache logger = ThreadCache.getInstance();
    private final SessionStreamCache cache = SessionStreamCache.getInstance();
    /**
     * Cleared by reinitialize and passed to the trace in attachHandler; isQueueEmpty checks this
     * list, not taskQueue.
     */
    protected final ArrayList pendingTasks = new ArrayList();
    protected final PacketRouter sender = PacketRouter.getInstance();
    private final byte maxPending;
    /**
     * Raised by incrementRequests and zeroed by resetCounter; isOverloaded reports true from 50
     * upward, the same value stored in maxPending.
     */
    private final AtomicInteger requestCount;
    private final ReentrantLock lock;
    /**
     * Holds tasks deferred by submitTask while either task reports done; drainQueue takes at most
     * one per call, oldest first.
     */
    private final Queue taskQueue;
    /**
     * Guards the awaitingReply, waitingAck and lastCode writes made in processPacket.
     */
    public final Object stateLock;
    public final Object ackLock;
    public final List sendList;
    public final List receiveList;
    private final String sessionName;
    private final ChannelLog trace;
    public final SessionInfo identity;
    private boolean initialized;
    private long createdTime;
    private IpPacket reply;
    private PacketRequest request;
    public boolean flagged;
    private int flags;
    protected SessionState handler;
    private boolean handlerSet;
    protected SelectableChannel channel;
    private InetAddress remoteAddress;
    private long startTime;
    private int mode;
    private SelectionKey selectionKey;
    public long lastSeq;
    /**
     * Both sequence arrays get 13 slots here and are never reassigned in this class.
     */
    public long[] sequenceNumbers;
    public boolean[] sequenceFlags;
    public String remoteHost;
    public TimeValue settings;
    private boolean monitored;
    public int lastStatus;
    public int lastResult;

    protected Session(String name, long ts, PacketParser parser, InetAddress remoteAddr, int remotePort,
                      InetAddress localAddr, int localPort, SessionFactory sessionFactory, ConnectionFactory connectionFactory,
                      ThreadCache.ThreadBuffers buffers) {
        maxPending = 50;
        requestCount = new AtomicInteger(0);
        lock = new ReentrantLock();
        taskQueue = new ConcurrentLinkedQueue();
        stateLock = new Object();
        ackLock = new Object();
        sendList = new ArrayList();
        receiveList = new ArrayList();
        trace = ChannelLogHolder.getInstance().getChannelLog();
        formatter = Separators.getInstance();
        identity = ChannelLogHolder.getInstance().getCounters().createSessionInfo();
        reply = null;
        selectionKey = null;
        sequenceNumbers = new long[13];
        sequenceFlags = new boolean[13];
        lastSeq = 0;
        // Starts as the registry's shared sentinel object rather than null.
        settings = SessionRegistry.getInstance().sentinel;
        // Integer.MIN_VALUE serves as the "not yet set" marker for both status fields, and
        // reinitialize restores it.
        lastStatus = Integer.MIN_VALUE;
        lastResult = Integer.MIN_VALUE;
        flagged = false;
        sessionName = name;
        sessionFactory.createSession(name);
        // Both tasks are created from this session before reinitialize runs, because reinitialize
        // calls reset on each of them.
        primaryTask = connectionFactory.openTcpSession(this);
        secondaryTask = connectionFactory.openUdpSession(this);
        reinitialize(ts, parser, remoteAddr, remotePort, localAddr, localPort, buffers);
    }

    public abstract String getTag();

    protected void onPacketParsed(ClientPacket clientPacket, IpPacket ipPacket) {
    }

    protected abstract void handlePacket(ClientPacket clientPacket, IpPacket ipPacket, PacketRequest packetRequest, ThreadCache.ThreadBuffers threadBuffers);

    /**
     * Logs the packet and notifies the router before parsing, so both happen even when parsing or
     * the protocol check later throws. The parsed IpPacket goes to the onPacketParsed hook, then
     * drives the pause state, and finally reaches the subclass handlers.
     */
    public final void processPacket(ClientPacket packet, ThreadCache.ThreadBuffers buffers) {
        try {
            String tag = this.sessionName;
            this.trace.logVpnPacket(tag, this.identity.initialState, packet, buffers);
            byte[] pBytes = packet.getData();
            this.sender.forwardNotify(packet);
            IpPacket ipPacket = this.codec.createPacket(pBytes, packet.length, buffers);
            onPacketParsed(packet, ipPacket);
            byte version = ipPacket.getVersion();
            Objects.requireNonNull(this.timer);
            // Only IPv4 packets affect the pause state; any other version skips straight to the
            // protocol check.
            if (version == 4) {
                int length = ((Ipv4Header) ipPacket).getLength();
                // Four lengths each pause reading: they clear awaitingReply, set waitingAck and
                // record the length in lastCode. For example, 569 sets lastCode to 569; a later
                // 848 or 178 clears waitingAck; a 178 after that, with lastCode still 569, sets
                // waitingAck again.
                if (length == 370) {
                    this.trace.logStopReading(this.sessionName, this.identity.initialState, 370, buffers);
                    synchronized (this.stateLock) {
                        this.awaitingReply = false;
                        this.waitingAck = true;
                        this.lastCode = 370;
                    }
                } else if (length == 369) {
                    this.trace.logStopReading(this.sessionName, this.identity.initialState, 369, buffers);
                    synchronized (this.stateLock) {
                        this.awaitingReply = false;
                        this.waitingAck = true;
                        this.lastCode = 369;
                    }
                } else if (length == 569) {
                    this.trace.logStopReading(this.sessionName, this.identity.initialState, 569, buffers);
                    synchronized (this.stateLock) {
                        this.awaitingReply = false;
                        this.waitingAck = true;
                        this.lastCode = 569;
                    }
                } else if (length == 394) {
                    this.trace.logStopReading(this.sessionName, this.identity.initialState, 394, buffers);
                    synchronized (this.stateLock) {
                        this.awaitingReply = false;
                        this.waitingAck = true;
                        this.lastCode = 394;
                    }
                } else if (this.waitingAck) {
                    if (length == 848) {
                        this.trace.logResumeReading(this.sessionName, this.identity.initialState, 848, buffers);
                        synchronized (this.stateLock) {
                            this.waitingAck = false;
                        }
                    } else if (length == 178) {
                        this.trace.logResumeReading(this.sessionName, this.identity.initialState, 178, buffers);
                        synchronized (this.stateLock) {
                            this.waitingAck = false;
                        }
                    }
                } else if (this.lastCode == 569 && length == 178) {
                    this.trace.logStopReading(this.sessionName, this.identity.initialState, 178, buffers);
                    synchronized (this.stateLock) {
                        this.awaitingReply = false;
                        this.waitingAck = true;
                    }
                }
            }
            // Packets for which the check returns false are dropped silently after the bookkeeping
            // above.
            if (this.codec.isUnsupportedPacket(ipPacket)) {
                byte protocol = ipPacket.getProtocol();
                // A protocol other than the subclass's own is reported to Crashlytics and then
                // thrown, so handlePacket never sees it.
                if (protocol != getProtocol()) {
                    Objects.requireNonNull(this.tracer);
                    Ipv6ParseException ipv6ParseException = new Ipv6ParseException("******===> Unsupported protocol: " + ((int) protocol));
                    Objects.requireNonNull(this.tracer);
                    CrashlyticsUtil.getInstance().logError(this.sessionName, "******===> Unsupported protocol: " + ((int) protocol), ipv6ParseException);
                    throw ipv6ParseException;
                }
                PacketRequest parsePacket = parsePacket(pBytes, packet.length, ipPacket);
                handlePacket(packet, ipPacket, parsePacket, buffers);
            }
        } catch (Throwable thrown) {
            // Every Throwable, including the exception just thrown, leaves unwrapped; the throw
            // keyword only satisfies the compiler, since rethrow never returns.
            throw rethrow(thrown);
        }
    }

    public void incrementRequests() {
        requestCount.incrementAndGet();
    }

    /**
     * True when either task reports done, which is the condition under which submitTask defers
     * instead of running.
     */
    public boolean hasPendingWork() {
        return this.secondaryTask.isDone() || this.primaryTask.isDone();
    }

    protected abstract boolean isAccepting(Channel channel);

    protected abstract boolean isReadable(Channel channel);

    protected abstract boolean isWritable(Channel channel);

    protected abstract boolean isConnectable(Channel channel);

    public boolean isInitialized() {
        return this.initialized;
    }

    public boolean isOverloaded() {
        return this.requestCount.get() >= 50;
    }

    public boolean canSend() {
        return true;
    }

    public boolean isQueueEmpty() {
        return this.pendingTasks.size() <= 0;
    }

    /**
     * Runs at most one queued task, and only when neither task reports done; a polled task that
     * already reports done is discarded, not re-queued.
     */
    public void drainQueue(ThreadPoolExecutor executor) {
        if (!this.primaryTask.isDone() && !this.secondaryTask.isDone()) {
            ErrorReporter poll = (ErrorReporter) this.taskQueue.poll();
            if (poll != null && !poll.isDone()) {
                runTask(executor, poll);
            }
        }
    }

    /**
     * Deferral skips a task already in the queue, so each task waits at most once. The shared
     * per-thread builder is cleared on both paths.
     */
    public void submitTask(ThreadPoolExecutor executor, ErrorReporter task) {
        if (hasPendingWork()) {
            StringBuilder buffer = this.logger.getBuffers().builder;
            if (!this.taskQueue.contains(task)) {
                buffer.delete(0, buffer.length());
                this.taskQueue.add(task);
            } else {
                buffer.delete(0, buffer.length());
            }
            return;
        }
        runTask(executor, task);
    }

    public void submitMain(ThreadPoolExecutor executor) {
        submitTask(executor, this.primaryTask);
    }

    public abstract void handleSelect(SelectorManager selectorManager, SessionManager sessionManager, SelectionKey key, ThreadCache.ThreadBuffers buffers);

    public boolean isPrimaryBusy() {
        return this.primaryTask.isDone();
    }

    public void releaseLogSession() {
        // The field is cleared before recycling, so a second call finds null and does nothing.
        PacketSender packetSender = this.listener;
        if (packetSender != null) {
            this.listener = null;
            this.cache.recycle(packetSender);
        }
    }

    public abstract void onClosing(String reason);

    public void resetCounter() {
        this.requestCount.set(0);
    }

    public void setChannel(SelectableChannel socketChannel) {
        this.trace.logSetChannel(this.sessionName, this.identity.initialState, socketChannel);
        this.channel = socketChannel;
    }

    public void setInitialized(boolean value) {
        this.initialized = value;
    }

    @Override
    public String getLabel() {
        return this.identity.lastState;
    }

    void setReceivedState(IpPacket ipPacket, PacketRequest udpPacket, ThreadCache.ThreadBuffers buffers) {
        this.reply = ipPacket;
        this.request = udpPacket;
    }

    public void setKey(SelectionKey key) {
        this.selectionKey = key;
    }

    public boolean sendPayload(String reason, byte[] data, int length) {
        this.trace.logSendingDataSize(this.sessionName, this.identity.initialState, length);
        throw null;
    }

    public abstract PacketRequest parsePacket(byte[] data, int length, IpPacket ipPacket);

    public boolean isBusy() {
        return this.secondaryTask.isDone() || isPrimaryBusy();
    }

    /**
     * handlerSet stays true until appendState clears it.
     */
    public void attachHandler(SessionState sessionState) {
        this.handler = sessionState;
        this.handlerSet = true;
        this.trace.collectSessionName(this.sessionName, this.identity.initialState, this.pendingTasks, sessionState);
    }

    private String appendState(StringBuilder builder) {
        this.handlerSet = false;
        appendDebugInfo(builder);
        Objects.requireNonNull(this.formatter);
        builder.append(" ");
        builder.append(this.lastCode);
        Objects.requireNonNull(this.formatter);
        builder.append(" ");
        builder.append(this.awaitingReply);
        Objects.requireNonNull(this.formatter);
        builder.append(" ");
        throw null;
    }

    /**
     * Appends values separated by spaces in a fixed order. The four readiness flags appear only
     * when a channel is set, and the listener and its timestamp only when one is attached. The
     * subclass hook appendExtraInfo runs last.
     */
    public void appendDebugInfo(StringBuilder builder) {
        builder.append(getHandler());
        Objects.requireNonNull(this.formatter);
        builder.append(" ");
        builder.append(isInitialized());
        Objects.requireNonNull(this.formatter);
        builder.append(" ");
        builder.append(isClosed());
        Objects.requireNonNull(this.formatter);
        builder.append(" ");
        builder.append(this.taskQueue.size());
        Objects.requireNonNull(this.formatter);
        builder.append(" ");
        builder.append(this.createdTime);
        SelectableChannel currentChannel = getChannel();
        Objects.requireNonNull(this.formatter);
        builder.append(" ");
        builder.append(currentChannel);
        if (currentChannel != null) {
            Objects.requireNonNull(this.formatter);
            builder.append(" ");
            builder.append(isConnectable(currentChannel));
            Objects.requireNonNull(this.formatter);
            builder.append(" ");
            builder.append(isWritable(currentChannel));
            Objects.requireNonNull(this.formatter);
            builder.append(" ");
            builder.append(isReadable(currentChannel));
            Objects.requireNonNull(this.formatter);
            builder.append(" ");
            builder.append(isAccepting(currentChannel));
        }
        PacketSender packetSender = this.listener;
        if (packetSender != null) {
            Objects.requireNonNull(this.formatter);
            builder.append(" ");
            builder.append(packetSender.toString());
            Objects.requireNonNull(this.formatter);
            builder.append(" ");
            builder.append(packetSender.timestamp);
        }
        appendExtraInfo(builder);
    }

    /**
     * Acts only when the flag changes. Turning it on recycles any old listener and obtains a fresh
     * one from the cache. Turning it off reports through the current listener with an empty
     * message but keeps the listener attached.
     */
    void setMonitored(boolean flag) {
        if (this.monitored != flag) {
            if (flag) {
                releaseLogSession();
                this.listener = this.cache.obtain(this);
            } else if (this.listener != null) {
                Objects.requireNonNull(AppContext.getInstance());
                this.listener.reportError(this, "");
            }
            this.monitored = flag;
        }
    }

    public void appendExtraInfo(StringBuilder builder) {

    }

    /**
     * Overridable hook that both submitTask and drainQueue use to start a task on the executor.
     */
    protected void runTask(ThreadPoolExecutor executor, ErrorReporter task) {
        task.execute(executor);
    }

    ReentrantLock getLock() {
        return this.lock;
    }

    protected abstract void cleanup();

    /**
     * Clears the caller's builder first, so any earlier contents are lost.
     */
    public String describeState(StringBuilder builder) {
        builder.delete(0, builder.length());
        return appendState(builder);
    }

    /**
     * Restores a reused session to its fresh state. Byte counters and codes go back to zero, flags
     * to false, and the time and status fields to their MIN_VALUE markers. Both tasks are reset
     * and pendingTasks is emptied.
     */
    public void reinitialize(long ts, PacketParser parser, InetAddress remoteAddr, int remotePort, InetAddress localAddr, int localPort, ThreadCache.ThreadBuffers buffers) {
        this.bytesIn = 0;
        this.bytesOut = 0;
        this.config = parser;
        this.lastRead = Long.MIN_VALUE;
        this.lastWrite = Long.MIN_VALUE;
        this.lastStatus = Integer.MIN_VALUE;
        this.lastResult = Integer.MIN_VALUE;
        this.paused = false;
        this.waitingAck = false;
        this.lastCode = 0;
        this.awaitingReply = false;
        this.writing = false;
        this.receiving = false;
        this.sending = false;
        this.lastSeq = 0;
        this.connected = false;
        this.pending = false;
        this.flagged = false;
        this.finished = false;
        this.authenticated = false;
        this.rejected = false;
        this.errorCode = 0;
        this.primaryTask.reset();
        this.secondaryTask.reset();
        this.pendingTasks.clear();
        throw null;
    }

    @SuppressWarnings("unused")
    public void onIdle(long ts, String displayName) {
    }

    /**
     * Cancels the key first, so the selector stops reporting it even when the channel itself is
     * left open.
     */
    public void closeChannel(String addr) {
        this.trace.logCloseChannelReason(this.sessionName, this.identity.initialState, addr);
        SelectionKey selectionKey = this.selectionKey;
        if (selectionKey != null) {
            selectionKey.cancel();
        }
        SelectableChannel currentChannel = getChannel();
        // The channel is closed only when the subclass's isAccepting returns true for it;
        // otherwise the null-channel path is logged.
        if (currentChannel == null || !isAccepting(currentChannel)) {
            this.trace.logCloseNullChannel(this.sessionName, this.identity.initialState);
        } else {
            try {
                this.trace.logCloseChannelOnly(this.sessionName, this.identity.initialState);
                currentChannel.close();
            } catch (IOException exception) {
                String tag = this.sessionName;
                Objects.requireNonNull(app.util2.ErrorReporter.getInstance());
                Log.e(tag, "IOException" + this.identity.initialState, exception);
            }
        }
    }

    /**
     * Clears bit 1, SelectionKey.OP_READ, and keeps the other interest bits; an absent or
     * cancelled key is left alone.
     */
    public void disableRead() {
        SelectionKey key = this.selectionKey;
        if (key != null && key.isValid()) {
            this.selectionKey.interestOps(this.selectionKey.interestOps() & ~1);
        }
    }

    /**
     * Skips submission while the primary task reports done; even when it goes ahead, submitTask
     * may still queue the task if the secondary reports done.
     */
    public void submitIfIdle(ThreadPoolExecutor executor) {
        if (!isPrimaryBusy()) {
            submitMain(executor);
        }
    }

    public void drainWorker(ThreadPoolExecutor executor) {
        if (!this.secondaryTask.isDone()) {
            throw null;
        }
    }

    public SelectableChannel getChannel() {
        return this.channel;
    }

    public InetAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    public int getMode() {
        return this.mode;
    }

    public long getCreatedTime() {
        return this.createdTime;
    }

    @Override
    public String toString() {
        return this.identity.lastState;
    }

    public PacketRequest getRequest() {
        return this.request;
    }

    public IpPacket getReply() {
        return this.reply;
    }

    /**
     * The state text is captured as a String before the same builder is cleared and reused for the
     * final "label:state peer address? flag" line.
     */
    public String describe(StringBuilder builder) {
        String describeState = describeState(builder);
        builder.delete(0, builder.length());
        PeerSessionManagerUtil instance = PeerSessionManagerUtil.getInstance();
        builder.append(getLabel());
        Objects.requireNonNull(this.formatter);
        builder.append(":");
        builder.append(describeState);
        Objects.requireNonNull(instance);
        builder.append(" peer address? ");
        builder.append(instance.matchesPeerAddress(this));
        return builder.toString();
    }

    public abstract int getProtocol();

    public SelectionKey getKey() {
        return this.selectionKey;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getFlags() {
        return this.flags;
    }

    public SessionState getHandler() {
        return this.handler;
    }


    /**
     * Used for keys that have no session. It cancels the key, then closes the channel unless it is
     * a connected SocketChannel or DatagramChannel. A null key skips both steps and logs the
     * null-channel case.
     */
    public static void closeWithoutSession(SelectionKey key) {
        VpnLogMessages inst = VpnLogMessages.getInstance();
        StringBuilder sb = new StringBuilder();
        Objects.requireNonNull(inst);
        // The new Exception is passed only to record the caller's stack trace in the warning.
        Log.w("ARO:Session", sb.append("closeWithoutSession").append(":close - without a session").toString(), new Exception());
        if (key != null) {
            key.cancel();
        }
        ChannelLog log = ChannelLogHolder.getInstance().getChannelLog();
        log.logCloseWithoutSession("ARO:Session");
        Channel ch = key != null ? key.channel() : null;
        if (ch != null) {
            boolean isConnected = false;
            if (ch instanceof SocketChannel) {
                isConnected = ((SocketChannel) ch).isConnected();
            } else if (ch instanceof DatagramChannel) {
                isConnected = ((DatagramChannel) ch).isConnected();
            } else {
                StringBuilder sb2 = ThreadCache.getInstance().getBuffers().builder;
                sb2.delete(0, sb2.length());
                Log.e("ARO:Session", sb2.append("closeWithoutSession").append(":close - without a session and not a supported TCP/UDP protocol").toString(), new Exception());
            }
            // Connected channels stay open; unsupported channel types are closed anyway.
            if (!isConnected) {
                try {
                    log.logCloseWithoutSessionChannel("ARO:Session", ch);
                    ch.close();
                } catch (IOException e) {
                    Objects.requireNonNull(app.util2.ErrorReporter.getInstance());
                    Log.e("ARO:Session", "IOException", e);
                }
            }
        } else {
            log.logCloseWithoutSessionNullChannel("ARO:Session");
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
