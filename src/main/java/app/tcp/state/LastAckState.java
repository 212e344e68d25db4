/*
 * LAST_ACK state: once a segment arrives while the session's bytes-written counter exceeds its
 * last-read-time value, it moves straight to CLOSED without sending anything.
 */
package app.tcp.state;

import app.ip.DataSink;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class LastAckState extends TcpState {
    public LastAckState(SocketConnection session, ClosedState closeState) {
        super("LAST_ACK", session, closeState);
    }

    @Override
    public long getTimeoutMillis() {
        return 15000L;
    }

    @Override
    public void handleSegment(DataSink dataSink, PacketBuffer format) {
        if (((SocketConnection) this.session).getBytesWritten() > ((SocketConnection) this.session).getLastReadTime()) {
            moveToState(this.closeState);
        }
    }
}
