package app.stream4;

import app.stream2.PacketSender;
import net.welretia.Session;

/**
 * Hands each session the stream that parses its traffic. No parser stream is built in, so a
 * session gets none and its data goes only to the remote side and the meter.
 */
public class SessionStreamCache {
    private static final SessionStreamCache INSTANCE = new SessionStreamCache();

    public static SessionStreamCache getInstance() {
        return INSTANCE;
    }

    public PacketSender acquire(Session session) {
        return null;
    }

    public void recycle(PacketSender stream) {
    }
}
