/*
 * Base of the TCP session states: each subclass is a singleton SessionState, and incoming segments
 * reach processSegment through onPacket, which casts the session to PeerTcpSession and the packet
 * to TcpPacket. processSegment moves to parentState on RST, copies ACK-carried payload into a
 * pooled buffer and acknowledges it via forwardPacket, and passes ACKs with no payload to
 * acceptAck, which updates the peer's send sequence, receive next, window and counters. closeWith
 * sends a FIN and then changes state; abort sends an RST and returns to parentState. Every
 * outgoing packet is first reported to the listener and then queued with timer.scheduleSend.
 */
package tcpstate;

import nmp.util.AppComponents;
import nmp.util.BufferPool;
import app.util2.Separators;
import nmp.util.ThreadCache;

import net.tcpsession.TcpLogMessages;

import vpn.packet.PacketUtil;
import vpn.ip.IpPacket;

import tcp.PacketFactory;
import tcp.TcpPacket;

import app.packet.PacketBase;
import app.writer.ClientPacket;
import app.writer.WriterPacket;
import app.network.selector.Session;
import app.network.selector.SessionState;
import peer.PeerTcpSession;

import android.util.Log;

public abstract class TcpState extends SessionState {
  /**
   * "<module>:TcpState", used as the log tag and as the module argument of every listener call.
   */
  private final String tag;
  protected final Separators config = Separators.getInstance();
  protected final TcpLogMessages strings = TcpLogMessages.getInstance();
  protected final PacketFactory packetFactory = PacketFactory.create();
  private final PacketUtil validator = PacketUtil.getInstance();
  /**
   * Taken from ListenerProvider when the state object is built; protected and not final, so
   * subclasses see the same instance.
   */
  protected TcpStateListener listener = ListenerProvider.getInstance().getListener();

  public TcpState(String module, String label) {
    // This constructor gives SessionState no closed state (null); the package constructor below
    // passes one in.
    super(module + ":TcpState", label, null);
    StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

    buffer.delete(0, buffer.length());
    this.tag = buffer.append(module).append(":TcpState").toString();
  }

  TcpState(String module, String label, TcpStateClosed closed) {
    super(module + ":TcpState", label, closed);
    StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

    buffer.delete(0, buffer.length());
    this.tag = buffer.append(module).append(":TcpState").toString();
  }

  @Override
  public void onPacket(Session session, ClientPacket client, IpPacket ip, WriterPacket packet) {
    PeerTcpSession peer = (PeerTcpSession) session;
    TcpPacket tcp = (TcpPacket) packet;

    this.processSegment(peer, client, ip, tcp);
  }

  private void forwardPacket(PeerTcpSession peer, IpPacket ip, TcpPacket tcp, int size) {
    // New receive ack = current receive ack value plus the bytes consumed; e.g. 5000 + 200 bytes
    // of data gives 5200, and a FIN (size 1) at 5000 gives 5001.
    long ack = peer.getRecvAckValue() + size;

    this.stateLogger.logAdvance(peer, tag, this, ack, size);
    // recvNext is updated before the segment is built so the peer already reflects the
    // acknowledged position when the ack is logged and queued.
    peer.setRecvNext(ack);
    PacketBase packet =
        this.packetFactory.createSegment(ip, tcp, ack, peer.getAckValue());
    this.listener.onSendAck(tag, this, peer, packet, ack);
    this.timer.scheduleSend(peer, (ClientPacket) packet);
  }

  private void sendFin(PeerTcpSession peer) {
    this.listener.onSendFin(tag, this, peer);
    // Reading is disabled before the FIN is built so no further data is taken from the peer after
    // it.
    peer.disableRead();
    IpPacket reply = peer.getReply();
    TcpPacket tcp = (TcpPacket) peer.getRequest();
    // A FIN consumes one sequence number: it carries the current ack value and the send sequence
    // moves one past it, e.g. FIN at 7000 leaves the peer at 7001.
    long sendSeq = peer.getAckValue();

    peer.advanceSendSeq(sendSeq + 1, tag);
    PacketBase packet = this.packetFactory.createAck(
      reply, tcp, peer.getRecvAckValue(), sendSeq, peer.getReadCount(), peer.getDupAckCount());
    this.listener.onSendData(tag, this, peer, packet);
    this.timer.scheduleSend(peer, (ClientPacket) packet);
    // The timeout is keyed to the FIN's own sequence number.
    peer.setTimeout(sendSeq);
  }

