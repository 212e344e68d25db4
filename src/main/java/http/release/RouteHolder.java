package http.release;

/**
 * Interface for an entity that holds a route.
 */
public interface RouteHolder extends F4.n_2
{

    /**
     * ManagedConnection redeclares this method with the same signature.
     */
    S4.b_2 getRoute();

}
