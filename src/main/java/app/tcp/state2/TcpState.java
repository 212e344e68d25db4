/*
 * Shared behaviour for the TCP states: each incoming client segment is cast and run through
 * processPacket. A close flag moves the session to the parent state; payload is copied into the
 * session's send data and acknowledged; a segment without payload is applied as an acknowledgement
 * to the session's counters and window. Replies to the client (ACK, FIN, RST) are built by
 * PacketFactory and queued on stateContext. Timeouts compare the entry time at
 * session.stateTimestamps[getStateIndex()] with getTimeoutMs. Log messages reuse one per-thread
 * StringBuilder, which is cleared before each use.
 */
package app.tcp.state2;

import android.util.Log;

import app.stream4.StreamDebugConfig;
import app.writer.ClientPacket;
import app.writer.PacketInfo;
import nmp.util.AppComponents;
import nmp.util.AppContext;
import nmp.util.BufferPool;
import nmp.util.ThreadCache;
import net.welretia.Session;
import net.welretia.SessionState;
import packet.PacketUtil;
import tcppacket.PacketFactory;
import packet.TcpPacket;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public abstract class TcpState extends SessionState {
  protected final TcpStateMessages settings = TcpStateMessages.getInstance();
  private final PacketUtil corruptionChecker = PacketUtil.getInstance();
  private final AppContext appContext = AppContext.getInstance();
  protected final PacketFactory packetFactory = PacketFactory.getInstance();

  public TcpState(String stateName) {
    super(stateName, null);
  }

  /**
   * The parent becomes parentState, where a close flag and resetConnection3 move the session; the
   * public constructor leaves it null.
   */
  TcpState(String stateName, ClosedState parent) {
    super(stateName, parent);
  }

  /**
   * Entering any state runs the timeout check; subclasses such as CloseWaitState change what that
   * check does.
   */
  @Override protected void onEnterState(Session session) {
    handleTimeout((TcpSession) session);
  }

  /** Called once the state's timeout has elapsed. */
  protected abstract void onTimeout(TcpSession session);

  @Override public void onPacket(Session session, byte[] payload, int payloadStart, IpPacket sessionPacket, PacketInfo stateData) {
    TcpSession tcpSession = (TcpSession) session;
    TcpPacket tcpPacket = (TcpPacket) stateData;

    processPacket(tcpSession, payload, payloadStart, sessionPacket, tcpPacket);
  }

  public void processPacket(TcpSession session, byte[] payload, int payloadStart, IpPacket sessionPacket, TcpPacket tcpPacket) {
    boolean skip = false;
    // payloadStart acts as the end of the received bytes: with payloadStart 100, IP total length
    // 20 and TCP header 20, dataLen is 60, and copyClientData copies bytes 40 to 99.
    int dataLen = payloadStart - sessionPacket.getTotalLength() - tcpPacket.getHeaderLength();
 
    // A close flag moves the session to parentState and sets skip, so onDataReceived is not called
    // for this segment.
    if (tcpPacket.isClose()) {
      if (!session.isIdle()) {
        ThreadCache threadCache = AppContext.getInstance().getThreadCache();
        StringBuilder sb = threadCache.getBuffers().builder;
        sb.delete(0, sb.length());

        Log.d("BRO:TcpState", sb.append(settings.rstStateMessage).append(getStateName(session)).toString());
      }

      skip = true;

      moveToState(session, parentState);
    } else if (tcpPacket.hasData()) {
      // Data is acknowledged only if copyClientData took it; a return of 0 means a segment below
      // sentBytes, and no ACK is sent.
      if (dataLen > 0) {
        int payloadLen = copyClientData(session, sessionPacket, tcpPacket, payload, payloadStart);
        if (payloadLen > 0) {
          sendAck(session, sessionPacket, tcpPacket, payloadLen);
        }
      } else {
        handleAck(session, tcpPacket);
      }
    }

    // Runs whether or not the segment carried a close flag.
    if (tcpPacket.isPush()) {
      pushDataToDestination(session, sessionPacket, tcpPacket);
    }

    if (!skip) {
      onDataReceived(session, sessionPacket, tcpPacket);
    }
  }

  void onDataReceived(TcpSession session, IpPacket sessionPacket, TcpPacket tcpPacket) {
  }

  public int copyClientData(TcpSession session, IpPacket sessionPacket, TcpPacket tcpPacket, byte[] payload, int payloadStart) {
    // A sequence number below sentBytes is treated as already received and nothing is copied; the
    // check is off while sentBytes is still 0.
    if (session.getSentBytes() != 0 && tcpPacket.getSeqNumber() < session.getSentBytes()) {
      return 0;
    }

    int hdrLen = sessionPacket.getTotalLength() + tcpPacket.getHeaderLength();
    int requestDataLen = payloadStart - hdrLen;
    BufferPool pool = AppComponents.getBufferPool();
    // The pooled buffer is filled with exactly requestDataLen bytes and handed to the session with
    // that length.
    byte[] recvData = pool.acquire(requestDataLen, "BRO:TcpState - addClientTCPData");
    System.arraycopy(payload, hdrLen, recvData, 0, requestDataLen);

    session.appendSendData("read", recvData, requestDataLen);

    return requestDataLen;
  }

  /**
   * Sends an ACK advancing sentBytes by 1 when the segment asks for one, and tells the caller
   * whether it did.
   */
  boolean ackIfFlagged(TcpSession session, IpPacket sessionPacket, TcpPacket tcpPacket) {
    boolean ackRequired = tcpPacket.isAckRequired();
    if (ackRequired) {
      sendAck(session, sessionPacket, tcpPacket, 1);
    }

    return ackRequired;
  }

  private void handleAck(TcpSession session, TcpPacket tcpPacket) {
    ThreadCache threadCache = this.appContext.getThreadCache();
    StringBuilder sb = threadCache.getBuffers().builder;
    sb.delete(0, sb.length());

    // The corruption check pauses or resumes the session, and when it finds corruption the ack
    // number is logged.
    boolean corrupted = this.corruptionChecker.checkOptions(tcpPacket);
    session.setPaused(corrupted);
    if (corrupted) {
      sb.append(getStateName(session));
      sb.append(" prev packet was corrupted, last ack# ").append(tcpPacket.getAckNumber());

      Log.e("BRO:TcpState", sb.toString());
    }

    // An ack at or below recvBytes that differs from the session's seq number makes no progress,
    // so the session is marked not alive and no counters change. Example: recvBytes 1500, seq
    // 2000, ack 1200 goes here; ack 2000 does not.
    if (tcpPacket.getAckNumber() <= session.getRecvBytes() && (tcpPacket.getAckNumber() != session.getSeqNumber())) {
      if (StreamDebugConfig.enabled) {
        StreamDebugConfig config= StreamDebugConfig.getInstance();
        sb.delete(0, sb.length());
        sb.append(getStateName(session));
        sb.append(config.labelAck).append(tcpPacket.getAckNumber()).append(config.labelSeq).append(session.getSeqNumber());
        Log.d("BRO:TcpState", sb.toString());

        sb.delete(0, sb.length());
        sb.append(getStateName(session));
        sb.append(config.labelDraining).append(session.getRecvBytes());
        Log.d("BRO:TcpState", sb.toString());
      }
      session.setAlive(false);
    } else {
      session.setAlive(true);

      if (StreamDebugConfig.enabled) {
        sb.delete(0, sb.length());
        sb.append(getStateName(session));
        sb.append(StreamDebugConfig.getInstance().labelAckSent).append(tcpPacket.getAckNumber());

        Log.d("BRO:TcpState", sb.toString());
      }
      // A zero window leaves the previous window in place.
      if (tcpPacket.getWindow() > 0) {
        session.setWindow(tcpPacket.getWindow(), session.getWindowHeight());
      }

      // Must run before setRecvBytes overwrites the old value: recvBytes 1000 and ack 1500 consume
      // 500 bytes; an ack at or below recvBytes consumes none.
      long bytesConsumed = tcpPacket.getAckNumber() - session.getRecvBytes();
      if (bytesConsumed > 0) {
        session.consumeBytes(bytesConsumed);
      }

      if (session.isBufferFull()) {
        sb.delete(0, sb.length());
        sb.append(getStateName(session));
        sb.append("\r\nWindow: ").append(session.getWindowArea());
        sb.append(" is full? ").append(session.isBufferFull());

        Log.d("BRO:TcpState", sb.toString());
      }

      session.setRecvBytes(tcpPacket.getAckNumber());
      session.setSentBytes(tcpPacket.getSeqNumber());

      session.setAckCount(tcpPacket.getAckCount());
      session.setSendWindow(PacketFactory.getInstance().getWindowSize());
    }
  }

  /**
   * Only flags the session and refreshes its ack count and send window; no bytes are written in
   * this method.
   */
  private void pushDataToDestination(TcpSession session, IpPacket sessionPacket, TcpPacket tcpPacket) {
    session.setWritePending(true);

    session.setAckCount(tcpPacket.getAckCount());
    session.setSendWindow(this.packetFactory.getWindowSize());

    if (StreamDebugConfig.enabled) {
      Log.d("BRO:TcpState", getStateName(session)
          + " pushDataToDestination - set data ready for sending to dest, bg will do it. data size: "
          + session.getSendBufferSize());
    }
  }

  private void sendAck(TcpSession session, IpPacket sessionPacket, TcpPacket tcpPacket, int receivedBytes) {
    // The ACK number is the running count plus the new bytes: sentBytes 5000 and 60 received give
    // 5060, stored before the packet is built with it.
    long sentBytes = session.getSentBytes() + receivedBytes;
    if (StreamDebugConfig.enabled) {
      ThreadCache threadCache = this.appContext.getThreadCache();
      StringBuilder sb = threadCache.getBuffers().builder;
      sb.delete(0, sb.length());
      sb.append(getStateName(session));
      sb.append(" sendAckToClient");
      Log.d("BRO:TcpState", sb.toString());

      sb.delete(0, sb.length());
      sb.append(getStateName(session));
      sb.append(" sent ack, ack# ").append(session.getSentBytes()).append(' ').append('=').append(' ').append(receivedBytes).append(' ').append('=').append(' ').append(sentBytes);

      Log.d("BRO:TcpState", sb.toString());
    }
    session.setSentBytes(sentBytes);

    ClientPacket clientPacket = (ClientPacket) this.packetFactory.createAck(sessionPacket, tcpPacket, sentBytes, session.getSeqNumber());
    this.stateContext.enqueue(clientPacket);

    if (StreamDebugConfig.enabled) {
      Log.d("BRO:TcpState",getStateName(session) + " Added ACK packet for sending to client");
    }
  }

  private void sendFin(TcpSession session) {
    if (StreamDebugConfig.enabled) {
      Log.d("BRO:TcpState", getStateName(session) + StreamDebugConfig.getInstance().labelFin);
    }

    session.disableReadInterest();

    IpPacket sessionPacket = session.getIpPacket();
    TcpPacket tcpPacket = (TcpPacket) session.getTransportPacket();

    // The FIN carries the current seq number and then occupies it, as TCP counts a FIN as one
    // sequence number: seq 200 sends FIN 200, leaves the session at 201 and records 200 as
    // finSeqNumber.
    long currentSeq = session.getSeqNumber();
    session.setSeqNumber(currentSeq + 1);

    ClientPacket clientPacket = (ClientPacket) this.packetFactory
      .createFin(sessionPacket, tcpPacket, session.getSentBytes(), currentSeq, session.getSendWindow(), session.getAckCount());
    this.stateContext.enqueue(clientPacket);

    if (StreamDebugConfig.enabled) {
      Log.d("BRO:TcpState",getStateName(session) + " Added FIN packet for sending to client");
    }

    session.setFinSeqNumber(currentSeq);
  }

  /**
   * Builds the RST from the session's stored IP and transport packets and queues it; no session
   * counters change.
   */
  private void sendRst(TcpSession session) {
    IpPacket sessionPacket = session.getIpPacket();
    TcpPacket tcpPacket = (TcpPacket) session.getTransportPacket();

    ClientPacket clientPacket = (ClientPacket) this.packetFactory.createRst(sessionPacket, tcpPacket, 0);
    this.stateContext.enqueue(clientPacket);

    if (StreamDebugConfig.enabled) {
      Log.d("BRO:TcpState",getStateName(session) + " Added RST packet for sending to client");
    }
  }

  protected boolean isTimedOut(TcpSession session) {
    // Timed out when the state has a timeout and its entry time plus getTimeoutMs has passed:
    // entered at 1000 ms with 15000 ms, it expires once the clock is past 16000.
    return hasTimeout() && session.stateTimestamps[getStateIndex()] + getTimeoutMs() < System.currentTimeMillis();
  }

  /**
   * On timeout, runs the base class entry handling first and then the state's own onTimeout.
   */
  protected void handleTimeout(TcpSession session) {
    if (isTimedOut(session)) {
      super.onEnterState(session);

      onTimeout(session);
    }
  }

  /**
   * The FIN is queued before the move, so the next state starts with the FIN already queued and
   * the seq number advanced.
   */
  void triggerClose(TcpSession session, TcpState nextState) {
    if (StreamDebugConfig.enabled) {
      ThreadCache threadCache = this.appContext.getThreadCache();
      StringBuilder sb = threadCache.getBuffers().builder;
      sb.delete(0, sb.length());

      sb.append(getStateName(session));
      sb.append(" triggerConnectionClose() nextState=").append(nextState);
      Log.d("BRO:TcpState", sb.toString());
    }
    sendFin(session);
    moveToState(session, nextState);
  }

  @Override public void resetConnection(Session session, String reason) {

    resetConnection3((TcpSession) session, reason);

  }

  /**
   * Logs unless the session is idle, queues an RST, then moves the session to parentState, which
   * is ClosedState for states constructed with a parent.
   */
  public void resetConnection3(TcpSession session, String reason) {
    if (!session.isIdle()) {
      ThreadCache threadCache = AppContext.getInstance().getThreadCache();
      StringBuilder sb = threadCache.getBuffers().builder;
      sb.delete(0, sb.length());
      sb.append(" resetConnection -  SessionState name: ");
      sb.append(getStateName(session));
      sb.append(" reason: ").append(reason);

      Log.d("BRO:TcpState", sb.toString());
    }

    sendRst(session);

    moveToState(session, parentState);
  }
}