  private void sendReset(
      PeerTcpSession peer) {
    IpPacket reply = peer.getReply();
    TcpPacket tcp = (TcpPacket) peer.getRequest();
    // The RST is built from the stored reply and request of the peer, with 0 as the third
    // argument.
    PacketBase packet = this.packetFactory.createRst(reply, tcp, 0);

    this.listener.onSendRst(tag, this, peer, packet);
    this.timer.scheduleSend(peer, (ClientPacket) packet);
  }

  private void acceptAck(PeerTcpSession peer, TcpPacket tcp) {
    boolean optionsRejected = this.validator.isValidTcpOptions(tcp);

    // The validator's result is stored on the peer as the reset flag, and when it is true an error
    // line with the ack number is logged.
    peer.setFlagReset(optionsRejected);

    if (optionsRejected) {
      StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

      buffer.delete(0, buffer.length());
      Log.e(this.tag, buffer.append(describe(peer)).append(this.strings.corruptedPacketLabel).append(tcp.getAckNumber()).toString());
    }
    // An ack that differs from the peer's ack value yet does not exceed the send sequence changes
    // no sequence state: it is only logged and clears urgentFlag.
    boolean match = tcp.getAckNumber() == peer.getAckValue();
    if (!match && (tcp.getAckNumber() <= peer.getSendSeq())) {

      if (peer.getHandler() == TcpStateEstablished.getInstance()) {
        // In Established the warning is written only when ack, send sequence or ack value differ
        // from the last logged triple, kept in the three last* fields, so repeated identical acks
        // log once.
        if ((peer.lastAckTime != tcp.getAckNumber())
                || (peer.lastSendTime != peer.getSendSeq())
                || (peer.lastRecvTime != peer.getAckValue()))
        {
            peer.lastAckTime = tcp.getAckNumber();
            peer.lastSendTime = peer.getSendSeq();
            peer.lastRecvTime = peer.getAckValue();

            StringBuilder buffer1 = ThreadCache.getInstance().getBuffers().builder;
            buffer1.delete(0, buffer1.length());

            Log.w(this.tag, buffer1.append(describe(peer)).
                    append(this.strings.rejectedAckLabel).
                    append(tcp.getAckNumber()).
                    append('>').
                    append(peer.getSendSeq()).
                    append(", or it should be: ").
                    append(peer.getAckValue()).
                    toString());

              buffer1.delete(0, buffer1.length());
              Log.d(this.tag, buffer1.append(describe(peer)).
                      append("Prev client sendUnack: ").
                      append(peer.getSendSeq()).toString());
            }
      } else {
            // Outside Established the same report goes through the listener instead of direct
            // logging.
            this.listener.onSendUnackMismatch(this.tag, this, peer, tcp);
      }

        peer.setUrgentFlag(false);
    } else {
        // Reached when the ack matches or is above the send sequence; in Established, the first
        // matching ack while urgentFlag is clear sets it under stateLock and is reported.
        if (this == TcpStateEstablished.getInstance() && !peer.urgentFlag) {
            if (match) {
                synchronized (peer.stateLock) {
                    peer.urgentFlag = match;
                }

                this.listener.onAcceptAckMismatch(this.tag, this, peer);
            }
        }

        peer.setUrgentFlag(true);

        this.listener.onWrongAck(this.tag, this, peer, tcp);
        peer.setWindow(tcp.getWindow(), peer.getWindowScale(), this.tag);

        // Bytes newly acknowledged, e.g. ack 1500 with send sequence 1000 gives 500; a matching
        // ack at or below the send sequence gives zero or less and onSequence is skipped.
        long ack = tcp.getAckNumber() - peer.getSendSeq();

        if (ack > 0) {
            peer.onSequence(ack);
        }

        // The send sequence, receive next and duplicate-ack count are all taken from the accepted
        // segment.
        peer.setSendSeq(tcp.getAckNumber(), this.tag);
        peer.setRecvNext(tcp.getSeqNumber());
        peer.setDupAckCount(tcp.getDupAck());
        peer.setReadCount(this.packetFactory.nextReadCount());
        peer.logEvent(this.strings.acceptedAckLabel, this.tag);
    }
  }

