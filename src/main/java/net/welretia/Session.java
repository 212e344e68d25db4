package net.welretia;

import app.codec.ReusableByteArrayStream;
import app.packet.PacketBase;
import app.stream2.PacketSender;
import app.stream4.SessionStreamCache;
import app.stream4.StreamSettings;
import app.timing.TimedEntry;
import app.writer.ClientPacket;
import app.writer.PacketInfo;
import lombok.SneakyThrows;
import nmp.util.AppComponents;
import nmp.util.AppContext;
import nmp.util.BufferPool;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.Separators;
import nmp.util.ThreadCache;
import packet.PacketUtil;
import packet.ProtocolTypes;
import vpn.capture.PacketDispatcher;
import vpn.ip.GenericPacketFactory;
import vpn.ip.IpPacket;
import ipv6.exception.Ipv6ParseException;
import vpn.ip.PacketParser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for TCP and UDP sessions, using a Connection State Machine pattern.
 * A session holds the current state of a connection and buffers for data read / write.
 * The session holds the channel and the selection key for this connection.
 */

public abstract class Session extends TimedEntry
{
    /**
     * Any bytes in receiveBuffer and sendBuffer are guarded by receiveLock and sendLock. State
     * moves are guarded by operationLock, which moveToState takes only with tryLock.
     */
    private final String logTag;
    private final Separators logger;
    private final SessionLogStrings sessionStrings;
    private final BufferPool cryptoHelper;
    protected final ProtocolTypes packetPool;
    protected final PacketUtil bufferPool;
    private final GenericPacketFactory sessionStateContext;
    private final SessionManager2 sessionKeyBuilder;
    private final ThreadCache loggingContext;
    private final SessionStreamCache streamFactory;
    protected final ArrayList pendingPackets;
    private final Object receiveLock;
    private final Object sendLock;
    private final Object stateLock;
    private final ReentrantLock operationLock;
    private final PacketDispatcher timerHelper;
    private final byte maxRetries;
    private final AtomicInteger retryCount;
    private final ByteArrayOutputStream receiveBuffer;
    private final PacketBase receiveData;
    private final ByteArrayOutputStream sendBuffer;
    private final PacketBase sendData;
    protected final IoTask readHandler;
    protected final IoTask writeHandler;
    protected SessionState state;
    public long[] stateTimestamps;
    private InetAddress sourceAddress;
    private InetAddress destAddress;
    private int sourcePort;
    private int destPort;
    private String sourceHostName;
    private String destHostName;
    private String sourcePortName;
    private String destPortName;
    private long sessionKey;
    private String sessionName;
    protected SelectableChannel channel;
    private SelectionKey selectionKey;
    private long lastUpdateTime;
    public long lastActivityTime;
    private IpPacket currentBuffer;
    private PacketInfo currentPacketInfo;
    private boolean writePending;
    private boolean streamEnabled;
    private boolean active;
    public boolean closed;
    private boolean pendingStateReset;
    private final String tag;

    protected Session(
            String protocol,
            long sessionKey,
            PacketParser parser,
            InetAddress sourceAddress,
            int sourcePort,
            InetAddress destAddress,
            int destPort,
            IoTaskFactory taskFactory,
            ThreadCache.ThreadBuffers builders)
    {
        // logTag is built from this suffix, so the tag must be set before logTag is built.
        this.tag = ":Session";
        this.logger = Separators.getInstance();
        this.sessionStrings = SessionLogStrings.getInstance();
        this.cryptoHelper = AppComponents.getBufferPool();
        this.packetPool = ProtocolTypes.getInstance();
        this.bufferPool = PacketUtil.getInstance();
        this.sessionStateContext = GenericPacketFactory.getInstance();
        this.sessionKeyBuilder = SessionManager2.getInstance();
        this.loggingContext = ThreadCache.getInstance();
        this.streamFactory = SessionStreamCache.getInstance();
        this.pendingPackets = new ArrayList();
        this.receiveLock = new Object();
        this.sendLock = new Object();
        this.stateLock = new Object();
        this.timerHelper = PacketDispatcher.getInstance();
        // isRetryLimitReached turns true once retryCount reaches this value, after 50 calls to
        // incrementRetryCount with no reset.
        this.maxRetries = 50;
        this.retryCount = new AtomicInteger(0);
        this.operationLock = new ReentrantLock();
        this.receiveBuffer = new ReusableByteArrayStream();
        this.receiveData = new PacketBase();
        this.sendBuffer = new ReusableByteArrayStream();
        this.sendData = new PacketBase();
        this.currentBuffer = null;
        this.writePending = false;
        this.selectionKey = null;
        // Both arrays are indexed by SessionState.getStateIndex, so every state index must be in
        // the range 0 to 12.
        this.stateTimestamps = new long[13];
        this.stateTimeoutFlags = new boolean[13];
        this.closed = false;
        this.logTag = protocol + tag;
        // The handlers must exist before reinitialize runs, because it calls reset on both of
        // them.
        this.readHandler = taskFactory.createReadHandler(this);
        this.writeHandler = taskFactory.createWriteHandler(this);
        // This runs inside the base constructor, before subclass field initializers. onInit and
        // onSessionStart therefore see subclass fields at their default values on the first use.
        reinitialize(sessionKey, parser, sourceAddress, sourcePort, destAddress, destPort, builders);
    }
    public boolean[] stateTimeoutFlags;

