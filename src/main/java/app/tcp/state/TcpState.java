/*
 * Shared base of the TCP states for one SocketConnection. It decodes each incoming segment,
 * updates the session's sequence, window and flag fields, and builds ACK, FIN and RST replies
 * through IpPacketDecoder. The choice of transition is left to each subclass's handleSegment. Each
 * packet sent here is both enqueued on the monitor and sent at once. An RST from the client, or a
 * timeout after this class sends its own RST, ends in CLOSED, while the closing paths send a FIN
 * first.
 */
package app.tcp.state;

import android.util.Log;

import app.packet2.PacketUtil;
import app.vpn.SessionState;

import app.vpn.session.DebugFlags;
import app.vpn.session.Packet;
import app.ip.DataSink;
import app.tcp.IpPacketDecoder;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

import java.util.Date;

public abstract class TcpState extends SessionState {
    private final PacketUtil corruptionDetector;
    private final IpPacketDecoder packetBuilder;

    public TcpState(String name, SocketConnection session) {
        this(name, session, null);
    }

    /**
     * Subclasses pass the shared ClosedState, the target of RSTs and timeouts; the public form
     * passes null.
     */
    TcpState(String name, SocketConnection session, ClosedState closeState) {
        super(name, session, closeState);
        this.corruptionDetector = PacketUtil.getInstance();
        this.packetBuilder = IpPacketDecoder.getInstance();
    }

