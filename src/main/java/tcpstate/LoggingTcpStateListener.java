/*
 * Turns each TcpStateListener callback into one or more Android log lines, each starting with the
 * state's describe(peer) text and followed by an event-specific label or suffix. Every handler
 * except onSendFin borrows the per-thread StringBuilder from ThreadCache, clears it, appends, and
 * logs, so the builder must not be in use elsewhere on the same thread while a handler runs.
 * Ack-equals-next and ack/next reset events go to Log.w; the rest go to Log.d. onTimeoutTooShort
 * also writes to the peer's timeoutWarned array, which limits it to one line per state index per
 * peer.
 */
package tcpstate;

import app.util2.Separators;
import nmp.util.ThreadCache;
import net.tcpsession.TcpLogMessages;
import app.packet.PacketBase;
import tcp.TcpPacket;
import peer.PeerTcpSession;

import android.util.Log;

public class LoggingTcpStateListener extends TcpStateListener
{
    private final Separators config = Separators.getInstance();
    /**
     * Shared label text (accepted/rejected ack, packet kinds, handlePacket) placed after or before
     * the state description; protected so subclasses can build lines in the same format.
     */
    protected final TcpLogMessages strings = TcpLogMessages.getInstance();

    /**
     * Fixed suffixes: resetMsg for onResetAckNext, noResetMsg for onKeepAckNext, ackMsg for
     * onAcceptAckMismatch, finMsg for onSendFin.
     */
    private final String resetMsg = " reset Ack and Next the same";
    private final String noResetMsg = " not resetting Ack and Next the same";
    private final String ackMsg = "acceptAck - Ack and Next the same - should be last ack";
    private final String finMsg = " sendFin()";

