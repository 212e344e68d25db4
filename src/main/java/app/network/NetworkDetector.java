/*
 * Watches connectivity-change broadcasts and turns them into connect and disconnect callbacks that
 * run on the main thread. start registers a ConnectivityReceiver, which keeps one connected flag
 * per NetworkType. For each type it clears it posts message 127, and for a newly active type it
 * posts 126, to a MessageHandler on the main looper. The handler calls the disconnect or connect
 * listener; after a connect it queues message 125, delayed by delayMillis, which a later
 * disconnect or stop removes. Set the listeners before start, because a connect message handled
 * with no connect listener is dropped; stop unregisters the receiver and resets the flags.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.NetworkUtil;
import network.monitor.NetworkTracker;

import java.util.Objects;

public class NetworkDetector {

    private final String tag = "NMS:NetworkDetector";
    private final AndroidConstants settings = AndroidConstants.getInstance();

    /**
     * Both listeners are read on the main thread when messages are handled, not when the broadcast
     * arrives, so a listener set between the two still gets the event.
     */
    private ConnectListener connectListener;
    private DisconnectListener disconnectListener;

    private final BroadcastReceiver receiver;

    /**
     * Holds the last context given to start or stop, and connect callbacks receive this context.
     */
    private Context context;
    private final Handler handler;

    // true while the receiver is registered
    private boolean connected;
    /**
     * Delay for the follow-up message 125 after each connect; it is 0 from the constructor, which
     * queues the follow-up for immediate delivery.
     */
    private long delayMillis;

    public enum NetworkType {
        WiFi,
        CELL_3G
    }

    public interface NetworkToken {

    }

    public interface ConnectListener {
        void onConnect(Context context, NetworkType type);
    }

    public interface DisconnectListener {
        void onDisonnect(NetworkType type);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Indexed by NetworkType ordinal. Because onNetworkConnected clears every flag before
         * setting one, at most one entry is true after it runs.
         */
        private boolean[] connectedStates = new boolean[NetworkType.values().length];

        private NetworkType toNetworkType(NetworkInfo networkInfo) {
            // The mapping can return null for a type NetworkUtil does not recognise, and the
            // caller then ignores the broadcast.
            return NetworkUtil.getInstance().getNetworkType(networkInfo.getType());
        }

        private void onNetworkConnected(NetworkInfo networkInfo) {
            NetworkType currentNetworkType = toNetworkType(networkInfo);
            if(currentNetworkType == null)
                return;
            int ordinal = currentNetworkType.ordinal();

            // A repeated broadcast for a type already marked connected only logs and sends no
            // message.
            if (!connectedStates[ordinal]) {
                // Earlier types are cleared first, so their 127 messages sit ahead of the new 126
                // in the handler queue. Example: WiFi is true and CELL_3G becomes active, giving
                // 127 WiFi and then 126 CELL_3G.
                notifyAllDisconnected();

                connectedStates[ordinal] = true;

                Message msg = handler.obtainMessage(126, currentNetworkType);
                handler.sendMessage(msg);

            } else {
                FieldDiagnosticLog.debug(tag, "receiver: " + currentNetworkType + " has been already connected");
            }
        }

        private void notifyAllDisconnected() {
            for (int i = 0; i < connectedStates.length; i++) {
                if (connectedStates[i]) {
                    connectedStates[i] = false;

                    NetworkType networkType = NetworkType.values()[i];
                    Message msg = handler.obtainMessage(127, networkType);
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network means nothing is connected, so every flagged type is
                // reported disconnected.
                NetworkInfo ni = cm.getActiveNetworkInfo();

                if (ni != null) {
                    onNetworkConnected(ni);
                } else {
                    notifyAllDisconnected();

                    // Logs an error with a fresh Exception, for its stack trace, when no network
                    // is active but the tracker still reports networks.
                    if(NetworkTracker.getInstance().hasNetworks()){
                        Objects.requireNonNull(ErrorReporter.getInstance());
                        FieldDiagnosticLog.errorWithCause(tag, "Exception", new Exception());
                    }
                }
            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
            }
        }
    }

    /**
     * Bound to the main looper, so listener callbacks run on the main thread.
     */
    private class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 126: {
                        // The follow-up 125 is scheduled only when a connect listener exists.
                        if (connectListener != null) {
                            NetworkType networkType = (NetworkType) msg.obj;
                            Objects.requireNonNull(settings);
                            FieldDiagnosticLog.debug( "NMS:NetworkStatusHandler", "handleMessage: " + networkType.name() + " is connected");
                            connectListener.onConnect(context, networkType);

                            Message message = obtainMessage(125, networkType);
                            sendMessageDelayed(message, delayMillis);
                        }
                        break;
                    }
                    case 127: {
                        NetworkType networkType = (NetworkType) msg.obj;
                        // Cancels any pending follow-up from the previous connect before the
                        // disconnect listener runs.
                        removeMessages(125);
                        if (disconnectListener != null) {
                            disconnectListener.onDisonnect(networkType);
                        }

                        break;
                    }
                    case 125: {
                        // follow-up scheduled after a connect; nothing to do
                        break;
                    }
                }
            } catch (Exception e) {
                // Exceptions thrown by listeners are logged here, so they do not propagate into
                // the main looper.
                CrashlyticsUtil crashlytics = CrashlyticsUtil.getInstance();
                Objects.requireNonNull(ErrorReporter.getInstance());
                crashlytics.logError(
                        "NMS:NetworkStatusHandler",
                        "Exception",
                        e
                );
            }
        }
    }

    /**
     * Nothing is registered here; no broadcast is received until start is called.
     */
    public NetworkDetector() {
        this.handler = new MessageHandler();
        this.receiver = new ConnectivityReceiver();

        this.connected = false;

        this.delayMillis = 0;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    public void start(Context context) {
        this.context = context;
        // Context.RECEIVER_EXPORTED exists only from API 33 (TIRAMISU), so older releases use the
        // overload without flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        // Set only after registration succeeds; stop checks it to decide whether to unregister.
        this.connected = true;
    }

    public void stop(Context context) {
        this.context = context;
        if (this.connected) {
            try {
                context.unregisterReceiver(this.receiver);
            } catch (Exception e) {
                FieldDiagnosticLog.warn(tag, "stop: try to unregister BroadcastReceiver that was not registered");
                Objects.requireNonNull(ErrorReporter.getInstance());
                FieldDiagnosticLog.errorWithCause( tag, "Exception", e);
            } finally {
                // Cleared even if unregistering throws, so a second stop does nothing.
                connected = false;
            }

            // Resetting the flags means that after a restart the first broadcast for any type
            // counts as a new connect. For example, WiFi that was connected before stop produces
            // 126 again.
            handler.removeMessages(125);
            ((ConnectivityReceiver) receiver).connectedStates = new boolean[NetworkType.values().length];
        }
    }

}
