package com.torvetia.odm.metersdkapplication;

import app.login.MeterSdkWrapper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.meter.MeterSdk;

import app.diagnostics.FieldDiagnosticLog;

/**
 * This class takes care of the app post-login tasks.
 * These tasks, are those that should be done when the meter is enabled.
 */
public class PostEulaLoadingLevel extends LoadingLevel {
    /**
     * The tag text names the post-login level, so this level's log lines are tagged the same as
     * that level's.
     */
    private final String LOG_TAG = "NMS:PostLoginLoadingLevel";

    public PostEulaLoadingLevel(Context context, MeterSdkWrapper meterSdkWrapper) {
        super(context, meterSdkWrapper);
    }

    @Override
    public void onStartCommand(Intent intent) {
    }

    private class StartUpTask extends AsyncTask<Void, Void, Void> {
        private Intent intent;
        StartUpTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        protected Void doInBackground(Void... params) {


            return null;
        }
    }

    /**
     * Teardown closes the meter session even though this level's start does no work.
     */
    @Override
    public void onDestroy(){
        FieldDiagnosticLog.debug(LOG_TAG, "onDestroy");
        // Close session.
        MeterSdk.closeSession();
    }
}
