/*
 * Transport IOException; the cause constructor attaches its cause through initCause, so the
 * message stays null.
 */
package app.http;

import java.io.IOException;

public class TransportException extends IOException {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(Throwable t) {
        initCause(t);
    }
}
