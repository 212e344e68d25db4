package http.release;

/**
 * Strategy that determines how long a connection may be kept alive for reuse.
 */
public interface KeepAliveStrategy
{
    /**
     * Returns the duration of time which this connection can be kept idle.
     *
     * @param response The last response received over the connection.
     * @param context  The context for this request.
     * @return The duration for which this connection can be considered valid for reuse.
     */
    long getKeepAliveDuration(F4.r_2 response, i5.f_2 context);
}
