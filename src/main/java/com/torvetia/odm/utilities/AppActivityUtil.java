/*
 * Provides one shared instance of helpers that open the EULA, main and sign-in screens, finish
 * activities and run work once MainForegroundService is ready. runWhenServiceReady is the main
 * path. If the OS lists the service as running and its static initialized flag is set, it runs the
 * caller's Runnable on a new named thread. Otherwise it starts the service and polls from a
 * background thread until the service is ready or 60 seconds pass. The servicesStarting flag,
 * guarded by startLock, lets only one such wait run at a time, and a second caller during the wait
 * gets an error dialog instead.
 */
package com.torvetia.odm.utilities;

import app.login.LoginHelperFactory;
import app.meter.MeterSdk;
import app.diagnostics.FieldDiagnosticLog;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;
import vpn.service.NamedThreadFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.torvetia.odm.NielsenMobileMeter;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.SignInActivity;

import eula.EulaUtil;

/**
 * Class: AppActivityUtil
 *
 */

public class AppActivityUtil {

    /**
     * Eagerly created shared instance; the start-wait state below is per instance, so only callers
     * that go through getInstance share it.
     */
    private static final AppActivityUtil instance = new AppActivityUtil();
    public static AppActivityUtil getInstance() { return instance; }

    //==============================================================================================

    private final String logTag = "NMS:AppActivityUtil";

    private final ForegroundServiceConstants serviceUtil = ForegroundServiceConstants.getInstance();

    //==============================================================================================

    public final String launchEulaLogPrefix = "launchEula - reason: ";

    private final String showMainUiMessage = "showMainUI - Launch SplashActivity";

    private final String showSignInLogoutMessage = "showSignInUILogout";

    private final String servicesStartingMessage = "our services need to start so we can use them";

    private final String servicesStartedMessage = "our service started so we can use them now";

    private final String busyMessage = "please wait for previous processing";

    private final String serviceNotRunningMessage = "isAServiceRunning: false";

    private final String serviceRunningMessage = "isAServiceRunning: true";

    private final String defaultSignInMessage = "showSignInUI - using default activity class";

    //==============================================================================================

    //
    // Data
    //

    private final Object startLock = new Object();
    /**
     * True from the moment a start is requested until the waiting thread ends, whether onRun ran,
     * timed out or threw; runWhenServiceReady sets and clears it under startLock.
     */
    public boolean servicesStarting = false;

    //==============================================================================================

    //
    // Methods
    //

