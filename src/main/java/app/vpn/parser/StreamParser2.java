package app.vpn.parser;

/**
 * Parser that keeps per-stream buffers keyed by stream id.
 */
public abstract class StreamParser2 extends DataHandler {

    public abstract void enqueue(StreamBuffer stream);

    public abstract void removeById(long streamId);

    public abstract StreamBuffer findOrCreate(StreamPosition position, PayloadEntry entry, TokenRegistrar registrar, FlowRecord record);
}
