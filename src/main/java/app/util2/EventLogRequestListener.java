/*
 * Uploads pending log files and, as their HeartbeatCallback, reacts to the outcome of each upload.
 * sendFileIfPresent starts a PostLogFileTask for the first Chimera file or else for legacy logs,
 * but only when the meter is registered and uploads are not stopped. Failures with a retry count
 * under 4 start another attempt at once, later ones end in onRequestComplete, and responses are
 * routed by status code. Begin, end and completion events are passed on to a TokenRequestListener
 * built in the constructor.
 */
package app.util2;

import android.content.Context;

import java.util.Objects;

import app.core.EventLogVisitorFactory;
import app.core.HeartbeatCallback;
import app.core.PostLogFileTask;
import app.core.ResponseBase;
import app.core.ResponseVisitor;
import app.core.SendTaskBase;
import app.core.ThreadPoolConnector;
import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;
import meter.MeterCollectorFactory;

public class EventLogRequestListener implements HeartbeatCallback {
    private final Context context;
    public final String invalidTokenMessage;
    private final String logTag;
    private final AppConfig2 networkManager;
    private final ParamStore preferences;
    public final String requestCompletedMessage;
    private final String requestErrorMessage;
    private final String requestStartedMessage;
    private final TokenUtil settings;
    private final Separators session;
    private final TokenRequestListener sendQueue;
    private final String noFilesMessage;
    private final String retrySendingMessage;
    private final String sendFileMessage;
    private final ThreadPoolConnector sender;
    public final String retriesExpiredMessage;
    public final String expiredTokenMessage;
    private final NetworkHolder configManager;
    private final FileUtility deviceStatus;
    /**
     * Request code given to every PostLogFileTask built here. Only results carrying it record
     * meter errors or reach the retry scheduler.
     */
    private final int logRequestCode;

    public EventLogRequestListener(Context context, String tag, EventLogVisitorFactory visitorFactory) {
        super();
        this.logTag = "NMS:EventLogRequestListener";
        this.networkManager = AppConfig2.getInstance();
        this.session = Separators.getInstance();
        this.settings = TokenUtil.getInstance();
        this.preferences = ParamStore.getInstance();
        this.configManager = NetworkHolder.getInstance();
        this.deviceStatus = FileUtility.getInstance();
        this.sender = ThreadPoolConnector.getInstance();
        this.noFilesMessage = "no files to send at present";
        this.retriesExpiredMessage = "onRetriesExpired";
        this.invalidTokenMessage = "onInvalidToken";
        this.expiredTokenMessage = "onExpiredToken";
        this.requestStartedMessage = "onRequestStarted count: ";
        this.requestErrorMessage = "onRequestError count: ";
        this.requestCompletedMessage = "onRequestCompleted: ";
        this.retrySendingMessage = "retrySending";
        this.sendFileMessage = "sendFileIfPresent";
        this.logRequestCode = 1001;
        this.context = context;
        // The visitor receives this listener, so the responses it handles can call back here.
        // sendQueue is assigned last, after every other field is set.
        this.sendQueue = new TokenRequestListener(context, visitorFactory.createVisitor(context, this), tag);
    }

    @Override
    public void onRequestComplete(String reason, int count) {
        FieldDiagnosticLog.debug("NMS:EventLogRequestListener", "onRetriesExpired");
        this.sendQueue.onRequestComplete(reason, count);
    }

    @Override
    public void onBegin() {
        FieldDiagnosticLog.debug("NMS:EventLogRequestListener", "onInvalidToken");
        this.sendQueue.onBegin();
    }

    /**
     * A retryCount of 3 starts another attempt; 4 or more ends the cycle by passing ex.toString()
     * to onRequestComplete.
     */
    @Override
    public void onFailure(Exception ex, int requestCode, int retryCount) {
        FieldDiagnosticLog.errorWithCause("NMS:EventLogRequestListener", "onRequestError count: ", ex);
        if(requestCode == this.logRequestCode) {
            // Errors for other request codes are still retried but are not recorded to the meter
            // collector.
            MeterCollectorFactory.getCollector(this.context).recordError(ex.getMessage());
        }

        Objects.requireNonNull(this.settings);
        if(retryCount < 4) {
            Objects.requireNonNull(this.settings);
            this.retry(retryCount, 4);
        }
        else {
            this.onRequestComplete(ex.toString(), retryCount);
        }
    }

