package app.textbuffer;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of soft references.
 */
class SoftReferenceCache {

    /**
     * The map keeps each SoftReference reachable, so it can be enqueued once its referent is
     * cleared.
     */
    private final Map<SoftReference<BufferRecycler>, Boolean> references;
    private final ReferenceQueue<BufferRecycler> referenceQueue;
    private final Object lock;

    public static SoftReferenceCache getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Removes every entry whose referent the collector has cleared.
     */
    private void expungeStaleEntries() {
        SoftReference<? extends BufferRecycler> reference;
        while((reference = (SoftReference<? extends BufferRecycler>) referenceQueue.poll()) != null) {
            references.remove(reference);
        }
    }

    /**
     * Create a new soft reference, track it in the cache
     * and initiate removal of stale entries in the cache
     */
    public SoftReference<BufferRecycler> createReference(BufferRecycler referent) {
        SoftReference<BufferRecycler> reference = new SoftReference<>(referent, referenceQueue);
        references.put(reference, Boolean.TRUE);
        // Stale entries are purged on each insert, so the map does not keep growing with cleared
        // references.
        expungeStaleEntries();
        return reference;
    }

    SoftReferenceCache() {
        lock = new Object();
        references = new ConcurrentHashMap<>();
        final ReferenceQueue<BufferRecycler> queue = new ReferenceQueue<BufferRecycler>();
		this.referenceQueue = queue;
    }

	/**
	 * Holder class so that cache instance will only be created on first use.
	 */
	private static abstract class InstanceHolder {

		static final SoftReferenceCache instance = new SoftReferenceCache();
	}
}