    /**
     * closeWithoutSession
     * Close the channel of a selection key that has no session.
     * A connected socket or datagram channel is left open.
     *
     * @param key - a selector key, also containing a Channel key.
     */
    public static void closeWithoutSession(SelectionKey key)
    {
        // The new Exception only records the calling stack trace in the warning.
        Log.w("BRO:Session", SessionLogStrings.getInstance().closeWithoutSessionLabel, new Exception());
        if (key != null)
        {
            // The key is cancelled even when the channel is left open below, so the selector stops
            // reporting it either way.
            key.cancel();
        }
        SelectableChannel channel = key != null ? key.channel() : null;
        if (channel != null)
        {
            // A connected socket or datagram channel returns here unclosed. Only unconnected
            // channels, or channels of other types, reach close.
            if (channel instanceof SocketChannel)
            {
                SocketChannel socket = (SocketChannel) channel;
                if (socket.isConnected())
                {
                    return;
                }
            } else if (channel instanceof DatagramChannel)
            {
                DatagramChannel socket = (DatagramChannel) channel;
                if (socket.isConnected())
                {
                    return;
                }
            } else
            {
                // A channel that is neither socket nor datagram is logged as an error and then
                // still closed.
                Log.e("BRO:Session",
                        SessionLogStrings.getInstance().closeUnsupportedLabel,
                        new Exception());
            }
            try
            {
                channel.close();
            } catch (IOException e)
            {
                Log.e("BRO:Session", ErrorReporter.getInstance().ERROR_TAG, e);
            }
        }
    }

    /**
     * buildOutgoingPacket
     * Copy the first bytes of a packet into a new array and
     * append the remaining bytes to the receive buffer.
     *
     * @param dataLength - number of bytes to copy into the returned array
     * @return byte array of the data
     */
    public byte[] buildOutgoingPacket(PacketBase readBuffer, int dataLength)
    {
        byte[] buffer = readBuffer.getData();
        // Only the first dataLength bytes are copied. For example, with readBuffer.length 100 and
        // dataLength 20, this returns 20 bytes and appends the other 80 to the receive buffer.
        byte[] packetData = cryptoHelper.allocate(dataLength, logTag);
        System.arraycopy(buffer, 0, packetData, 0, dataLength);
        // dataLength must not exceed readBuffer.length, or the count passed to write is negative.
        int lengthToCopy = readBuffer.length - dataLength;
        synchronized (receiveLock)
        {
            receiveBuffer.write(buffer, dataLength, lengthToCopy);
        }
        return packetData;
    }

    /**
     * getReceiveBufferSize
     * Get the size of the data in the receive buffer.
     */
    public int getReceiveBufferSize()
    {
        synchronized (receiveLock)
        {
            return receiveBuffer.size();
        }
    }

    /**
     * getSelectionKey
     * Use this during debug to verify the network selector registration,
     * and that the key was not cancelled but the channel was still registered.
     */
    public SelectionKey getSelectionKey()
    {
        return selectionKey;
    }

