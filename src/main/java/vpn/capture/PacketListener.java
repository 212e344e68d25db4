package vpn.capture;

import app.writer.ClientPacket;

import nmp.util.MeterSettings;

public interface PacketListener {
    /**
     * PacketDispatcher.notifyListener passes zero as counter on every call.
     */
    void deliver(ClientPacket packet, int counter, MeterSettings.ThreadBuffers buffers);
}
