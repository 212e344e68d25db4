/*
 * CLOSE_WAIT singleton with index 8 and a 30-second timeout; its close path skips the timeout
 * test, reporting onStateTimeout and then sending a FIN while moving to LAST_ACK via closeWith.
 * sendStateUpdate aborts the connection with the reason "ARO:TcpStateCloseWait;30000".
 */
package tcpstate;

import nmp.util.ThreadCache;
import app.network.selector.Session;
import peer.PeerTcpSession;

public class TcpStateCloseWait extends TcpState
{
  private static final TcpStateCloseWait instance = new TcpStateCloseWait(TcpStateClosed.getInstance());
  private final long timeoutMs = 30000L;

  public TcpStateCloseWait(TcpStateClosed closed) {
    super("ARO:TcpStateCloseWait", "CLOSE_WAIT", closed);
  }

  public static TcpStateCloseWait getInstance() {
    return instance;
  }

  public String getCloseWaitLabel(PeerTcpSession peer) {
    return peer.stateLabels.closeWaitLabel;
  }

  @Override
  public int getIndex() {
    // Index into per-peer arrays such as timeoutWarned and sequenceNumbers.
    return 8;
  }

  @Override
  public long getTimeout() {
    return 30000L;
  }

  @Override
  public String describe(Session session) {
    PeerTcpSession peer = (PeerTcpSession) session;

    return getCloseWaitLabel(peer);
  }

  @Override
  protected void onCloseConnection(Session session) {
    this.checkTimeout((PeerTcpSession) session);
  }

  @Override
  protected void checkTimeout(PeerTcpSession peer) {
      listener.onStateTimeout("ARO:TcpStateCloseWait", this, peer);
      this.closeWith(peer, TcpStateLastAck.getInstance());
  }
  @Override
  public void sendStateUpdate(PeerTcpSession peer) {
      StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

      buffer.delete(0, buffer.length());
      this.abort(peer, buffer.append("ARO:TcpStateCloseWait").append(";").append(this.getTimeout()).toString());
  }
}
