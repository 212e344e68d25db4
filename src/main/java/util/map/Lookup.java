package util.map;

/**
 * A simple, pluggable lookup protocol.
 *
 */
public interface Lookup
{

    /**
     * Obtains the item associated with the specified name.
     *
     * @param name      the name for which to perform the lookup.
     *
     * @return  the item associated with the name, or {@code null} if
     *          there is none
     */
    Object get(final String name);
    
}
