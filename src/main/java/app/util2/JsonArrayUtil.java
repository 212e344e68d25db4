package app.util2;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Granular control for extracting an array of values out of the NMS Response, wrapping into an
 * array internally, and eventually returning the array.
 */
public class JsonArrayUtil {
    private static final JsonArrayUtil INSTANCE = new JsonArrayUtil();
    private final String logTag = "NMS:JSONArrayUtil";

    private final ParamStore dataStore = ParamStore.getInstance();

    public final String arraySizeLabel = " array size: ";

    private final String getJsonListName = "getJSONList";
    private final String toStringListLabel = "toStringList array size: ";
    private final String getJsonListTotalLabel = "getJSONList - total: ";
    private final String valueKey = "value";

    public final String arraySuffix = "_array";

    /**
     * Gets the singleton instance.
     */
    public static JsonArrayUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Extract the "value" string from an NMS array element  The passed JSON string is expected to be
     * something like... {"value":"123456"}  The "value" is the NMS key under which all array values
     * are stored.
     */
    public String extractValue(String jsonStr) {
        // {"value":"123456"} gives "123456". An object without "value" gives the input string
        // unchanged. Text that does not parse as an object, such as 123456 or an array, gives ""
        // and is logged.
        String value = "";

        AppConfig2.getInstance();
        try {
            JSONObject root = new JSONObject(jsonStr);
            if (root.has(valueKey)) {
                // getString converts non-string values to text, so {"value":5} gives "5".
                value = root.getString(valueKey);
            } else {
                value = jsonStr;
            }
        } catch (JSONException jse) {
            FieldDiagnosticLog.errorWithCause(logTag, "Error getting array index value from JSON: " + jsonStr, jse);
        }
        return value;
    }

    /**
     * Retrieve a previously stored JSON array and return the list of JSON objects (if any found).
     */
    public List getJsonList(Context context, String pref) {
        FieldDiagnosticLog.debug(logTag, getJsonListName);

        // Never returns null. A failed read or one malformed entry ends the loop and is logged;
        // objects parsed before it are still returned.
        List listString;
        List listJson = new ArrayList();
        try {
            listString = dataStore.getStringList(context, pref);
            int srcLength = listString.size();
            for (int i = 0; i < srcLength; i++) {
                String json = (String) listString.get(i);
                JSONObject jsonCopy = new JSONObject(json);
                listJson.add(jsonCopy);
            }
            FieldDiagnosticLog.debug(logTag, getJsonListTotalLabel + listJson.size());
        } catch (Exception e) {
            ErrorReporter.getInstance();
            FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
        }
        return listJson;
    }

    /**
     * Gets list the values of an NMS response JSON array
     */
    public List arrayToStringList(JSONArray array, StringBuilder logLabelBuilder) throws JSONException {
        int arrayLength = array.length();

        //Clear the label StringBuilder and log this
        logLabelBuilder.delete(0, logLabelBuilder.length());
        logLabelBuilder.append(arraySizeLabel);
        logLabelBuilder.append(arrayLength);
        FieldDiagnosticLog.debug(logTag, logLabelBuilder.toString());

        List retList = new ArrayList();
        for (int i = 0; i < arrayLength; i++) {
            Object objectInArray = array.get(i);
            // Every element goes through extractValue. Only object text gives a non-empty value;
            // numbers and strings that are not object text become "".
            String value = extractValue(objectInArray.toString());
            retList.add(value);
        }
        return retList;
    }

    /**
     * Gets a list of array values from an NMS response string
     */
    public List toStringList(JSONObject json, String name) throws JSONException {
        //pull out the array of values and return them in an ArrayList
        StringBuilder logLabelBuilder = new StringBuilder(); //Used and reused for logging labels
        // Throws JSONException when name is missing or not an array, before anything is logged.
        JSONArray array = json.getJSONArray(name);
        logLabelBuilder.append(toStringListLabel);
        logLabelBuilder.append(name);
        FieldDiagnosticLog.debug(logTag, logLabelBuilder.toString());

        return arrayToStringList(array, logLabelBuilder);
    }

    /**
     * Gets the contents of an JSON array as a raw list of Strings
     */
    public List arrayToRawStringList(JSONArray array, StringBuilder logLabelBuilder) throws JSONException {
        int arrayLength = array.length();

        //Clear the label StringBuilder
        logLabelBuilder.delete(0, logLabelBuilder.length());

        List retList = new ArrayList();
        for (int i = 0; i < arrayLength; i++) {
            // Elements keep their toString form with no "value" extraction, so JSON null becomes
            // "null".
            retList.add(array.get(i).toString());
        }
        return retList;
    }

}
