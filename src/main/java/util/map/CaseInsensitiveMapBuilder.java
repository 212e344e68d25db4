/*
 * Collects entries under keys lowercased with Locale.ROOT and builds a CaseInsensitiveMap from
 * them. A later put whose id differs only in case replaces the earlier item, so "ID" followed by
 * "id" leaves one entry.
 */
package util.map;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A builder for a case insensitive map instance.
 */
public final class CaseInsensitiveMapBuilder
{

    private final Map entries;

    CaseInsensitiveMapBuilder()
    {
        super();
        entries = new HashMap();
    }

    public static CaseInsensitiveMapBuilder create()
    {
        return new CaseInsensitiveMapBuilder();
    }

    public CaseInsensitiveMap build()
    {
        // The map constructor copies the entries, so puts made after build do not change maps
        // already built.
        return new CaseInsensitiveMap(entries);
    }

    public CaseInsensitiveMapBuilder put(String id, Object item)
    {
        k5.a_2.e(id, "ID");
        k5.a_2.h(item, "Item");

        // Locale.ROOT matches the lowercasing done in CaseInsensitiveMap.get, so keys stored here
        // are found there.
        entries.put(id.toLowerCase(Locale.ROOT), item);

        return this;
    }

    @Override
    public String toString()
    {
        return entries.toString();
    }

}
