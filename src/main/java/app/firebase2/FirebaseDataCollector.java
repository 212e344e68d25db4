/*
 * Singleton JsonCallback that, on each onJson call, writes a "firebase" entry into the request it
 * is given. The entry is a one-element array holding an object whose "id" is the current visitor
 * ID read from VisitorIdHolder.
 */
package app.firebase2;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.VisitorIdHolder;

import meter.JsonCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends the Firebase identifier to outgoing JSON requests.
 */
public class FirebaseDataCollector implements JsonCallback {
    /**
     * Created eagerly when the class initializes, so getInstance always returns this same
     * collector.
     */
    private static final FirebaseDataCollector INSTANCE = new FirebaseDataCollector();
    private final String logTag = "FirebaseCollector";
    private final String methodName = "appendData";
    private final VisitorIdHolder identityProvider = VisitorIdHolder.getInstance();

    public static FirebaseDataCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Mutates jsonRequest in place and returns nothing, so the caller must send or read the
     * request only after this returns.
     */
    @Override
    public void onJson(JSONObject jsonRequest) throws JSONException {
        FieldDiagnosticLog.debug(logTag, methodName);

        final JSONArray jsonArray = new JSONArray();
        final String visitorId = VisitorIdHolder.getInstance().getVisitorId();
        final JSONObject jsonObject = new JSONObject();
        // If the visitor ID is null, JSONObject.put removes the key instead of storing it, leaving
        // an empty object in the array.
        jsonObject.put("id", visitorId);
        jsonArray.put(jsonObject);
        // JSONObject.put replaces any existing "firebase" value, so calling this twice leaves one
        // array, not two.
        jsonRequest.put("firebase", jsonArray);
    }

}
