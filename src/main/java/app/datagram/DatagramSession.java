package app.datagram;

import app.vpn.VpnSession;

import udpstate.ClosedUdpState;
import udpstate.EstablishedUdpState;
import udpstate.ListenUdpState;

import java.nio.channels.DatagramChannel;

/**
 * Session over a {@link DatagramChannel}.
 */
public class DatagramSession extends VpnSession
{
	public DatagramSession(int sourceIp, int destinationIp, int sourcePort, int destinationPort)
	{
		super(sourceIp, destinationIp, sourcePort, destinationPort);
	}

    @Override
    protected void initialize() {
        // The listen state links to established and closed, established links to closed.
        final ClosedUdpState closed = new ClosedUdpState(this);
        // The closed state is built first because both other states need a reference to it.
        final EstablishedUdpState established = new EstablishedUdpState(this, closed);
        state = new ListenUdpState(this, closed, established);
    }

    @Override
    protected boolean isCloseable() {
        final DatagramChannel d = (DatagramChannel) channel;
        // Closeable only while the channel is connected; the cast assumes channel is a
        // DatagramChannel.
        return d.isConnected();
    }

	/** Creates the read and write tasks. */
	public void initHandlers()
	{
        // Each call replaces the existing read and write tasks with new ones bound to this
        // session.
        readTask = new DatagramReader(this);
        writeTask = new DatagramWriter(this);
	}

	/** Returns true when the current state is "CLOSED". */
	@Override
	public boolean isClosed() {
      return state.getLogTag() == "CLOSED";
	}
}
