package vpn.capture;

import app.writer.ClientPacket;

/**
 * Default dispatcher sink; handlePacket ignores every packet it receives.
 */
public class EmptyPacketHandler {
    public void handlePacket(ClientPacket sink) {
    }
}
