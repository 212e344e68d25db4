/*
 * Hosts a FeedbackFragment in the inner_fragment container and listens for meter broadcasts while
 * it is in the foreground. The fragment is created in onCreate but attached only in onResume,
 * through updateScreen, and only if no fragment has been set yet. mCurrentFragment holds the last
 * fragment handed to a transaction, and back navigation reads it to decide whether to close. The
 * MeterSdkActivityReceiver is registered in onResume and unregistered in onPause, so each call
 * pairs with the other across every resume and pause cycle.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;

import app.home.FeedbackFragment;
import app.home.OnboardingScreenFragment;

import app.diagnostics.FieldDiagnosticLog;

public class NeedHelpActivity extends AppCompatActivity implements FeedbackFragment.OnSendFeedbackListener {
    private final String TAG = "NMS:NeedHelpActivity";
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    /**
     * Field initializers run in the order they are written, so this receiver has to be declared
     * before intentFilter, which reads it.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, this.TAG);
    private final IntentFilter intentFilter = this.meterSdkActivityReceiver.getIntentFilter();
    private FeedbackFragment mNeedHelpFragment;
    private OnboardingScreenFragment mCurrentFragment;

    /**
     * Does nothing when the fragment is already added, and then mCurrentFragment also stays
     * unchanged.
     */
    private void setFragment(OnboardingScreenFragment fragment) {
        if (!fragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.inner_fragment, fragment);
            mCurrentFragment = fragment;
            ft.commit();
        }
    }

    private void updateScreen() {
        // onCreate runs before onResume, so mNeedHelpFragment is already set when this attaches it
        // the first time.
        if (null == mCurrentFragment) {
            setFragment(mNeedHelpFragment);
        }
    }

    public void onBackPressed() {
        FieldDiagnosticLog.debug(this.TAG, "onBackPressed");

        // Back closes the activity with RESULT_CANCELED only from the NEED_HELP_TAM_SCREEN type;
        // from any other screen it returns to mNeedHelpFragment.
        if (mCurrentFragment.getScreenType() == OnboardingScreenFragment.OnboardingScreen.NEED_HELP_TAM_SCREEN) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // Show the main need help screen.
            setFragment(mNeedHelpFragment);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        FieldDiagnosticLog.debug(this.TAG, "onCreate");
        super.onCreate(savedInstanceState);
        CrashlyticsUtil.getInstance().registerTokenListener(this);
        setContentView(R.layout.need_help_container);

        //Need Help screens
        mNeedHelpFragment = new FeedbackFragment();
    }

    protected void onDestroy() {
        super.onDestroy();
        FieldDiagnosticLog.debug(this.TAG, "onDestroy");
    }

    protected void onPause() {
        super.onPause();
        FieldDiagnosticLog.debug(this.TAG, "onPause");
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(this.meterSdkActivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        FieldDiagnosticLog.debug(this.TAG, "onResume");
        updateScreen();
        // The overload that takes a flag exists from API 33. RECEIVER_EXPORTED also lets
        // broadcasts from other apps reach the receiver, while older releases use the two-argument
        // form.
        if(android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.meterSdkActivityReceiver, this.intentFilter, RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(this.meterSdkActivityReceiver, this.intentFilter);
        }
    }

    /**
     * Called by the hosted FeedbackFragment through OnSendFeedbackListener.
     */
    @Override
    public void onSendFeedbackReport() {
        // The meter receiver opens the feedback form.
        sendBroadcast(new Intent("com.torvetia.intent.SHOW_FEEBACK"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected void onStop() {
        FieldDiagnosticLog.debug(this.TAG, "onStop");
        super.onStop();
    }
}
