package http.release;

import java.util.concurrent.TimeUnit;

/**
 * A handle for a pending request for a connection.
 */
public interface ConnectionRequest
{
    /**
     * Returns a {@link ManagedConnection}, waiting for at most the given amount of time.
     *
     * @param timeout
     * @param tunit
     * @return a {@link ManagedConnection} for the requested route
     */
    ManagedConnection awaitConnection(long timeout, TimeUnit tunit);

    /**
     * Aborts the connection request.
     */
    void cancel();

}
