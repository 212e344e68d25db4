/*
 * ESTABLISHED state: a local close sends a FIN and goes to FIN_WAIT_1, while a segment that needs
 * an ACK is acknowledged and moves the connection to CLOSE_WAIT.
 */
package app.tcp.state;

import app.ip.DataSink;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class EstablishedState extends TcpState {
    private TcpState closeWaitState;
    private TcpState finWait1State;

    public EstablishedState(SocketConnection session, ClosedState closeState, FinWait1State finWait1State, CloseWaitState closeWaitState) {
        super("ESTABLISHED", session, closeState);
        this.finWait1State = finWait1State;
        this.closeWaitState = closeWaitState;
    }

    @Override
    public void closeConnection() {
        triggerConnectionClose(this.finWait1State);
    }

    /**
     * Runs the base entry logic first, then creates the connection's handlers, so they are set up
     * as the connection becomes established.
     */
    @Override
    protected void enterState() {
        super.enterState();
        ((SocketConnection) this.session).createHandlers();
    }

    /**
     * Acknowledges with a +1 shift when the segment needs an ACK, then moves to CLOSE_WAIT.
     */
    @Override
    void handleSegment(DataSink dataSink, PacketBuffer format) {
        if (sendAckIfNeeded(dataSink, format)) {
            moveToState(this.closeWaitState);
        }
    }
}
