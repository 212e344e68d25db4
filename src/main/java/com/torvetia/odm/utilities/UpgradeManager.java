/*
 * Runs the upgrade state machine for one process: callers post success, failure or retry codes to
 * the public handler, and handleMessage reacts to each. Success resets stored upgrade state, saves
 * the app version, brings up the UI or the foreground service and schedules a delayed heartbeat
 * broadcast. Failures are sorted into unrecoverable, uncounted (-705) and counted retryable kinds,
 * with the retry count kept in ParamStore and a text history kept in the handler. setContext must
 * be called before messages arrive, since the work that touches the app needs the stored context.
 */
package com.torvetia.odm.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.diagnostics.FieldDiagnosticLog;
import app.login.EmailError;
import app.login.IntentActions;
import app.nms.MeterVersionUtil;
import app.nms.PanelistValidationUtil;
import app.util2.ServerErrorMessages;
import app.util2.AndroidConstants;
import app.util2.ApiEndpointNames;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import vpn.service.NamedThreadFactory;
import app.util2.ParamStore;
import app.util2.Separators;

import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.Notificator;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import java.util.Objects;

public class UpgradeManager {
    private final String upgradeTagSuffix = ":UpgradeHandler";
    private final UpgradeUtil retryStore = UpgradeUtil.getInstance();
    private final AndroidConstants serviceStarter = AndroidConstants.getInstance();
    private final ApiEndpointNames heartbeatHelper = ApiEndpointNames.getInstance();
    private final ServerErrorMessages errorCodes = ServerErrorMessages.getInstance();
    private final ForegroundServiceConstants serviceInfo = ForegroundServiceConstants.getInstance();
    private final IntentActions upgradeStateSender = IntentActions.getInstance();
    private final ParamStore prefs = ParamStore.getInstance();
    private final MeterVersionUtil appRegistrar = MeterVersionUtil.getInstance();
    private final AppActivityUtil mobileAppHelper = AppActivityUtil.getInstance();
    /**
     * Fixed wait used only for the uncounted -705 retry; counted retries take their wait from the
     * stored interval instead.
     */
    private final long retryDelayMillis = 10000L;
    private final String failureMessagePrefix = "Upgrade failed, response_code: ";
    private final String reasonSeparator = ", reason: ";
    private final String successMessage = "Upgrade successful ! - Upgrade Retry History:";
    private final String retryMessage = "Retrying upgrade... Retry count: ";
    private final String retryLimitMessage = "Upgrade retry limit exceeded! Upgrade failed. - Upgrade Retry History:";
    private final String unrecoverableMessage = "Upgrade failed due to unrecoverable error! - Upgrade Retry History:";
    /**
     * Built in the constructor as the process name plus ":UpgradeHandler", so each process logs
     * under its own tag.
     */
    private final String logTag;
    public final Handler handler;
    /**
     * Stays null until setContext is called; several handler paths check it and skip their work
     * when it is null.
     */
    private Context context;


