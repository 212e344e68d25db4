package http.release;

/**
 * Gives access to a {@link T4.i_2} and hands out connection requests.
 */
public interface ConnectionManagerFactory
{

    /**
     * @return  the {@link T4.i_2} in use.
     */
    T4.i_2 getConnectionManager();


    /**
     * @return the connection request
     */
    ConnectionRequest requestConnection(S4.b_2 route, Object state);

    /**
     * Shuts down and releases the allocated resources.
     */
    void shutdown();

}
