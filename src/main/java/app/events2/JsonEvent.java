/*
 * Base for events whose stored comment is a JSON reasons object; every such event is built with
 * event type 3000.
 */
package app.events2;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonEvent extends DbEvent {
    public JsonEvent() {
        super(3000);
    }

    public abstract void addReasons(JSONObject json) throws JSONException;

    /**
     * Does nothing by default; only subclasses that need network details override it.
     */
    public void addNetworkInfo(Context context, JSONObject json, StringBuilder msg) throws JSONException {}
}
