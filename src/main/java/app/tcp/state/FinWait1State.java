/*
 * FIN_WAIT_1 state: picks the next closing state by comparing the session's bytes-written counter
 * with its last-read-time value, and by whether the segment needs an ACK.
 */
package app.tcp.state;

import app.ip.DataSink;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class FinWait1State extends TcpState {
    private TcpState closingState;
    private TcpState finWait2State;
    private TcpState timeWaitState;

    public FinWait1State(SocketConnection session, ClosedState closeState, FinWait2State finWait2State, TimeWaitState timeWaitState, ClosingState closingState) {
        super("FIN_WAIT_1", session, closeState);
        this.finWait2State = finWait2State;
        this.timeWaitState = timeWaitState;
        this.closingState = closingState;
    }

    @Override
    public long getTimeoutMillis() {
        return 30000L;
    }

    @Override
    void handleSegment(DataSink dataSink, PacketBuffer format) {
        // If the counter is ahead, an ACK-needed segment goes to TIME_WAIT and any other segment
        // to FIN_WAIT_2. If it is not ahead, an ACK-needed segment goes to CLOSING and any other
        // segment stays. E.g. 2001 versus 2000 with no ACK needed gives FIN_WAIT_2.
        if (((SocketConnection) this.session).getBytesWritten() > ((SocketConnection) this.session).getLastReadTime()) {
            if (sendAckIfNeeded(dataSink, format)) {
                moveToState(this.timeWaitState);
            } else {
                moveToState(this.finWait2State);
            }
        } else if (sendAckIfNeeded(dataSink, format)) {
            moveToState(this.closingState);
        }
    }
}
