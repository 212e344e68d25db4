package app.vpn.parser;

import net.welretia.SessionStreamManager;

/**
 * The parser of the relayed traffic, as the VPN side holds it. Its per-session streams live as
 * long as one VPN interface.
 */
public class StreamParser {

    /** Before an interface is built: no stream of an earlier one is carried over. */
    public void reset() {
        SessionStreamManager.getInstance().clear();
    }

    /** After the interface is closed. */
    public void close() {
        SessionStreamManager.getInstance().clear();
    }
}