  private void handleUnexpected(PeerTcpSession peer) {
      // always fails with a NullPointerException
      throw new NullPointerException();
  }

  /**
   * Run by processSegment for every handshake segment, refreshing the duplicate-ack and read
   * counters before reporting onPushData.
   */
  private void resetAckState(
      PeerTcpSession peer, IpPacket ip, TcpPacket tcp) {
    peer.setDupAckCount(tcp.getDupAck());
    peer.setReadCount(this.packetFactory.nextReadCount());
    this.listener.onPushData(this.tag, this, peer);
  }

  private void onNoop(PeerTcpSession peer) {}

  /**
   * Order: report, send the FIN from the current state, then move to the target state.
   */
  void closeWith(PeerTcpSession peer, TcpState state) {
    this.listener.onTriggerClose(this.tag, this, peer, state);
    this.sendFin(peer);
    this.moveToState(peer, state);
  }

  @Override
  protected void onCloseConnection(Session session) {
    // Closing here happens only if isTimedOut holds; see checkTimeout.
    this.checkTimeout((PeerTcpSession) session);
  }

  @Override
  public void onTimeout(Session session, String reason) {
    // A session timeout ends the connection with an RST and a return to parentState.
    this.abort((PeerTcpSession) session, reason);
  }

  /**
   * Returns whether the segment carries FIN; a FIN is acknowledged as one byte through
   * forwardPacket.
   */
  boolean handleFin(PeerTcpSession peer, IpPacket ip, TcpPacket tcp) {
    boolean fin = tcp.isFin();

    if (fin) {
      this.listener.onAcceptFin(this.tag, this, peer);
      this.forwardPacket(peer, ip, tcp, 1);
    }

    return fin;
  }

  public int copyClientData(
      PeerTcpSession peer, IpPacket ip, TcpPacket tcp,
      ClientPacket client) {
    // Copies only when no receive ack exists yet (0) or the segment starts at or after it, so data
    // behind the ack point yields 0.
    if ((peer.getRecvAckValue() == 0)
        || (tcp.getSeqNumber() >= peer.getRecvAckValue())) {
      // Payload starts after the IP total length and TCP header length; e.g. 20 + 20 = 40 in a
      // 140-byte client packet gives 100 bytes.
      int offset = ip.getTotalLength() + tcp.getHeaderLength();
      int size = client.length - offset;
      byte[] source = client.getData();
      // Bounds check written as offset > length - size so that offset + size is never computed and
      // cannot overflow.
      if (offset < 0 || size <= 0 || source == null || offset > source.length - size) {
        return 0;
      }
      BufferPool pool = AppComponents.get().bufferPool;
      byte[] data = pool.acquire(size, "ARO:TcpState - addClientTCPData");

      System.arraycopy(source, offset, data, 0, size);
      peer.sendPayload("read", data, size);
      return size;
    } else {
      return 0;
    }
  }

  /**
   * True when this state has a timeout and the peer's stored time for this state index plus the
   * timeout is in the past, e.g. 10000 + 15000 < 26000.
   */
  protected boolean isTimedOut(PeerTcpSession peer) {
    return this.hasTimeout()
        && (peer.sequenceNumbers[this.getIndex()] + this.getTimeout() < System
                    .currentTimeMillis());
  }