    @Override
    public void onEnd() {
        FieldDiagnosticLog.debug("NMS:EventLogRequestListener", "onExpiredToken");
        this.sendQueue.onEnd();
    }

    /**
     * 401 triggers onBegin and 403 triggers onEnd, whatever the request code. Other responses
     * reach the retry scheduler, with a limit of 4, only for log uploads.
     */
    @Override
    public void onResponse(ResponseBase response, int requestCode, int retryCount) {
        Objects.requireNonNull(this.session);
        FieldDiagnosticLog.debug("NMS:EventLogRequestListener", this.requestCompletedMessage + retryCount + "," + response.toString());
        if(response.getResponseCode() == 401) {
            this.onBegin();
        }
        else if(response.getResponseCode() == 403) {
            this.onEnd();
        }
        else if(requestCode == this.logRequestCode) {
            ResponseVisitor retryScheduler = this.sendQueue.getRetryScheduler();
            Objects.requireNonNull(this.settings);
            retryScheduler.handleResponse(response, retryCount, 4);
        }
    }

    public void logNoFilesToSend() {
        FieldDiagnosticLog.debug("NMS:EventLogRequestListener", "no files to send at present");
    }

    public void retry(int retryCount, int maxRetryCount) {
        this.retrySending(retryCount, maxRetryCount, 0);
    }

    /**
     * Picks the file the same way as sendFileIfPresent and schedules the task after delay; retry
     * passes 0. The retry counts are handed to the task unchanged. Unlike sendFileIfPresent, it
     * does not check the registration or stop flags.
     */
    public void retrySending(int retryCount, int maxRetryCount, long delay) {
        FieldDiagnosticLog.debug("NMS:EventLogRequestListener", "retrySending");
        String link = LinkUtils.getInstance().selectLinkForCurrentLocale(this.context, "server_post_log_links", true);
        SendTaskBase postTask;
        if(this.deviceStatus.getFirstChimeraFile(this.context) != null) {
            Context context = this.context;
            Objects.requireNonNull(this.networkManager);
            // The Chimera-file task gets an empty third argument, and the legacy one gets
            // LegacyLogFile.
            postTask = new PostLogFileTask(context, link, "", this.logRequestCode, retryCount, maxRetryCount);
        }
        else if(this.deviceStatus.hasLegacyLogs(this.context)) {
            Context context = this.context;
            Objects.requireNonNull(this.settings);
            Objects.requireNonNull(this.settings);
            postTask = new PostLogFileTask(context, link, "LegacyLogFile", this.logRequestCode, retryCount, maxRetryCount);
        }
        else {
            this.logNoFilesToSend();
            return;
        }

        postTask.setListener(this);
        this.sender.scheduleRunnable(postTask.retryRunnable, delay);
    }

    /**
     * Both settings default to false, so nothing is sent until meter_was_registered is stored as
     * true. A stored stop_uploads of true blocks sending.
     */
    public void sendFileIfPresent() {
        if(this.preferences.getBooleanOrDefault(this.context, "meter_was_registered", false) && !this.preferences.getBooleanOrDefault(this.context, "stop_uploads", false)) {
            FieldDiagnosticLog.debug("NMS:EventLogRequestListener", "sendFileIfPresent");
            String link = LinkUtils.getInstance().selectLinkForCurrentLocale(this.context, "server_post_log_links", true);
            SendTaskBase postTask;
            if(this.deviceStatus.getFirstChimeraFile(this.context) != null) {
                Context context = this.context;
                Objects.requireNonNull(this.networkManager);
                Objects.requireNonNull(this.settings);
                Objects.requireNonNull(this.settings);
                // Starts with retry count -1 and a limit of 4, whereas retrySending passes on the
                // counts it was given.
                postTask = new PostLogFileTask(context, link, "", this.logRequestCode, -1, 4);
            }
            else if(this.deviceStatus.hasLegacyLogs(this.context)) {
                Context context = this.context;
                Objects.requireNonNull(this.settings);
                Objects.requireNonNull(this.settings);
                postTask = new PostLogFileTask(context, link, "LegacyLogFile", this.logRequestCode, -1, 4);
            }
            else {
                this.logNoFilesToSend();
                return;
            }

            postTask.setListener(this);
            // Uses execute rather than scheduleRunnable, so the upload starts without a delay.
            this.sender.execute(postTask.retryRunnable);
        }
    }
}
