package app.listener;

import app.writer.ClientPacket;

/**
 * Base class whose callbacks do nothing unless a subclass overrides them.
 */
public abstract class CallbackBase {
    /** Called with a packet; does nothing by default. */
    public void onStart(ClientPacket packet) { }

    /** Does nothing by default. */
    public void onStop() { }
}
