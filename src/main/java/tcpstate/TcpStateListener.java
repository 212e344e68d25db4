/*
 * No-op base for TcpState event callbacks: each method has an empty body, so TcpState can call its
 * listener unconditionally and subclasses such as LoggingTcpStateListener override only the events
 * they need. Every callback gets the module tag, the reporting state and the peer; some also get
 * the segment, the outgoing packet, sendNext or the next state.
 */
package tcpstate;

import app.packet.PacketBase;
import tcp.TcpPacket;
import peer.PeerTcpSession;

public class TcpStateListener
{
    /**
     * Raised by acceptAck the first time an Established peer sees an ack equal to its ack value
     * while urgentFlag is clear.
     */
    public void onAcceptAckMismatch(String module, TcpState state,
                                    PeerTcpSession peer)
    {

    }

    public void onWrongAck(String module, TcpState state,
                                    PeerTcpSession peer,
                                    TcpPacket tcp)
    {

    }

    public void onAcceptFin(String module, TcpState state, PeerTcpSession peer)
    {

    }

    public void onEnterState(String module, TcpState state, PeerTcpSession peer)
    {

    }

    public void onTimeoutTooShort(String module,
                                  TcpState state,
                                  PeerTcpSession peer,
                                  long delta)
    {

    }

    /**
     * Raised by acceptAck outside Established when the ack differs from the ack value and does not
     * exceed the send sequence.
     */
    public void onSendUnackMismatch(String module, TcpState state,
                                    PeerTcpSession peer,
                                    TcpPacket tcp)
    {

    }

    public void onResetAckNext(String module, TcpState state,
                               PeerTcpSession peer)
    {
    }

    public void onKeepAckNext(String module, TcpState state,
                              PeerTcpSession peer)
    {

    }

    public void onStateTimeout(String module, TcpState state,
                                PeerTcpSession peer)
    {

    }

    public void onPushData(String module, TcpState state,
                                 PeerTcpSession peer)
    {

    }

    /**
     * sendNext is the new receive ack value computed by forwardPacket.
     */
    public void onSendAck(String module, TcpState state,
                          PeerTcpSession peer, PacketBase packet, long sendNext)
    {

    }

    public void onSendFin(String module, TcpState state, PeerTcpSession peer)
    {

    }

    public void onSendData(String module, TcpState state,
                           PeerTcpSession peer, PacketBase packet)
    {

    }

    public void onSendRst(String module, TcpState state,
                          PeerTcpSession peer, PacketBase packet)
    {

    }

    /**
     * Raised by closeWith before the FIN is sent and the state changes to nextState.
     */
    public void onTriggerClose(String module,
                              TcpState state,
                              PeerTcpSession peer,
                              TcpState nextState)
    {

    }
}