    @Override
    public void onAcceptAckMismatch(String module, TcpState state,
                                    PeerTcpSession peer)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        // The builder is shared by every handler on this thread and still holds the previous line,
        // so it must be emptied first or old text would be prefixed to this message.
        buffer.delete(0, buffer.length());
        Log.w(module, buffer.append(state.describe(peer)).append(ackMsg).toString());
    }

    @Override
    public void onWrongAck(String module, TcpState state,
                                    PeerTcpSession peer,
                                    TcpPacket tcp)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        // Yields e.g. "<state><acceptedAckLabel>1500>1000, or it should be: 1500": the segment's
        // ack number, the peer's send sequence, then the peer's ack value.
        Log.d(module, buffer.append(state.describe(peer)).
                append(strings.acceptedAckLabel).
                append(tcp.getAckNumber()).
                append('>').
                append(peer.getSendSeq()).
                append(", or it should be: ").
                append(peer.getAckValue()).
                toString());
    }

    @Override
    public void onAcceptFin(String module, TcpState state, PeerTcpSession peer)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        Log.d(module, buffer.append(state.describe(peer)).
                append(" acceptFin - true").
                toString());
    }

    @Override
    public void onEnterState(String module, TcpState state, PeerTcpSession peer)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        Log.d(module, buffer.append(state.describe(peer)).append(" enterState()").toString());
    }

    @Override
    public void onTimeoutTooShort(String module,
                                  TcpState state,
                                  PeerTcpSession peer,
                                  long delta)
    {
        // The flag is indexed by state.getIndex() (CLOSING is 7, CLOSE_WAIT 8, CLOSED 9), so the
        // array must cover every index used; it is set before logging, so repeat calls for the
        // same peer and state write nothing.
        if (!peer.timeoutWarned[state.getIndex()])
        {
          peer.timeoutWarned[state.getIndex()] = true;

          StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

          buffer.delete(0, buffer.length());
          // module appears twice in the line: once as the log tag and once in the message text.
          Log.d(module, buffer.append("TIMEOUT was to short for ").append(module).append(" ").append(" SessionState name: ").append(state.describe(peer)).toString());
        }
    }

    @Override
    public void onSendUnackMismatch(String module, TcpState state,
                                    PeerTcpSession peer,
                                    TcpPacket tcp)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;
        buffer.delete(0, buffer.length());

        // Two separate lines are written: the rejected-ack comparison, then the send sequence
        // alone.
        Log.d(module,   buffer.append(state.describe(peer)).
                append(strings.rejectedAckLabel).
                append(tcp.getAckNumber()).
                append('>').
                append(peer.getSendSeq()).
                append(", or it should be: ").
                append(peer.getAckValue()).
                toString());

        // Must be cleared again because the first line's text is still in the builder after
        // toString.
        buffer.delete(0, buffer.length());
        Log.d(module, buffer.append(state.describe(peer)).
                append("Prev client sendUnack: ").
                append(peer.getSendSeq()).toString());
    }

    @Override
    public void onResetAckNext(String module, TcpState state,
                               PeerTcpSession peer)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        // The reset case is logged as a warning, while the keep case in onKeepAckNext uses debug
        // level.
        Log.w(module, buffer.append(strings.handlePacketLabel).append(state.describe(peer)).append(resetMsg).toString());
    }

    @Override
    public void onKeepAckNext(String module, TcpState state,
                              PeerTcpSession peer)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        Log.d(module, buffer.append(strings.handlePacketLabel).append(state.describe(peer)).append(noResetMsg).toString());
    }

    @Override
    public void onStateTimeout(String module, TcpState state,
                              PeerTcpSession peer)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        Log.d(module, buffer.append(state.describe(peer)).append(" onStateTimeout()").toString());
    }

    @Override
    public void onPushData(String module, TcpState state,
                                 PeerTcpSession peer)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        buffer.append(state.describe(peer)).
                append(" pushDataToDestination - set data ready for sending to dest, bg will do it. data size: ");
        // always fails with a NullPointerException before anything is logged
        throw new NullPointerException();
    }

    @Override
    public void onSendAck(String module, TcpState state,
                          PeerTcpSession peer, PacketBase packet, long sendNext)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        // First line: ack label, packet length, ';' and the packet's log tag.
        buffer.append(state.describe(peer)).
                append(strings.ackPacketLabel).
                append(packet.length).
                append(";").
                append(packet.getLogTag());
        Log.d(module, buffer.toString());

        buffer.delete(0, buffer.length());
        // Second line: the peer's ack value and the sendNext value computed by forwardPacket,
        // separated by ", ".
        Log.d(module, buffer.append(state.describe(peer)).
                append(strings.sendNextAckLabel).
                append(peer.getAckValue()).
                append(',').
                append(' ').
                append(sendNext).
                toString());
    }

    @Override
    public void onSendFin(String module, TcpState state,
                          PeerTcpSession peer)
    {
        // Built by plain concatenation, so it leaves the shared builder untouched.
        Log.d(module, state.describe(peer) + finMsg);
    }

    @Override
    public void onSendData(String module, TcpState state,
                           PeerTcpSession peer, PacketBase packet)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        // Called from TcpState.sendFin with the segment that carries the FIN, which is why the fin
        // label is used here.
        Log.d(module, buffer.append(state.describe(peer)).
                append(strings.finPacketLabel).
                append(packet.length).
                append(";").
                append(packet.getLogTag()).
                toString());
    }

    @Override
    public void onSendRst(String module, TcpState state,
                          PeerTcpSession peer, PacketBase packet)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        // Called from TcpState.sendReset with the RST segment it built.
        Log.d(module, buffer.append(state.describe(peer)).
                append(strings.rstPacketLabel).
                append(packet.length).
                append(";").
                append(packet.getLogTag()).
                toString());
    }

    @Override
    public void onTriggerClose(String module, TcpState state,
                              PeerTcpSession peer, TcpState nextState)
    {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        // nextState is appended through its toString.
        Log.d(module, buffer.append(state.describe(peer)).
                append(" triggerConnectionClose() nextState=").
                append(nextState).toString());
    }
}
