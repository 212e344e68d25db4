/*
 * Final CLOSED state, a singleton built with no parent state. Incoming packets go to its own
 * processPacket override instead of the shared TcpState handling. Recording the state on a session
 * logs and closes the session's channel, closeConnection does nothing, and a timeout resets the
 * connection. Its name in logs comes from the session's UDP tag.
 */
package app.tcp.state2;

import android.util.Log;

import app.stream4.StreamDebugConfig;
import app.writer.PacketInfo;
import net.welretia.Session;
import packet.TcpPacket;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;

public class ClosedState extends TcpState {
  public static ClosedState getInstance() {
    return instance;
  }

  /**
   * Other states' static initializers call getInstance, which first runs this class's
   * initialization, so they receive a built instance.
   */
  private static final ClosedState instance = new ClosedState();
  private final String stateName = "BRO:TcpStateClosed";

  public ClosedState() {
    super("CLOSED");
  }

  @Override public int getStateIndex() {
    // Slot 9 in session.stateTimestamps; it must not collide with other states' indexes.
    return 9;
  }

  @Override public void onPacket(Session session, byte[] payload, int payloadStart, IpPacket sessionPacket, PacketInfo stateData) {
    TcpSession tcpSession = (TcpSession) session;
    TcpPacket tcpPacket = (TcpPacket) stateData;

    processPacket(tcpSession, payload, payloadStart, sessionPacket, tcpPacket);
  }

  @Override public void processPacket(TcpSession session, byte[] payload, int payloadStart, IpPacket sessionPacket, TcpPacket tcpPacket) {
    boolean connected = session.connected;
  }

  @Override public String getStateName(Session session) {
    return getStateName3((TcpSession) session);
  }

  public String getStateName3(TcpSession session) {
    return session.getUdpTag();
  }

  /**
   * Replaces the inherited timestamp step entirely: super is not called, and the session's channel
   * is closed with stateName.
   */
  @Override protected void markStateTimestamp(Session session) {

    enterState3((TcpSession) session);

  }

  @Override public void onTimeout(TcpSession session) {
    resetConnection3(session, stateName);
  }

  protected void enterState3(TcpSession session) {
    if (StreamDebugConfig.enabled) {
      String str = getStateName3(session);
      Log.d("BRO:TcpStateClosed", str + " enterState()");
    }
    // The channel is closed whether or not debug logging is on.
    session.closeChannel(stateName);
  }

  @Override
  public void closeConnection3(Session session) {
    closeConnection((TcpSession) session);
  }

  public void closeConnection(TcpSession session) {

  }
}
