/*
 * CLOSED singleton with index 9: entering it reports onEnterState and closes the peer's channel,
 * while any segment that arrives afterwards is only logged through stateLogger and skips all base
 * processing. sendStateUpdate aborts with a reason built from the module name and getTimeout.
 */
package tcpstate;

import nmp.util.ThreadCache;
import app.network.selector.Session;
import app.writer.ClientPacket;
import app.writer.WriterPacket;
import vpn.ip.IpPacket;
import tcp.TcpPacket;
import peer.PeerTcpSession;

public class TcpStateClosed extends TcpState {
  private static final TcpStateClosed instance = new TcpStateClosed();

  public TcpStateClosed() {
    super("ARO:TcpStateClosed", "CLOSED");
  }

  protected void handleClosed(PeerTcpSession peer) {
    this.listener.onEnterState("ARO:TcpStateClosed", this, peer);
    // Channel close comes after the listener call, so the listener still sees the peer open.
    peer.closeChannel("ARO:TcpStateClosed");
  }

  public String getStateLabel(PeerTcpSession peer) {
    return peer.stateLabels.closedLabel;
  }

  @Override
  public int getIndex() {
    return 9;
  }

  @Override
  public void onPacket(Session session, ClientPacket client, IpPacket ip, WriterPacket packet) {
    // Dispatches straight to the overridden processSegment below.
    this.processSegment((PeerTcpSession) session, client, ip, (TcpPacket) packet);
  }

  @Override
  public void processSegment(
      PeerTcpSession peer, ClientPacket client, IpPacket ip, TcpPacket tcp) {
    // No ack, data or RST handling here; a segment for a closed session only produces a log line.
    stateLogger.logStateSegment(peer, "ARO:TcpStateClosed", this);
  }

  @Override
  protected void markEntered(Session session) {
    // Called by SessionState on entry, which is where the channel gets closed.
    this.handleClosed((PeerTcpSession) session);
  }

  @Override
  public String describe(Session session) {
    PeerTcpSession peer = (PeerTcpSession) session;

    return getStateLabel(peer);
  }

  @Override
  public void sendStateUpdate(PeerTcpSession peer) {
      StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;

      buffer.delete(0, buffer.length());
      this.abort(peer, buffer.append("ARO:TcpStateClosed").append(";").append(
              this.getTimeout()).toString());
  }

  public static TcpStateClosed getInstance() {
    return instance;
  }
}
