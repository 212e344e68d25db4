package app.vpn.parser;

import nmp.util.ListCache;

public class StreamPositionPool extends ListCache {

    public StreamPositionPool() {
        super("NMP:DataStreamCache",50);
    }

    /**
     * Reuses the most recently released position and resets only its offset. o must be a
     * FlowRecord, or the cast throws.
     */
    public StreamPosition obtain( Object o) {

        FlowRecord record = (FlowRecord)o;

        StreamPosition item = null;

        if (items.size() > 0) {
            item = (StreamPosition)items.remove(items.size() - 1);
            item.setOffset(record.streamId);
        }

        if (item == null) {
            item = create(record);
            createdCount++;
        }

        return item;
    }
    @Override
    public StreamPosition create(Object o) {
        FlowRecord record = (FlowRecord)o;
        return new StreamPosition(record.streamId);
    }
}
