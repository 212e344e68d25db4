/*
 * CLOSE_WAIT state of the per-connection TCP state machine: whether it is closed locally or its
 * timeout fires, it sends a FIN and moves to LAST_ACK.
 */
package app.tcp.state;

import android.util.Log;

import app.vpn.session.DebugFlags;

import net.transport.SocketConnection;

public class CloseWaitState extends TcpState {
    private TcpState lastAckState;

    public CloseWaitState(SocketConnection session, ClosedState closeState, LastAckState lastAckState) {
        super("CLOSE_WAIT", session, closeState);
        this.lastAckState = lastAckState;
    }

    @Override
    public void closeConnection() {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpStateCloseWait", getFullName() + " closeConnection()");
        }
        triggerConnectionClose(this.lastAckState);
    }

    @Override
    public long getTimeoutMillis() {
        return 30000L;
    }

    /**
     * Replaces the base reset-on-timeout: instead of an RST and a move to CLOSED, it closes with a
     * FIN toward LAST_ACK, and super.onStateTimeout is not called.
     */
    @Override
    protected void onStateTimeout() {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpStateCloseWait", getFullName() + " onStateTimeout()");
        }
        triggerConnectionClose(this.lastAckState);
    }
}
