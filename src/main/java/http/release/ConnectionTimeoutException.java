package http.release;

import java.io.InterruptedIOException;

/**
 * An interrupted I/O exception signalling a connection timeout.
 */
public class ConnectionTimeoutException extends InterruptedIOException
{

    /**
     * Always null for exceptions built by the only constructor.
     */
    private final F4.m_2 route;

    public ConnectionTimeoutException(final String message)
    {
        super(message);
        this.route = null;
    }

}
