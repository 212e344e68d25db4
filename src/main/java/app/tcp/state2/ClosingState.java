/*
 * CLOSING state, a shared singleton with ClosedState as its parent. It uses a 15-second timeout
 * under state index 7, resets the connection when that timeout fires, and names itself in logs by
 * the session's DNS tag.
 */
package app.tcp.state2;

import net.welretia.Session;
import tcpsession.TcpSession;
import vpn.ip.IpPacket;
import packet.TcpPacket;

public class ClosingState extends TcpState {
  private static final ClosingState instance = new ClosingState(ClosedState.getInstance(), TcpStateTimeWait.getInstance());
  private final String stateName = "BRO:TcpStateClosing";
  private final long timeoutMillis = 15000;

  public static ClosingState getInstance() {
    return instance;
  }

  public ClosingState(ClosedState parent, TcpStateTimeWait nextState) {
    super("CLOSING", parent);
  }

  @Override public void onTimeout(TcpSession session) {
    resetConnection3(session, "BRO:TcpStateClosing");
  }

  @Override public int getStateIndex() {
    return 7;
  }

  @Override protected long getTimeoutMs() {
    return 15000;
  }

  @Override public String getStateName(Session session) {
    return getStateName4((TcpSession) session);
  }

  public String getStateName4(TcpSession session) {
    return session.getDnsTag();
  }

  /**
   * Empty, so the final step of the inherited processPacket does nothing in this state.
   */
  @Override void onDataReceived(TcpSession session, IpPacket sessionPacket, TcpPacket tcpPacket) {
  }
}