    public UpgradeManager(String process) {
        logTag = process + upgradeTagSuffix;
        context = null;
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // the manager must be created on a thread that has one, and all messages are handled
        // there.
        handler = new Handler() {
            // Reasons from successive failures, each followed by a comma, such as
            // "timeout,timeout,"; it is logged and then cleared on success, on an unrecoverable
            // error, on -705 and when the retry limit is hit.
            private final StringBuilder history = new StringBuilder();

            @Override public void handleMessage(Message msg) {
                try {
                    // msg.what carries the EmailError code; arg1 and obj are read only in the
                    // failure branch.
                    EmailError state = EmailError.fromCode(msg.what);

                    FieldDiagnosticLog.debug(logTag, "handleMessage: " + state);
                    switch (state) {
                        case UPGRADE_SUCCESS:
                            String upgradeSuccess = successMessage + history.toString();
                            FieldDiagnosticLog.debug(logTag, upgradeSuccess);
                            history.delete(0, history.length());

                            // With a context, success does its full work and breaks; the
                            // fall-through case is covered below.
                            if (context != null) {
                                retryStore.resetUpgradeState(context);
                                String packageName = "com.torvetia.odm";
                                appRegistrar.saveVersion(context, packageName);
                                // A visible activity gets the main UI; otherwise the service
                                // starts only once the panelist passes the readiness check, and
                                // the user is notified when it does not.
                                boolean hasForegroundActivities = NielsenMobileApp.getInstance().hasForegroundActivities();
                                if (hasForegroundActivities) {
                                    mobileAppHelper.showMainUi(context);
                                } else {
                                    boolean isReady = PanelistValidationUtil.getInstance().isReadyToStartService(context, logTag);
                                    if (isReady) {
                                        FieldDiagnosticLog.debug(logTag, "startService" +
                                                " - name: " + "com.torvetia.odm.metersdkapplication" +
                                                ".MainForegroundService");
                                        serviceStarter.startService(context, new Intent(context, MainForegroundService.class));
                                    } else {
                                        Notificator.getInstance(context).handleNotReady();
                                    }
                                }

                                // The 90-second wait runs on its own thread so the handler thread
                                // is not blocked; the heartbeat broadcast uses the context
                                // captured here.
                                Runnable HeartbeatThreadRunnable = new Runnable() {
                                    public void run() {
                                        try {
                                            long sleepTime = 90000L;
                                            Thread.sleep(sleepTime);
                                            FieldDiagnosticLog.debug(logTag, "heartbeat");
                                            Intent intent = new Intent();
                                            intent.setAction("heartbeat");
                                            context.sendBroadcast(intent);
                                        } catch (Exception e) {
                                            ErrorReporter errorReporter = ErrorReporter.getInstance();
                                            Objects.requireNonNull(errorReporter);
                                            FieldDiagnosticLog.error(logTag, "Exception", e);
                                        }
                                    }
                                };
                                NamedThreadFactory threadStarter = NamedThreadFactory.getInstance();
                                Thread thread = threadStarter.
                                        newThread(HeartbeatThreadRunnable, logTag);
                                thread.start();
                                break;
                            }
                            // Without a context, a success message falls through to the failure handling.
                        case UPGRADE_FAILED:
                            int response = msg.arg1;
                            // The failure reason is expected as a String in obj; any other type
                            // makes the cast throw, and the catch at the bottom logs it.
                            String reason = (String) msg.obj;
                            String upgradeFailed = failureMessagePrefix
                                    + response + reasonSeparator + reason;
                            FieldDiagnosticLog.debug(logTag, upgradeFailed);
                            history.append(reason);
                            Separators separators = Separators.getInstance();
                            Objects.requireNonNull(separators);
                            String comma = ",";
                            history.append(comma);

                            Objects.requireNonNull(errorCodes);
                            // Only -705 and the HTTP codes 417, 500, 502, 503 and 504 are retried.
                            // For example, 404 ends the upgrade here, while 503 goes on to a
                            // counted retry.
                            if (response != -705) {
                                Objects.requireNonNull(errorCodes);
                                if (response != 417 &&
                                    response != 500 &&
                                    response != 502 &&
                                    response != 503 &&
                                    response != 504) {
                                    String unrecoverable = unrecoverableMessage + history.toString();
                                    FieldDiagnosticLog.debug(logTag, unrecoverable);
                                    notifyUpgradeFailed();
                                    history.delete(0, history.length());
                                    break;
                                }
                            }

                            // Read before the -705 test although only the counted path uses it;
                            // the -705 path overwrites it with zero.
                            int retryCount = prefs.getIntOrDefault(context, "retry_count", 0);
                            Objects.requireNonNull(errorCodes);
                            // -705 retries without counting. It zeroes retry_count and the
                            // history, so a later counted failure starts again from one.
                            if (response == -705) {
                                history.delete(0, history.length());
                                prefs.setIntInRange(context, "retry_count",
                                        0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                                Intent stateIntent = new Intent("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
                                // The state extra is an integer that receivers of the update
                                // action interpret; the -705 path and the counted path send
                                // different values.
                                stateIntent.putExtra("state", 2131951984);
                                context.sendBroadcast(stateIntent);
                                Message message = Message.obtain(this, EmailError.UPGRADE_RETRY.getCode());
                                sendMessageDelayed(message, retryDelayMillis);
                                break;
                            }

                            // Worked example with the defaults: stored 0 gives retryCount 1,
                            // stores 1 and waits 2 min; the next failure gives 2 and waits 3 min.
                            retryCount += 1;
                            prefs.setIntInRange(context, "retry_count", retryCount,
                                    Integer.MIN_VALUE, Integer.MAX_VALUE);
                            Intent stateIntent = new Intent("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
                            stateIntent.putExtra("state", 2131952106);
                            context.sendBroadcast(stateIntent);

                            int maxRetryDefault = 12;
                            // The limit comes from the stored "upgrade_retry_max", falling back to
                            // 12, so it can be changed without a code change.
                            int maxRetries = prefs.getIntOrDefault(context, "upgrade_retry_max",
                                    maxRetryDefault);
                            // With a maximum of 12, twelve retries run (waiting 2 to 13 min),
                            // and the thirteenth failure ends the upgrade.
                            if (retryCount <= maxRetries) {
                                Message message = Message.obtain(this, EmailError.UPGRADE_RETRY.getCode());
                                // The interval is read again on each failure, so a new stored
                                // value takes effect on the next retry.
                                long delay = ParamStore.getInstance().
                                        getLongOrDefault(context, "upgrade_retry_interval", 60000L)
                                        * (retryCount + 1);
                                sendMessageDelayed(message, delay);
                                FieldDiagnosticLog.debug(logTag, retryMessage + retryCount);
                            } else {
                                String retryLimit = retryLimitMessage + history.toString();
                                FieldDiagnosticLog.debug(logTag, retryLimit);
                                notifyUpgradeFailed();
                                history.delete(0, history.length());
                            }
                            break;
                        case UPGRADE_RETRY:
                            // The retry attempt is handed to UpgradeUtil with this same handler.
                            // The retry count and history kept here carry over to the attempt's
                            // result.
                            retryStore.handleRetry(context, this);
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from the branches above is logged through the Crashlytics
                    // helper and the message is dropped; the history and stored count stay as they
                    // were.
                    CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
                    ErrorReporter errorReporter = ErrorReporter.getInstance();
                    Objects.requireNonNull(errorReporter);
                    crashlyticsUtil.logError(logTag, "Exception", e);
                }
            }
        };
    }

    /**
     * Must run before messages arrive. Without it, success does none of its work and falls through
     * to the failure branch.
     */
    public void setContext(Context contextToSet) {
        context = contextToSet;
    }

    /**
     * Ends an upgrade that will not be retried. It clears the stored panelist ID and EULA data,
     * zeroes the retry counter, asks the user to act and shows the main UI when an activity is in
     * the foreground.
     */
    private void notifyUpgradeFailed() {
        if (context != null) {
            retryStore.clearPanelistIdAndEulaData(context);
        }
        // The counter reset sits outside the context checks, so the next upgrade counts its
        // retries from zero.
        prefs.setIntInRange(context, "retry_count", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (context != null) {
            Notificator notificator = Notificator.getInstance(context);
            notificator.notifyActionNeeded();
            boolean hasForegroundActivities = NielsenMobileApp.getInstance().hasForegroundActivities();
            if (hasForegroundActivities) {
                mobileAppHelper.showMainUi(context);
            }
        }
    }
}