    /**
     * Handles an ACK without payload. An ack at or below bytes written is rejected, clearing
     * paused, unless it equals the idle-timeout value. Otherwise it sets paused, consumes the gap
     * from the window, and stores the ack, sequence, window and current time. E.g. bytes written
     * 1000 and idle timeout 1001: ack 1000 is rejected, ack 1500 is accepted and consumes 500.
     */
    private void handleAck(PacketBuffer format) {
        // The hasValidOptions result goes straight into close-requested, and a true result is also
        // logged as an error.
        boolean packetUnverified = this.corruptionDetector.hasValidOptions(format);
        ((SocketConnection) this.session).setCloseRequested(packetUnverified);
        if (packetUnverified) {
            Log.e("CRO:TcpState", getFullName() + " prev packet was corrupted, last ack# " + format.getAckNumber());
        }
        if (format.getAckNumber() <= ((SocketConnection) this.session).getBytesWritten() && format.getAckNumber() != ((SocketConnection) this.session).getIdleTimeout()) {
            if (DebugFlags.verbose) {
                Log.d("CRO:TcpState", getFullName() + " Not Accepting ack# " + format.getAckNumber() + " , it should be: " + ((SocketConnection) this.session).getIdleTimeout());
                StringBuilder sb = new StringBuilder();
                sb.append(getFullName());
                sb.append(" Prev sendUnack: ");
                sb.append(((SocketConnection) this.session).getBytesWritten());
                Log.d("CRO:TcpState", sb.toString());
            }
            ((SocketConnection) this.session).setPaused(false);
            return;
        }
        ((SocketConnection) this.session).setPaused(true);
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpState", getFullName() + " Accepted ack from client, ack# " + format.getAckNumber());
        }
        if (format.getFrameWidth() > 0) {
            ((SocketConnection) this.session).setFrameDimensions(format.getFrameWidth(), ((SocketConnection) this.session).getFrameHeight());
        }
        // Only a positive gap is consumed; an ack accepted for equalling the idle timeout while
        // not above bytes written gives zero or less.
        long remaining = format.getAckNumber() - ((SocketConnection) this.session).getBytesWritten();
        if (remaining > 0) {
            ((SocketConnection) this.session).consumeWindow(remaining);
        }
        if (((SocketConnection) this.session).isWindowFull()) {
            Log.d("CRO:TcpState", getFullName() + " window: " + ((SocketConnection) this.session).getFrameSize() + " is full? " + ((SocketConnection) this.session).isWindowFull());
        }
        ((SocketConnection) this.session).setBytesWritten(format.getAckNumber());
        ((SocketConnection) this.session).setBytesRead(format.getSequenceNumber());
        ((SocketConnection) this.session).setWindowSize(format.getWindow());
        ((SocketConnection) this.session).setMaxWindow((int) new Date().getTime());
    }

    /**
     * Sends nothing itself: it only flags the session as having pending data and records the
     * window and time.
     */
    private void pushDataToDestination(DataSink dataSink, PacketBuffer format) {
        ((SocketConnection) this.session).setDataPending(true);
        ((SocketConnection) this.session).setWindowSize(format.getWindow());
        ((SocketConnection) this.session).setMaxWindow((int) new Date().getTime());
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpState", getFullName() + " pushDataToDestination - set data ready for sending to dest, bg will do it. data size: " + ((SocketConnection) this.session).getDataSize());
        }
    }

    /**
     * Advances bytes read by oAckShift before building, so the ACK carries the new value and the
     * next ACK builds on it, e.g. 500 with a shift of 1 sends and stores 501.
     */
    private void sendAckToClient(DataSink dataSink, PacketBuffer format, int oAckShift) {
        long ack = ((SocketConnection) this.session).getBytesRead() + oAckShift;
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpState", getFullName() + " sendAckToClient");
            Log.d("CRO:TcpState", getFullName() + " sent ack, ack# " + ((SocketConnection) this.session).getBytesRead() + " + " + oAckShift + " = " + ack);
        }
        ((SocketConnection) this.session).setBytesRead(ack);
        byte[] out = this.packetBuilder.buildAck(dataSink, format, ack, ((SocketConnection) this.session).getIdleTimeout());
        this.monitor.enqueue(out);
        this.monitor.send(out, false);
    }

    /**
     * Passes the current idle-timeout value to buildFin, bumps it by one, and stores the old value
     * as last read time after sending. E.g. with 2000, FIN_WAIT_1 and LAST_ACK then advance once
     * an accepted ACK, such as 2001, lifts bytes written past 2000.
     */
    private void sendFin() {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpState", getFullName() + " sendFin()");
        }
        ((SocketConnection) this.session).prepareFin();
        DataSink dataSink = ((SocketConnection) this.session).getDataSink();
        PacketBuffer format = (PacketBuffer) ((SocketConnection) this.session).getPacketBuffer();
        long lastReadTime = ((SocketConnection) this.session).getIdleTimeout();
        ((SocketConnection) this.session).setIdleTimeout(1 + lastReadTime);
        byte[] out = this.packetBuilder.buildFin(dataSink, format, ((SocketConnection) this.session).getBytesRead(), lastReadTime, ((SocketConnection) this.session).getMaxWindow(), ((SocketConnection) this.session).getWindowSize());
        this.monitor.enqueue(out);
        this.monitor.send(out, false);
        ((SocketConnection) this.session).setLastReadTime(lastReadTime);
    }

    /**
     * Built from the session's stored sink and packet buffer rather than a current segment, so it
     * also works from a timeout, where no packet is at hand.
     */
    private void sendRst() {
        byte[] rstPacket = this.packetBuilder.buildRst(((SocketConnection) this.session).getDataSink(), (PacketBuffer) ((SocketConnection) this.session).getPacketBuffer(), 0);
        this.monitor.enqueue(rstPacket);
        this.monitor.send(rstPacket, false);
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpState", getFullName() + " Sent RST to client");
        }
    }

    @Override
    public void onPacket(byte[] out, DataSink dataSink, Packet format) {
        handlePacket(out, dataSink, (PacketBuffer) format);
    }

    /**
     * Runs the base timeout logic, then resets: an RST to the client and a move to CLOSED.
     */
    @Override
    protected void onStateTimeout() {
        super.onStateTimeout();
        resetConnection();
    }

    @Override
    public void resetConnection() {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpState", getFullName() + " resetConnection()");
        }
        sendRst();
        moveToState(this.closeState);
    }

    /**
     * Acknowledges with a +1 shift only when the segment needs an ACK, and returns that flag so
     * subclasses can tie a transition to it.
     */
    boolean sendAckIfNeeded(DataSink dataSink, PacketBuffer format) {
        boolean value = format.isAckNeeded();
        if (value) {
            sendAckToClient(dataSink, format, 1);
        }
        return value;
    }

    /**
     * Empty hook for subclass transitions, run after the shared handling for every packet except
     * an RST.
     */
    void handleSegment(DataSink dataSink, PacketBuffer format) {
    }

    /**
     * An RST goes to CLOSED and skips the hook. An ACK with payload is written through the data
     * handler and acknowledged by the count it returns, while one without payload runs handleAck.
     * PSH is then checked, even after an RST. E.g. a 60-byte packet with 20-byte IP and TCP
     * headers passes 20 data bytes.
     */
    public void handlePacket(byte[] out, DataSink dataSink, PacketBuffer format) {
        boolean enterState = false;
        // payload length: packet minus IP and TCP headers
        int dataLen = (out.length - dataSink.getIpHeaderLength()) - format.getTcpHeaderLength();
        if (format.isRst()) {
            enterState = true;
            if (DebugFlags.verbose) {
                Log.d("CRO:TcpState", getFullName() + " got RST");
            }
            moveToState(this.closeState);
        } else if (format.isAck()) {
            if (dataLen > 0) {
                int dataAck = this.dataHandler.writeData(dataSink, format, out, (SocketConnection) this.session);
                if (dataAck > 0) {
                    sendAckToClient(dataSink, format, dataAck);
                }
            } else {
                handleAck(format);
            }
        }
        if (format.isPush()) {
            pushDataToDestination(dataSink, format);
        }
        if (!enterState) {
            handleSegment(dataSink, format);
        }
    }

    void triggerConnectionClose(TcpState nextState) {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpState", getFullName() + " triggerConnectionClose() nextState=" + nextState);
        }
        sendFin();
        moveToState(nextState);
    }
}
