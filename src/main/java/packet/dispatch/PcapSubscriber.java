/*
 * Base class for receivers of the parsed packets that PacketRouter passes to onPacket.
 */
package packet.dispatch;

import app.writer.ClientPacket;

public abstract class PcapSubscriber {
    private final String tag = "ARO:IPcapSubscriber";

    public abstract void onPacket(ClientPacket parsedPacket);
}
