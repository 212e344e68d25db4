/*
 * Acts on the result of an event log upload. handleResponse switches on the HTTP status: 200
 * deletes the uploaded file and asks the listener to send any further file, 5xx gateway and server
 * errors schedule a retry after the stored interval, and 206 triggers a diagnostic log upload.
 * After the switch, a 200 records the upload time in MeterStatus and the data store, while every
 * other code increments the failure counter, runs handleErrorResponse and reports to crash
 * analytics under a label chosen by status. The stopAllLogs and checkUnreg flags only appear in
 * the debug line.
 */
package app.core;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterStatus;
import app.util2.AppConfig;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.EventLogRequestListener;
import app.util2.FileUtility;
import app.util2.ParamStore;
import emm.db.DataStoreProvider;

import java.util.Objects;

public class EventLogResponseVisitor extends ResponseVisitor
{
    private final ErrorReporter configKeys;
    private final AppConfig sharedSettings;
    private final String resendLogLabel;
    private final String stopAllLogsLabel;
    /**
     * Passed as the command label to every analytics report made by logUploadError.
     */
    protected final String uploadCompleteSuffix;
    protected final String uploadFailedEvent;
    private final String handleCodePrefix;
    private final String separator;
    private final String checkUnregLabel;
    private final String reportCrashlyticsLabel;
    private final String reportCrashlyticsUrlLabel;
    private final String sendFdlLabel;
    /**
     * Fallback retry delay of five minutes: 5 * 60 * 1000 = 300000 ms.
     */
    private final long retryIntervalMillis;
    /**
     * Loaded once in the constructor, so a value stored later only applies to new visitors.
     */
    private long retryInterval;
    protected final CrashlyticsUtil analytics;
    private final EventLogRequestListener retryScheduler;
    private final ParamStore prefs;

    public EventLogResponseVisitor(Context context, EventLogRequestListener retryScheduler) {
        super("NMS:EventLogResponseVisitor", context);
        this.analytics = CrashlyticsUtil.getInstance();
        this.configKeys = ErrorReporter.getInstance();
        this.sharedSettings = AppConfig.getInstance();
        this.prefs = ParamStore.getInstance();
        this.uploadCompleteSuffix = "::uploadComplete";
        this.uploadFailedEvent = "EventLoggerUploadFailed";
        this.handleCodePrefix = "handleResponseCode(";
        this.separator = " - ";
        this.resendLogLabel = "\n resendLog = ";
        this.stopAllLogsLabel = "\n stopAllLogs = ";
        this.checkUnregLabel = "\n checkUnreg = ";
        this.reportCrashlyticsLabel = "\n reportCrashlytics = ";
        this.reportCrashlyticsUrlLabel = "\n reportCrashlyticsWithUrl = ";
        this.sendFdlLabel = "\n sendFdl = ";
        this.retryIntervalMillis = 5L*60*1000;
        this.retryScheduler = retryScheduler;
        Objects.requireNonNull(sharedSettings);
        this.retryInterval = prefs.getLongOrDefault(context, "eventlog_retry_interval", this.retryIntervalMillis);
    }

