/*
 * Shows the rewards page in a full-screen WebView with a Done button that closes the activity with
 * RESULT_CANCELED. onCreate picks the localized rewards URL once, and handleIntent sets up the
 * WebView and its client and starts the load behind a progress dialog. The client callbacks share
 * progressDialog, mAlertDialog and awsErrorDelayRunnable with the activity. A finished page with a
 * real title dismisses the progress dialog and marks the load done, while network or SSL errors
 * with no connection show a single Wi-Fi alert. onNewIntent reloads the same URL.
 */
package com.torvetia.odm.metersdkapplication;

import eula.EulaUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.CodeConstants;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.UrlLoadingUtil;

import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;
import app.util2.AndroidConstants;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.NetworkUtil;
import aws.AwsErrorDelayRunnable;

public class RewardsWebViewActivity extends Activity {
    private static final String TAG = "NMS:RewardsWebViewActivity";

    // instantiate once
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();  // crashlytics
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final AppConfig2 commonStrings = AppConfig2.getInstance();
    private final LinkUtils linkUtils = LinkUtils.getInstance();

    /**
     * Only its pageLoaded flag is touched here; onPageFinished sets it to true once the progress
     * dialog is actually dismissed after a page with a usable title.
     */
    private final AwsErrorDelayRunnable awsErrorDelayRunnable = new AwsErrorDelayRunnable();
    /**
     * Chosen once in onCreate and reused by every load, including reloads from onNewIntent, so a
     * new intent never changes the target page.
     */
    private String rewardsRequestUrl;

    private final String ABOUT_BLANK = "about:blank";

    private final String PROGRESS_DIALOG_ALREADY_SHOWING = "progress dialog already showing";
    private final String PROGRESS_DIALOG_SHOW = "progress dialog show";
    private final String PROGRESS_DIALOG_SHOW_EXISTING = "progress dialog show existing";
    private final String PROGRESS_DIALOG_DISMISS = "progress dialog dismiss";

    private final String SUBMISSION_SUCCES_LOADED = "submission result page loaded successfully";
    private final String CANCEL_LOADED = "cancel page loaded";

