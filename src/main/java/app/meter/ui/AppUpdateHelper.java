/*
 * Decides when to ask the Play in-app update service whether a newer version exists, and acts on
 * the answer. The Activity path, checkForUpdate, passes two gates. The first is the build and
 * disable gate. The second is an elapsed-time throttle kept in ParamStore. On UPDATE_AVAILABLE it
 * starts an immediate or flexible update flow with request code 99, and the outcome comes back
 * through onActivityResult. The background path, checkForUpdateInBackground, clears the stored
 * attempt time and skips the throttle. On UPDATE_AVAILABLE it only brings up the main meter
 * activity. Each public entry point catches exceptions and reports them through CrashlyticsUtil
 * rather than throwing.
 */
package app.meter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.utilities.BuildTypeUtil;

import app.diagnostics.FieldDiagnosticLog;

import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.CrashlyticsUtil;
import app.util2.ParamStore;

public class AppUpdateHelper {
    /**
     * Single shared instance, so both check paths reuse the same listener fields and ParamStore
     * keys.
     */
    private static final AppUpdateHelper instance = new AppUpdateHelper();
    private final ParamStore preferences = ParamStore.getInstance();
    private final AppConfig debugLog = AppConfig.getInstance();
    private final BuildTypeUtil deviceSupport = BuildTypeUtil.getInstance();

    /**
     * Request code passed to startUpdateFlowForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private final int updateRequestCode = 99;
    private final String disableKey = "disable_in_app_update";
    /**
     * Throttle window in milliseconds of elapsed realtime, compared with the difference worked out
     * in shouldCheckByInterval.
     */
    private final String cancelIntervalKey = "in_app_update_cancel_interval";
    /**
     * Holds the SystemClock.elapsedRealtime() value of the last allowed check; that clock restarts
     * at boot, which shouldCheckByInterval allows for.
     */
    private final String lastAttemptKey = "in_app_update_last_attempt_since_boot";
    private final String logTag = "NMS:InAppUpdateUtil";
    private final String failedMessage = "In App Update Failed";
    private final String notAllowedMessage = "In App Update Available but not type allowed";
    private final String resultLogPrefix = "onComplete - AppUpdateInfo->result: ";
    private final String successTag = "onSuccess";
    private final String failureTag = "onFailure";

    /**
     * Shared by both paths; success only logs, because the real handling is in the complete
     * listener, which also runs for successful tasks.
     */
    private final OnSuccessListener<? super AppUpdateInfo> successListener = appUpdateInfo -> handleSuccess(appUpdateInfo);
    private final OnFailureListener failureListener = e -> handleFailure(e);

    public static AppUpdateHelper getInstance() {
        return instance;
    }

    /**
     * @return true if ready to check for new update
     */
    private boolean shouldCheckByInterval(Context context) {
        // Read once so the same timestamp is both compared and, when the check is allowed, saved.
        long currentElapsedTime = SystemClock.elapsedRealtime();
        long interval = preferences.getLong(context, cancelIntervalKey);
        FieldDiagnosticLog.debug(logTag, cancelIntervalKey + interval);

        // Long.MIN_VALUE is treated as nothing stored; with no interval the throttle is off, and
        // every call proceeds and records the time.
        if (interval != Long.MIN_VALUE) {
            long lastAttempt = preferences.getLong(context, lastAttemptKey);
            FieldDiagnosticLog.debug(logTag, lastAttemptKey + lastAttempt);
            // Skipping the subtraction when no attempt is stored also avoids the overflow from
            // subtracting Long.MIN_VALUE.
            if (lastAttempt != Long.MIN_VALUE) {
                // Elapsed time since the device booted, including deep sleep time
                long elapsedTime = currentElapsedTime - lastAttempt;
                FieldDiagnosticLog.debug(logTag, " elapsedTime: " + elapsedTime);

                // A negative difference means the clock restarted after a reboot, so the check is
                // allowed. Example: interval 3600000, last attempt 1000000 and now 2500000 give
                // 1500000, which is inside the window, so the result is false and nothing is
                // written. Now 4700000 gives 3700000, so the check proceeds.
                if (elapsedTime >= 0 && elapsedTime < interval) {
                    return false;
                }
            }
        }

        // Written only when the check is allowed, so throttled calls do not push the window
        // forward.
        preferences.setLongValue(context, lastAttemptKey, currentElapsedTime);
        return true;
    }

    /**
     * @return true if the build supports in-app updates and the feature is not disabled
     */
    private boolean isUpdateEnabled(Context context){
        // Builds other than UAT or production never check, whatever the stored flag says.
        if (!deviceSupport.isUatOrProdBuild()) {
            return false;
        }
        boolean defaultValue = true;
        // With a default of true, an absent flag counts as disabled; checks run only once false
        // has been stored under this key.
        boolean isDisabled = preferences.getBooleanOrDefault(context, disableKey, defaultValue);
        if (isDisabled) {
            FieldDiagnosticLog.debug(logTag, "disabled");
            return false;
        }
        return true;
    }

