/*
 * Shows a non-cancelable loading dialog each time the activity resumes, then closes it and
 * finishes the activity straight away. It keeps two receivers alive over different lifecycle
 * spans. A logging-only receiver is registered from onCreate to onDestroy on its own five-action
 * filter, and MeterSdkActivityReceiver is registered from onResume to onPause on the filter that
 * receiver supplies. The application is told the activity went to the background in both onStop
 * and onDestroy.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.IntentActions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.ForegroundServiceConstants;

import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;

import app.diagnostics.FieldDiagnosticLog;

public class AnrActivity extends Activity {

    /**
     * Also handed to MeterSdkActivityReceiver when the field below is built; field initializers
     * run in declaration order, so the receiver exists before its filter is read.
     */
    private final String LOG_TAG = "NMS:AnrActivity";

    // Utility classes
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final ForegroundServiceConstants meterSdkWrapperStrings = ForegroundServiceConstants.getInstance();
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();

    // Broadcast receivers for events broadcast by the Meter SDK
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);

    // IntentActions for events broadcast by the Meter SDK
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();

    private final String END = "end";
    private final String FINISH = "finish";
    private final String LOADING_METER_SDK = "Loading Meter SDK ";

    /**
     * Null until the first onResume, which is why closeDialogAndFinish checks it before
     * dismissing.
     */
    AlertDialog alertDialog;

    /**
     * Only logs each intent; it exists so the five actions added in onCreate are observed for as
     * long as the activity lives.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                FieldDiagnosticLog.debug(LOG_TAG, "onReceive" +
                        " - intent: " + intent);
            }
            catch (Exception e) {
                crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().EXCEPTION, e);
            }
        }
    };

    /**
     * runOnUiThread runs the dismissal at once when called on the UI thread, as it is from
     * onResume, and posts it otherwise. finish is called in both cases without waiting for the
     * dismissal.
     */
    public void closeDialogAndFinish() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                } catch (Exception e) {
                    FieldDiagnosticLog.errorWithCause(LOG_TAG, ErrorReporter.getInstance().EXCEPTION, e);
                }
            }
        });
        finish();
        FieldDiagnosticLog.debug(LOG_TAG, END);
    }

    @Override
    public void finish() {
        // Logs after super.finish so the entry marks a finish that actually happened.
        super.finish();
        FieldDiagnosticLog.debug(LOG_TAG, FINISH);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_CREATE);

        crashlyticsUtil.registerTokenListener(this);

        setContentView(R.layout.activity_anr);
        // This local filter shadows the intentFilter field; the field belongs to
        // meterSdkActivityReceiver and is registered separately in onResume.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nielsen.metersdk.intent.METER_SDK_PROGRESS");
        intentFilter.addAction("com.torvetia.intent.VPN_CONNECT");
        intentFilter.addAction("com.torvetia.intent.VPN_CONNECTION_STATE");
        intentFilter.addAction(meterSdkWrapperIntents.ACTION_UPDATE_METER_STATE);
        intentFilter.addAction(meterSdkWrapperIntents.ACTION_UPDATE_METER_ENGINE_STATE);

        // From API 33 a receiver registered at runtime must be given an export flag, so the
        // three-argument form is used there and the plain form on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, /* Context.RECEIVER_EXPORTED */2);
        }
        else {
            registerReceiver(broadcastReceiver, intentFilter);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_DESTROY);
        // Balances the registration in onCreate; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(broadcastReceiver);
        NielsenMobileApp.getInstance().notifyBackground(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_PAUSE);
        // Pairs with the registration in onResume, so this receiver only gets broadcasts while the
        // activity is in the foreground.
        unregisterReceiver(meterSdkActivityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_RESUME);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(meterSdkActivityReceiver, intentFilter,/* Context.RECEIVER_EXPORTED */2);
        }
        else {
            registerReceiver(meterSdkActivityReceiver, intentFilter);
        }

        // A new dialog is built on every resume and replaces the previous reference.
        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogTheme))
                .setMessage(LOADING_METER_SDK).setCancelable(false).create();
        alertDialog.show();

        // Called right after show, so on the UI thread the dialog is dismissed at once and the
        // activity starts finishing within the same onResume.
        closeDialogAndFinish();

    }

    @Override
    protected void onStart() {
        super.onStart();
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_START);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_STOP);
        NielsenMobileApp.getInstance().notifyBackground(this);
    }

}
