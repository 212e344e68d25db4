/*
 * CLOSE_WAIT state of the TCP session machine, a shared singleton whose parent is ClosedState.
 * Entering it and closeConnection3 both end in triggerClose, which queues a FIN to the client and
 * moves the session to TcpStateLastAck. Its name in logs comes from the session's HTTP tag.
 */
package app.tcp.state2;

import android.util.Log;

import app.stream4.StreamDebugConfig;
import net.welretia.Session;
import tcpsession.TcpSession;

public class CloseWaitState extends TcpState {
  private static final CloseWaitState instance = new CloseWaitState(ClosedState.getInstance());
  private final long timeoutMillis = 30000;

  public static CloseWaitState getInstance() {
    return instance;
  }

  public CloseWaitState(ClosedState closed) {
    super("CLOSE_WAIT", closed);
  }

  /**
   * Slot 8 in session.stateTimestamps, read by isTimedOut; it must differ from the other states'
   * indexes.
   */
  @Override public int getStateIndex() {
    return 8;
  }

  @Override public long getTimeoutMs() {
    return timeoutMillis;
  }

  @Override public String getStateName(Session session) {
    return getStateName2((TcpSession) session);
  }

  public String getStateName2(TcpSession session) {

    return session.getHttpTag2();
  }

  /**
   * Resets the connection with an RST and moves it to ClosedState.
   */
  @Override public void onTimeout(TcpSession session) {
    resetConnection3(session, "BRO:TcpStateCloseWait");
  }

  @Override protected void onEnterState(Session session) {

    handleTimeout((TcpSession)session);

  }

  /**
   * Overrides the inherited version without the isTimedOut check, so entering this state closes at
   * once rather than after the 30-second timeout.
   */
  @Override protected void handleTimeout(TcpSession session) {
    if (StreamDebugConfig.enabled) {
      String str = getStateName2(session);
      Log.d("BRO:TcpStateCloseWait", str + " onStateTimeout()");
    }
    triggerClose(session, TcpStateLastAck.getInstance());
  }

  @Override
  public void closeConnection3(Session session) {
    closeConnection4((TcpSession) session);
  }

  public void closeConnection4(TcpSession session) {
    if (StreamDebugConfig.enabled) {
      String str = getStateName2(session);
      Log.d("BRO:TcpStateCloseWait", str + " closeConnection()");
    }
    triggerClose(session, TcpStateLastAck.getInstance());
  }
}
