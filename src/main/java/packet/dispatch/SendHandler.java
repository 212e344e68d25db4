/*
 * Callback that PacketRouter.send uses to emit a finished packet with per-thread buffers.
 */
package packet.dispatch;

import app.writer.ClientPacket;
import nmp.util.ThreadCache;

public interface SendHandler {
    void sendPacket(ClientPacket packet, int packetSize, ThreadCache.ThreadBuffers threadBuffers);
}
