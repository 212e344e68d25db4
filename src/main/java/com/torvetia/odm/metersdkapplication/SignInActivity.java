/*
 * A sign-in screen fills its views with localized EULA strings, restores the last entered email
 * and enables the OK button only when both fields hold text. On OK, the email gets a basic check,
 * then a runnable waits for the service to be ready and broadcasts the credentials to this app's
 * own package. That runnable also stores a signing-in flag, which updateProgress reads to show a
 * progress dialog. Two receivers stay registered for different lifecycle spans, and a
 * LoginProgressRunnable thread started in onCreate is paused and resumed with the activity. The
 * isClosing flag decides whether onStop posts a sign-in reminder notification.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.EmailError;
import app.login.IntentActions;
import app.login.MeterSdkWrapperConstants;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.DisplayMetricsUtil;
import com.torvetia.odm.utilities.EmailUtil;
import com.torvetia.odm.utilities.ForegroundServiceConstants;
import com.torvetia.odm.utilities.NavigationUtil;

import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;
import app.util2.LocaleUtils;
import app.util2.SdkState;
import vpn.service.NamedThreadFactory;
import app.util2.ParamStore;

import app.links.LinkUtils;
import app.meter.MeterSdk;
import app.diagnostics.FieldDiagnosticLog;
import app.nms.PanelistValidationUtil;
import eula.EulaUtil;

import java.util.Locale;
import java.util.Objects;

/**
 * Most fields hold shared singletons fetched once per activity instance; the receiver, its intent
 * filter and the forgot-password runnable are created fresh for each instance.
 */
