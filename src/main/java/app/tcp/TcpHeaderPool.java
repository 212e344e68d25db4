/*
 * Pools TcpPacket objects for reuse. obtain re-initializes the most recently pooled packet, or
 * builds a new one through create when none is pooled and counts it in createdCount. recycle
 * blanks a packet and keeps it only while the pool is under maxSize. All access to items,
 * createdCount and maxWarned goes through cacheLock.
 */
package app.tcp;

import app.tcp.packet.TcpPacket;

import nmp.util.BufferPool;
import nmp.util.ListCache;

import android.util.Log;

/** Pool of reusable {@link TcpPacket} instances. */
public class TcpHeaderPool extends ListCache<TcpPacket> {
    private final Object cacheLock = new Object();

    public TcpHeaderPool() {
        super("ARO:TCPHeaderCache", 100);
    }

    /** Takes a pooled packet, or creates a new one when the pool is empty, and initializes it. */
    public TcpPacket obtain(int srcPort, int dstPort, long sid, int sAckNum, boolean dataPacket,
            int size, int windowSize,
            int TCPOption, int hdrSz,
            byte[] hdrData, int from,
            long nextSeq, BufferPool pool) {
        TcpPacket p;
        synchronized (cacheLock) {
            final int s = items.size();
            if (s > 0) {
                // Removing the last element makes the pool last-in, first-out.
                p = items.remove(s - 1);
                p.init(srcPort, dstPort, sid, sAckNum, dataPacket, size, windowSize, TCPOption, hdrSz, hdrData, from, nextSeq, pool);
            } else {
                p = null;
            }
        }

        if (p == null) {
            // Built outside the lock so allocation does not hold up other threads; only the
            // counter update is locked.
            p = create(srcPort, dstPort, sid, sAckNum, dataPacket, size, windowSize, TCPOption, hdrSz, hdrData, from, nextSeq, pool);
            synchronized (cacheLock) {
                createdCount++;
            }
        }
        return p;
    }

    public TcpPacket create(int srcPort, int dstPort, long sid, int sAckNum, boolean dataPacket,
            int size, int windowSize,
            int TCPOption, int hdrSz,
            byte[] hdrData, int from,
            long nextSeq, BufferPool pool) {
        final TcpPacket p = new TcpPacket();
        p.init(srcPort, dstPort, sid, sAckNum, dataPacket, size, windowSize, TCPOption, hdrSz, hdrData, from, nextSeq, pool);
        return p;
    }

    /** Clears the packet and keeps it for reuse while the pool is below its maximum size. */
    public void recycle(TcpPacket packet) {
        // Reset with zeros and nulls before pooling, so a pooled packet holds none of its last
        // caller's values.
        packet.init(0, 0, 0, 0, false, 0, 0, 0, 0, null, 0, 0, null);

        synchronized(cacheLock) {
            if (maxSize > items.size()) {
                items.add(packet);
            } else {
                // Logs the warning once per pool; later packets over the limit are dropped
                // silently.
                if (!maxWarned) {
                    maxWarned = true;
                    Log.w("ARO:TCPHeaderCache", "Reached MAX cache size: " + maxSize);
                }
            }
        }
    }
}
