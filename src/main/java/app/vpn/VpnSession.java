/*
 * Models one connection identified by source and destination address and port, and routes its
 * tunnel packets to a replaceable SessionState. processPacket parses each raw IPv4 packet and
 * hands TCP or UDP ones to the current state, which can replace itself through setState under the
 * session's shared lock. Inbound bytes are added with appendInput and taken with drainInput;
 * outbound bytes are added with queueOutput and taken with drainOutput; each buffer has its own
 * monitor and is mirrored to the listener when one is set. scheduleRead and scheduleWrite start
 * read and write workers, and close cancels the selection key and drops both workers.
 */
package app.vpn;

import app.packet2.PacketUtil;
import app.stream2.PacketSender;
import app.timing.TimedEntry;
import app.vpn.session.DebugFlags;
import app.vpn.session.Packet;
import app.vpn.session.SessionStream;
import exceptions.UnsupportedPacketException;
import ip.DataSink;
import ip.IpHeaderParser;
import lombok.SneakyThrows;
import monitor.Environment2;
import app.util2.CrashlyticsUtil;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VpnSession extends TimedEntry {

    private final PacketUtil parser = PacketUtil.getInstance();
    /**
     * Replaced by SessionState.moveToState through setState; volatile so the threads that deliver
     * packets and check timeouts see the latest state.
     */
    protected volatile SessionState state;
    protected volatile SocketDataWorker readTask;
    protected volatile SocketDataWorker writeTask;
    private final IpHeaderParser decoder = IpHeaderParser.getInstance();
    protected SelectableChannel channel;
    private volatile Packet routeInfo;
    private final Object inputLock = new Object();
    private final Object outputLock = new Object();
    private final Object stateLock = new Object();
    private final Object closeLock = new Object();
    /**
     * Guarded by inputLock in appendInput and drainInput.
     */
    private final ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();
    /**
     * Guarded by outputLock in queueOutput and drainOutput; hasOutputData and getOutputSize read
     * its size without taking the lock.
     */
    private final ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pendingBuffer = new ByteArrayOutputStream();
    private final ByteArrayOutputStream scratchBuffer = new ByteArrayOutputStream();
    private volatile DataSink packet = null;
    private boolean dataPending = false;
    private SelectionKey selectionKey = null;
    private volatile boolean closed = false;
    private long lastActivity = System.currentTimeMillis();
    private boolean started = false;
    private volatile boolean ready;
    protected SessionRegistry status = SessionRegistry.getInstance();
    private Environment2 monitor = Environment2.getInstance();
    /**
     * Counts up to the limit checked by isRetryLimitReached; atomic so it can be changed from
     * several threads without locking.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);
    private final int srcAddr;
    private final int srcPort;
    private final int dstAddr;
    private final int dstPort;
    private int sessionId;
    private String description;
    private boolean attached;
    /**
     * Handed to every SessionState through getLock, so all transitions of one session are
     * serialised.
     */
    private final ReentrantLock lock = new ReentrantLock();

    protected VpnSession(int srcAddr, int srcPort, int dstAddr, int dstPort) {
        this.srcAddr = srcAddr;
        this.srcPort = srcPort;
        this.dstAddr = dstAddr;
        this.dstPort = dstPort;
        // The id and the description depend only on the four address fields, which must be
        // assigned first.
        this.sessionId = SessionRegistry.computeSessionId(srcAddr, srcPort, dstAddr, dstPort);
        this.description = this.buildDescription();
        // Runs the subclass's initialize while the base constructor is still executing, so the
        // subclass's own field initializers have not run yet when it is called.
        this.initialize();
        if (DebugFlags.DEBUG) {
            Log.d("CRO:Session", "new Session created " + this);
        }
    }

    private void forwardToState(byte[] data, DataSink header, Packet route) {
        // Requires state to be set already; a null state throws NullPointerException here.
        this.state.handlePacket2(data, header, route);
    }

    private String buildDescription() {
        // Computed once in the constructor as source address:port, a dash, then destination
        // address:port; toString and getLabel both return it.
        return this.parser.formatIpv4(this.srcAddr) + ":" + this.srcPort + "-" + this.parser.formatIpv4(this.dstAddr) + ":" + this.dstPort;
    }

    public boolean hasOutputData() {
        return this.outBuffer.size() > 0;
    }

    public boolean hasInputData() {
        return this.inBuffer.size() > 0;
    }

    public void incrementRetryCount() {
        this.retryCount.incrementAndGet();
    }

    protected abstract void initialize();

    protected abstract boolean isCloseable();

    public boolean isReady() {
        return this.ready;
    }

    public boolean isRetryLimitReached() {
        // After 50 incrementRetryCount calls this returns true, and it stays true until
        // resetRetryCount sets the count back to 0.
        return this.retryCount.get() >= 50;
    }

    public void resetState() {
        SessionState currentState = this.state;
        currentState.resetConnection2();
    }

    public void resetRetryCount() {
        this.retryCount.set(0);
    }

    public void setChannel(SelectableChannel channel) {
        if (DebugFlags.DEBUG) {
            Log.d("CRO:Session", "setting Channel :" + channel);
        }

        this.channel = channel;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setDataPending(boolean dataPending) {
        this.dataPending = dataPending;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    void setPacketInfo(DataSink packet, Packet routeInfo) {
        // Set by handlePacket2 before the source check, so the last header and route are kept even
        // for packets that trigger a reset.
        this.packet = packet;
        this.routeInfo = routeInfo;
    }

    public void setSelectionKey(SelectionKey selectionKey) {
        this.selectionKey = selectionKey;
    }

    /**
     * Returns false only if the write throws IOException. It does not set dataPending, so
     * scheduleWrite starts no worker until setDataPending(true) is also called.
     */
    public boolean queueOutput(byte[] data) {
        var queued = false;
        synchronized(this.outputLock) {

            try {
                this.outBuffer.write(data);
                PacketSender sender = this.listener;
                if (sender != null) {
                    sender.sendPacket(this, "CRO:Session", data, data.length, false, System.currentTimeMillis());
                }

                queued = true;
            } catch (IOException e) {
                Log.e("CRO:Session", "IOException", e);
            }

            return queued;
        }
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    void setAttached(boolean attached) {
        // Acts only when the value changes: attaching installs a new SessionStream as listener,
        // while detaching reports an error to the current listener but leaves it in place.
        if (this.attached != attached) {
            if (attached) {
                this.listener = new SessionStream(this);
            } else {
                PacketSender sender = this.listener;
                if (sender != null) {
                    sender.reportError(this, "CRO:Session");
                }
            }

            this.attached = attached;
        }

    }

    @Override
    public String getLabel() {
        return this.description;
    }

    /**
     * Same pattern as queueOutput under inputLock, but an IOException is silently swallowed and
     * reported only as false.
     */
    public boolean appendInput(byte[] data) {
        var appended = false;
        synchronized(this.inputLock) {

            try {
                this.inBuffer.write(data);
                PacketSender sender = this.listener;
                if (sender != null) {
                    sender.sendPacket(this, "read", data, data.length, false, System.currentTimeMillis());
                }

                appended = true;
            } catch (IOException e) {
            }

        }

        return appended;
    }

    void checkStateTimeout() {
        this.state.checkTimeout();
    }

    public void close() {
        // The key is cancelled before the channel is closed, and the channel is closed only when
        // the subclass says it may be.
        SelectionKey key = this.selectionKey;
        if (key != null) {
            key.cancel();
        }

        Channel currentChannel = this.getChannel();
        if (currentChannel != null && this.isCloseable()) {
            try {
                currentChannel.close();
            } catch (IOException e) {
                Log.e("CRO:Session", "IOException", e);
            }
        }

        // With both workers cleared, later scheduleRead and scheduleWrite calls do nothing.
        this.readTask = null;
        this.writeTask = null;
        if (DebugFlags.DEBUG) {
            Log.d("CRO:Session", this + " session closed");
        }

    }

    public void closeCurrentState() {
        this.state.closeConnection2();
    }

    public void disableReadInterest() {
        // Clearing readTask stops scheduleRead from restarting the reader.
        this.readTask = null;
        SelectionKey key = this.selectionKey;
        if (key != null && key.isValid()) {
            // clear OP_READ
            var ops = this.selectionKey.interestOps() & -2;
            this.selectionKey.interestOps(ops);
        }

    }

    public void scheduleRead(ThreadPoolExecutor executor) {
        SocketDataWorker task = this.readTask;
        // A worker is started only if one is assigned and it is not already running.
        if (task != null && !task.isRunning()) {
            task.start(executor);
        }

    }

    public void scheduleWrite(ThreadPoolExecutor executor) {
        SocketDataWorker task = this.writeTask;
        // All four conditions must hold, and dataPending is cleared before the start, so a
        // repeated call does not restart the writer until new data is flagged.
        if (task != null && !task.isRunning() && this.hasOutputData() && this.dataPending) {
            if (DebugFlags.DEBUG) {
                Log.e("CRO:Session", this + " data to send=" + this.getOutputSize());
            }

            this.dataPending = false;
            task.start(executor);
        }

    }

    public SelectableChannel getChannel() {
        return this.channel;
    }

    public int getSrcAddr() {
        return this.srcAddr;
    }

    public int getSrcPort() {
        return this.srcPort;
    }

    public Packet getRouteInfo() {
        return this.routeInfo;
    }

    public DataSink getPacket() {
        return this.packet;
    }

    /**
     * Example: with 10 bytes buffered and maxLength 4, the first 4 bytes are returned and the
     * other 6 are written back for the next call; maxLength 0 returns an empty array and keeps
     * everything.
     */
    public byte[] drainInput(int maxLength) {
        synchronized(this.inputLock) {
            byte[] data = this.inBuffer.toByteArray();
            // Reset and write-back happen under inputLock, so a concurrent appendInput cannot slip
            // in between and change the byte order.
            this.inBuffer.reset();
            if (data.length > maxLength) {
                byte[] head = new byte[maxLength];
                System.arraycopy(data, 0, head, 0, maxLength);
                int remaining = data.length - maxLength;
                this.inBuffer.write(data, maxLength, remaining);
                data = head;
            }

            return data;
        }
    }

    public SelectionKey getSelectionKey() {
        return this.selectionKey;
    }

    public byte[] drainOutput() {
        synchronized(this.outputLock) {
            // Takes the whole buffer in one step and returns an empty array when nothing is
            // queued.
            byte[] data = this.outBuffer.toByteArray();
            this.outBuffer.reset();
            return data;
        }
    }

    @Override
    public String toString() {
        return this.description;
    }

    public int getOutputSize() {
        return this.outBuffer.size();
    }

    int getSessionId() {
        return this.sessionId;
    }

    public int getDstPort() {
        return this.dstPort;
    }

    public SessionState getState() {
        return this.state;
    }

    ReentrantLock getLock() {
        return this.lock;
    }

    /**
     * SneakyThrows lets the unsupported-packet exception leave this method without a throws
     * clause.
     */
    @SneakyThrows
    public final void processPacket(byte[] data) {
        this.monitor.recordPacket(data, false);
        // Parses the header from offset 0, so data must start with the IP header.
        DataSink header = this.decoder.parseHeader(data, 0);
        byte protocol = header.getProtocol();
        if (header.getIpVersion() == 4) {
            // ICMP (1) is dropped; only TCP (6) and UDP (17) are handled
            if (protocol == 1) {
                Log.w("CRO:Session", "******===> Unsupported protocol: " + protocol);
                return;
            }

            // An exception is thrown only when the protocol is neither 6 nor 17.
            if (protocol != 6) {
                if (protocol != 17) {
                    UnsupportedPacketException exception = new UnsupportedPacketException("******===> Unsupported protocol: " + protocol);
                    CrashlyticsUtil.getInstance().logError("CRO:Session", "******===> Unsupported protocol: " + protocol, exception);
                    throw exception;
                }
            }

            Packet route = this.parser.parsePacket(data, header);
            // A packet that parsePacket cannot turn into a route is dropped without logging.
            if (route != null) {
                this.forwardToState(data, header, route);
            }
        } else {
            // Any version other than 4, such as 6, is reported to crash logging and thrown to the
            // caller.
            UnsupportedPacketException exception = new UnsupportedPacketException("********===> Unsupported IP Version: " + header.getIpVersion());
            CrashlyticsUtil crashlytics = CrashlyticsUtil.getInstance();
            crashlytics.logError("CRO:Session", "Exception", exception);
            throw exception;
        }
    }
}
