/*
 * CLOSING state: its segment hook only logs, so on a packet only the shared RST handling moves it,
 * to CLOSED.
 */
package app.tcp.state;

import android.util.Log;

import app.vpn.session.DebugFlags;
import app.ip.DataSink;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class ClosingState extends TcpState {
    private TcpState timeWaitState;

    public ClosingState(SocketConnection session, ClosedState closeState, TimeWaitState timeWaitState) {
        super("CLOSING", session, closeState);
        this.timeWaitState = timeWaitState;
    }

    /**
     * Fifteen seconds, half the value used by the FIN_WAIT and SYN states.
     */
    @Override
    public long getTimeoutMillis() {
        return 15000L;
    }

    @Override
    void handleSegment(DataSink dataSink, PacketBuffer format) {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpStateClosing", getFullName() + " onHandlePacket() ignored");
        }
    }
}
