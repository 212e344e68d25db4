package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Message;

import app.core.EventLogVisitorFactory;
import app.diagnostics.FieldDiagnosticLog;
import app.util2.EventLogRequestListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the work that needs the network while the device is offline: one engine message per
 * command type and a pending event-log upload. When the default network comes back, the messages
 * go back to their handlers and the upload starts.
 */
public class ConnectionTracker {
    private static final ConnectionTracker INSTANCE = new ConnectionTracker();
    private final String TAG = "NMS:ConnectionTracker";

    private final Map<String, Message> parkedMessages = new LinkedHashMap<>();
    private boolean uploadRequired = false;
    private Context context;
    private String key;
    private ConnectivityManager.NetworkCallback networkCallback;

    public static ConnectionTracker getInstance() {
        return INSTANCE;
    }

    /**
     * A later message of the same type replaces the parked one.
     */
    public synchronized void setMessageForType(Message message, String type) {
        FieldDiagnosticLog.debug(TAG, "setMessageForType: " + type);
        parkedMessages.put(type, message);
    }

    public synchronized void markUploadRequired(Context context, int sendId, int retryCount) {
        FieldDiagnosticLog.debug(TAG, "markUploadRequired: " + sendId + " " + retryCount);
        uploadRequired = true;
    }

    public synchronized void trackConnection(Context context, String key) {
        this.context = context.getApplicationContext();
        this.key = key;
        if (networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onNetworkAvailable();
            }
        };
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    public synchronized void stopTracking(Context context) {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    void onNetworkAvailable() {
        List<Message> messages;
        boolean upload;
        synchronized (this) {
            messages = new ArrayList<>(parkedMessages.values());
            parkedMessages.clear();
            upload = uploadRequired;
            uploadRequired = false;
        }
        FieldDiagnosticLog.debug(TAG, "onNetworkAvailable - parked messages: " + messages.size() + ", upload: " + upload);
        for (Message message : messages) {
            message.sendToTarget();
        }
        if (upload) {
            new EventLogRequestListener(context, key, new EventLogVisitorFactory()).sendFileIfPresent();
        }
    }
}
