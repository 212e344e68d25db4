package app.vpn.parser;

import nmp.util.ListCache;

/**
 * Cache of StreamBuffers reused across streams.
 */
public class StreamBufferPool extends ListCache {

    public StreamBufferPool() {
        super("NMP:DataStreamCache",50);
    }

    /**
     * Reuses the most recently released buffer. record.sessionId fills the streamLength slot both
     * on reuse and on creation.
     */
    public StreamBuffer obtain(StreamPosition pos, PayloadEntry data, FlowRecord record) {
        StreamBuffer item = null;

        if (items.size() > 0) {
            item = (StreamBuffer) items.remove(items.size() - 1);
            item.reset(pos, data, record.streamId, record.sessionId);
        }

        if (item == null) {
            item = createBuffer(pos, data, record);
            createdCount++;
        }

        return item;
    }
    public StreamBuffer createBuffer(StreamPosition pos, PayloadEntry data, FlowRecord record) {
        return new StreamBuffer(pos, data, record.streamId, record.url, record.sessionId);
    }

    public void recycle(StreamBuffer obj) {
        // Clears the buffer's state before handing it back to the cache.
        obj.reset(null, null, -1, -1);
        super.release(obj);
    }
}