    private void onCompleteWithContext(Context context, Task<AppUpdateInfo> task) {
        String logDetails = getInstance().logTag + ":Context:OnCompleteListener";

        try {
            // getResult throws when the task failed, so a failed query lands in the catch below as
            // well as in the failure listener.
            AppUpdateInfo result = task.getResult();
            FieldDiagnosticLog.debug(logDetails, resultLogPrefix + result.updateAvailability());
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                Intent intent = new Intent(context, NielsenMobileMeterActivity.class);
                // NEW_TASK is needed because the context need not be an Activity; CLEAR_TOP brings
                // back an existing instance in the task instead of stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AndroidConstants.getInstance().startActivitySafely(context, intent);
            }
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(logDetails, "Exception", e);
        }
    }

    private void handleSuccess(AppUpdateInfo appUpdateInfo) {
        try {
            FieldDiagnosticLog.debug(logTag, successTag);
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(logTag, "Exception", e);
        }
    }

    private void handleFailure(Exception e) {
        try {
            CrashlyticsUtil.getInstance().logError(logTag, failureTag, e);
        } catch (Exception exception) {
            CrashlyticsUtil.getInstance().logError(logTag, "Exception", exception);
        }
    }

    private void onCompleteWithActivity(Activity activity, Task<AppUpdateInfo> task) {
        String logDetails = getInstance().logTag + ":Activity:OnCompleteListener";

        try {
            AppUpdateInfo result = task.getResult();
            FieldDiagnosticLog.debug(logDetails, resultLogPrefix + result.updateAvailability());
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                startUpdateFlow(activity, result);
            }
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(logDetails, "Exception", e);
        }
    }

    private void startUpdateFlow(Activity activity, AppUpdateInfo result) {
        try {
            // A new manager is created here, but the AppUpdateInfo from the earlier query is what
            // the flow is launched with.
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
            // IMMEDIATE is preferred, and FLEXIBLE is used only when immediate is not allowed. If
            // neither is allowed, the case is logged with a fresh exception so it carries a stack
            // trace.
            if (result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // The result goes to the activity's onActivityResult with updateRequestCode, and
                // the activity has to pass it to onActivityResult here.
                appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.IMMEDIATE, activity, updateRequestCode);
            } else if (result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE, activity, updateRequestCode);
            } else {
                CrashlyticsUtil.getInstance().logError(logTag, notAllowedMessage, new Exception());
            }
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(logTag, "Exception", e);
        }
    }

    public void checkForUpdateInBackground(Context context) {
        try {
            // Clearing the stored attempt makes the next checkForUpdate ignore the throttle
            // window. It runs before the enabled check, so it happens even when updates are
            // disabled.
            preferences.setLongValue(context, lastAttemptKey, Long.MIN_VALUE);
            if (!isUpdateEnabled(context)) {
                return;
            }
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            // The complete listener does the real work; the failure and success listeners only
            // log.
            appUpdateInfoTask.addOnCompleteListener(result -> onCompleteWithContext(context, result));
            appUpdateInfoTask.addOnFailureListener(failureListener);
            appUpdateInfoTask.addOnSuccessListener(successListener);
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(logTag, "Exception", e);
        }
    }

    public void checkForUpdate(Activity activity) {
        try {
            if (!isUpdateEnabled(activity)) {
                return;
            }
            // The throttle runs after the enabled gate, so disabled builds never write the attempt
            // time.
            boolean shouldCheck = shouldCheckByInterval(activity);
            if (!shouldCheck) {
                FieldDiagnosticLog.debug(logTag, cancelIntervalKey);
                return;
            }

            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            // The activity is held until the task completes, because the update flow has to be
            // launched from an Activity.
            appUpdateInfoTask.addOnCompleteListener((result) -> onCompleteWithActivity(activity, result));
            appUpdateInfoTask.addOnFailureListener(failureListener);
            appUpdateInfoTask.addOnSuccessListener(successListener);
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(logTag, "Exception", e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == updateRequestCode) {
            // Any result other than RESULT_OK, including a user cancel, is logged as a failure; OK
            // results are silent.
            if (resultCode != Activity.RESULT_OK) {
                try {
                    CrashlyticsUtil.getInstance().logError(logTag, failedMessage, new Exception());
                } catch (Exception e) {
                    CrashlyticsUtil.getInstance().logError(logTag, "Exception", e);
                }
            }
        }
    }
}
