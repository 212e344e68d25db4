package nmp.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Parses a stored string list into JSON objects.
 */
public class JsonArrayUtil {
    private final String tag = "NMS:JSONArrayUtil";
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    public final String arraySizeLabel = " array size: ";
    private final String methodName = "getJSONList";
    private final String totalLabel = "getJSONList - total: ";
    public JsonArrayUtil(){}

    private static final JsonArrayUtil instance = new JsonArrayUtil();

    public static JsonArrayUtil getInstance(){
        return instance;
    }

    //transform a MeterSdkParams string list to List<JSONObject>
    public List<JSONObject> getJsonList(Context context, String key) {
        Log.d(this.tag, this.methodName);
        List<JSONObject> jsonList = new ArrayList<>();

        // The first entry that fails to parse ends the loop, and the entries parsed before it are
        // returned. A missing key gives an empty list, never null.
        try {
            //Retrieve the string list from MeterSdkParams
            final List<String> stringArray = params.getParamList(context, key);

            int size = stringArray.size();
            for(int i=0; i<size; i++) {
                final String jsonString = stringArray.get(i);
                final JSONObject json = new JSONObject(jsonString);
                jsonList.add(json);
            }
            Log.d(this.tag, this.totalLabel + jsonList.size());

        } catch (Exception e) {
            Log.e(this.tag, "Exception", e);
        }
        return jsonList;
    }

}
