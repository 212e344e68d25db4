/*
 * Keeps a concurrent map of session streams in one shared instance; clear empties the map and logs
 * how many entries remain.
 */
package net.welretia;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Top-level debugging for connections for a VPN service.
 * Session streams are tracked in a concurrent map.
 */
public class SessionStreamManager
{
    private final String tag;
    private final String addLabel;
    private final String removeLabel;
    private final String clearLabel;
    private final String totalLabel;
    private static SessionStreamManager INSTANCE = new SessionStreamManager();

    public static SessionStreamManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Public and untyped, so callers put and remove entries on the map directly.
     */
    public final Map streams;

    private int total;

    private SessionStreamManager()
    {
        this.tag = "BRO:SessionStreamManager";
        this.addLabel = "add - total: ";
        this.removeLabel = "remove - total: ";
        this.clearLabel = "clear - total: ";
        this.totalLabel = "total: ";
        this.streams = new ConcurrentHashMap();
        // Stays -1 until clear first runs; after that it holds the size read just after clearing,
        // which is 0 unless another thread added an entry in between.
        this.total = -1;
    }

    public void clear()
    {
        streams.clear();
        this.total = this.streams.size();
        Log.d(tag, clearLabel + this.total);
    }
}
