/*
 * FIN_WAIT_2 state with a 30 s timeout value: the first segment that needs an ACK is acknowledged
 * with a +1 shift and moves the connection to TIME_WAIT.
 */
package app.tcp.state;

import app.ip.DataSink;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class FinWait2State extends TcpState {
    private TcpState timeWaitState;

    public FinWait2State(SocketConnection session, ClosedState closeState, TimeWaitState timeWaitState) {
        super("FIN_WAIT_2", session, closeState);
        this.timeWaitState = timeWaitState;
    }

    @Override
    public long getTimeoutMillis() {
        return 30000L;
    }

    @Override
    void handleSegment(DataSink dataSink, PacketBuffer format) {
        if (sendAckIfNeeded(dataSink, format)) {
            moveToState(this.timeWaitState);
        }
    }
}
