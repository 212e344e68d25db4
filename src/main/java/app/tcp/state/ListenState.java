/*
 * LISTEN state: on a SYN it builds a SYN-ACK, seeds the session's counters and window from that
 * reply, sends it, and moves to SYN_RCVD; other segments cause no transition.
 */
package app.tcp.state;

import android.util.Log;

import app.vpn.session.DebugFlags;
import app.vpn.session.SessionBuffer;
import app.ip.DataSink;
import app.tcp.IpPacketDecoder;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class ListenState extends TcpState {
    private TcpState synReceivedState;

    public ListenState(SocketConnection session, ClosedState closeState, SynReceivedState synReceivedState) {
        super("LISTEN", session, closeState);
        this.synReceivedState = synReceivedState;
    }

    /**
     * The session fields are filled from the built reply before it is sent. E.g. reply sequence
     * 1000 sets idle timeout 1001 and both bytes written and last write time to 1000, so SYN_RCVD
     * advances once an accepted ACK of 1001 lifts bytes written.
     */
    private void sendSynAck(DataSink dataSink, PacketBuffer format) {
        dataSink.setMode(0);
        SessionBuffer synAckPacket = IpPacketDecoder.getInstance().buildSynAck(dataSink, format);
        // The second dimension is two to the window-scale power, e.g. a scale of 7 gives 128.
        PacketBuffer receivedFormat = synAckPacket.getFormat();
        ((SocketConnection) this.session).setFrameDimensions(receivedFormat.getFrameWidth(), (int) Math.pow(2.0d, receivedFormat.getWindowScale()));
        ((SocketConnection) this.session).setFrameCount(receivedFormat.getFrameCount());
        ((SocketConnection) this.session).setIdleTimeout(1 + receivedFormat.getSequenceNumber());
        ((SocketConnection) this.session).setBytesWritten(receivedFormat.getSequenceNumber());
        ((SocketConnection) this.session).setBytesRead(receivedFormat.getAckNumber());
        ((SocketConnection) this.session).setLastWriteTime(receivedFormat.getSequenceNumber());
        // The same bytes are both queued on the monitor and sent at once, as in every send path of
        // TcpState.
        this.monitor.enqueue(synAckPacket.getData());
        this.monitor.send(synAckPacket.getData(), false);
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpStateListen", getFullName() + " Send SYN-ACK to client");
        }
    }

    @Override
    public long getTimeoutMillis() {
        return 30000L;
    }

    @Override
    public void handleSegment(DataSink dataSink, PacketBuffer format) {
        if (format.isSyn()) {
            if (DebugFlags.verbose) {
                Log.d("CRO:TcpStateListen", getFullName() + " Got SYN");
            }
            sendSynAck(dataSink, format);
            moveToState(this.synReceivedState);
        }
    }
}
