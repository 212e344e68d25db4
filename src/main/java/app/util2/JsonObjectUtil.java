package app.util2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides helper methods to make manipulating JSONObject instances easier and lower overhead.
 */
public class JsonObjectUtil {
    private static final JsonObjectUtil INSTANCE = new JsonObjectUtil();

    public final String emptyJsonString = "{}";

    /**
     * Gets the singleton instance.
     */
    public static JsonObjectUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Convenience method which converts a string array to a JSON Array embeds that array as a value
     * in the given JSON Object with the given name.
     */
    public void putStringArray(JSONObject targetObject, String name, String[] values) throws JSONException {
        JSONArray array = new JSONArray();
        int count = values.length;
        for (int i = 0; i < count; i++) {
            array.put(values[i]);
        }
        // Replaces any existing value under name. A null values array throws before anything is
        // put.
        targetObject.put(name, array);
    }

    /**
     * Copies all values from the source JSONObject into the target JSONObject.  Note: This is a
     * shallow copy.
     */
    public void copyAll(JSONObject targetObject, JSONObject sourceObject) throws JSONException {
        // names() returns null for an empty source, hence the early return.
        JSONArray keys = sourceObject.names();
        if (keys == null) {
            //Nothing to copy
            return;
        }
        int count = keys.length();
        for (int i = 0; i < count; i++) {
            String key = keys.getString(i);
            // A target key with the same name is overwritten.
            targetObject.put(key, sourceObject.get(key));
        }
    }

    /**
     * Produces a JSON String array from the passed integer set flags, and the equivalent String flag
     * names. The number of elements in both arrays must match exactly.  The String labels [0] String
     * matches the 0x001 flag, [1] String label matches the 0x0002 flag, [2] matches the 0x0004 flag
     * etc.. The first element in the resulting String array will be the value of the integer flag as
     * a String.  The remaining elements will be simple names String for each flag set. If none of the
     * flags are set then the resulting array has just the integer value.
     */
    public JSONArray flagsToJsonArray(int[] flags, String[] flagNames, int testFlags) {

        JSONArray retArray = new JSONArray();

        // The first element is testFlags itself, as a number. Example: flags {1, 2, 4}, names
        // {"a","b","c"} and testFlags 5 give [5, "a", "c"].
        retArray.put(testFlags);

        int iFlag;
        int count = flags.length;
        for (int i = 0; i < count; i++) {
            iFlag = flags[i];
            // A flag matches only when all its bits are set, so a multi-bit flag needs every bit
            // and a 0 flag always matches. flagNames must be at least as long as flags.
            if ((testFlags & iFlag) == iFlag) {
                retArray.put(flagNames[i]);
            }
        }
        return retArray;
    }

    /**
     * Utility method to convert a Java List into a JSON List
     */
    public JSONArray listToJsonArray(List list) {
        JSONArray jsonList = new JSONArray();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            jsonList.put(list.get(i));
        }
        return jsonList;
    }
}
