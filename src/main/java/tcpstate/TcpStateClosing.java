/*
 * CLOSING singleton with index 7 and a 15-second timeout; it keeps the base segment processing but
 * replaces the per-segment hook with a plain state log line. On timeout sendStateUpdate aborts
 * with the reason "ARO:TcpStateClosing;15000".
 */
package tcpstate;

import nmp.util.ThreadCache;
import app.network.selector.Session;
import vpn.ip.IpPacket;
import tcp.TcpPacket;
import peer.PeerTcpSession;

public class TcpStateClosing extends TcpState {
  private static final TcpStateClosing instance = new TcpStateClosing(TcpStateClosed.getInstance(), TcpTimers.getInstance());
  private final long timeoutMs = 15000L;

  public TcpStateClosing(TcpStateClosed closed, TcpTimers timers) {
      // Only the closed state is handed to the base constructor.
      super("ARO:TcpStateClosing", "CLOSING", closed);
  }

  public static TcpStateClosing getInstance() {
    return instance;
  }

  public String getClosingLabel(PeerTcpSession peer) {
    return peer.stateLabels.closingLabel;
  }

  @Override
  public String describe(Session session) {
    PeerTcpSession peer = (PeerTcpSession) session;

    return getClosingLabel(peer);
  }

  @Override
  public int getIndex() {
    return 7;
  }

  @Override
  public long getTimeout() {
    return 15000L;
  }

  @Override
  void onSegmentProcessed(PeerTcpSession peer, IpPacket ip, TcpPacket tcp) {
    // Replaces the base hook so segments in CLOSING log through logStateSegment.
    stateLogger.logStateSegment(peer, "ARO:TcpStateClosing", this);
  }

  @Override
  public void sendStateUpdate(PeerTcpSession peer) {
      StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

      buffer.delete(0, buffer.length());
      this.abort(peer, buffer.append("ARO:TcpStateClosing").append(";").append(
              this.getTimeout()).toString());
  }
}
