/*
 * Holds the state and retry loop shared by the send tasks: request URL, id, fileType parameter,
 * retry counters, the current HTTP connection, the last error and results, and the listeners.
 * retryRunnable drives each attempt. It advances retryCount and calls the subclass's execute while
 * the limit has not been reached and the network is connected, and notifies the listener once
 * retries expire. Listeners must be set before a run for its outcome to be reported. Subclasses
 * use the shared helper singletons for headers, stream reading and preferences, and call
 * saveLastSyncTime after a successful exchange.
 */
package app.core;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.ResourceIdGroup;
import app.network.ConnectionTracker;
import app.util2.AppConfig;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.StreamUtil;
import app.util2.TimeUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public abstract class SendTaskBase {
    protected final NetworkUtil connectivity;
    protected final ConnectionTracker sessionStore;
    protected final StreamUtil headerBuilder;
    protected final TimeUtils timeProvider;
    protected final AppConfig syncStatus;
    protected final ParamStore prefs;

    private final String tag;
    protected final String sendPostMessage = "sendPost: Sending POST Command to server: ";
    protected final String responseTag = "response: ";
    protected final String noListenerMessage = "RequestListener was null";
    protected final String retryExceededTag = "else retrycount>=";
    protected final String separator = "; ";
    protected final String urlTag = "url: ";
    protected final String syncTimeMessage = "Saving last sync time: ";

    final Context context;
    final int maxRetries;

    final String url;
    final int sendId;
    /**
     * Set by retryRunnable when offline and cleared when retries expire; it is not cleared before
     * execute runs.
     */
    Exception error;
    /**
     * -1 marks a first attempt that is not counted as a retry; see retryRunnable.
     */
    int retryCount;
    /**
     * Assigned and disconnected by the subclass on each attempt.
     */
    HttpURLConnection connection = null;

    ResponseBase postResult = null;
    AccessTokenResponse tokenResult = null;
    boolean internetConfirmed = false;

    final String fileType;
    HeartbeatCallback listener = null;
    AccessTokenCallback tokenListener = null;

    /**
     * Constructor for BaseTask, this will run every time a subclass is called.
     * NOTE: limitations are enforced by these values
     */
    public SendTaskBase(String tag, Context context, String url, String param, int id, int retryCount, int maxRetries) {
        this.connectivity = NetworkUtil.getInstance();
        this.sessionStore = ConnectionTracker.getInstance();
        this.headerBuilder = StreamUtil.getInstance();
        this.timeProvider = TimeUtils.getInstance();
        this.syncStatus = AppConfig.getInstance();
        this.prefs = ParamStore.getInstance();
        // For example, the upload task's tag becomes
        // "NMS:TdcpSendSdkPostWithFile:TdcpSendTempBase".
        this.tag = tag + ":TdcpSendTempBase";

        // A null or empty URL is only logged, and construction continues with it.
        if (url == null || url.isEmpty()) {
            FieldDiagnosticLog.error(this.tag, this.tag);
        }
        FieldDiagnosticLog.debug(this.tag, urlTag + url);

        this.context = context;
        this.sendId = id;
        this.url = url;
        this.fileType = param;
        this.retryCount = retryCount;
        this.maxRetries = maxRetries;
    }

    /**
     * Will set last sync time in preferences to be used most recent successful sync
     */
    protected void saveLastSyncTime() {
        // The formatted time and the epoch millis are written as two separate preferences
        // describing the most recent successful sync.
        String currentTime = timeProvider.formatCurrentDateTime();
        prefs.setStringValue(context, "last_sync_time", currentTime);
        prefs.setLongValue(context, "last_sync_time_as_long", System.currentTimeMillis());
        FieldDiagnosticLog.debug(tag, syncTimeMessage + currentTime);
    }

    /**
     * Executes retry task, increments retry counts and calls execute() if internet availability confirmed.
     * When the retry count reaches the configured maximum, the listener is notified that retries expired.
     */
    public final Runnable retryRunnable = new Runnable() {
        private final String endMessage = "end";
        private final String internetMessage = "run - Internet availability confirmed";

        @Override
        public void run() {
            try {
                // With maxRetries 3 and a start of -1, runs execute with counts 0, 1 and 2, and
                // the fourth run, at count 3, reports that retries expired; a start of 0 gives
                // only the attempts at 1 and 2.
                if (retryCount == -1) {
                    retryCount = 0;
                } else {
                    retryCount++;
                    FieldDiagnosticLog.debug(tag, "else mRetryCount++; " + retryCount);
                }

                if (retryCount < maxRetries) {
                    if (NetworkUtil.getInstance().isNetworkConnected(context)) {
                        FieldDiagnosticLog.debug(tag, internetMessage);
                        internetConfirmed = true;
                        execute();
                    } else {
                        // When offline the run only records an error built from a string resource;
                        // execute is not called and no listener is notified.
                        error = new Exception(context.getString(ResourceIdGroup.resourceIdFirst));
                    }
                } else {
                    FieldDiagnosticLog.debug(tag, retryExceededTag + maxRetries + separator + retryCount);
                    // Clearing error and postResult before onRequestComplete leaves no earlier
                    // outcome behind; the heartbeat listener takes precedence when both are set.
                    error = null;
                    postResult = null;

                    if (listener != null) {
                        listener.onRequestComplete("Retries expired", retryCount);
                    } else if (tokenListener != null) {
                        tokenListener.onRequestComplete("Retries expired", retryCount);
                    } else {
                        FieldDiagnosticLog.error(tag, noListenerMessage);
                    }
                }

                FieldDiagnosticLog.debug(tag, endMessage);
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
                if (tokenListener != null) {
                    tokenListener.onFailure(e, sendId, retryCount);
                }
            }
        }
    };

    public abstract void execute() throws IOException, JSONException;

    public void setListener(HeartbeatCallback listener) {
        // A null argument is ignored, so a listener once set cannot be cleared through this
        // method; setTokenListener follows the same rule.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public void setTokenListener(AccessTokenCallback tokenListener) {
        if (tokenListener != null) {
            this.tokenListener = tokenListener;
        }
    }
}
