/*
 * Landing screen offering a privacy dialog and a start button that hands off to the sign-in flow.
 * Both buttons set isClosing, which onStart clears and onStop reads. Leaving while the panelist is
 * still invalid posts a sign-in reminder unless a button caused the exit, and coming back cancels
 * the reminder. The broadcast receiver is registered in onResume and unregistered in onPause, so
 * it listens only while the screen is in the foreground.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.LoginHelperFactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.diagnostics.FieldDiagnosticLog;
import app.nms.PanelistValidationUtil;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.DialogUtil;

public class LandingActivity extends Activity {

    private final String TAG = "NMS:LandingActivity";
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, TAG);
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    /**
     * True only between a button tap and the next onStart; it keeps a deliberate exit from
     * triggering the sign-in reminder.
     */
    private boolean isClosing = false;

    @Override
    public void onBackPressed() {
        FieldDiagnosticLog.debug(TAG, "onBackPressed");
        // Finishes this activity and every activity directly below it in the task that shares its
        // affinity, not just this one.
        finishAffinity();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FieldDiagnosticLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        CrashlyticsUtil.getInstance().registerTokenListener(this);
        setContentView(R.layout.activity_landing);
        /**
         * Show the privacy dialog
         */
        Button privacy = (Button) findViewById(R.id.buttonPrivacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isClosing = true;
                dialogUtil.showPrivacyDialog(LandingActivity.this, null);
            }
        });

        /**
         * Start sign-in activity with an Intent
         */
        Button start = (Button) findViewById(R.id.buttonStart);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isClosing = true;
                launchSignInActivity();
            }
        });
    }


    /**
     * Triggered by clicking the Start button 
     * in the Landing Activity screen.
     */
    private void launchSignInActivity() {
        Class<?> signInActivity;
        // A non-null helperClasses field selects the sign-in activity class from the login helper;
        // otherwise the default SignInActivity is used.
        if (LoginHelperFactory.getInstance().helperClasses != null) {
            signInActivity = LoginHelperFactory.getInstance().getHelper().getSignInActivityClass();  
        } else {
            signInActivity = SignInActivity.class;
        }
        Intent intent = new Intent(this, signInActivity);  
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Forwards the data URI this screen was launched with, so a link that opened the landing
        // screen reaches sign-in.
        if (getIntent() != null) {
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
    }
    
    
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        FieldDiagnosticLog.debug(TAG, "onDestroy");
        // The application is notified from both onStop and onDestroy, so one exit can notify it
        // twice.
        NielsenMobileApp.getInstance().notifyBackground(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FieldDiagnosticLog.debug(TAG, "onPause");
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(this.meterSdkActivityReceiver);
    }

    @Override
    public void onResume() {
          super.onResume();
          FieldDiagnosticLog.debug(TAG, "onResume");
          // The RECEIVER_EXPORTED constant exists from API 33 on, so older releases use the
          // two-argument overload.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			    registerReceiver(meterSdkActivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		      } else {
		          registerReceiver(meterSdkActivityReceiver, intentFilter);
		      }
    }

    @Override
    public void onStart() {
        FieldDiagnosticLog.debug(TAG, "onStart");
        {
            Notificator.getInstance(this.getApplicationContext()).cancelSignInReminder();
            this.isClosing = false;
        }
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        FieldDiagnosticLog.debug(TAG, "onStop");
        {
            if (PanelistValidationUtil.getInstance().isPanelistInvalid(this, TAG) && !isClosing) {
                Notificator.getInstance(this.getApplicationContext()).notifySignInReminder();
            }
        }
        super.onStop();
        NielsenMobileApp.getInstance().notifyBackground(this);
    }
}
