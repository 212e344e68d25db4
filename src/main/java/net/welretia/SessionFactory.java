/*
 * Hands out Session objects for one protocol, reusing a session from the inherited items list when
 * one is there and asking the subclass to build a new one otherwise; either way the caller gets a
 * session already set up for the given key and endpoints.
 */
package net.welretia;

import nmp.util.ListCache;
import nmp.util.ThreadCache;
import vpn.ip.PacketParser;

import java.net.InetAddress;

public abstract class SessionFactory extends ListCache<Session>
{
    protected SessionFactory(String name, int tableSize)
    {
        super(name, tableSize);
    }

    public Session obtainSession(long key, PacketParser parser, InetAddress sourceAddress, int sourcePort, InetAddress destAddress, int destPort, ThreadCache.ThreadBuffers builders)
    {
        int freeCount = 0;
        freeCount = items.size();
        Session buffer = null;
        if (freeCount > 0)
        {
            // Takes the last entry, so the list does not shift; reinitialize then clears the old
            // buffers, state history, channel and stream before the new addresses and key are set.
            buffer = items.remove(freeCount - 1);
            buffer.reinitialize(key, parser, sourceAddress, sourcePort, destAddress, destPort, builders);
        }
        boolean isNull = buffer == null;
        if (isNull)
        {
            buffer = createSession(key, parser, sourceAddress, sourcePort, destAddress, destPort, builders);
            // Counts only sessions built fresh, not reused ones.
            createdCount++;
        }
        return buffer;
    }

    /**
     * The Session constructor itself calls reinitialize, so a new session needs no second setup
     * here.
     */
    public abstract Session createSession(long key, PacketParser parser, InetAddress sourceAddress, int sourcePort, InetAddress destAddress, int destPort, ThreadCache.ThreadBuffers builders);
}
