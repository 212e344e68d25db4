package vpn.capture;

import app.writer.ClientPacket;

import nmp.util.ThreadCache;

/**
 * Fallback listener for the dispatcher; delivered packets are dropped.
 */
public class NoopPacketListener implements PacketListener {
    @Override
    public void deliver(ClientPacket packet, int counter, ThreadCache.ThreadBuffers buffers) {
    }
}
