/*
 * Two no-op packet hooks that PacketRouter uses as its default sink.
 */
package packet.dispatch;

import app.timing.TimedEntry;
import app.writer.ClientPacket;

public class PacketListener {
    public void handlePacket(TimedEntry packet) {}

    public void dispatchPacket(TimedEntry packet, ClientPacket parsedPacket) {}
}
