package vpn.capture;

import app.writer.ClientPacket;

import nmp.util.MeterSettings;

/**
 * Fallback listener for the dispatcher; delivered packets are dropped.
 */
public class NoopPacketListener implements PacketListener {
    @Override
    public void deliver(ClientPacket packet, int counter, MeterSettings.ThreadBuffers buffers) {
    }
}
