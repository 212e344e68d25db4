package tcpsession;

import app.packet.PacketBase;
import app.tcp.state2.CloseWaitState;
import app.tcp.state2.ClosedState;
import app.tcp.state2.ClosingState;
import app.tcp.state2.TcpStateEstablished;
import app.tcp.state2.TcpStateFinWait1;
import app.tcp.state2.TcpStateFinWait2;
import app.tcp.state2.TcpStateLastAck;
import app.tcp.state2.TcpStateListen;
import app.tcp.state2.TcpStateSynRcvd;
import app.tcp.state2.TcpStateTimeWait;
import app.writer.ClientPacket;
import app.writer.PacketInfo;
import net.welretia.IoTask;
import net.welretia.IoTaskFactory;
import net.welretia.SelectorManager;
import net.welretia.Session;
import net.welretia.SessionState;
import nmp.util.AppComponents;
import nmp.util.ThreadCache;
import packet.TcpPacket;
import tcppacket.PacketFactory;
import vpn.capture.PacketDispatcher;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;

import java.net.InetAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;

/**
 * One TCP connection of a client app, ended here and relayed over a socket of our own. Besides its
 * state it keeps the sequence numbers of both directions: sentBytes is the client's next sequence
 * number (what we acknowledge), recvBytes the client's last acknowledgement, seqNumber our next
 * sequence number. What the remote side sends goes to the client only as far as the client's
 * window reaches; the rest waits in the receive buffer until the client acknowledges more.
 * <p>
 * The base constructor initializes the session before the fields here would get initializers, so
 * none has one: onInit and onBound set them.
 */
public class TcpSession extends Session {
    private static final String logTag = "BRO:TcpSession";
    // Payload of one data packet for the client, the segment size of an Ethernet path.
    private static final int maxSegmentSize = 1460;
    private static final IoTaskFactory workers = new IoTaskFactory() {
        @Override
        public IoTask createReadHandler(Session session) {
            return new TcpDataReaderWorker((TcpSession) session);
        }

        @Override
        public IoTask createWriteHandler(Session session) {
            return new TcpDataWriterWorker((TcpSession) session);
        }
    };
    public boolean connected;
    private long sentBytes;
    private long recvBytes;
    private long seqNumber;
    private long unackedBytes;
    private long finSeqNumber;
    private long ackSeq;
    private long pendingTimeout;
    private int windowSize;
    private int windowMultiplier;
    private int ackCount;
    private int sendWindow;
    private boolean paused;
    private boolean alive;
    private boolean remoteClosed;
    private String appTag;
    private String streamTag;
    private String httpTag;
    private String serverTag;
    private String netTag;
    private String dnsTag2;
    private String dataTag;
    private String httpTag2;
    private String dnsTag;
    private String udpTag;

    public TcpSession(long sessionId, PacketParser packetParser, InetAddress srcAddress, int srcPort, InetAddress dstAddress,
                      int dstPort, ThreadCache.ThreadBuffers threadBuffers) {
        super(logTag, sessionId, packetParser, srcAddress, srcPort, dstAddress, dstPort, workers, threadBuffers);
    }

    /**
     * The session is about to connect to the remote address and port for the client's: both
     * directions start again from nothing.
     */
    public void onBound(InetAddress remoteAddress, int remotePort, InetAddress clientAddress, int clientPort) {
        connected = false;
        sentBytes = recvBytes = seqNumber = unackedBytes = 0;
        finSeqNumber = ackSeq = pendingTimeout = 0;
        windowSize = ackCount = sendWindow = 0;
        windowMultiplier = 1;
        paused = remoteClosed = false;
        alive = true;
    }

    @Override
    public String getProtocolName() {
        return logTag;
    }

    // IP protocol number of TCP
    @Override
    public int getProtocol() {
        return 6;
    }

    @Override
    protected void onSessionStart() {
        this.state = TcpStateListen.getInstance();
        // LISTEN times out from here
        stateTimestamps[state.getStateIndex()] = System.currentTimeMillis();
    }

    @Override
    public void onInit(ThreadCache.ThreadBuffers threadBuffers) {
        StringBuilder sb = threadBuffers.builder;
        appTag = label(sb, TcpStateListen.getInstance());
        streamTag = label(sb, TcpStateSynRcvd.getInstance());
        httpTag = label(sb, TcpStateEstablished.getInstance());
        serverTag = label(sb, TcpStateFinWait1.getInstance());
        netTag = label(sb, TcpStateFinWait2.getInstance());
        dnsTag2 = label(sb, TcpStateLastAck.getInstance());
        dataTag = label(sb, TcpStateTimeWait.getInstance());
        httpTag2 = label(sb, CloseWaitState.getInstance());
        dnsTag = label(sb, ClosingState.getInstance());
        udpTag = label(sb, ClosedState.getInstance());
    }

    // label[stateName], as UdpSession names its states
    private String label(StringBuilder sb, SessionState sessionState) {
        sb.delete(0, sb.length());
        return sb.append(getLabel()).append('[').append(sessionState.getName()).append(']').toString();
    }

    @Override
    public PacketInfo parsePacket(byte[] buffer, int length, IpPacket ipHeader) {
        return PacketFactory.getInstance().parse(buffer, length, ipHeader.getTotalLength());
    }

