package notification2;

import app.diagnostics.FieldDiagnosticLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push notification the app keeps for its notification list: when it came (epoch ms as text),
 * its text and whether the panelist has read it.
 */
public class PushNotification {
    private static final String TAG = "NMS:PushNotification";
    private final String timestamp;
    private final String text;
    private boolean read;

    public PushNotification(String timestamp, String text, boolean read) {
        this.timestamp = timestamp;
        this.text = text;
        this.read = read;
    }

    /**
     * Returns null when the text is not a notification's JSON.
     */
    public static PushNotification fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new PushNotification(object.getString("timestamp"), object.getString("text"), object.optBoolean("read", false));
        } catch (JSONException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "fromJson", e);
            return null;
        }
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("timestamp", timestamp);
            object.put("text", text);
            object.put("read", read);
        } catch (JSONException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "toJson", e);
        }
        return object;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    public boolean isRead() {
        return read;
    }

    public void markRead() {
        read = true;
    }
}