public class SignInActivity extends Activity {
    public static final String LOG_TAG = "NMS:SignInActivity";
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final AppActivityUtil appActivityUtil = AppActivityUtil.getInstance();
    private final LinkUtils linkUtils = LinkUtils.getInstance();
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final SdkState meterSdkConstants = SdkState.getInstance();
    private final ParamStore params = ParamStore.getInstance();
    private final AppConfig meterSdkNames = AppConfig.getInstance();
    private final AppConfig2 commonStrings = AppConfig2.getInstance();
    private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
    /**
     * Registered in onResume and unregistered in onPause, so those two calls must stay paired or
     * unregisterReceiver throws IllegalArgumentException.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);
    private final ForegroundServiceConstants meterSdkWrapperStrings = ForegroundServiceConstants.getInstance();
    /**
     * Field initializers run in textual order, so this line depends on meterSdkActivityReceiver
     * being declared above it.
     */
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    /**
     * Holds the last result of checkRuntimePermission; onCreate reads that result into a local of
     * the same name.
     */
    private boolean enabled;
    /**
     * Reads a stored parameter, not the system permission state; an absent value defaults to true,
     * so the notification permission request is made unless the parameter is explicitly false.
     */
    private boolean checkRuntimePermission(Context context) {
        if(params.getBooleanOrDefault(context, "request_runtime_notification_emm", true)){
            enabled =true;
        }else{
            enabled =false;
        }
        return enabled;
    }
    private final EmailUtil emailUtil = EmailUtil.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final NavigationUtil navigationUtil = NavigationUtil.getInstance();
    private final String CLOSING_ACTIVITY = "Closing Activity";
    private FirebaseAnalytics mFirebaseAnalytics;
    private LoginProgressRunnable runnable;
    /**
     * Sends a home intent before finishing, then ends the whole process.
     */
    private void closeActivity() {
        FieldDiagnosticLog.debug(LOG_TAG, CLOSING_ACTIVITY);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
        System.exit(0);
    }
    /**
     * Shared with the forgot-password click handler; its running flag stops a second polling
     * thread from starting, and onPause clears it to end the loop.
     */
    private final ForgottenPasswordRunnable forgottenPasswordRunnable = new ForgottenPasswordRunnable();
    /**
     * Registered in onCreate for the pre-login loading-level action and unregistered in onDestroy;
     * each broadcast re-runs updateProgress, and any exception is logged so it does not escape
     * onReceive.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateProgress();
            } catch (Exception e) {
                FieldDiagnosticLog.error(LOG_TAG, "Exception", e);
            }
        }
    };

    /**
     * Called once from onCreate after setContentView, so every findViewById here resolves against
     * the sign-in layout.
     */
    private void initUI() {
        EditText emailAddressEditText = (EditText)findViewById(R.id.edit_text_email);
        emailAddressEditText.setHint(eulaUtil.getEulaString(this, R.string.sign_in_email_address_label));
        emailAddressEditText.requestFocus();
        // The value comes from the last OK click or the last onPause, so the email survives a
        // restart of the screen.
        String accountName = params.getString(SignInActivity.this, meterSdkConstants.LAST_ENTERED_USERNAME_KEY);
        if (accountName != null) {
            emailAddressEditText.setText(accountName);
        }

        Typeface typeface = Typeface.DEFAULT;
        emailAddressEditText.setTypeface(typeface);
        emailAddressEditText.addTextChangedListener(new LocalTextWatcher(this));
        final EditText passwordEditText = (EditText)findViewById(R.id.edit_text_password);
        passwordEditText.setHint(eulaUtil.getEulaString(this, R.string.sign_in_password_label));
        passwordEditText.setTypeface(typeface);
        passwordEditText.addTextChangedListener(new LocalTextWatcher(this));
        final Button forgotPasswordButton = (Button)findViewById(R.id.button_forgot_password);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            private final String LOG_TAG = SignInActivity.LOG_TAG + "::ForgotPasswordButton";
            @Override
            public void onClick(View view) {
                FieldDiagnosticLog.debug(LOG_TAG, "onClick ");
                // Set before the thread starts so that an onStop caused by opening the link does
                // not post a sign-in reminder.
                isClosing = true;
                // The flag is set on the UI thread before the thread starts, so a quick double tap
                // finds running already true and starts only one poller.
                if (!forgottenPasswordRunnable.running) {
                    forgottenPasswordRunnable.running = true;
                    NamedThreadFactory.getInstance().newThread(forgottenPasswordRunnable, LOG_TAG).start();
                }
            }
        });
        final Button okButton = (Button)findViewById(R.id.button_sign_in_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            private final String LOG_TAG = SignInActivity.LOG_TAG + "::OkButton";
            @Override
            public void onClick(View view2) {
                FieldDiagnosticLog.debug(LOG_TAG, "onClick ");
                String email = ((EditText)findViewById(R.id.edit_text_email)).getText().toString();
                // Saved before validation, so even an invalid address is restored the next time
                // the screen opens.
                params.setStringValue(SignInActivity.this, meterSdkConstants.LAST_ENTERED_USERNAME_KEY, email);
                // The password is not checked here; updateOkButton keeps the button disabled while
                // either field is empty.
                if (emailUtil.isValidEmail(email, EmailUtil.ValidationLevel.BASIC)) {
                    final String password = ((EditText)findViewById(R.id.edit_text_password)).getText().toString();
                    // The credentials are captured as locals now, and the broadcast is deferred
                    // until the service reports ready.
                    appActivityUtil.runWhenServiceReady(SignInActivity.this, new Runnable() {
                        private final String LOG_TAG = SignInActivity.LOG_TAG + ":SignInRunnable";
                        @Override
                        public void run() {
                            try {
                                FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_START_STRING);
                                Intent enteredCredentialsIntent =
                                        new Intent(meterSdkWrapperIntents.ENTERED_CREDENTIALS);
                                FieldDiagnosticLog.debug(LOG_TAG, meterSdkConstants.LAST_ENTERED_USERNAME_KEY + email);
                                enteredCredentialsIntent.putExtra(meterSdkConstants.LAST_ENTERED_USERNAME_KEY, email);
                                enteredCredentialsIntent.putExtra(meterSdkConstants.LAST_ENTERED_PASSWORD_KEY, password);
                                // Limiting the broadcast to this package keeps other apps'
                                // receivers from getting the email and password extras.
                                enteredCredentialsIntent.setPackage(getPackageName());
                                sendBroadcast(enteredCredentialsIntent);
                                // SIGNING_IN true makes updateProgress show the wait dialog;
                                // onCreate resets this flag and the login state when the
                                // foreground service is not running.
                                params.setBooleanValue(SignInActivity.this,
                                        meterSdkWrapperConstants.SIGNING_IN_PARAM_KEY, true);
                                params.setStringValue(SignInActivity.this, meterSdkNames.APP_LOGIN_STATE_KEY,
                                        "logged_in");
                                // Reached only when the broadcast and both stores succeed; an
                                // exception leaves isClosing unchanged.
                                isClosing = true;
                            }
                            catch (Exception e) {
                                FieldDiagnosticLog.error(LOG_TAG, "Exception", e);
                            }
                            FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_STOP_STRING);
                        }
                    });
                }
                else {
                    FieldDiagnosticLog.debug(LOG_TAG, email);
                    dialogUtil.showErrorAlert(
                            SignInActivity.this, R.string.app_message_title_error, EmailError.INCORRECT_EMAIL_ADDRESS);
                }
            }
        });
        Button enrollmentLink = findViewById(R.id.details);
        final LocaleUtils localeUtils = LocaleUtils.getInstance();
        // The enrollment link is shown only for a US locale; otherwise it is GONE, so it takes no
        // layout space.
        if (localeUtils.isUsLocale(SignInActivity.this)) {
            enrollmentLink.setText(eulaUtil.getEulaString(this, R.string.about_package_title));
            enrollmentLink.setVisibility(View.VISIBLE);
            enrollmentLink.setOnClickListener(new View.OnClickListener() {
                private final String LOG_TAG = SignInActivity.LOG_TAG + ":EnrollmentLink";
                @Override
                public void onClick(View v) {
                    navigationUtil.startEnrollmentPolling(SignInActivity.this);
                }
            });
        }
        else {
            enrollmentLink.setVisibility(View.GONE);
        }
        // On first creation the password field is empty, so this leaves OK disabled even when an
        // email was restored.
        updateOkButton();
        TextView sdkVersionTextView = (TextView)findViewById(R.id.sdk_version);
        String sdkVersion = MeterSdk.getMeterVersion(this, "com.torvetia.odm");
        // Without a version string the label keeps its layout text.
        if (!TextUtils.isEmpty(sdkVersion)) {
            //noinspection ConstantConditions
            sdkVersionTextView.setText(eulaUtil.getEulaStringWithDefault(this, R.string.sign_in_eula_sdk_version_label,
                    sdkVersion));
        }
        TextView enrollInstructions = (TextView)findViewById(R.id.enroll_instructions);
        enrollInstructions.setText(eulaUtil.getEulaString(this,R.string.sign_in_enrollment_instructions));
        View footerView = findViewById(R.id.footer);
        navigationUtil.bindFooter(this, footerView);
    }
    /**
     * Reset to false in onStart and set true by a forgot-password click or a completed sign-in
     * broadcast; onStop reads it to decide on the reminder.
     */
    private boolean isClosing = false;
    @Override
    public void onBackPressed() {
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_BACK_PRESSED_STRING);
        // finishAffinity finishes this activity and those below it in the task with the same
        // affinity, so Back leaves the app instead of returning to an earlier screen.
        finishAffinity();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_CREATE_STRING);
        super.onCreate(savedInstanceState);
        CrashlyticsUtil.getInstance().registerTokenListener(SignInActivity.this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_sign_in);
        TextView eulaText = (TextView)findViewById(R.id.sign_in_eula_text);
        eulaText.setText(eulaUtil.getEulaString(this, R.string.sign_in_client_eula_text));
        boolean isNpmBuVersion = true;
        // A stored business-unit value takes precedence; otherwise the SDK's own value is used.
        String businessUnit = ParamStore.getInstance().getStringOrDefault(
                this, "x-odm-business-unit", MeterSdk.getBusinessUnit(this));
        if (businessUnit.compareToIgnoreCase("NPM") != 0) {
            isNpmBuVersion = false;
        }
        TextView sdkNameTextView = (TextView)findViewById(R.id.sdk_name);
        sdkNameTextView.setText(eulaUtil.getEulaString(this, R.string.app_text_sdk_name));
        TextView lastInstructionTextView = (TextView)findViewById(R.id.sign_in_last_instruction_text);
        lastInstructionTextView.setText(eulaUtil.getEulaString(this, R.string.sign_in_last_instruction));
        TextView passwordTitleTextView = (TextView)findViewById(R.id.password_title);
        passwordTitleTextView.setText(eulaUtil.getEulaString(this, R.string.sign_in_password_title));
        Locale eulaLocale = EulaUtil.getInstance().getEulaLocale(this, false);
        String eulaLanguage = eulaLocale.toString();
        Button forgotPasswordButton = (Button)findViewById(R.id.button_forgot_password);
        Button okButton = (Button)findViewById(R.id.button_sign_in_ok);

        // Locale.toString yields language_COUNTRY, so only Japanese for Japan matches; both
        // buttons then drop to 11 sp, the default unit of setTextSize(float).
        if (eulaLanguage.equalsIgnoreCase("ja_JP")) {
            forgotPasswordButton.setTextSize(11.0f);
            okButton.setTextSize(11.0f);
        }


        forgotPasswordButton.setText(eulaUtil.getEulaString(this, R.string.sign_in_forgot_password_link));
        okButton.setText(eulaUtil.getEulaString(this, R.string.button_text_setup));
        DisplayMetricsUtil.getInstance().isLowResolutionScreen(this);

        final IntentFilter panelistInitializedIntentFilter = new IntentFilter();
        panelistInitializedIntentFilter.addAction(meterSdkWrapperIntents.PRE_LOGIN_LOADING_LEVEL_INITIALIZED);
        // From API 33 registerReceiver takes flags; 0x4 equals Context.RECEIVER_NOT_EXPORTED, so
        // broadcasts sent by other apps are not delivered to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final int RECEIVER_NOT_EXPORTED = 0x00000004;
            SignInActivity.this.registerReceiver(broadcastReceiver, panelistInitializedIntentFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            SignInActivity.this.registerReceiver(broadcastReceiver, panelistInitializedIntentFilter);
        }

        // With the service stopped, a leftover signing-in flag from an earlier run is cleared
        // first, so updateProgress below does not show the wait dialog because of it.
        if (!MeterSdk.isServiceRunning(this, "com.torvetia.odm.metersdkapplication.MainForegroundService")) {
            params.setBooleanValue(SignInActivity.this, meterSdkWrapperConstants.SIGNING_IN_PARAM_KEY, false);
            ParamStore.getInstance().setStringValue(SignInActivity.this, meterSdkNames.APP_LOGIN_STATE_KEY,
                    "logged_out");
        }
        // Shows the wait dialog right away if a sign-in is still flagged as in progress.
        updateProgress();

        initUI();

        final String THREAD_NAME = LOG_TAG;
        // Must be assigned here because onPause and onResume call into it, and onCreate always
        // runs before them.
        runnable = new LoginProgressRunnable(LOG_TAG, SignInActivity.this, false);
        NamedThreadFactory.getInstance().newThread(runnable, THREAD_NAME).start();

        boolean enabled = checkRuntimePermission(SignInActivity.this);
        FieldDiagnosticLog.debug(LOG_TAG, "requestRuntimeNotification: " + enabled);
        // The runtime request applies only on API 33 and later; an existing grant is recorded at
        // once, otherwise request code 4 is sent only when the stored flag allows it, and
        // onRequestPermissionsResult stores the answer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final Context ctx = this;
            if(ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                params.setBooleanValue(ctx, meterSdkNames.SHARED_PREFERENCES_NOTIFICATIONS_POST_PERMISSION, true);
            }else {
                if(enabled) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                            4);
                }
            }
        }
    }
    @Override
    protected void onDestroy() {
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_DESTROY_STRING);
        super.onDestroy();
        // Balances the registration made in onCreate.
        SignInActivity.this.unregisterReceiver(broadcastReceiver);
        NielsenMobileApp nielsenMobileApp = NielsenMobileApp.getInstance();
        if (nielsenMobileApp != null) {
            nielsenMobileApp.notifyBackground(this);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_KEY_DOWN_STRING + ": " + keyCode);
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_PAUSE_STRING);
        // Balances the registration in onResume; the receiver is active only while the activity is
        // in the foreground.
        SignInActivity.this.unregisterReceiver(meterSdkActivityReceiver);
        // The polling thread sees this at its next loop check, at most one 250 ms sleep later, and
        // exits.
        forgottenPasswordRunnable.running = false;
        // The reference is cleared only when dismissal succeeds, so the next updateProgress builds
        // a new dialog instead of reusing a dismissed one.
        if (dialogUtil.dismissDialog(progressDialog,  androidConstants.ON_PAUSE_STRING)) {
            FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_DISMISS);
            progressDialog = null;
        }
        dialogUtil.dismissOpenDialog(LOG_TAG);
        EditText emailAddressEditText = (EditText)findViewById(R.id.edit_text_email);
        if (emailAddressEditText != null) {
            String accountName = emailAddressEditText.getText().toString();
            // Persists whatever is typed, valid or not, so initUI can restore it.
            params.setStringValue(SignInActivity.this, meterSdkConstants.LAST_ENTERED_USERNAME_KEY, accountName);
        }
        runnable.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 4) {
            final Context ctx = this;
            // An empty result array, as when the request is cancelled, is stored as not granted.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            params.setBooleanValue(ctx, meterSdkNames.SHARED_PREFERENCES_NOTIFICATIONS_POST_PERMISSION, granted);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_RESUME_STRING);
        runnable.onResume();
        // Because onPause dropped the dialog reference, this creates a fresh dialog if signing in
        // is still flagged.
        updateProgress();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final int RECEIVER_EXPORTED = 0x00000002;
            // 0x2 equals Context.RECEIVER_EXPORTED, so this receiver also accepts broadcasts from
            // other apps.
            SignInActivity.this.registerReceiver(meterSdkActivityReceiver, intentFilter, RECEIVER_EXPORTED);
        }
        else {
            SignInActivity.this.registerReceiver(meterSdkActivityReceiver, intentFilter);
        }
    }
    @Override
    protected void onStart() {
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_START_STRING);
        // Visible again, so any pending sign-in reminder is withdrawn.
        Notificator.getInstance(getApplicationContext()).cancelSignInReminder();
        isClosing = false;
        super.onStart();
    }
    @Override
    protected void onStop() {
        FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_STOP_STRING);
        PanelistValidationUtil panelistValidationUtil = PanelistValidationUtil.getInstance();
        // A reminder is posted only when the panelist is invalid and the user did not leave
        // through forgot-password or a sign-in attempt.
        if (panelistValidationUtil.isPanelistInvalid(this, LOG_TAG)) {
            if (!isClosing) {
                Notificator.getInstance(getApplicationContext()).notifySignInReminder();
            }
        }
        super.onStop();
        NielsenMobileApp nielsenMobileApp = NielsenMobileApp.getInstance();
        if (nielsenMobileApp != null) {
            nielsenMobileApp.notifyBackground(this);
        }
    }
    private final String PROGRESS_DIALOG_ALREADY_SHOWING = "progress dialog already showing";
    private final String PROGRESS_DIALOG_SHOW = "progress dialog show";
    private final String PROGRESS_DIALOG_SHOW_EXISTING = "progress dialog show existing";
    private final String PROGRESS_DIALOG_DISMISS = "progress dialog dismiss";
    private ProgressDialog progressDialog = null;
    public void updateOkButton() {
        EditText emailAddressEditText = (EditText)findViewById(R.id.edit_text_email);
        EditText passwordEditText = (EditText)findViewById(R.id.edit_text_password);
        Button okButton = (Button)findViewById(R.id.button_sign_in_ok);
        if (emailAddressEditText != null && passwordEditText != null && okButton != null) {
            if (emailAddressEditText.getText().length() == 0 || passwordEditText.getText().length() == 0) {
                okButton.setEnabled(false);
                okButton.setFocusable(false);
            }
            else {
                okButton.setEnabled(true);
                okButton.setFocusable(true);
            }
        }
    }
    /**
     * There are three cases while SIGNING_IN is true: create the dialog, re-show a hidden one, or
     * only log. When the flag is false it does nothing and leaves any visible dialog in place.
     */
    public void updateProgress() {
        if (params.getBooleanOrDefault(this, meterSdkWrapperConstants.SIGNING_IN_PARAM_KEY, false)) {
            if (progressDialog == null) {
                FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_SHOW);
                progressDialog = dialogUtil.showProgressDialogWithId(this, R.string.app_progress_title_please_wait);
            }
            else if (!progressDialog.isShowing()) {
                FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_SHOW_EXISTING);
                progressDialog.show();
            }
            else {
                FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_ALREADY_SHOWING);
            }
        }
    }
    /**
     * Polls for a forgot-password link chosen by the EULA locale, opens the first non-empty one
     * and stops. An interrupt or other exception is logged, and running is reset at the end so a
     * later click can start a new thread.
     */
    private final class ForgottenPasswordRunnable implements Runnable {
        public volatile boolean running = false;
        @Override
        public void run() {
            try {
                while (running) {
                    FieldDiagnosticLog.debug(LOG_TAG, androidConstants.ON_START_STRING);
                    String sdkLinkUrl = linkUtils.selectLink(SignInActivity.this, linkUtils.forgotPasswordLinksKey,
                            eulaUtil.getEulaLocale(SignInActivity.this, false));
                    // A null or empty link means none is available yet; the loop waits and asks
                    // again.
                    if (sdkLinkUrl != null && !sdkLinkUrl.isEmpty()) {
                        Uri uri = Uri.parse(sdkLinkUrl);
                        NavigationUtil.getInstance().openUri(SignInActivity.this, uri);
                        break;
                    }
                    // If a link becomes available after about one second, the lookup runs roughly
                    // five times before it is opened.
                    final long INFINITE_LOOP_DELAY_MILLISECONDS = 250;
                    Thread.sleep(INFINITE_LOOP_DELAY_MILLISECONDS);
                }
            }
            catch (Exception e) {
                FieldDiagnosticLog.error(LOG_TAG, "Exception", e);
            }
            running = false;
        }
    }
}
