/*
 * Shows the end-user licence agreement in a WebView and turns the user's accept or refuse choice
 * into broadcasts. onResume registers the receiver and calls loadEula, which reads the agreement
 * list, picks one and wires the buttons. loadEula then calls updateEulaLanguage, which installs a
 * WebViewClient and calls load to fetch the page behind a progress dialog. When the expected page
 * finishes without a download error, a background thread waits for the
 * foreground-service-initialized flag, then reveals the page, enables the buttons and broadcasts
 * the shown status. The flags mCurrentEulaPageCompleted and mEulaDownloadError are shared by
 * updateEulaLanguage, the WebViewClient callbacks and loadIfNeeded, and onPause unregisters the
 * receiver that onResume registered.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.EmailError;
import app.login.IntentActions;
import app.login.KeyProvider;

import eula.Eula;
import eula.EulaUtil;

import app.network.ConnectionTracker;

import app.nms.FlagStore;

import app.meter.MeterSdk;

import app.diagnostics.FieldDiagnosticLog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.CodeConstants;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.ForegroundServiceConstants;
import com.torvetia.odm.utilities.UrlLoadingUtil;

import app.util2.AndroidConstants;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;
import app.util2.EulaKeys;
import app.util2.LocaleUtils;
import vpn.service.NamedThreadFactory;
import app.util2.NetworkUtil;
import app.util2.ParamStore;

import aws.AwsErrorCallback;
import aws.AwsErrorDelayRunnable;

import java.util.List;
import java.util.Locale;

/**
 * Views are looked up by id each time they are needed rather than cached, so the layout set in
 * onCreate must hold every id used below; a missing one gives null and an exception that the
 * surrounding catch logs.
 */
public class EulaActivity extends Activity {

