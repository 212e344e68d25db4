/*
 * A SendHandler whose sendPacket discards its packet, value and buffers without effect.
 */
package app.listener;

import app.writer.ClientPacket;
import nmp.util.ThreadCache;
import packet.dispatch.SendHandler;

/** {@link SendHandler} that ignores every packet. */
public class EmptyCallback implements SendHandler {
    @Override
    public void sendPacket(ClientPacket packet, int value, ThreadCache.ThreadBuffers buffers) {
    }
}
