package app.tellebex;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ParamStore;

import java.util.List;

import org.json.JSONObject;

/**
 * Acks the server did not take, kept in the params until they can be sent again. An entry's text
 * is its ack id.
 */
public class AckQueue {
    private static final AckQueue INSTANCE = new AckQueue();
    private final String TAG = "NMS:AckQueue";
    private final String queueKey = "ack_queue";
    private final ParamStore preferences = ParamStore.getInstance();

    public static AckQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void addAck(Context context, JSONObject ack) {
        List acks = preferences.getStringList(context, queueKey);
        acks.add(ack.toString());
        FieldDiagnosticLog.debug(TAG, "addAck - queued: " + acks.size());
        preferences.setStringList(context, queueKey, acks);
    }

    public synchronized void removeAck(Context context, String ackId) {
        List acks = preferences.getStringList(context, queueKey);
        if (acks.remove(ackId)) {
            preferences.setStringList(context, queueKey, acks);
        }
    }

    /**
     * The queued acks as their ack ids.
     */
    public synchronized List<String> getAcks(Context context) {
        return preferences.getStringList(context, queueKey);
    }
}