  public void processSegment(PeerTcpSession peer, ClientPacket client, IpPacket ip,
                             TcpPacket tcp) {
    stateLogger.logProcessStart(peer, tag, this);
    boolean handled = false;
    boolean process = true;
    // Same payload size formula as copyClientData; zero or negative means no data.
    int size = client.length - ip.getTotalLength() - tcp.getHeaderLength();

    // RST takes priority: state returns to parentState and no ACK handling follows.
    if (tcp.isRst()) {
        stateLogger.logReset(peer, tag, this);
        this.moveToState(peer, parentState);
        handled = true;
        process = false;
    }
    else if (tcp.isAck() && (size > 0)) {
        int length = this.copyClientData(peer, ip, tcp, client);
        stateLogger.logDataCopied(peer, tag, this, length);

        // Zero means copyClientData refused the data, so no ack is sent.
        if (length > 0) {
            if (peer.urgentFlag) {
                // With urgentFlag set, the ack and write flags are cleared only when the peer is
                // not waiting for an ack; otherwise they are kept and only logged.
                if (!peer.waitingAck) {
                    this.listener.onResetAckNext(this.tag, this, peer);

                    synchronized (peer.stateLock) {
                        peer.urgentFlag = false;
                    }

                    peer.writing = false;
                    peer.sendFlag = false;
                } else {
                    this.listener.onKeepAckNext(this.tag, this, peer);
                }
            }

          this.forwardPacket(peer, ip, tcp, length);
        }

        // Segments consumed as data or lacking ACK never reach acceptAck.
        process = false;
    }
    else if (!tcp.isAck()) {
        process = false;
    }

    // Handshake segments refresh counters regardless of which branch above ran.
    if (tcp.isHandshake()) {
      this.resetAckState(peer, ip, tcp);
    }

    if (tcp.isAck() && !tcp.isFin() && !tcp.isSyn()) {
        if (tcp.getPayloadLength() > 0) {
            if (!tcp.isHandshake()) {
              // always fails with a NullPointerException
              throw new NullPointerException();
            }

            if (this == TcpStateLastAck.getInstance())
              this.handleUnexpected(peer);

          this.onNoop(peer);
        }
        else if (!tcp.isHandshake() && (this == TcpStateEstablished.getInstance())) {
            this.handleUnexpected(peer);
            this.onNoop(peer);
        }
    }

    // The hook runs for every segment not handled as RST, and in Established also after an RST,
    // with a warning since that segment may also be a transition.
    if (!handled || (this == TcpStateEstablished.getInstance())) {
      if (handled) {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

        buffer.delete(0, buffer.length());
        Log.w(this.tag, buffer.append(this.strings.handlePacketLabel).append(describe(peer)).append(" found a handled packet that might also be a state transition packet when in TcpEstablished State").toString());
      }
      onSegmentProcessed(peer, ip, tcp);
    }

    // acceptAck runs last and only for ACK segments with no payload.
    if (process) {
        this.acceptAck(peer, tcp);
    }
  }

  /**
   * Per-segment hook; TcpStateClosing overrides it.
   */
  void onSegmentProcessed(PeerTcpSession peer, IpPacket ip, TcpPacket tcp) {
      stateLogger.logSegmentProcessed(peer, tag, this, ip, tcp);
  }

  protected void checkTimeout(PeerTcpSession peer) {
    if (this.isTimedOut(peer)) {
      // On timeout the SessionState close runs first, then the subclass's sendStateUpdate, which
      // in the shown subclasses aborts with an RST.
      super.onCloseConnection(peer);
      this.sendStateUpdate(peer);
    }
  }

  protected abstract void sendStateUpdate(PeerTcpSession peer);

  public void abort(PeerTcpSession peer, String reason) {
      // The RST is sent before the move to parentState, so it is built and logged while this state
      // is still current.
      stateLogger.logAbort(peer, tag, this, reason);
      peer.onLabel(reason);
      this.sendReset(peer);
      this.moveToState(peer, parentState);
  }
}
