/*
 * Watchdog for the sign-in, device list and progress screens. run loops until its activity
 * finishes, posting a network alert to the UI thread while resumed and offline if asked to. The
 * loop exits when its screen group is marked stopped. After about 280 seconds it clears the
 * SigningIn parameter, shows the sign-in UI and finishes the activity. The stop flags are static
 * and shared per group, so setStopped ends every runnable in that group, and creating a new
 * runnable clears the group's flag.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.diagnostics.FieldDiagnosticLog;
import app.login.MeterSdkWrapperConstants;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;
import app.util2.NetworkUtil;
import app.util2.ParamStore;

import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;

public class LoginProgressRunnable implements Runnable {
	
	private static final String LOG_TAG = "NMS:LoginProgressRunnable";

	// Index 0: device list and progress screens, index 1: sign-in screen
	private static boolean [] isStopped = new boolean[2];

	private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
	private final AndroidConstants androidConstants = AndroidConstants.getInstance();	
	
	/**
	 * LoginProgressRunnable Internals (Constants)
	 */
	private final DialogUtil mDialogUtil = DialogUtil.getInstance();
	private final ParamStore meterSdkParams = ParamStore.getInstance();
	private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
	/**
	 * Posted with runOnUiThread from run, because the dialog has to be built and shown on the UI
	 * thread.
	 */
	private final Runnable showAlert = new Runnable() {
		@Override
	    public void run() {
			try {
				displayAlert(R.string.loading_network_not_available);
			} catch (Exception e) {
				crashlyticsUtil.logError(TAG, "Exception", e);
			}
	    }
	};

	private final String TAG;
	private final Activity activity;
	private final boolean shouldShowAlert;
	private final String tag;

	/**
	 * @param tag
	 * @param activity
	 * @param shouldShowAlert
	 */
	public LoginProgressRunnable(String tag, Activity activity, boolean shouldShowAlert) {
		this.tag = tag;
		// The log tag adds a suffix to the caller's tag, so "NMS:SignInActivity" becomes
		// "NMS:SignInActivity:LoginProgressRunnable"; the raw tag is kept separately for the group
		// lookup.
		this.TAG = tag  + ":" + "LoginProgressRunnable";
		this.activity = activity;
		this.shouldShowAlert = shouldShowAlert;
		// A tag outside both groups leaves the flags alone here but makes isStopped throw later.
		if (tag == "NMS:DeviceListActivity" || tag == "NMS:ProgressActivity") {
			LoginProgressRunnable.isStopped[0] = false;
		} else if (tag == "NMS:SignInActivity") {
			LoginProgressRunnable.isStopped[1] = false;
		}
	}
	
	/**
	 * Compared with ==, so only the identical string constants match. Any other value is logged
	 * and ignored. Entries are set to true here and cleared when a new runnable is created.
	 */
	public static void setStopped(String value) {
		FieldDiagnosticLog.debug(LOG_TAG, value);
		
		if (value == "NMS:DeviceListActivity" || value == "NMS:ProgressActivity") {
			LoginProgressRunnable.isStopped[0] = true;
		} else if (value == "NMS:SignInActivity") {
			LoginProgressRunnable.isStopped[1] = true;
		}
	}
	/**
	 * Milliseconds per loop pass: 30 × 60 = 1800 ms, about 1.8 seconds.
	 */
	private final int SLEEP = 30*60;
    /**
     * Milliseconds before giving up: 28 × 10000 = 280000 ms, about 4 minutes 40 seconds, or
     * roughly 156 passes of SLEEP.
     */
    private final int MAX_WAIT = 28*10000;
	private final String PROGRESS_FOR_PLV_WAS_LONG_SO_FORCE_THE_USER_TO_TRY_AGAIN = 
			"Progress was to slow for device selection so returning to the login screen";
	private AlertDialog mAlertDialog = null;
	/**
	 * Volatile because onPause and onResume write it while the loop in run reads it on another
	 * thread.
	 */
	private volatile boolean isResume = false;

	public void displayAlert(int title) {
        // A call made while the dialog is showing does nothing, so the 1.8 second loop does not
        // stack dialogs.
        if ((mAlertDialog != null) && mAlertDialog.isShowing()) {
            return;
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }; 
        mAlertDialog = mDialogUtil.createAlertDialog(this.activity, title, onClickListener);
        mDialogUtil.showDialogSafely(this.activity, mAlertDialog);
    }

	public boolean isStopped() {
		boolean value = false;
		
		if (tag == "NMS:DeviceListActivity" || tag == "NMS:ProgressActivity") {
			value = LoginProgressRunnable.isStopped[0];
		} else if (tag == "NMS:SignInActivity") {
			value = LoginProgressRunnable.isStopped[1];
		} else {
			// The catch in run logs this as an error, which ends the loop.
			throw new RuntimeException();
		}
		
		return value;
	}

    public void onPause() {
        this.isResume = false;
        if (mDialogUtil.dismissDialog(this.mAlertDialog, this.TAG)) {
            this.mAlertDialog = null;
        }
    }

    public void onResume() {
        this.isResume = true;
    }
    
    @Override
    public void run() {
        try {
            FieldDiagnosticLog.debug(TAG, "onStart");
            long start = System.currentTimeMillis();
            long runningTime = 0;
            while (!activity.isFinishing()) {
            	if (shouldShowAlert && isResume && 
            			!NetworkUtil.getInstance().isNetworkConnectingOrConnected(this.activity)) {
                    activity.runOnUiThread(showAlert);
                }
                Thread.sleep(SLEEP);
                
                runningTime = System.currentTimeMillis() - start;
                
                // The stop flag is checked before the timeout, so a screen marked stopped exits
                // even past MAX_WAIT.
                if (this.isStopped()) break;
                if (runningTime > MAX_WAIT) {
                	CrashlyticsUtil.getInstance().logError(TAG, PROGRESS_FOR_PLV_WAS_LONG_SO_FORCE_THE_USER_TO_TRY_AGAIN , new Exception());
            		
            		meterSdkParams.setBooleanValue(activity, "SigningIn", false);
        			AppActivityUtil.getInstance().showSignInUi(this.activity);
        			// After finish, isFinishing reports true, so the while condition ends the loop
        			// on its next check.
        			this.activity.finish();
                }
            }
            FieldDiagnosticLog.debug(TAG, "onStop");
        } catch (Exception e) {
			FieldDiagnosticLog.errorWithCause(TAG, "Exception", e);
		}
    }
}