    @Override
    protected void processPacket(byte[] buffer, int length, IpPacket ipPacket, PacketInfo packetInfo, ThreadCache.ThreadBuffers threadBuffers) {
        this.state.handlePacketInState(this, buffer, length, ipPacket, packetInfo, threadBuffers);
    }

    @Override
    public void processData(SelectorManager selectorManager, SelectionKey key, ThreadCache.ThreadBuffers threadBuffers) {
        selectorManager.processTcpKey(key, this, threadBuffers);
    }

    @Override
    public void onClose() {
        this.state.resetConnection(this, logTag);
    }

    /**
     * True once the connection is CLOSED, as in UdpSession: only then may the idle sweep take it.
     */
    @Override
    public boolean isClosed() {
        return this.state == ClosedState.getInstance();
    }

    @Override
    protected void onReset() {
        this.state.enter(this);
    }

    @Override
    protected boolean canCloseChannel(Channel channel) {
        return channel.isOpen();
    }

    /**
     * Data read from the remote side: queued, then sent as far as the window reaches.
     */
    public synchronized void relayReceived(byte[] data, int length) {
        appendReceivedData(data, length);
        sendReceivedData();
    }

    /**
     * The remote side has closed: the connection closes towards the client once all it sent is
     * out.
     */
    public synchronized void closeWhenSent() {
        remoteClosed = true;
        sendReceivedData();
    }

    /**
     * The client acknowledged this many more bytes; the room it frees is filled at once. The SYN
     * and FIN take a sequence number without being data, so the count never drops below zero.
     */
    public synchronized void consumeBytes(long bytes) {
        unackedBytes = Math.max(0, unackedBytes - bytes);
        sendReceivedData();
    }

    // Nothing is sent while the client's last packet was corrupt, as its window can't be trusted.
    private void sendReceivedData() {
        PacketFactory factory = PacketFactory.getInstance();
        while (hasPendingReceive() && !isBufferFull() && !paused) {
            PacketBase received = drainReceiveBuffer();
            int length = (int) Math.min(Math.min(getWindowArea() - unackedBytes, maxSegmentSize), received.length);
            byte[] data = buildOutgoingPacket(received, length);
            ClientPacket packet = factory.createData(getIpPacket(), (TcpPacket) getTransportPacket(), sentBytes, seqNumber,
                    factory.getWindowSize(), ackCount, data, length);
            AppComponents.getBufferPool().release(data, logTag);
            seqNumber += length;
            unackedBytes += length;
            PacketDispatcher.getInstance().enqueue(packet);
        }
        if (remoteClosed && !hasPendingReceive()) {
            remoteClosed = false;
            state.closeConnection3(this);
        }
    }

    public boolean isBufferFull() {
        return unackedBytes >= getWindowArea();
    }

    /**
     * The client's window: its size field and the multiplier its window scale gives.
     */
    public void setWindow(int size, int multiplier) {
        windowSize = size;
        windowMultiplier = multiplier;
    }

    public int getWindowHeight() {
        return windowMultiplier;
    }

    public long getWindowArea() {
        return (long) windowSize * windowMultiplier;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public void setSentBytes(long sentBytes) {
        this.sentBytes = sentBytes;
    }

    public long getRecvBytes() {
        return recvBytes;
    }

    public void setRecvBytes(long recvBytes) {
        this.recvBytes = recvBytes;
    }

    public synchronized long getSeqNumber() {
        return seqNumber;
    }

    public synchronized void setSeqNumber(long seqNumber) {
        this.seqNumber = seqNumber;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    /** The client's last timestamp value, which our packets echo. */
    public int getAckCount() {
        return ackCount;
    }

    public void setAckCount(int ackCount) {
        this.ackCount = ackCount;
    }

    /** Our timestamp value when the client last sent. */
    public int getSendWindow() {
        return sendWindow;
    }

    public void setSendWindow(int sendWindow) {
        this.sendWindow = sendWindow;
    }

    /** The sequence number of our FIN. */
    public long getFinSeqNumber() {
        return finSeqNumber;
    }

    public void setFinSeqNumber(long finSeqNumber) {
        this.finSeqNumber = finSeqNumber;
    }

    public void setAckSeq(long ackSeq) {
        this.ackSeq = ackSeq;
    }

    /** Our initial sequence number. */
    public long getPendingTimeout() {
        return pendingTimeout;
    }

    public void setPendingTimeout(long pendingTimeout) {
        this.pendingTimeout = pendingTimeout;
    }

    public IpPacket getIpPacket() {
        return getCurrentBuffer();
    }

    public PacketInfo getTransportPacket() {
        return getCurrentPacket();
    }

    public String getAppTag() {
        return appTag;
    }

    public String getStreamTag() {
        return streamTag;
    }

    public String getHttpTag() {
        return httpTag;
    }

    public String getServerTag() {
        return serverTag;
    }

    public String getNetTag() {
        return netTag;
    }

    public String getDnsTag2() {
        return dnsTag2;
    }

    public String getDataTag() {
        return dataTag;
    }

    public String getHttpTag2() {
        return httpTag2;
    }

    public String getDnsTag() {
        return dnsTag;
    }

    public String getUdpTag() {
        return udpTag;
    }
}
