package vpn.capture;

import app.writer.ClientPacket;

/**
 * Both hooks do nothing unless a subclass overrides them.
 */
public abstract class BaseHandler {

    public void handle(ClientPacket packet) {
    }

    public void reset() {
    }

}
