package http.release;

/**
 * Makes it possible for consumers to trigger the release of a connection
 * or to abort it.
 */
public interface ConnectionReleaseTrigger
{

    /**
     * Triggers the release of the connection.
     */
    void releaseConnection();

    /**
     * Triggers the abort of the connection.
     */
    void abortConnection();

}
