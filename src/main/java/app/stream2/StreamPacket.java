package app.stream2;

import nmp.util.AppComponents;

/**
 * A piece of stream data with its stream id, offset, completion flag and timestamp.
 */
public class StreamPacket
{
    public boolean complete;

    public int offset;
    public byte[] payload = null;
    public String streamId;
    public long timestamp = 0;

    public StreamPacket(String streamId, byte[] payload, int offset, boolean complete, long timestamp)
    {
        // Construction also goes through setPayload; the payload is still null then, so nothing is
        // recycled.
        this.reset(streamId, payload, offset, complete, timestamp);
    }

    public void reset(String streamId, byte[] payload, int offset, boolean complete, long timestamp)
    {
        this.setPayload(payload, offset);
        this.streamId = streamId;
        this.complete = complete;
        this.timestamp = timestamp;
    }

    /**
     * Set the payload for this packet. A previous non-empty payload is handed back to the
     * shared byte array cache first.
     *
     * @param payload the payload to set
     * @param offset Offset to set
     */
    public void setPayload(byte[] payload, int offset)
    {
        final byte[] old = this.payload;
        // Null and zero-length arrays are never recycled. After recycling, the old array belongs
        // to the cache again.
        if (old != null && old.length > 0) {
            AppComponents.getInstance().bufferPool.recycle(old, "XRO:StreamPacket");
        }

        this.payload = payload;
        this.offset = offset;
    }
}
