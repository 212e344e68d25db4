/*
 * Process-wide on/off flags keyed by number: setFlag and clearFlag store TRUE or FALSE under the
 * number's decimal string, and isFlagSet reads that entry back.
 */
package app.nms;

import java.util.HashMap;
import java.util.Map;

public class FlagStore {
    private static final FlagStore INSTANCE = new FlagStore();
    private final Map<String, Boolean> flags = new HashMap<>();

    public static FlagStore getInstance() {
        return INSTANCE;
    }

    public void clearFlag(int flagNumber) {
        flags.put(Integer.toString(flagNumber), Boolean.FALSE);
    }

    public boolean isFlagSet(int flagNumber) {
        Boolean value = flags.get(Integer.toString(flagNumber));
        // A number that was never set or cleared reads as false, the same as a cleared one.
        return (value != null) ? value.booleanValue() : false;
    }

    public void setFlag(int flagNumber) {
        flags.put(Integer.toString(flagNumber), Boolean.TRUE);
    }
}
