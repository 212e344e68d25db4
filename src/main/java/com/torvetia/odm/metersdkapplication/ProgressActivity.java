/*
 * Shows a progress screen while a LoginProgressRunnable works on its own named thread. onCreate
 * starts the thread and registers a receiver for the QUIT action, which stays registered until
 * onDestroy. onResume and onPause resume and pause the runnable and register and unregister the
 * activity receiver as a pair. onStop and onDestroy both report the activity to the app as going
 * to the background.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.IntentActions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.UninstallActivityHelper;
import com.torvetia.odm.utilities.DialogUtil;

import vpn.service.NamedThreadFactory;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;

import app.diagnostics.FieldDiagnosticLog;

/**
 * An activity that displays an enabling/disabling progress wheel while finalizing enabling or disabling the meter
 */
public class ProgressActivity extends Activity {
    public static final String LOG_TAG = "NMS:ProgressActivity";

    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);
    /**
     * The filter is taken from the receiver once, when the activity is built, and reused on every
     * onResume.
     */
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    private final DialogUtil mDialogUtil = DialogUtil.getInstance();
    private final MeterSdkBackgroundActivityReceiver meterSdkBackgroundActivityReceiver = new MeterSdkBackgroundActivityReceiver(this);

    private LoginProgressRunnable runnable;

    /**
     * Suppresses the lint warning for the pre-API-33 registerReceiver call, which has no export
     * flag.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FieldDiagnosticLog.debug(LOG_TAG, "onCreate");
        crashlyticsUtil.registerTokenListener(this);

        setContentView(R.layout.progress);

        // Prepare the progress runnable
        runnable = new LoginProgressRunnable(LOG_TAG, this, true);
        // The thread is started only here; later lifecycle steps only pause and resume the
        // runnable.
        NamedThreadFactory.getInstance().newThread(runnable, LOG_TAG).start();

        // Register to QUIT event
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvetia.intent.QUIT");
        // The registerReceiver overload that takes a flag exists from API 33; RECEIVER_EXPORTED
        // lets broadcasts from outside the app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(meterSdkBackgroundActivityReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(meterSdkBackgroundActivityReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FieldDiagnosticLog.debug(LOG_TAG, "onDestroy");
        NielsenMobileApp.getInstance5().notifyBackground(this);
        unregisterReceiver(meterSdkBackgroundActivityReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UninstallActivityHelper.getInstance().finishIfUninstall(this, intent);
        FieldDiagnosticLog.debug(LOG_TAG, "onNewIntent(): intent =" + intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FieldDiagnosticLog.debug(LOG_TAG, "onPause");

        // onResume registers this receiver again, and unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(meterSdkActivityReceiver);
        runnable.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FieldDiagnosticLog.debug(LOG_TAG, "onResume");
        runnable.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(meterSdkActivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(meterSdkActivityReceiver, intentFilter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FieldDiagnosticLog.debug(LOG_TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FieldDiagnosticLog.debug(LOG_TAG, "onStop");
        NielsenMobileApp.getInstance5().notifyBackground(this);
    }
}
