package http.release;

import java.util.concurrent.TimeUnit;

/**
 * Manages a pool of {@link F4.h_2}.
 */
public interface ConnectionPool
{

    /**
     * Requests a new connection from the pool.
     */
    ConnectionFuture requestConnection(final S4.b_2 route, final Object state);

    /**
     * idletime is read in the given unit.
     */
    void closeIdle(long idletime, final TimeUnit unit);

    void closeExpired();

    /**
     * keepalive is read in the given unit.
     */
    void release(final F4.h_2 conn, final Object newState, final long keepalive, final TimeUnit unit);

    void shutdown();

}
