/*
 * TIME_WAIT state: every incoming packet is ignored. On timeout it runs the base timeout, which
 * already sends an RST and moves to CLOSED, then calls closeConnection.
 */
package app.tcp.state;

import android.util.Log;

import app.vpn.session.DebugFlags;
import app.vpn.session.Packet;
import app.ip.DataSink;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class TimeWaitState extends TcpState {
    public TimeWaitState(SocketConnection session, ClosedState closeState) {
        super("TIME_WAIT", session, closeState);
    }

    @Override
    public long getTimeoutMillis() {
        return 15000L;
    }

    /**
     * Overridden together with handlePacket, so the shared RST and ACK processing is bypassed.
     */
    @Override
    public void onPacket(byte[] out, DataSink dataSink, Packet format) {
        handlePacket(out, dataSink, (PacketBuffer) format);
    }

    @Override
    protected void onStateTimeout() {
        super.onStateTimeout();
        closeConnection();
    }

    @Override
    public void handlePacket(byte[] out, DataSink dataSink, PacketBuffer format) {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpStateTimeWait", getFullName() + " onHandlePacket() ignored");
        }
    }
}