    @Override
    public void handleResponse(ResponseBase data, int code, int retryCount)
    {
        // A null response is ignored entirely: no retry, failure count or report.
        if (data != null)
        {
            boolean stopAllLogs = false;
            boolean checkUnreg = false;
            boolean sendFdl = false;

            // The same delay is used for every attempt; it is not scaled by retryCount.
            long initialDelay = this.retryInterval;
            // Handlers append the status and a retryCount label to this "Response " prefix,
            // followed by the code argument.
            StringBuilder debugMessage = new StringBuilder(this.responsePrefix);

            switch (data.getResponseCode())
            {
                case 200:
                    handleOkResponse(data, code, retryCount, data.getResponseCode(), debugMessage);
                    break;
                // These codes only set flags that are written to the debug log further down.
                case 403:
                case 409:
                    stopAllLogs = true;
                    checkUnreg = true;
                    break;
                // For example, a 503 with no stored interval calls retrySending(code, retryCount,
                // 300000). These codes still reach the failure branch below, so they are counted
                // and reported too.
                case 503:
                case 500:
                case 502:
                case 504:
                    debugMessage.append(data.getResponseCode()).append(" retryCount: ").append(code);

                    FieldDiagnosticLog.debug("NMS:EventLogResponseVisitor", debugMessage.toString());
                    this.retryScheduler.retrySending(code, retryCount, initialDelay);
                    break;
                // These codes and any unlisted status do nothing in the switch; the failure branch
                // below still counts and reports them.
                case 400:
                case 401:
                case 402:
                case 404:
                case 405:
                case 406:
                case 407:
                case 408:
                case 410:
                case 411:
                case 412:
                case 413:
                case 414:
                case 415:
                case 416:
                case 417:
                case 501:
                case 505:
                default:
                    break;
                // Although placed after default, this case is only reached for 206. Because 206 is
                // not 200, it is also counted as a failure below.
                case 206:
                    sendFdl = true;
                    break;
            }

            MeterStatus status = MeterStatus.getInstance();

            // The success test is repeated outside the switch so bookkeeping is kept apart from
            // per-code actions.
            if(data.getResponseCode() == 200)
            {
                // One timestamp is written to both stores so they hold the same upload time.
                long millis = System.currentTimeMillis();
                status.setTimeOfEventLogUpload(this.context, millis);

                DataStoreProvider ds = DataStoreProvider.getStore(this.context);
                ds.setEventLogUploadTime(millis);
            }

            else
            {
                // Runs for every non-200 status, including 206 and 5xx codes that have a retry
                // scheduled.
                status.incrementLogPostFailed(this.context);
                handleErrorResponse(data, code, retryCount, data.getResponseCode(), debugMessage);
                logUploadError(data.getResponseData(), data.getResponseCode());
            }

            FieldDiagnosticLog.debug("NMS:EventLogResponseVisitor", "handleResponseCode(" + data.getResponseCode() + this.separator + this.stopAllLogsLabel + stopAllLogs + this.checkUnregLabel + checkUnreg + this.sendFdlLabel + sendFdl);

            // The diagnostic log upload is requested only after the failure bookkeeping above has
            // run.
            if(sendFdl)
            {
                FieldDiagnosticLog.requestUpload(this.context, "log");
            }
        }
    }


    /**
     * For 5xx codes the builder already holds the status and label from the switch, so the logged
     * text contains them twice.
     */
    public void handleErrorResponse(ResponseBase data, int code, int retryCount, int responseCode, StringBuilder debugMessage) {
        debugMessage.append(responseCode).append(" retryCount: ").append(code);
        FieldDiagnosticLog.debug("NMS:EventLogResponseVisitor", debugMessage.toString());
        // Only 413 deletes the uploaded file; on other error codes the file stays on disk.
        if(responseCode == 413) {
            FileUtility.deleteFile(data.getFileName());
        }
    }

    /**
     * Deletes the acknowledged file, then asks the listener to carry on with any remaining file.
     */
    public void handleOkResponse(ResponseBase data, int code, int retryCount, int responseCode, StringBuilder debugMessage)
    {
        debugMessage.append(responseCode).append(" retryCount: ").append(code);
        FieldDiagnosticLog.debug("NMS:EventLogResponseVisitor", debugMessage.toString());
        FileUtility.deleteFile(data.getFileName());
        this.retryScheduler.sendFileIfPresent();
    }


    public void logUploadError(String responseText, int responseCode) {
        // && binds tighter than ||, so the range test forms one term. 400, 403 and 500 to 599 use
        // the Server label; 502 goes here and 413 goes to the Other label.
        if(responseCode == 400 || responseCode == 403 || responseCode >= 500 && responseCode < 600) {
            CrashlyticsUtil analytics = this.analytics;
            Context ctx = this.context;
            Objects.requireNonNull(configKeys);
            analytics.logResponseErrorWithDefault(ctx, "NMS:EventLogResponseVisitor", "TDCPPostLogFileErrorResponseServer", null, 0, uploadCompleteSuffix, responseText, responseCode, null);
        } else {
            // 401 gets its own Token label and returns before the generic Other report.
            if(responseCode == 401) {
                CrashlyticsUtil analytics = this.analytics;
                Context ctx = this.context;
                Objects.requireNonNull(configKeys);
                analytics.logResponseErrorWithDefault(ctx, "NMS:EventLogResponseVisitor", "TDCPPostLogFileErrorResponseToken", null, 0, uploadCompleteSuffix, responseText, responseCode, null);
                return;
            }

            CrashlyticsUtil analytics = this.analytics;
            Context ctx = this.context;
            Objects.requireNonNull(configKeys);
            analytics.logResponseErrorWithDefault(ctx, "NMS:EventLogResponseVisitor", "TDCPPostLogFileErrorResponseOther", null, 0, uploadCompleteSuffix, responseText, responseCode, null);
        }

    }
}
