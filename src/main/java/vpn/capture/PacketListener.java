package vpn.capture;

import app.writer.ClientPacket;

import nmp.util.ThreadCache;

public interface PacketListener {
    /**
     * PacketDispatcher.notifyListener passes zero as counter on every call.
     */
    void deliver(ClientPacket packet, int counter, ThreadCache.ThreadBuffers buffers);
}
