package app.vpn.parser;

import java.util.List;

public class StreamPositionLookup {

    private static final StreamPositionLookup INSTANCE = new StreamPositionLookup();

    public static StreamPositionLookup getInstance() {
        return INSTANCE;
    }
    /**
     * Linear scan returning the first position whose offset equals the value, or null when none
     * does.
     */
    public StreamPosition findByOffset(List<StreamPosition> list, long offset) {
        int n = list.size();
        for (int i = 0; i < n; ++i) {
            StreamPosition cfg = list.get(i);
            if (cfg.getOffset() == offset) {
                return cfg;
            }
        }
        return null;
    }
}
