package meter;

import android.content.Context;

import app.core.EventLogVisitorFactory;
import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterStatus;
import app.util2.ParamStore;
import app.util2.EventLogRequestListener;
import emm.db.DataStoreProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the meter's recorded events to the server: a send moves the rows of the data store into
 * an event log file under files/chimera and has the listener upload the pending files. Each
 * listener adds its data to every event log and heartbeat.
 */
public class MeterCollector {
    private final String TAG = "NMS:MeterCollector";
    final Context context;
    private final List<JsonCallback> listeners = new CopyOnWriteArrayList<>();

    MeterCollector(Context context) {
        this.context = context;
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void addListener(JsonCallback listener) {
        listeners.add(listener);
    }

    /**
     * Every caller sends type 1 with the flag off; the collector keeps one kind of event log. The
     * rows stay in the data store when the file could not be written; the files already waiting
     * are still sent.
     */
    public void send(int type, EventLogRequestListener listener, String packageName, boolean flag) throws JSONException {
        FieldDiagnosticLog.debug(TAG, "send - type: " + type + ", package: " + packageName + ", flag: " + flag);
        JSONObject log = new JSONObject();
        notifyListeners(log);
        try {
            DataStoreProvider.getStore(context).exportEntries(log, packageName);
        } catch (IOException e) {
            FieldDiagnosticLog.errorWithCause(TAG, "send", e);
        }
        listener.sendFileIfPresent();
    }

    /**
     * As send, with packageName as the key the pending files are uploaded under.
     */
    public void send(int type, String packageName) throws JSONException {
        send(type, new EventLogRequestListener(context, packageName, new EventLogVisitorFactory()), packageName, false);
    }

    public void addHeartbeatInfo(JSONObject heartbeat, boolean newDevice, String reason) throws JSONException {
        FieldDiagnosticLog.debug(TAG, "addHeartbeatInfo - newDevice: " + newDevice + ", reason: " + reason);
        notifyListeners(heartbeat);
    }

    /**
     * The web id the panelist enrolled with ("id") and when it was made ("event_time"), or null
     * while there is none.
     */
    public JSONObject getWebId() throws JSONException {
        ParamStore params = ParamStore.getInstance();
        String webId = params.getString(context, "web_id");
        if (webId == null || webId.isEmpty()) {
            return null;
        }
        return new JSONObject().put("id", webId).put("event_time", String.valueOf(params.getLong(context, "web_id_created")));
    }

    /**
     * An upload that failed: its message goes into the meter status the heartbeat reports.
     */
    public void recordError(String message) {
        MeterStatus.getInstance().appendErrorMessage(context, message, new StringBuilder());
    }

    /**
     * Drops what was collected and not sent yet: the recorded rows and the pending event logs.
     */
    public void clear(Context context) {
        FieldDiagnosticLog.debug(TAG, "clear");
        DataStoreProvider store = DataStoreProvider.getStore(context);
        store.close();
        context.deleteDatabase(store.getDatabaseName());
        File[] files = new File(context.getFilesDir(), "chimera").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void notifyListeners(JSONObject json) throws JSONException {
        for (JsonCallback listener : listeners) {
            listener.onJson(json);
        }
    }
}
