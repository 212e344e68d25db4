package app.vpn.parser;

/**
 * offset starts as the stream id; pool and lookup both rely on that value.
 */
public class StreamPosition {
    public void setOffset(long offset) {
        this.offset = offset;
    }

    private long offset;

    DescOrderer destination;

    public StreamPosition(long streamId) {
        offset = streamId;
    }
    public long getOffset() {
        return offset;
    }
}