    private final String LOG_TAG = "NMS:EulaActivity";
    /**
     * Agreement on screen: loadEula clears it, and updateEulaLanguage sets it before starting the
     * load. The button listeners and onPageFinishedCompletion read this field when they run, not a
     * value captured when they were created.
     */
    private Eula mSelectedEula = null;
    /**
     * EULA download error occurred
     */
    public boolean mEulaDownloadError = false;
    /**
     * Current EULA page completed
     */
    public boolean mCurrentEulaPageCompleted = false;
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final ConnectionTracker connectionTracker = ConnectionTracker.getInstance();
    private final AppConfig2 commonStrings = AppConfig2.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    /**
     * The receiver is built with this activity and the log tag, and its filter is read once below
     * and reused by every registration in onResume.
     */
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, LOG_TAG);
    private final IntentFilter intentFilter = meterSdkActivityReceiver.getIntentFilter();
    private final ForegroundServiceConstants meterSdkWrapperStrings = ForegroundServiceConstants.getInstance();
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
    private final LocaleUtils mLocaleUtils = LocaleUtils.getInstance();
    private final DialogUtil mDialogUtil = DialogUtil.getInstance();
    private final ParamStore mParams = ParamStore.getInstance();
    private final EulaKeys eulaNames = EulaKeys.getInstance();
    private final EulaUtil mEulaUtil = EulaUtil.getInstance();
    /**
     * One runnable instance serves every page: updateEulaLanguage resets pageLoaded,
     * onPageFinishedCompletion sets it, and watchForError reads it and errorReported before
     * starting a thread.
     */
    private final AwsErrorDelayRunnable awsErrorDelayRunnable = new AwsErrorDelayRunnable();
    /**
     * A loaded page whose title contains this text or the error-report text below is treated by
     * onPageFinished as a server error, not as the agreement.
     */
    private final String EULA_SERVICE_UNAVAILABLE_TEXT = "503 Service Unavailable";
    private final String EULA_ERROR_REPORT_TEXT = "Error report";
    /**
     * Appended to a multipage agreement's link to request its second page; see the eulaUrl choice
     * in updateEulaLanguage.
     */
    private final String SECOND_PAGE = "?secondPage=true";
    private final String EULA_LINKS_OR_VERSION_ERROR = "EULA links are not provided or EULA version is not set!";
    private final String ENABLING_JAVASCRIPT = "updateEulaLanguage - multipage EULA, enabling javascript!";
    private final String LOAD_EULA_ERROR = "load EULA, onReceivedError: ";
    private final String LOAD_EULA_ERROR_CODE = ", errorCode:";
    private final String LOAD_EULA_HTTP_ERROR = "load EULA, onPageFinished: HTTP Error!";
    private final String LOAD_EULA_OK = "load EULA, onPageFinished eulaURL: ";
    private final String EULA_ALERT_ALREADY_SHOWN = "Eula update alert was already shown";
    private final String EULA_LANG_CHANGED = "EULA language changed: ";
    private final String NOT_IN_FOREGROUND = " is still false since app isForeground: false";
    private final String LOAD_EULA = "loadEula - Eula: ";
    private final String LOAD_EULA_URL_WAS_NOT = "onPageFinished - url: ";
    private final String EULA_DOWNLOAD_ERROR = "onPageFinished - download error so not handling finished page";
    private final String PROGRESS_DIALOG_ALREADY_SHOWING = "progress dialog already showing";
    private final String PROGRESS_DIALOG_SHOW = "progress dialog show";
    private final String PROGRESS_DIALOG_SHOW_EXISTING = "progress dialog show existing";
    private final String PROGRESS_DIALOG_DISMISS = "progress dialog dismiss";
    private final String ON_RECEIVED_HTTP_ERROR = "onReceivedHttpError: ";
    private final String ON_RECEIVED_SSL_ERROR = "onReceivedSslError";
    private final String AWS_ERROR_DELAY_RUNNABLE = "NMS:EulaActivity:AwsErrorDelayRunnable";
    /**
     * Assigned only when onPageFinishedCompletion shows the update dialog; onPause dismisses it if
     * it is still showing.
     */
    private Dialog updateDialog = null;
    /**
     * Created lazily by showProgressDialog and set back to null once dismissDialog succeeds in
     * onPageFinishedCompletion or onDestroy, so the next load after that creates a fresh dialog.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Accept and refuse change together. They are disabled from the start of each load until the
     * page is revealed, and again once a choice is being sent, so a second tap cannot send another
     * broadcast.
     */
    private void enableEulaButtons(View view, View view2, boolean enable) {
        view.setEnabled(enable);
        view2.setEnabled(enable);
    }

    /**
     * Method loads the EULA list, selects a EULA and shows it.
     */
    private void loadEula() {
        // Any exception from view lookup, list loading or JSON logging is logged and swallowed,
        // leaving the blank view shown.
        try {
            // Cleared first so that an agreement from an earlier resume is not kept once a new
            // list is read.
            mSelectedEula = null;
            Button acceptButton = findViewById(R.id.button);
            Button refuseButton = findViewById(R.id.button2);
            View languageSwitch = findViewById(R.id.languageSwitch);
            View blankView = findViewById(R.id.blankView);
            WebView eulaWebView = findViewById(R.id.webView);
            TextView languageNameView = findViewById(R.id.languageName);
            // The page stays hidden behind the blank view until onPageFinishedCompletion swaps the
            // two back.
            blankView.setVisibility(View.VISIBLE);
            eulaWebView.setVisibility(View.GONE);
            // Final because the language-switch listener below captures the list.
            final List<Eula> eulas = mEulaUtil.loadEulaLinks(this);

            String eulaVersion = mParams.getString(this, "eula.version");

            StringBuilder stringBuilder = new StringBuilder();
            // If EULA links exist and version is set, load EULA
            // Otherwise display error dialog
            if (!eulas.isEmpty() && !TextUtils.isEmpty(eulaVersion)) {

                // Offline, a retry dialog is shown and the buttons stay enabled. Online, the
                // buttons are disabled and the status picks the path: a multipage agreement whose
                // status is "accepted" or the other tested value reloads on its second page and
                // broadcasts the one-page acceptance; anything else broadcasts full acceptance.
                // mSelectedEula is set here because the buttons are only enabled after
                // updateEulaLanguage ran.
                acceptButton.setOnClickListener(v -> {
                    FieldDiagnosticLog.debug(LOG_TAG, "onClick " + "accepted");
                    // no network connection: show error dialog
                    if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(this)) {
                        mDialogUtil.showEulaDialog(EulaActivity.this, mSelectedEula, EulaUtil.EulaErrorType.RECOVERABLE_ERROR_NO_CONNECTION, CodeConstants.getInstance().baseCode, null, null, null);
                    } else {
                        enableEulaButtons(acceptButton, refuseButton, false);
                        String status = mEulaUtil.getEulaFullStatus(this);
                        if ((mSelectedEula.isMultipage()) && (status.equals("accepted") || status.equals("shown-nielsen"))) {
                            // isFirstLoad is false, so the stored preferred language is left
                            // unchanged, and showEula true makes updateEulaLanguage load the link
                            // with the second-page query.
                            updateEulaLanguage(mSelectedEula, false, true);
                            Intent intent = new Intent("com.torvetia.intent.TYPE");
                            intent.putExtra("type", EmailError.EULA_ACCEPT_ONE.getValue());
                            sendBroadcast(intent);
                        } else  {
                            Intent intent = new Intent("com.torvetia.intent.TYPE");
                            intent.putExtra("type", EmailError.EULA_ACCEPT.getValue());
                            sendBroadcast(intent);
                        }
                    }
                });


                // Three outcomes: offline shows the retry dialog. A multipage agreement with the
                // let-device-be-metered setting and a matching status sends a refusal that keeps
                // metering, leaving the page and buttons as they are. Any other case hides the
                // page, disables the buttons and broadcasts a plain refusal.
                refuseButton.setOnClickListener(v -> {
                    String status = mEulaUtil.getEulaFullStatus(EulaActivity.this);
                    boolean isMultipage = mSelectedEula.isMultipage();
                    // Defaults to false when the parameter is missing, so then every connected
                    // refusal takes the plain path.
                    boolean bLetDevicetobeMetered = mParams.getBooleanOrDefault(this, "let_device_to_be_metered_on_declining_3rd_party_eula", false);

                    // no network connection: show error dialog
                    if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(EulaActivity.this)) {
                        mDialogUtil.showEulaDialog(EulaActivity.this, mSelectedEula, EulaUtil.EulaErrorType.RECOVERABLE_ERROR_NO_CONNECTION, CodeConstants.getInstance().baseCode, null, null, null);
                    } else if ((isMultipage) && (bLetDevicetobeMetered) && (status.equals("accepted") || status.equals("shown-google"))) {
                        Intent intent = new Intent("com.torvetia.intent.TYPE");
                        intent.putExtra("type", EmailError.EULA_REFUSE_WITH_LET_DEVICE_ENABLED.getValue());
                        sendBroadcast(intent);
                    } else {
                        blankView.setVisibility(View.VISIBLE);
                        eulaWebView.setVisibility(View.GONE);
                        enableEulaButtons(acceptButton, refuseButton, false);
                        Intent intent = new Intent("com.torvetia.intent.TYPE");
                        intent.putExtra("type", EmailError.EULA_REFUSE.getValue());
                        // The refused agreement travels as an extra, which Intent only allows for
                        // Parcelable or Serializable values.
                        intent.putExtra("selected.eula", mSelectedEula);
                        sendBroadcast(intent);
                    }
                });

                // selectEula chooses the agreement to show from the list read above; the field is
                // set later, inside updateEulaLanguage.
                Eula selectedEula = mEulaUtil.selectEula(this, eulas);
                stringBuilder.delete(0, stringBuilder.length());
                FieldDiagnosticLog.debug(LOG_TAG, selectedEula.toJson().toString(3));
                // The language switch is shown only when there is more than one agreement to
                // switch between; with a single one it is hidden and the title keeps its layout
                // margin.
                if (eulas.size() > 1) {
                    languageSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes mSelectedEula at click time, so the dialog starts from the
                            // agreement currently shown.
                            mDialogUtil.showEulaLanguageDialog(EulaActivity.this, mSelectedEula, eulas);
                        }
                    });
                    TextView titleView = findViewById(R.id.title);
                    // Only the right margin changes, to the 66dp dimension, to leave room beside
                    // the title for the visible switch; the other three margins are kept.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                    lp.setMargins(lp.leftMargin, lp.topMargin, getResources().getDimensionPixelSize(R.dimen.margin_66dp), lp.bottomMargin);
                    titleView.setLayoutParams(lp);   
                    languageSwitch.setVisibility(View.VISIBLE);
                } else {
                    languageSwitch.setVisibility(View.GONE);
                }

                FieldDiagnosticLog.debug(LOG_TAG, LOAD_EULA + selectedEula.toJson().toString(3));
                // A multipage agreement whose stored status is one of the two second-page values
                // tested reopens on its second page; any other status, or a single-page agreement,
                // starts on the first page.
                String preferredStatus = mEulaUtil.getEulaFullStatus(this);
                if (selectedEula.isMultipage() && ("shown-google".equals(preferredStatus) || "rejected-google".equals(preferredStatus)))  {
                    updateEulaLanguage(selectedEula, false, true);
                } else {
                    updateEulaLanguage(selectedEula, false, false);
                }

            } else { // error condition
                // Without links or a version nothing can be loaded, so a warning dialog is shown
                // whose buttons carry the two key ordinals passed.
                stringBuilder.delete(0, stringBuilder.length());
                FieldDiagnosticLog.debug(LOG_TAG, stringBuilder.append(EULA_LINKS_OR_VERSION_ERROR).toString());
                mDialogUtil.showFileOpsDialog(this, R.string.labelWarning, R.string.msgNoEulaLinksFound, KeyProvider.EMAIL_FDL_405.ordinal(), R.string.lang_error_button, KeyProvider.EXIT_APP.ordinal());
            }
        } catch (Exception e) {
            crashlyticsUtil.logError(LOG_TAG, "Exception", e);
        }
    }

    /**
     * Report error to AWS Infrastructure after delay if page was not loaded
     *
     * @param errorUrl  url
     * @param errorCode reason code
     */
    private void watchForError(String errorUrl, int errorCode) {
        // When the page already loaded or an error was already reported, only a warning is logged
        // and no thread is started.
        if (awsErrorDelayRunnable.pageLoaded || awsErrorDelayRunnable.errorReported) {
            FieldDiagnosticLog.warn(LOG_TAG, "watchForError");
        } else {
            final View blankView = findViewById(R.id.blankView);
            final WebView eulaWebView = findViewById(R.id.webView);

            // The callback on the shared runnable is replaced on each call, carrying the current
            // views, agreement, failing URL and status code.
            awsErrorDelayRunnable.errorCallback = new AwsErrorCallback(this, blankView, eulaWebView, mSelectedEula, errorUrl, errorCode);

            // Runs on a separate named thread instead of the WebView callback thread that called
            // this method.
            Thread watchForError = NamedThreadFactory.getInstance().newThread(awsErrorDelayRunnable, AWS_ERROR_DELAY_RUNNABLE);
            watchForError.start();
        }
    }

    /**
     * Show progress dialog and load EULA URL
     *
     * @param eulaURL String, URL of chosen EULA
     */
    public void load(String eulaURL) {
        // The dialog goes up before the fetch starts and is dismissed in onPageFinishedCompletion
        // when the page is revealed.
        showProgressDialog();
        final WebView eulaWebView = findViewById(R.id.webView);
        eulaWebView.loadUrl(eulaURL);
    }

    /**
     * Load EULA URL, if the current EULA page has not completed loading.
     *
     * @param eulaUrl String, load EULA from provided URL.
     */
    public void loadIfNeeded(String eulaUrl) {
        // Skips when the current page already completed, so a retry after success does not reload
        // it. Otherwise the error flag is cleared first, because onPageFinished ignores a finished
        // page while that flag is true.
        if (!mCurrentEulaPageCompleted) {
            mEulaDownloadError = false;
            load(eulaUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Catches Throwable, so errors during layout inflation are logged instead of ending the
        // activity.
        try {
            FieldDiagnosticLog.debug(LOG_TAG, "onCreate");
            super.onCreate(savedInstanceState);
            crashlyticsUtil.registerTokenListener(this);
            setContentView(R.layout.activity_eula);
            ((TextView) findViewById(R.id.title)).setText(mEulaUtil.getEulaString(this, R.string.title_eula));

            ParamStore.getInstance().getStringOrDefault(this, "x-odm-business-unit",
                    MeterSdk.getBusinessUnit(this)).compareToIgnoreCase("NPM");

            ((TextView) findViewById(R.id.button2)).setText(mEulaUtil.getEulaString(this, R.string.msg_eula_do_not_agree));
            ((TextView) findViewById(R.id.button)).setText(mEulaUtil.getEulaString(this, R.string.msg_eula_agree));

            // stop the pre-login progress runnables and dismiss the progress activity
            LoginProgressRunnable.setStopped("NMS:SignInActivity");
            LoginProgressRunnable.setStopped("NMS:DeviceListActivity");
            // The progress activity to close is named by its class name in the name extra of this
            // broadcast.
            Intent notificationsActivityIntent = new Intent("com.torvetia.intent.QUIT");
            notificationsActivityIntent.putExtra("name", ProgressActivity.class.getName());
            sendBroadcast(notificationsActivityIntent);

        } catch (Throwable e) {
            crashlyticsUtil.logError(LOG_TAG, "Exception", e);
        }
    }

    @Override
    protected void onDestroy() {
        FieldDiagnosticLog.debug(LOG_TAG, "onDestroy");

        // The reference is cleared only when dismissDialog reports success.
        if (mDialogUtil.dismissDialog(progressDialog, "onDestroy")) {
            FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_DISMISS);
            progressDialog = null;
        }

        super.onDestroy();

        NielsenMobileApp.getInstance().notifyBackground(this);
    }


    /**
     * Called when the activity loses foreground state, is no longer focusable or before transition to stopped/hidden or destroyed state.
     * The activity is still visible to user, so it's recommended to keep it visually active and continue updating the UI.
     * Implementations of this method must be very quick because the next activity will not be resumed until this method returns.
     * <p>
     * Followed by either:
     * 1) onResume() if the activity returns back to the front, or
     * 2) onStop() if it becomes invisible to the user.
     * <p>
     * Use the onPause() method to pause anything that gets in the way of another app's foreground activity, such as music playback.
     * Do not perform CPU-intensive work during shutdown, such as writing information to a database
     * because in fact the work might not happen if the process is shut down before the work has completed.
     * Instead, perform heavy-load shutdown operations during onStop().
     */
    @Override
    protected void onPause() {
        super.onPause();
        FieldDiagnosticLog.debug(LOG_TAG, "onPause");

        // The page is hidden on pause; loadEula on the next resume starts again from the blank
        // view.
        View blankView = findViewById(R.id.blankView);
        WebView eulaWebView = findViewById(R.id.webView);
        blankView.setVisibility(View.VISIBLE);
        eulaWebView.setVisibility(View.GONE);
        // Clears the state under the EULA_PRELOADED key, the same key onPageFinishedCompletion
        // checks before showing the update dialog, and then dismisses the dialog.
        if ((updateDialog != null) && updateDialog.isShowing()) {
            mDialogUtil.clearDialogState(R.string.EULA_PRELOADED);
            updateDialog.dismiss();
        }

        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(meterSdkActivityReceiver);
    }


    /**
     * Called when the activity will start interacting with the user.
     * At this point the activity is at the top of the activity stack, with user input going to it.
     * Always followed by onPause().
     */
    @Override
    protected void onResume() {
        super.onResume();
        FieldDiagnosticLog.debug(LOG_TAG, "onResume");

        // On Android 13 and later the export flag is passed explicitly; RECEIVER_EXPORTED lets
        // broadcasts from other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(meterSdkActivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(meterSdkActivityReceiver, intentFilter);
        }

        // The list and page are reloaded on every resume, matching onPause hiding the page.
        loadEula();

        // When the service is not running, its initialized flag is cleared before starting it, so
        // the waiting thread in onPageFinished holds the reveal until the flag reads true again.
        if (! MeterSdk.isServiceRunning(this, "com.torvetia.odm.metersdkapplication.MainForegroundService")) {
            FieldDiagnosticLog.debug(LOG_TAG, "startService - name: " + "com.torvetia.odm.metersdkapplication.MainForegroundService");
            ParamStore.getInstance().setBooleanValue(this, "main_foreground_service_initialized", false);
            androidConstants.startForegroundService(this, new Intent(this, MainForegroundService.class));
        }

        sendBroadcast(new Intent("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL"));
    }


    /**
     * Called when the activity is no longer visible to the user, because another activity been resumed and is covering this one.
     * It may either occur because the activity is being destroyed or because an existing activity is being resumed and covering this one.
     * If the activity returns to interact with the user, the system calls onRestart().
     * If this activity is destroying, the system may call onDestroy().
     *
     * Followed by either:
     * 1) onRestart() if the activity returns back to the front, or
     * 2) onDestroy() if this activity is completely terminating.
     *
     * Use the onPause() method to pause operations such as animations and music playback that should not continue while the Activity is not visible.
     * Use onStop() to perform larger, more CPU intensive shutdown operations, such as writing information to a database.
     */
    @Override
    protected void onStop() {
        FieldDiagnosticLog.debug(LOG_TAG, "onStop");

        // Leaving the screen without an accepted agreement posts a reminder notification.
        if (!mEulaUtil.isAccepted(getApplicationContext())) {
            Notificator.getInstance(getApplicationContext()).notifyAcceptNewEulaReminder();
        }

        super.onStop();

        NielsenMobileApp.getInstance().notifyBackground(this);
    }


    /**
     * Show progress dialog, if it is not already shown
     */
    public void showProgressDialog() {
        // Three cases: no dialog yet creates and shows one, a hidden dialog is shown again, and a
        // showing one is left alone.
        if (progressDialog == null) {
            FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_SHOW);
            progressDialog = mDialogUtil.showProgressDialog(this);
        } else if (!progressDialog.isShowing()) {
            FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_SHOW_EXISTING);
            progressDialog.show();
        } else {
            FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_ALREADY_SHOWING);
        }
    }

    /**
     * Method updates EULA language in EULA activity. UI texts are updated. Buttons state and WebView visibility updated.
     * Finally EULA is loaded.
     *
     * @param selectedEula EULA to show
     * @param isFirstLoad  boolean, true to save the EULA language as preferred language
     * @param showEula     boolean, true to load the second page of a multipage EULA
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void updateEulaLanguage(final Eula selectedEula, final boolean isFirstLoad, final boolean showEula) {

        try {
            // The flags are reset so the new page's callbacks start clean.
            mCurrentEulaPageCompleted = false;
            mEulaDownloadError = false;
            // pageLoaded is reset so that watchForError can start a watcher for HTTP errors on the
            // new page.
            awsErrorDelayRunnable.pageLoaded = false;
            // Built from the agreement's language code; used below to upper-case the language
            // label.
            Locale locale = new Locale(selectedEula.getLanguage());
            StringBuilder stringBuilder = new StringBuilder();
            final Button acceptButton = findViewById(R.id.button);
            final Button refuseButton = findViewById(R.id.button2);
            final View blankView = findViewById(R.id.blankView);
            final WebView eulaWebView = findViewById(R.id.webView);
            final View languageSwitch = findViewById(R.id.languageSwitch);
            final TextView languageNameView = findViewById(R.id.languageName);
            final TextView titleView = findViewById(R.id.title);
            // The cache, including disk files, is cleared so the page is fetched again instead of
            // reusing an earlier agreement or language.
            eulaWebView.clearCache(true);

            // activate javascript
            FieldDiagnosticLog.debug(LOG_TAG, ENABLING_JAVASCRIPT);
            eulaWebView.getSettings().setJavaScriptEnabled(true);
            eulaWebView.getSettings().setDomStorageEnabled(true);
            // The buttons stay disabled until onPageFinishedCompletion reveals the new page.
            enableEulaButtons(acceptButton, refuseButton, false);

            // for the second page of a multipage EULA, load the second page and don't open the update dialog
            boolean eulaUpdated = selectedEula.isMultipage() && showEula ? false : mEulaUtil.needsEula(this);
            // Example: with link L, a multipage agreement and showEula true load L followed by
            // "?secondPage=true"; every other case loads L unchanged.
            String eulaUrl = ((selectedEula.isMultipage()) && (showEula)) ? (selectedEula.getLink() + SECOND_PAGE) : selectedEula.getLink();

            // A new client is installed on each call, capturing this call's eulaUrl, views,
            // eulaUpdated, isFirstLoad and showEula.
            eulaWebView.setWebViewClient(new WebViewClient() {

                // Tag passed to the URL-loading utility and used when logging its fallback result.
                private final String TAG = LOG_TAG + "::WebView";

                // Runs on the background thread started in onPageFinished. View changes are posted
                // with runOnUiThread, while the dialog dismissal, parameter write and broadcasts
                // run on that thread.
                private void onPageFinishedCompletion(final boolean isForeground, final String onPageFinishedMsg) {
                    // show language text
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                languageNameView.setVisibility(View.VISIBLE);
                                languageSwitch.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", e);
                            }
                        }
                    });

                    // The page is revealed and pageLoaded set only when the activity is alive and
                    // dismissDialog reports dismissing the progress dialog; otherwise the page
                    // stays behind the blank view.
                    if (!isDestroyed() && mDialogUtil.dismissDialog(progressDialog, onPageFinishedMsg)) {
                        FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_DISMISS);
                        progressDialog = null;
                        // Tells the error watcher that the page arrived, so watchForError starts
                        // nothing more for it.
                        awsErrorDelayRunnable.pageLoaded = true;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    blankView.setVisibility(View.GONE);
                                    eulaWebView.setVisibility(View.VISIBLE);
                                    enableEulaButtons(acceptButton, refuseButton, true);
                                } catch (Exception e) {
                                    FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", e);
                                }
                            }
                        });
                    }


                    // remember that the 2014 EULA notice has been shown
                    if (!mEulaUtil.hasShown2014Eula(EulaActivity.this)) {
                        // Recorded only when this activity was open at page finish, so a page
                        // finished while the activity was not open is not stored as shown.
                        if (isForeground) {
                            mParams.setBooleanValue(EulaActivity.this, "eula.2014_shown", true);
                        } else {
                            FieldDiagnosticLog.debug(LOG_TAG, "eula.2014_shown" + NOT_IN_FOREGROUND);
                        }
                    }

                    // set the EULA notice status for the EULA that has now been shown to the user
                    if (mSelectedEula.isMultipage()) {
                        // Multipage agreements report the first- or second-page status whether or
                        // not the activity is open, while a single-page agreement reports "shown"
                        // only in the foreground. setPackage limits each broadcast to the named
                        // package.
                        if (!showEula) {
                            Intent intent = new Intent("com.torvetia.intent.EULA_STATUS_UPDATE");
                            intent.putExtra("eula_status_report", "shown-nielsen");
                            intent.setPackage("com.torvetia.odm");
                            sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent("com.torvetia.intent.EULA_STATUS_UPDATE");
                            intent.putExtra("eula_status_report", "shown-google");
                            intent.setPackage("com.torvetia.odm");
                            sendBroadcast(intent);
                        }
                    } else if (isForeground) {
                        Intent intent = new Intent("com.torvetia.intent.EULA_STATUS_UPDATE");
                        intent.putExtra("eula_status_report", "shown");
                        intent.setPackage("com.torvetia.odm");
                        sendBroadcast(intent);
                    }

                    // show EULA update dialog
                    if (!FlagStore.getInstance().isFlagSet(R.string.EULA_PRELOADED)) {
                        // The update dialog appears only when the preloaded flag is unset, the
                        // agreement needs updating and isFirstLoad is false.
                        if (eulaUpdated && !isFirstLoad) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Kept in the field so onPause can dismiss it.
                                        updateDialog = mDialogUtil.showEulaDialog(EulaActivity.this, mSelectedEula, EulaUtil.EulaErrorType.UPDATE, CodeConstants.getInstance().secondaryBaseCode, blankView, eulaWebView, null);
                                    } catch (Exception e) {
                                        FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", e);
                                    }
                                }
                            });
                        }
                    } else {
                        stringBuilder.delete(0, stringBuilder.length());
                        FieldDiagnosticLog.debug(LOG_TAG, stringBuilder.append(EULA_ALERT_ALREADY_SHOWN).toString());
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        // Outcomes in order: an error title flags a download error once and shows
                        // a retry dialog. A finish for this load's URL with no error starts the
                        // reveal thread. Any other finish is only logged.
                        super.onPageFinished(view, url);
                        StringBuilder stringBuilder2 = new StringBuilder();
                        String title = eulaWebView.getTitle();
                        // A title containing either error text counts only while no download error
                        // is flagged, so a second error finish does not open another dialog.
                        if ((title != null) && ((title.contains(EULA_ERROR_REPORT_TEXT))
                                || (title.contains(EULA_SERVICE_UNAVAILABLE_TEXT))) && !mEulaDownloadError) {
                            stringBuilder2.delete(0, stringBuilder2.length());
                            FieldDiagnosticLog.debug(LOG_TAG, stringBuilder2.append(LOAD_EULA_HTTP_ERROR).toString());
                            mEulaDownloadError = true;
                            mDialogUtil.showEulaDialog(EulaActivity.this, mSelectedEula, EulaUtil.EulaErrorType.RECOVERABLE_ERROR_GENERIC, " 00001", blankView, eulaWebView, eulaUrl);
                        } else {
                            stringBuilder2.delete(0, stringBuilder2.length());
                            final String onPageFinishedMsg = stringBuilder2.append(LOAD_EULA_OK).append(url).toString();
                            FieldDiagnosticLog.debug(LOG_TAG, onPageFinishedMsg);
                            // The comparison ignores case; a finish reported for any other URL is
                            // only logged.
                            if (url.equalsIgnoreCase(eulaUrl)) {
                                if (!mEulaDownloadError) {
                                    // Set before the background work starts, so loadIfNeeded will
                                    // not reload this page.
                                    mCurrentEulaPageCompleted = true;
                                    // Read here, before the thread starts, so the value reflects
                                    // whether the activity was open when the page finished.
                                    final boolean isForeground = NielsenMobileApp.getInstance().isActivityOpen(EulaActivity.class);

                                    // wait until the main foreground service is initialized
                                    Runnable onPageFinishedRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                // Polls every 100 ms until the flag reads true;
                                                // onResume clears it when it has to start the
                                                // service, so the reveal waits for that service.
                                                while (!ParamStore.getInstance().getBooleanOrDefault(EulaActivity.this, "main_foreground_service_initialized", false)) {
                                                    FieldDiagnosticLog.debug(LOG_TAG, "waiting");
                                                    Thread.sleep(100);
                                                }
                                                onPageFinishedCompletion(isForeground, onPageFinishedMsg);
                                            } catch (Exception e) {
                                                FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", e);
                                            }
                                        }
                                    };

                                    Thread onPageFinishedThread = NamedThreadFactory.getInstance().newThread(onPageFinishedRunnable, LOG_TAG);
                                    onPageFinishedThread.start();

                                } else {
                                    FieldDiagnosticLog.debug(LOG_TAG, LOAD_EULA_URL_WAS_NOT + eulaUrl);
                                }
                            } else {
                                FieldDiagnosticLog.debug(LOG_TAG, EULA_DOWNLOAD_ERROR);
                            }
                        }
                    } catch (Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        FieldDiagnosticLog.debug(LOG_TAG, LOAD_EULA_ERROR + description + LOAD_EULA_ERROR_CODE + errorCode);
                        // Flagged so that a later onPageFinished for the same URL does not reveal
                        // the failed page. The retry dialog depends on connectivity: offline uses
                        // the base code, otherwise " 01000".
                        mEulaDownloadError = true;
                        if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(EulaActivity.this)) {
                            mDialogUtil.showEulaDialog(EulaActivity.this, mSelectedEula, EulaUtil.EulaErrorType.RECOVERABLE_ERROR_NO_CONNECTION, CodeConstants.getInstance().baseCode, blankView, eulaWebView, eulaUrl);
                        } else {
                            mDialogUtil.showEulaDialog(EulaActivity.this, mSelectedEula, EulaUtil.EulaErrorType.RECOVERABLE_ERROR_GENERIC, " 01000", blankView, eulaWebView, eulaUrl);
                        }

                    } catch (Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // Any result other than -1 means the utility handled the URL, so returning
                        // true stops the WebView from loading it. -1 falls through to the default,
                        // which returns false and lets the WebView load it.
                        int loadingUtil = UrlLoadingUtil.getInstance().shouldOverrideUrlLoading(EulaActivity.this, view, TAG, url);
                        if (loadingUtil != -1) {
                            return true;
                        }
                        boolean ret = super.shouldOverrideUrlLoading(view, url);
                        FieldDiagnosticLog.debug(TAG, "shouldOverrideUrlLoading - result: " + ret);
                        return ret;
                    } catch (Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                        // On an exception, false lets the WebView load the URL itself.
                        return false;
                    }
                }

                @SuppressLint("WebViewClientOnReceivedSslError")
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    try {
                        FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_SSL_ERROR);
                        // The base implementation cancels the request, so the page is not loaded
                        // over the failing connection. A dialog follows: the no-connection one
                        // when offline, otherwise the SSL one with code " 03000".
                        super.onReceivedSslError(view, handler, error);
                        if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(EulaActivity.this)) {
                            mDialogUtil.showEulaDialog(EulaActivity.this, mSelectedEula, EulaUtil.EulaErrorType.RECOVERABLE_ERROR_NO_CONNECTION, CodeConstants.getInstance().baseCode, blankView, eulaWebView, eulaUrl);
                        } else {
                            mDialogUtil.showEulaDialog(EulaActivity.this, mSelectedEula, EulaUtil.EulaErrorType.SSL_ERROR, " 03000", blankView, eulaWebView, eulaUrl);
                        }
                    } catch (Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    try {
                        // This callback fires for any resource that returns an HTTP error status,
                        // and each one is reported against eulaUrl. cause stays -1 without a
                        // response; otherwise it is the status, e.g. 404, passed on to
                        // watchForError.
                        int cause = -1;
                        if (errorResponse == null) {
                            cause = -1;
                            // A new Exception is created only to log the current stack trace.
                            FieldDiagnosticLog.errorWithCause(LOG_TAG, ON_RECEIVED_HTTP_ERROR + eulaUrl, new Exception());
                        } else {
                            cause = errorResponse.getStatusCode();
                            FieldDiagnosticLog.warnWithCause(LOG_TAG, ON_RECEIVED_HTTP_ERROR + eulaUrl + " reason: " + errorResponse.getStatusCode() + " reason: " + errorResponse.getReasonPhrase(), new Exception());
                        }
                        super.onReceivedHttpError(view, request, errorResponse);
                        watchForError(eulaUrl, cause);
                    } catch (Exception e) {
                        crashlyticsUtil.logError(LOG_TAG, "Exception", e);
                    }
                }

            });

            if (languageNameView != null) {
                // The language code is upper-cased in its own locale, e.g. "de" is shown as "DE".
                languageNameView.setText(selectedEula.getLanguage().toUpperCase(locale));
            }

            EulaUtil eulaUtil = EulaUtil.getInstance();
            titleView.setText(eulaUtil.getEulaStringForLocale(this, R.string.title_eula, false));
            acceptButton.setText(eulaUtil.getEulaStringForLocale(this, R.string.msg_eula_agree, false));
            refuseButton.setText(eulaUtil.getEulaStringForLocale(this, R.string.msg_eula_do_not_agree, false));
            // Only when isFirstLoad is true does this language become the stored preferred
            // language.
            if (isFirstLoad) {
                mParams.setStringValue(this, "eula.preferred.language", selectedEula.getLanguage());
                stringBuilder.delete(0, stringBuilder.length());
                FieldDiagnosticLog.debug(LOG_TAG, stringBuilder.append(EULA_LANG_CHANGED).append(selectedEula.toJson().toString(3)).toString());
            }

            // Set before load so that the callbacks and button listeners see this agreement when
            // the page finishes.
            this.mSelectedEula = selectedEula;
            mEulaUtil.setCurrentEula(selectedEula);
            load(eulaUrl);
        } catch (Exception e) {
            // A failure after the buttons were disabled leaves them disabled, with no page
            // loading.
            crashlyticsUtil.logError(LOG_TAG, "Exception", e);
        }
    }
}
