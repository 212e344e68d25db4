/*
 * Terminal CLOSED state: entering it releases the socket connection, and afterwards incoming
 * packets and close requests are dropped, with a log line only when verbose.
 */
package app.tcp.state;

import android.util.Log;

import app.vpn.session.DebugFlags;
import app.vpn.session.Packet;
import app.ip.DataSink;
import app.tcp.PacketBuffer;

import net.transport.SocketConnection;

public class ClosedState extends TcpState {
    /**
     * Uses the two-argument constructor, so no close state is passed; this state is itself the
     * close target handed to the other states.
     */
    public ClosedState(SocketConnection session) {
        super("CLOSED", session);
    }

    @Override
    public void closeConnection() {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpStateClosed", getFullName() + " closeConnection() ignored");
        }
    }

    /**
     * Skips super.enterState; the only effect on entry is releasing the connection.
     */
    @Override
    protected void enterState() {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpStateClosed", getFullName() + " enterState()");
        }
        ((SocketConnection) this.session).release();
    }

    @Override
    public String getLogTag() {
        return "CLOSED";
    }

    /**
     * Routes through this class's handlePacket override, so the base RST and ACK processing never
     * runs here.
     */
    @Override
    public void onPacket(byte[] out, DataSink dataSink, Packet format) {
        handlePacket(out, dataSink, (PacketBuffer) format);
    }

    @Override
    public void handlePacket(byte[] out, DataSink dataSink, PacketBuffer format) {
        if (DebugFlags.verbose) {
            Log.d("CRO:TcpStateClosed", getFullName() + " onHandlePacket() ignored");
        }
    }
}