    private void showErrorDialog(Context context, int message) {
        // Builds a single-button alert whose button text and message both come through EulaUtil
        // from string resource ids; the button only dismisses. Showing a dialog needs a context
        // that can host a window, such as an Activity.
        CharSequence title;
        title = EulaUtil.getInstance().getEulaString(context, R.string.ok);

        int theme = R.style.Theme_Nielsen_Light_AlertDialog;
        // ContextThemeWrapper applies the alert theme to this dialog only, leaving the caller's
        // own theme unchanged.
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, theme));

        dialog.setPositiveButton(title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        CharSequence eulaCharSequence = EulaUtil.getInstance().getEulaCharSequence(context, message);
        dialog.setMessage(eulaCharSequence);
        final AlertDialog eulaDialog = dialog.create();

        eulaDialog.show();
    }

    /**
     * Method run the passed onRun when the foreground service is ready
     * Note: Currently this testing for the service to be running and then either
     * run the supplied runnable or use a wait loop to have the service started
     *
     * If a start is already pending, an error dialog is shown instead
     *
     * @param context - Activity context
     * @param onRun   - Runnable to be run if the service is running.
     */
    public void runWhenServiceReady(Context context, Runnable onRun)  {
        // Exceptions while checking or starting the service are logged to the crash reporter and
        // swallowed; the caller gets no result either way.
        try {
            //
            // Do we have a service running to proceed or do we need it to
            //
            if (!isServiceRunning(context)) {
                //
                // This is a service we can wait on
                //
                synchronized (startLock) {
                    // The check and the set happen inside the same synchronized block, so two
                    // callers cannot both begin a wait.
                    if (!servicesStarting) {
                        //
                        // Set state to indicate we need the services to start
                        //
                        FieldDiagnosticLog.debug(logTag, servicesStartingMessage);
                        servicesStarting = true;

                        //
                        // Start the service now...
                        //
                        if (!MeterSdk.isServiceRunning(context, "com.torvetia.odm.metersdkapplication.MainForegroundService")) {
                            Intent serviceIntent = new Intent(context, MainForegroundService.class);
                            AndroidConstants.getInstance().startService(context, serviceIntent);
                        }

                        //
                        // Wait for services to start
                        //
                        final long startTime = System.currentTimeMillis();
                        final String threadName = logTag + ":WaitForServicesRunnable";
                        final Runnable waitForService = new Runnable() {
                            private final int maxAttempts = 1000;
                            @Override
                            public void run() {
                                try {
                                    for (int i = 0; i < maxAttempts; ++i) {
                                        //
                                        // Wait for services to start
                                        //
                                        FieldDiagnosticLog.debug(threadName, servicesStartingMessage);
                                        // Each poll sleeps at least 120 ms, so while the service
                                        // stays unready the elapsed time passes 60 000 ms by about
                                        // the 501st poll, and the timeout throws long before
                                        // maxAttempts (1000) is used up.
                                        Thread.sleep(120);

                                        // Ready means the same two conditions as isServiceRunning:
                                        // listed by the OS as running and
                                        // MainForegroundService.initialized set.
                                        if (!MeterSdk.isServiceRunning(context, "com.torvetia.odm.metersdkapplication.MainForegroundService") || !MainForegroundService.initialized) {
                                            // On timeout the bare Exception jumps to the catch
                                            // below, which logs it; onRun is skipped, but the flag
                                            // is still reset afterwards.
                                            if (System.currentTimeMillis() - startTime > 60 * 1000) {
                                                //
                                                // Exit loop it has timed out
                                                //
                                                throw new Exception();
                                            }
                                        } else {
                                            break;
                                        }
                                    }

                                    //
                                    // Run the method now
                                    //
                                    FieldDiagnosticLog.debug(threadName, servicesStartedMessage);
                                    // onRun runs on this waiting thread, not on the caller's
                                    // thread.
                                    onRun.run();
                                } catch (Exception e) {
                                    FieldDiagnosticLog.errorWithCause(threadName, "Exception", e);
                                }

                                //
                                // Reset flag
                                //
                                synchronized (startLock) {
                                    // Reset after success and after failure alike, so the next
                                    // call can start a new wait.
                                    servicesStarting = false;
                                }
                            }
                        };
                        // The lock is released as soon as this thread starts; the polling itself
                        // never holds startLock.
                        NamedThreadFactory.getInstance().newThread(waitForService, threadName).start();
                    } else {
                        FieldDiagnosticLog.debug(logTag, busyMessage);
                        // A call that arrives while a wait is pending does not queue its onRun; it
                        // only logs and shows the eula_failure message.
                        showErrorDialog(context, R.string.eula_failure);
                    }
                }
            } else {
                // When the service is already ready, onRun still goes to a new named thread, so on
                // every path it runs off the calling thread.
                NamedThreadFactory.getInstance().newThread(onRun, "NMS:AppActivityUtil").start();
            }
        } catch (Exception e) {
            CrashlyticsUtil.getInstance().logError(logTag, "Exception", e);
        }
    }

    /**
     * Tests to see if the one of our Services is running.
     *
     * @param context - Activity context
     * @return true if the service is running, false otherwise
     */
    public boolean isServiceRunning(Context context) {
        // Both the OS-level running check and the service's static initialized flag are required,
        // so a service that is up but still initializing counts as not running.
        boolean isRunning = MeterSdk.isServiceRunning(context, "com.torvetia.odm.metersdkapplication.MainForegroundService") && MainForegroundService.initialized;
        FieldDiagnosticLog.debug(logTag, !isRunning ? serviceNotRunningMessage : serviceRunningMessage);
        return isRunning;
    }

    public boolean isForegroundServiceRunning(Context context) {
        // Only the OS-level check; unlike isServiceRunning, this ignores
        // MainForegroundService.initialized.
        boolean isRunning = MeterSdk.isServiceRunning(context, "com.torvetia.odm.metersdkapplication.MainForegroundService");
        return isRunning;
    }

    /**
     * EULA launch method
     *
     * @param context Activity context
     * @param uri     Unused
     * @param reason  Debug reason the EULA is being launched
     */
    public void launchEula(Context context, Uri uri, String reason) {

        FieldDiagnosticLog.debug(logTag, launchEulaLogPrefix + reason);

        Intent eulaIntent = new Intent(context, EulaActivity.class);
        // NEW_TASK lets a non-Activity context launch it, and CLEAR_TASK together with it removes
        // every activity in the target task, so the EULA screen starts alone.
        eulaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(eulaIntent);
    }

    public void finishActivity(Activity activity, String closeActivity) {
        // finish the activity
        if (closeActivity != null) {
            // closeActivity is matched against the fully qualified class name; compareTo returns 0
            // only for equal strings, so a simple name such as "MainActivity" never matches.
            if (activity.getClass().getName().compareTo(closeActivity) == 0) {
                // The isFinishing check avoids calling finish on an activity that is already
                // closing.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        } else {
            // With a null name the given activity is finished whatever its class.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }

    }

    // UI updaters

    public void showMainUi(Context context) {
        FieldDiagnosticLog.debug(logTag, showMainUiMessage);

        Intent mainUiIntent = new Intent(context, NielsenMobileMeter.class);
        mainUiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Started from the application context, which is not an Activity, so NEW_TASK is required;
        // CLEAR_TOP closes any activities above an existing instance of the main UI in its task.
        context.getApplicationContext().startActivity(mainUiIntent);
    }

    public void showSignInUi(Context context) {
        // Sign-in
        Class signInClass;

        // The helper's sign-in class is used whenever helperClasses is set; SignInActivity is the
        // fallback.
        if (LoginHelperFactory.getInstance().helperClasses != null) {
            signInClass = LoginHelperFactory.getInstance().getHelper().getLoginClass();
        } else {
            FieldDiagnosticLog.debug(logTag, defaultSignInMessage);
            signInClass = SignInActivity.class;
        }

        // The intent targets whichever class was chosen above, either the helper's login class or
        // SignInActivity.
        Intent signInIntent = new Intent(context, signInClass);
        signInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(signInIntent);
    }

    /**
     * Shows the sign-in UI for logout
     *
     * @param context - System context
     */
    public void showSignInUiLogout(Context context) {
        FieldDiagnosticLog.debug(logTag, showSignInLogoutMessage);

        Intent mainUiIntent = new Intent(context, NielsenMobileMeter.class);
        // Opens the main UI activity rather than a sign-in activity directly; CLEAR_TASK with
        // NEW_TASK empties the task first, so back navigation cannot return to screens that were
        // open before logout.
        mainUiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.getApplicationContext().startActivity(mainUiIntent);
    }
}
