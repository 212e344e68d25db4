/*
 * A callback that receives one JSONObject and may throw JSONException while handling it.
 */
package meter;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCallback {
    void onJson(JSONObject json) throws JSONException;
}