    /**
     * Kept so displayRewardsAlert can tell whether its last alert is still on screen and refuse to
     * stack a second one when several errors arrive for one load.
     */
    private AlertDialog mAlertDialog;
    private final String ALREADY_SHOWING_DIALOG = "displayRewardsAlert - already showing dialog";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Any exception here is only logged, so a failure part-way leaves the activity open with
        // whatever setup ran before the throw.
        try {
            FieldDiagnosticLog.debug(TAG, "onCreate");

            super.onCreate(savedInstanceState);
            setContentView(R.layout.rewards_activity);

            crashlyticsUtil.registerTokenListener(this);  // crashlytics

            TextView titleTextView = findViewById(R.id.rewards_activity_title_textview);
            titleTextView.setText(eulaUtil.getEulaString(this, R.string.rewards_module_title));

            Button button = findViewById(R.id.back_button);
            button.setText(eulaUtil.getEulaString(this, R.string.done));

            // The link is selected from the "rewards_links" set for the EULA locale; this must run
            // before handleIntent because load reads rewardsRequestUrl.
            rewardsRequestUrl = LinkUtils.getInstance().
                    selectLinkWithOption(this,
                            "rewards_links",
                            eulaUtil.getEulaLocale(this, false), true);

            // Starts the first load; the Done listener is attached only after this, so if
            // handleIntent throws out of its own catch the button stays unwired.
            handleIntent(getIntent());

            button.setOnClickListener(backOnClickListener);
        }
        catch (final Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().Exception, e);
        }
    }


    /**
     * Routes Done through onBackPressed so both paths finish with the same RESULT_CANCELED result.
     */
    final View.OnClickListener backOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            try {
                onBackPressed();
            }
            catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().Exception, e);
            }
        }
    };

    /**
     * Null means no dialog has been created, or the last one was dismissed after a good page load
     * or in onDestroy.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Three cases: no dialog yet creates and shows one, an existing hidden dialog is shown again,
     * and a visible one is left alone, so repeated loads never stack dialogs.
     */
    private void displayProgressDialog() {
        if (progressDialog == null) {
            FieldDiagnosticLog.debug(TAG, PROGRESS_DIALOG_SHOW);
            progressDialog = dialogUtil.showProgressDialog(this);
        }
        else if (!progressDialog.isShowing()) {
            FieldDiagnosticLog.debug(TAG, PROGRESS_DIALOG_SHOW_EXISTING);
            progressDialog.show();
        }
        else {
            FieldDiagnosticLog.debug(TAG,"progress dialog already showing");
        }
    }

    /**
     * The dialog is shown before loadUrl so it is already up when the page callbacks start
     * arriving.
     */
    private void load(@NonNull final WebView xiWebView) {
        // Show the progress dialog while the page loads.
        displayProgressDialog();

        // Load the page.
        xiWebView.loadUrl(rewardsRequestUrl);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void handleIntent(@NonNull final Intent xiIntent) {
        // Runs on first create and again on each new intent; every call installs a fresh
        // WebViewClient and restarts the load of the same URL.
        try {
            // Get a handle to the WebView object defined in the activity.
            final WebView webView = findViewById(R.id.rewards_webview);

            // Enable Javascript for the WebView.
            webView.getSettings().setJavaScriptEnabled(true);

            // DOM storage lets the page use localStorage and sessionStorage, which are off by
            // default in WebView.
            webView.getSettings().setDomStorageEnabled(true);

            webView.setWebViewClient(new WebViewClient() {

                final private String LOG_TAG = "NMS:RewardsWebViewActivity::WebView";
                final private String ON_RECEIVED_ERROR = "onReceivedError";
                final private String ON_RECEIVED_ERROR_ = "onReceivedError: ";
                final private String ON_RECEIVED_HTTP_ERROR = "onReceivedHttpError: ";
                final private String ON_RECEIVED_SSL_ERROR = "onReceivedSslError";
                final private String ON_PAGE_FINISHED = "onPageFinished: ";
                final private String ERROR_CODE = ", errorCode: ";
                final private String TITLE = " title: ";
                final private String INVALID_TITLE = "invalid title";

                @Override
                public void onReceivedError(WebView view,
                                            int errorCode,
                                            String description,
                                            String failingUrl) {

                    // The alert is shown only when the device has no connection that is connecting
                    // or up; other load errors are logged and the page stays as it is.
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR_ + description + ERROR_CODE + errorCode);

                    if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(RewardsWebViewActivity.this)) {
                        // To ask you to turn on Wi-Fi.
                        String detailCode = CodeConstants.getInstance().baseCode;
                        // The detail code is appended to the localized Wi-Fi text to form the
                        // alert message; failingUrl is passed through only for the button's log
                        // line.
                        displayRewardsAlert(R.string.turn_on_wifi_text, detailCode, failingUrl, false);
                    }
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(@NonNull final WebView view,
                                            @NonNull final WebResourceRequest request,
                                            @Nullable final WebResourceError error) {
                    try {
                        // The base WebViewClient forwards main-frame errors from this overload to
                        // the older onReceivedError(int, String, String), which is where the Wi-Fi
                        // alert is raised on these API levels.
                        super.onReceivedError(view, request, error);
                        if(error != null) {
                            FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR_	+ error.getDescription() + ERROR_CODE + error.getErrorCode());
                        }
                        else {
                            FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR);
                        }
                    }
                    catch (final Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().Exception, e);
                    }
                }

                @Override
                public void onPageFinished(@NonNull final WebView view,
                                           @Nullable final String failingUrl) {
                    try {
                        // The second parameter is the URL of the finished page, not only failing
                        // ones; it is logged with the page title.
                        super.onPageFinished(view, failingUrl);

                        StringBuilder sb = new StringBuilder();
                        final String title = view.getTitle();

                        sb.append(ON_PAGE_FINISHED);
                        sb.append(failingUrl);
                        sb.append(TITLE);
                        sb.append(title);

                        FieldDiagnosticLog.debug(LOG_TAG, sb.toString());

                        // A page without a real title is treated as not loaded
                        if (failingUrl != null &&
                                failingUrl.compareTo(ABOUT_BLANK) != 0 &&
                                (title == null || title.isEmpty() || title.compareTo(failingUrl) == 0)) {

                            // Reached when the URL is non-null, not about:blank, and the title is
                            // missing, empty or equal to the URL. For example, a page whose title
                            // equals its own URL is logged as an invalid title and the progress
                            // dialog stays up.
                            sb.delete(0, sb.length());
                            sb.append(ON_PAGE_FINISHED);
                            sb.append(INVALID_TITLE);

                            FieldDiagnosticLog.debug(LOG_TAG, sb.toString());
                        }
                        else {
                            // Every other case, including a null URL and about:blank, counts as
                            // loaded; the builder still holds the first log text, so this message
                            // is appended to it.
                            sb.append(ON_PAGE_FINISHED);
                            sb.append(SUBMISSION_SUCCES_LOADED);

                            final String message = sb.toString();

                            // Only when dismissDialog reports a dismissal is the field cleared and
                            // the load marked done; otherwise the flag stays unchanged.
                            if (dialogUtil.dismissDialog(progressDialog, message)) {
                                FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_DISMISS);
                                // The progress dialog has been dismissed.
                                progressDialog = null;

                                // These lines are appended to the same builder, so the logged text
                                // carries all of the earlier pieces.
                                sb.append(ON_PAGE_FINISHED);
                                sb.append(CANCEL_LOADED);

                                FieldDiagnosticLog.debug(LOG_TAG, sb.toString());

                                // successful page load
                                awsErrorDelayRunnable.pageLoaded = true;
                            }
                        }
                    }
                    catch (final Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().Exception, e);
                    }
                }

                @Override
                public void onReceivedHttpError(@NonNull final WebView view,
                                                @NonNull final WebResourceRequest request,
                                                @NonNull final WebResourceResponse errorResponse) {
                    try {
                        // Either branch logs a new Exception only so a stack trace goes with the
                        // entry; with a response present the entry reads "<status> reason:
                        // <phrase>".
                        if (errorResponse == null) {
                            FieldDiagnosticLog.errorWithCause(LOG_TAG, ON_RECEIVED_HTTP_ERROR, new Exception());
                        }
                        else {


                            final int errorCode = errorResponse.getStatusCode();
                            final String errorMessage
                                    = errorCode + " reason: " + errorResponse.getReasonPhrase();
                            FieldDiagnosticLog.errorWithCause(LOG_TAG, ON_RECEIVED_HTTP_ERROR + errorMessage, new Exception());

                        }

                        // The base call runs after logging, so the status code is recorded even
                        // when the page itself then renders the error body.
                        super.onReceivedHttpError(view, request, errorResponse);
                    }
                    catch (final Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().Exception, e);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view,
                                               SslErrorHandler handler,
                                               SslError error) {
                    try {
                        FieldDiagnosticLog.errorWithCause(LOG_TAG, ON_RECEIVED_SSL_ERROR, new Exception());

                        // The base WebViewClient cancels the load on an SSL error, so after this
                        // the page does not proceed and onPageFinished will not report success.
                        super.onReceivedSslError(view, handler, error);

                        // As with the network error callback, the alert appears only when there is
                        // no connection; here the configured rewards URL is passed because the
                        // callback gives no failing URL.
                        if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(RewardsWebViewActivity.this)) {
                            // To ask you to turn on Wi-Fi.
                            String detailCode = CodeConstants.getInstance().baseCode;
                            displayRewardsAlert(R.string.turn_on_wifi_text, detailCode, rewardsRequestUrl, true);
                        }
                    }
                    catch (final Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().Exception, e);
                    }
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The base result is passed through UrlLoadingUtil, and that returned value
                    // decides the outcome: true keeps the WebView from loading the link itself,
                    // false lets it navigate in place.
                    boolean result
                            = UrlLoadingUtil.getInstance().shouldOverrideUrl(super.shouldOverrideUrlLoading(view, url));
                    FieldDiagnosticLog.debug(TAG, "shouldOverrideUrlLoading - result: " + result);
                    return result;
                }
            });

            // Load the page.
            load(webView);

        }
        catch (final Exception e) {
            FieldDiagnosticLog.warnWithCause(TAG, ErrorReporter.getInstance().Exception, e);
        }
    }

    /**
     * Display an alert to the user - rewards landing page load alert
     *
     * @param stringResourceId int
     *                         The string resource identifier used to displays a message to the user.
     * @param xiDetailCode     String
     *                         The code appended to the message.
     * @param failingUrl       String
     * @param xiIsSslError     boolean
     *                         True if it is an SSL error.
     */
    public void displayRewardsAlert(int stringResourceId, String xiDetailCode, String failingUrl, boolean xiIsSslError) {
        // Returns early while an earlier alert is visible, so a burst of errors produces one
        // dialog; a dismissed or never-created alert lets a new one be built.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            FieldDiagnosticLog.debug(TAG, ALREADY_SHOWING_DIALOG);
            return;
        }

        // The dialog has to be created using a context wrapper to get the correct theme.
        Context contextThemeWrapper = new ContextThemeWrapper(this, R.style.Theme_AppCompat_DayNight);
        // The dialog has a single positive button, so the only way it closes from the user side is
        // to leave the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

        // Add action buttons
        builder.setPositiveButton(eulaUtil.getEulaString(RewardsWebViewActivity.this, R.string.settings_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The failing URL is used only in this log line.
                        FieldDiagnosticLog.debug(TAG, "onClick " + failingUrl);

                        // Dismissing before onBackPressed takes the dialog down before the
                        // activity finishes, rather than leaving it showing while the window goes
                        // away.
                        dialog.dismiss();
                        onBackPressed();
                    }
                });

        // Add alert contents
        String message = eulaUtil.getEulaString(RewardsWebViewActivity.this, stringResourceId) +
                xiDetailCode;

        builder.setMessage(message);

        // Create and show the alert dialog
        mAlertDialog = builder.create();
        // Stored before showing so that a callback arriving during display already sees this
        // dialog in the isShowing check.
        dialogUtil.showDialogSafely(this, mAlertDialog);
    }

    @Override
    public void onBackPressed() {
        try {
            FieldDiagnosticLog.debug(TAG, "onBackPressed");
            // The base implementation is not called; every exit path through here reports
            // RESULT_CANCELED to the caller.
            setResult(RESULT_CANCELED);
            finish();
        }
        catch (final Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().Exception, e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            FieldDiagnosticLog.debug(TAG, "onDestroy");
            // Dismissing here keeps the dialog's window from outliving the destroyed activity; the
            // field is then cleared whether or not it was showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            // The app instance may be null, so the background notice is sent only when it exists;
            // onStop sends the same notice.
            final NielsenMobileApp xiApplication = NielsenMobileApp.getInstance5();
            if (xiApplication != null) {
                xiApplication.notifyBackground(this);
            }
        }
        catch (final Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().Exception, e);
        }
    }

    @Override
    protected void onNewIntent(@NonNull final Intent intent) {
        try {
            FieldDiagnosticLog.debug(TAG, "onNewIntent(): intent =" + intent);
            // setIntent makes later getIntent calls return this intent; handleIntent then rebuilds
            // the client and reloads the stored URL.
            setIntent(intent);
            handleIntent(intent);
        }
        catch (final Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().Exception, e);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            FieldDiagnosticLog.debug(TAG, "onPause");
        }
        catch (final Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().Exception, e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            FieldDiagnosticLog.debug(TAG, "onResume");
        }
        catch (final Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().Exception, e);
        }
    }

    @Override
    protected void onStop() {
        try {
            FieldDiagnosticLog.debug(TAG, "onStop");
            super.onStop();
            // The background notice is sent after super.onStop, and it is repeated in onDestroy
            // when the activity is torn down.
            final NielsenMobileApp xiApplication = NielsenMobileApp.getInstance5();
            if (xiApplication != null) {
                xiApplication.notifyBackground(this);
            }
        }
        catch (final Exception e) {
            FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().Exception, e);
        }
    }
}
