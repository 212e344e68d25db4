package nmp.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Byte arrays kept for reuse, one free list per array length. Every get method hands out an array
 * of exactly the length asked for, pooled or new; release and recycle take one back. Callers on
 * every VPN thread share it, so each step runs under one lock.
 */
public class BufferPool {
    private final String tag = "VPN:BufferPool";
    // Released arrays are kept up to this many bytes in all; past it they are left to the GC.
    private final long maxPooledBytes = 4L * 1024 * 1024;
    private final Map<Integer, ArrayDeque<byte[]>> freeByLength = new HashMap<>();
    private long pooledBytes;

    public byte[] allocate(int length, String owner) {
        synchronized (freeByLength) {
            ArrayDeque<byte[]> free = freeByLength.get(length);
            byte[] array = free != null ? free.pollLast() : null;
            if (array != null) {
                pooledBytes -= length;
                return array;
            }
        }
        return new byte[length];
    }

    public byte[] acquire(int length, String owner) {
        return allocate(length, owner);
    }

    public byte[] obtain(int length, String owner) {
        return allocate(length, owner);
    }

    public byte[] borrow(int length, String owner) {
        return allocate(length, owner);
    }

    public void release(byte[] array, String owner) {
        if (array == null) {
            return;
        }
        synchronized (freeByLength) {
            if (pooledBytes + array.length <= maxPooledBytes) {
                freeByLength.computeIfAbsent(array.length, length -> new ArrayDeque<>()).addLast(array);
                pooledBytes += array.length;
            }
        }
    }

    public void recycle(byte[] array) {
        release(array, tag);
    }

    public void recycle(byte[] array, String owner) {
        release(array, owner);
    }
}