    /**
     * drainSendBuffer
     * Flush out the pending send buffer to a cached packet.
     *
     * @return the packet holding the send data
     */
    public PacketBase drainSendBuffer()
    {
        synchronized (sendLock)
        {
            // Size, copy and reset happen under one lock, so bytes appended concurrently are
            // neither lost nor drained twice.
            int bufferSize = sendBuffer.size();
            byte[] bufferData = sendBuffer.toByteArray();
            sendData.setPacketData(bufferData, bufferSize, tag, cryptoHelper);
            sendBuffer.reset();
            // The same sendData object is refilled on every call. A caller must finish with it
            // before the next drain.
            return sendData;
        }
    }

    public int getSendBufferSize()
    {
        return sendBuffer.size();
    }

    public long getSessionKey()
    {
        return sessionKey;
    }

    public String getDestHostName()
    {
        return destHostName;
    }

    public int getDestPort()
    {
        return destPort;
    }

    public SessionState getState()
    {
        return state;
    }

    /**
     * This hands out operationLock, the lock moveToState holds while it changes the state.
     */
    ReentrantLock getStateLock()
    {
        return operationLock;
    }

    /**
     * getProtocolName
     * Get the name of the specific sub-class type.
     */
    public abstract String getProtocolName();

    /**
     * handlePacket
     * Parse a packet read from the client VPN and hand it to the protocol session.
     *
     * @param receivedPacket - the packet read from the client VPN
     */
    @SneakyThrows
    public final void handlePacket(ClientPacket receivedPacket, ThreadCache.ThreadBuffers builders)
    {
        byte[] dataBuffer = receivedPacket.getData();
        // The raw packet goes to the subscriber before parsing, so it is forwarded even if parsing
        // later throws.
        timerHelper.forwardToSubscriber(receivedPacket);
        IpPacket packetBuffer = sessionStateContext.createPacket(dataBuffer, receivedPacket.length, builders);
        // Only a packet for which isUnsupportedPacket returns true is parsed and processed here.
        // Any other packet stops after being forwarded.
        if (sessionStateContext.isUnsupportedPacket(packetBuffer))
        {
            byte version = packetBuffer.getProtocol();
            if (version != this.getProtocol())
            {
                Ipv6ParseException error = new Ipv6ParseException(sessionStrings.unsupportedProtocolMessage + version);
                CrashlyticsUtil.getInstance().logError(tag,
                        sessionStrings.unsupportedProtocolMessage + version,
                        error);
                // @SneakyThrows lets this exception leave without a throws clause on the method.
                throw error;
            }
            PacketInfo info = parsePacket(dataBuffer, receivedPacket.length, packetBuffer);
            processPacket(dataBuffer, receivedPacket.length, packetBuffer, info,builders);
        }
    }

    protected abstract void processPacket(byte[] value, int buffSize, IpPacket buffer, PacketInfo packetInfo, ThreadCache.ThreadBuffers builders);

    public boolean hasPendingSend()
    {
        return sendBuffer.size() > 0;
    }

    public boolean hasPendingReceive()
    {
        return receiveBuffer.size() > 0;
    }

    /**
     * Increments the retry count.
     */
    public void incrementRetryCount()
    {
        retryCount.incrementAndGet();
    }

    protected abstract void onSessionStart();

    protected abstract boolean canCloseChannel(Channel channel);

    /**
     * @return the internal active state flag.
     */
    public boolean isActive()
    {
        return active;
    }

    public boolean isRetryLimitReached()
    {
        return retryCount.get() >= maxRetries;
    }

    public boolean isIdle() {
        // pendingPackets holds one state name per setState call since the last reinitialize. An
        // empty list counts as idle.
        return pendingPackets.size() <= 0;
    }

    /**
     * processData
     * Handle data I/O for a selection key.
     */

    public abstract void processData(SelectorManager manager, SelectionKey key, ThreadCache.ThreadBuffers builders);

    /**
     * Detach from the stream handler factory
     * Recycle the use of the ByteStream.
     */
    public void detachStream()
    {
        // The field is cleared before the stream is recycled, so listener never points at a
        // recycled stream. With no listener this does nothing.
        PacketSender detachedListener = this.listener;
        if (null != detachedListener)
        {
            listener = null;
            streamFactory.recycle(detachedListener);
        }
    }

    /**
     * onClose
     * Cleanup before closing.
     */
    public abstract void onClose();

