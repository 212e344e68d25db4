/*
 * Read-only lookup over a concurrent copy of a map whose keys were lowercased by the builder. get
 * lowercases the id with Locale.ROOT, so "Foo" finds "foo", and a null id returns null.
 */
package util.map;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lookup that ignores the case of its keys.
 */
public final class CaseInsensitiveMap implements Lookup
{

    private final Map map;

    CaseInsensitiveMap(final Map m)
    {
        // A ConcurrentHashMap copy rejects null keys or values with NullPointerException.
        map = new ConcurrentHashMap(m);
    }

    @Override
    public Object get(final String id)
    {
        if (id == null)
        {
            return null;
        }

        return map.get(id.toLowerCase(Locale.ROOT));

    }

    @Override
    public String toString()
    {
        return map.toString();
    }

}
