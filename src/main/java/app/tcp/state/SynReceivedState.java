/*
 * SYN_RCVD state: advances to ESTABLISHED once bytes written passes the last write time recorded
 * when the SYN-ACK was sent; a local close sends a FIN and goes to FIN_WAIT_1.
 */
package app.tcp.state;

import app.ip.DataSink;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class SynReceivedState extends TcpState {
    private TcpState established;
    private TcpState finWait1State;

    public SynReceivedState(SocketConnection session, ClosedState closeState, FinWait1State finWait1State, EstablishedState established) {
        super("SYN_RCVD", session, closeState);
        this.finWait1State = finWait1State;
        this.established = established;
    }

    @Override
    public void closeConnection() {
        triggerConnectionClose(this.finWait1State);
    }

    @Override
    public long getTimeoutMillis() {
        return 30000L;
    }

    /**
     * For an ACK without payload the base handler has already run handleAck, so an accepted ACK
     * has raised bytes written before this comparison.
     */
    @Override
    void handleSegment(DataSink dataSink, PacketBuffer format) {
        if (((SocketConnection) this.session).getBytesWritten() > ((SocketConnection) this.session).getLastWriteTime()) {
            moveToState(this.established);
        }
    }
}