    public void resetRetryCount()
    {
        retryCount.set(0);
    }

    /**
     * setChannel
     * Set the Channel used by this session.
     *
     * @param channel - channel to use after connecting
     */
    public void setChannel(SelectableChannel channel)
    {
        this.channel = channel;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public String getLabel()
    {
        return sessionName;
    }

    public void setWritePending(boolean value)
    {
        writePending = value;
    }

    /**
     * isClosed
     * Check if the session is still running, idle, or needs to be cleaned up.
     */
    @Override
    public abstract boolean isClosed();

    /**
     * @param stamp - system timestamp value for the selector
     */
    public void setLastUpdateTime(long stamp)
    {
        this.lastUpdateTime = stamp;
    }

    /**
     * setCurrentPacket
     * Set the current pointer to a new packet, before processing it on a session.
     *
     * @param newPacket - new packet pointer
     */
    void setCurrentPacket(IpPacket newPacket, PacketInfo newClientInfo, ThreadCache.ThreadBuffers builders)
    {
        this.currentBuffer = newPacket;
        this.currentPacketInfo = newClientInfo;
    }

    /**
     * Write data into the session receive buffer.
     *
     * @param data     - byte buffer to store
     * @param byteSize - length of the data to store in the buffer from zero offset
     * @return true if the data was appended
     */
    public boolean appendReceivedData(byte[] data, int byteSize)
    {
        synchronized (receiveLock)
        {
            try
            {
                receiveBuffer.write(data, 0, byteSize);
                // The listener is read once into a local, so a concurrent detach cannot null it
                // between the check and the call.
                PacketSender byteStream = listener;
                if (byteStream != null)
                {
                    byteStream.sendPacket(this, "read", data, byteSize, true, System.currentTimeMillis());
                }
                // If the listener throws, the bytes are already in the buffer but the method still
                // returns false.
                return true;
            } catch (Exception e)
            {
                Log.e(logTag, ErrorReporter.getInstance().ERROR_TAG + getLabel(), e);
                return false;
            }
        }
    }

    public void setSelectionKey(SelectionKey value)
    {
        this.selectionKey = value;
    }

    public void appendDescription(StringBuilder sbuilder)
    {
        sbuilder.append(this.tag).append(logger.COLON).append(logger.SPACE).append(getLabel())
                .append(logger.SPACE).append(getState()).append(logger.SPACE).append(isActive())
                .append(logger.SPACE).append(isClosed()).append(logger.SPACE).append(getLastUpdateTime());
        SelectableChannel channel = getChannel();
        sbuilder.append(logger.SPACE).append(channel);
        if (null != channel)
        {
            sbuilder.append(logger.SPACE).append(canCloseChannel(channel));
        }
    }

    /**
     * appendSendData
     * Append a new buffer of data to the current send buffer for a channel.
     *
     * @param readBuffer - the data to send
     * @param packetSize - the total size of packet data
     */
    public boolean appendSendData(String name, byte[] readBuffer, int packetSize)
    {
        synchronized (sendLock)
        {
            try
            {
                sendBuffer.write(readBuffer, 0, packetSize);
                // If the listener throws after the write, the data stays queued even though false
                // is returned.
                PacketSender byteStream = listener;
                if (byteStream != null)
                {
                    byteStream.sendPacket(this, name, readBuffer, packetSize, false, System.currentTimeMillis());
                }
                return true;
            } catch (Exception e)
            {
                Log.e(logTag, ErrorReporter.getInstance().ERROR_TAG + sessionName, e);
                return false;
            }
        }
    }

    /**
     * Called for each session when closed sessions are collected.
     */
    protected abstract void onReset();

    /**
     * @param buffer - the new state
     */
    public void setState(SessionState buffer)
    {
        // buffer must not be null, since getName is called on it. Each call adds one entry, so the
        // session stops being idle after its first state change.
        this.state = buffer;
        pendingStateReset = true;
        pendingPackets.add(buffer.getName());
    }

    /**
     * reinitialize
     * Allow a cached object to be used again for a new session.
     * Updated the fields for a new connection.
     * All previous data is cleared from buffers, streams, etc..
     *
     * @param key         - the session key
     * @param destAddress - the remote destination address
     * @param destPort    - the remote destination port
     */
    public void reinitialize(long key, PacketParser parser, InetAddress sourceAddress, int sourcePort, InetAddress destAddress, int destPort, ThreadCache.ThreadBuffers builders)
    {
        // The handlers and buffers are reset first so no data from the previous connection carries
        // over to the reused object.
        readHandler.reset();
        writeHandler.reset();
        pendingPackets.clear();
        receiveBuffer.reset();
        sendBuffer.reset();
        for (int item = 0; item < stateTimestamps.length; item++)
        {
            stateTimestamps[item] = 0;
        }
        for (int item = 0; item < stateTimeoutFlags.length; item++)
        {
            stateTimeoutFlags[item] = false;
        }
        channel = null;
        setCurrentPacket(null,null,builders);
        writePending = false;
        selectionKey = null;
        streamEnabled = false;
        active = false;
        // streamEnabled is already false here. A later setStreamEnabled(true) therefore always
        // acquires a fresh stream.
        detachStream();
        pendingStateReset = false;
        lastActivityTime = System.currentTimeMillis();
        // Both clocks start at the same instant, so the idle sweep measures the two timeouts from
        // reuse.
        lastUpdateTime = lastActivityTime;
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
        this.sourceHostName = parser.formatAddress(this.sourceAddress);
        this.sourcePortName = Integer.toString(this.sourcePort);
        this.destAddress = destAddress;
        this.destPort = destPort;
        this.destHostName = parser.formatAddress(this.destAddress);
        this.destPortName = Integer.toString(this.destPort);
        this.sessionKey = key;
        // The host and port names must be set before the key and session name are built from them.
        String tempName = this.sessionKeyBuilder.buildKey(this.sourceHostName, this.sourcePortName, this.destHostName, this.destPortName);
        this.sessionName = this.sessionKeyBuilder.buildSessionName(getProtocolName(), this.sessionKey, tempName);
        closed = false;
        // onInit and onSessionStart run last, so subclasses see every base field already set for
        // the new connection.
        onInit(builders);
        onSessionStart();
    }

    /**
     * setStreamEnabled
     * Use a packet handler diagnostic stream for this session.
     *
     * @param enabled - use the packetStream handler, if true
     */
    void setStreamEnabled(boolean enabled)
    {
        // The method acts only on a change, so repeated calls with the same value are ignored.
        if (streamEnabled != enabled)
        {
            if (enabled)
            {
                // Any earlier stream is recycled before a new one is acquired, so at most one
                // stream stays attached.
                detachStream();
                listener = streamFactory.acquire(this);
            } else if (null != listener)
            {
                // Disabling only reports to the listener and leaves it attached. The stream is
                // recycled by a later detachStream.
                listener.reportError(this, AppContext.getInstance().EMPTY_TAG);
            }
            streamEnabled = enabled;
        }
    }

    /**
     * onInit
     * Initialize protocol-specific data when the session is (re)initialized.
     */
    public abstract void onInit(ThreadCache.ThreadBuffers builders);

    public String describeState(StringBuilder sbuilder)
    {
        // Describing the state clears the pendingStateReset flag set by setState.
        pendingStateReset = false;
        // The caller's builder is emptied first, so its earlier contents are discarded.
        sbuilder.delete(0, sbuilder.length());
        appendDescription(sbuilder);
        PacketSender byteStream = listener;
        if (null != byteStream)
        {
            sbuilder.append(logger.SPACE).append("BRO:SessionStream").append(logger.COLON).append(logger.SPACE)
                    .append(byteStream.mTs).append(logger.SPACE);
            byteStream.appendDebugInfo(this, sbuilder);
            sbuilder.append(logger.NEWLINE);
        }
        return sbuilder.toString();
    }

    /**
     * closeChannel
     * Close the channel for a connection.
     */
    public void closeChannel(String message)
    {
        // The key is cancelled before the channel is closed, so the selector drops it even when
        // canCloseChannel refuses the close.
        if (selectionKey != null)
        {
            selectionKey.cancel();
        }
        Channel channel = (Channel) getChannel();
        if (null != channel && canCloseChannel(channel))
        {
            try
            {
                channel.close();
            } catch (IOException e)
            {
                Log.e(logTag, ErrorReporter.getInstance().ERROR_TAG + sessionName, e);
            }
        }
    }

    /**
     * Check if we have work in progress before closing a connection.
     *
     * @return true if work is in progress
     */
    public boolean hasPendingWork()
    {
        return writeHandler.isBusy() || readHandler.isBusy();
    }

    public void disableReadInterest()
    {
        // The validity check is needed because interestOps on a cancelled key throws
        // CancelledKeyException.
        if (null != selectionKey && selectionKey.isValid())
        {
            int regFlags = selectionKey.interestOps();
            // Only OP_READ is cleared. For example, OP_READ|OP_WRITE (1|4 = 5) becomes 4, and
            // write interest stays set.
            int newFlags = regFlags & (~SelectionKey.OP_READ);
            selectionKey.interestOps(newFlags);
        }
    }

    public abstract PacketInfo parsePacket(byte[] buffer, int buffSize, IpPacket ipPacket);

    /**
     * Start the read handler, if it is not already busy.
     *
     * @param pool     - a thread executor service
     */
    public void startReceive(ThreadPoolExecutor pool)
    {
        // While the read handler is busy this does nothing, so one session never runs two reads at
        // once.
        if (!readHandler.isBusy())
        {
            if (StreamSettings.debugEnabled)
            {
                StringBuilder sbuilder = loggingContext.getBuffers().builder;
                sbuilder.delete(0, sbuilder.length());
                Log.d(logTag, sbuilder.append(this)
                        .append(sessionStrings.dataReceiveLabel)
                        .append(getReceiveBufferSize()).toString());
            }
            readHandler.start(pool);
        }
    }

    /**
     * Start the write handler, if it is not busy and there is pending data to send.
     *
     * @param pool     - a thread executor service
     */
    public void startSend(ThreadPoolExecutor pool)
    {
        if (!writeHandler.isBusy() && hasPendingSend() && writePending)
        {
            if (StreamSettings.debugEnabled)
            {
                StringBuilder sbuilder = loggingContext.getBuffers().builder;
                sbuilder.delete(0, sbuilder.length());
                Log.d(logTag, sbuilder.append(this)
                        .append(sessionStrings.dataSendLabel)
                        .append(getSendBufferSize()).toString());
            }
            // The flag is cleared before start. A setWritePending(true) made during the write then
            // allows the next start.
            writePending = false;
            writeHandler.start(pool);
        }
    }

    /**
     * Get the socket channel used by the network selector for this session.
     *
     * @return - the channel, or null
     */
    public SelectableChannel getChannel()
    {
        return channel;
    }

    /**
     * drainReceiveBuffer
     * Flush out the pending receive buffer to a cached packet.
     *
     * @return - the packet holding the received data
     */
    public PacketBase drainReceiveBuffer()
    {
        synchronized (receiveLock)
        {
            int bufferSize = receiveBuffer.size();
            byte[] bufferData = receiveBuffer.toByteArray();
            receiveData.setPacketData(bufferData, bufferSize, tag, cryptoHelper);
            receiveBuffer.reset();
            return receiveData;
        }
    }

    /**
     * getSourceAddress
     * Get the local address used on the client phone for this VPN session.
     */
    public InetAddress getSourceAddress()
    {
        return sourceAddress;
    }

    public String getSourceHostName()
    {
        return sourceHostName;
    }

    public int getSourcePort()
    {
        return sourcePort;
    }

    public String getSourcePortName()
    {
        return sourcePortName;
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public PacketInfo getCurrentPacket()
    {
        return currentPacketInfo;
    }

    public IpPacket getCurrentBuffer()
    {
        return currentBuffer;
    }

    /**
     * describeWithName
     * Add the name to the description and use this without
     * the name to log the state for diagnostics.
     *
     * @param sbuilder - string builder to reuse
     * @return buffer string
     */
    public String describeWithName(StringBuilder sbuilder)
    {
        // The description is captured as a String before the builder is reused. Deleting the
        // builder therefore does not lose it.
        String description = describeState(sbuilder);
        sbuilder.delete(0, sbuilder.length());
        sbuilder.append(getLabel()).append(logger.COLON).append(description);
        return sbuilder.toString();
    }

    /**
     * @return the protocol number handled by this session
     */
    public abstract int getProtocol();

    @Override
    public String toString()
    {
        return sessionName;
    }
}
