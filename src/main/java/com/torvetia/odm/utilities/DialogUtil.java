/*
 * A single shared instance builds and shows the app's dialogs: error and status alerts, EULA error
 * and language pickers, the privacy policy viewer, login retry prompts, progress spinners and a
 * review-rating flow. Most builders finish through showDialogSafely or showDialogAndRecord, which
 * skip finishing activities and log any failure to show. showDialogAndRecord also sets a FlagStore
 * flag, and clearDialogState clears it later using the same id. The field currentDialog is shared
 * by every method: many builders store their dialog there, button handlers set it to null,
 * dismissOpenDialog closes it, and showBuiltDialog dismisses it before replacing it. Button
 * presses lead to broadcasts, activity launches, finish() calls or analytics events rather than
 * return values.
 */
package com.torvetia.odm.utilities;

import app.battery.DeviceInfoMeter;

import app.login.EmailError;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvetia.odm.metersdkapplication.DialogKeyListener;
import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.PermissionsActivity;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import app.events2.DeviceInfo;
import app.login.IntentActions;
import app.meter.MeterSdk;
import app.meter.ui.LayoutPolicyFactory;
import app.meter.ui.UiHelper;
import app.nms.FlagStore;
import app.nms.PanelistValidationUtil;
import app.diagnostics.FieldDiagnosticLog;
import app.ui2.LanguageAdapter;
import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.BundleKeys;
import app.util2.CrashlyticsUtil;
import app.util2.EulaKeys;
import app.util2.LocaleUtils;
import app.util2.SdkState;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.Separators;
import app.util2.SettingsUtil;

import eula.Eula;
import eula.EulaUtil;
import eula.PrivacyPolicyUtil;

import java.util.List;
import java.io.File;
import java.util.Locale;
import java.util.Objects;

public class DialogUtil {
    /**
     * Public because the static nested listeners and the inner listeners build their own tags from
     * it, for example "NMS:DialogUtil:AlertDialog", so changing it renames every derived log tag.
     */
    public final String tag = "NMS:DialogUtil";
    private final Separators separators;
    private final AppConfig deviceSettings;
    private final AndroidConstants appSettings;
    private final LocaleUtils localeUtils;
    private final IntentActions utilityHelper;
    private final SdkState preferences;
    private final FlagStore flagStore;
    private final UiHelper uiHelper;
    private final AppActivityUtil credentialManager;
    private final EulaUtil eulaManager;
    private final SettingsUtil settingsUtil;
    private final NetworkUtil networkUtil;
    private final PrivacyPolicyUtil privacyPolicyChecker;
    private final PanelistValidationUtil panelistValidator;
    private final PrivacyUtil privacyUtil;
    private final String agfDialogName = "displayAGFDialog";
    private final String multiDialogName = "displayMultiDialog";
    private final String eulaAlertName = "displayEulaAlert";
    private final String eulaLanguageDialogName = "displayEulaLanguageDialog";
    private final String privacyDialogName = "displayPrivacyDialog";
    /**
     * Log prefixes put in front of link values in the AGF button handlers, so a null link is
     * logged as "negativeLink: null".
     */
    private final String negativeLinkPrefix = "negativeLink: ";
    private final String positiveLinkPrefix = "positiveLink: ";
    private final String isBackgroundPrefix = "isBackground: ";
    /**
     * ParamStore key that showRetryDialog reads for the number of failed sign-in attempts allowed
     * before it switches to the reset-or-enroll choice.
     */
    public final String maxBadCredsTriesKey = "max_bad_creds_tries";
    /**
     * Created eagerly when the class initializes. All mutable state here (currentDialog,
     * retryCount and the span range) is therefore shared across every activity in the process.
     */
    private static final DialogUtil instance = new DialogUtil();
    /**
     * The dialog most recently stored by a builder. It is replaced without being dismissed in most
     * builders, so only showBuiltDialog and dismissOpenDialog close the previous one.
     */
    private Dialog currentDialog;
    /**
     * Counts showRetryDialog calls since the last reset. Because it lives in the singleton, the
     * count carries over between activities until the threshold resets it.
     */
    private int retryCount = 0;

    /**
     * Called once the privacy dialog's button has dismissed the dialog. The callback may be null.
     */
    public interface PrivacyDialogCallback {
        void onPrivacyDialogClosed();
    }

    /**
     * FlagStore id for the EULA language dialog. The same value is recorded when the dialog is
     * shown and cleared on either an item choice or the negative button.
     */
    private final int languageDialogCode = 987;
    /**
     * Base URL given to loadDataWithBaseURL so that relative references inside the bundled privacy
     * HTML resolve against the app's assets folder.
     */
    private static final String assetBaseUrl = "file:///android_asset/";
    /**
     * chooseLinkRange overwrites these before each use. The start values match the English and
     * fallback range.
     */
    private int spanStart = 7;
    private int spanEnd = 17;

    private final boolean indeterminateSpinner = false;

    /**
     * Each button is added only when its label id is not -1, so callers pass -1 to leave a button
     * out. Status 200 changes what both buttons do. Every other status makes both buttons end the
     * activity.
     */
    private void showAgfDialog(final Activity activity, final int status, final String message, final int posButtonTxtId, final String positiveLink, final int negButtonTxtId, final String negativeLink) {
        FieldDiagnosticLog.debug(this.tag, "displayAGFDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2132017455));
        if (posButtonTxtId != -1) {
            // A static listener class holds the link, activity and status, and reaches shared
            // fields through getInstance().
            AgfPositiveListener listener = new AgfPositiveListener(positiveLink, activity, status);
            builder.setPositiveButton(this.eulaManager.getEulaCharSequence(activity, posButtonTxtId), listener);
        }
        if (negButtonTxtId != -1) {
            builder.setNegativeButton(this.eulaManager.getEulaCharSequence(activity, negButtonTxtId), new DialogInterface.OnClickListener() {
                private final String tag = DialogUtil.getInstance().tag + ":AGFDialog - right not null";

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Objects.requireNonNull(DialogUtil.this.appSettings);
                    FieldDiagnosticLog.debug(this.tag, "onClick " + which);
                    DialogUtil.this.currentDialog = null;
                    FieldDiagnosticLog.debug(this.tag, DialogUtil.this.negativeLinkPrefix + negativeLink);
                    // Within this class only showMultiDeviceDialog passes status 200. Its negative
                    // button therefore launches the EULA, then opens the device link, then
                    // finishes the activity.
                    if (status == 200) {
                        DialogUtil.this.credentialManager.launchEula(activity, null, this.tag);
                    }
                    if (negativeLink != null) {
                        NavigationUtil.getInstance().openUri(activity, Uri.parse(negativeLink));
                    }
                    // The activity finishes whether or not a link was opened.
                    activity.finish();
                }
            });
        }
        builder.setMessage(message);
        // Not cancelable, so the dialog closes only through its buttons.
        builder.setCancelable(false);
        // Stored without dismissing whatever currentDialog held before, so an older tracked dialog
        // is left showing if one was open.
        this.currentDialog = builder.create();
        this.currentDialog.setOnKeyListener(new DialogKeyListener());
        showDialogSafely(activity, this.currentDialog);
    }

    /**
     * Fetches policy links only while the network is connected or connecting. Offline, the method
     * does nothing and reports nothing.
     */
    private void refreshPrivacyState(Context context) {
        if (this.networkUtil.isNetworkConnectingOrConnected(context)) {
            this.privacyPolicyChecker.fetchPolicyLinks(context);
        }
    }

    /**
     * Positive-button handler for the AGF dialog. It opens the optional link first, then either
     * requests a settings check (status 200) or finishes the activity.
     */
    static class AgfPositiveListener implements DialogInterface.OnClickListener {
        final String positiveLink;
        final Activity activity;
        final int status;

        /**
         * Built when the listener is constructed, which happens after the singleton already
         * exists, so getInstance() here is never null.
         */
        private final String tag = DialogUtil.getInstance().tag + ":AGFDialog - left not null";

        AgfPositiveListener(String positiveLink, Activity activity, int status) {
            this.positiveLink = positiveLink;
            this.activity = activity;
            this.status = status;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Objects.requireNonNull(DialogUtil.getInstance().appSettings);
            FieldDiagnosticLog.debug(this.tag, "onClick " + which);
            DialogUtil.getInstance().currentDialog = null;
            FieldDiagnosticLog.debug(this.tag, DialogUtil.getInstance().positiveLinkPrefix + this.positiveLink);
            if (this.positiveLink != null) {
                NavigationUtil.getInstance().openUri(this.activity, Uri.parse(this.positiveLink));
            }
            // For status 200 the activity stays open. The broadcast asks for a settings and UI
            // check with force_status_update set to false, and the early return skips finish().
            if (this.status == 200) {
                Objects.requireNonNull(DialogUtil.getInstance().utilityHelper);
                Intent intent = new Intent("com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING");
                Objects.requireNonNull(DialogUtil.getInstance().deviceSettings);
                intent.putExtra("force_status_update", false);
                // The broadcast is not sent at once. runWhenServiceReady is handed a Runnable that
                // sends it later from this listener's activity.
                DialogUtil.getInstance().credentialManager.runWhenServiceReady(this.activity, new BroadcastRunnable(this, intent));
                return;
            }
            this.activity.finish();
        }

        /**
         * Sends the stored intent from the listener's activity and logs onStart and onStop around
         * it, using the listener's tag.
         */
        static class BroadcastRunnable implements Runnable {
            final AgfPositiveListener listener;
            final Intent intent;

            BroadcastRunnable(AgfPositiveListener listener, Intent intent) {
                this.listener = listener;
                this.intent = intent;
            }

            @Override
            public void run() {
                // If sendBroadcast fails, the exception is logged with its cause, and "onStop" is
                // still logged afterwards.
                try {
                    Objects.requireNonNull(DialogUtil.getInstance().appSettings);
                    FieldDiagnosticLog.debug(this.listener.tag, "onStart");
                    this.listener.activity.sendBroadcast(this.intent);
                } catch (Exception e) {
                    FieldDiagnosticLog.errorWithCause(this.listener.tag, "Exception", e);
                }
                Objects.requireNonNull(DialogUtil.getInstance().appSettings);
                FieldDiagnosticLog.debug(this.listener.tag, "onStop");
            }
        }
    }

    /**
     * Caches each helper singleton once. Because the instance is created during class
     * initialization, these lookups run the first time DialogUtil is touched.
     */
    private DialogUtil() {
        this.separators = Separators.getInstance();
        this.deviceSettings = AppConfig.getInstance();
        this.appSettings = AndroidConstants.getInstance();
        this.localeUtils = LocaleUtils.getInstance();
        this.utilityHelper = IntentActions.getInstance();
        this.preferences = SdkState.getInstance();
        this.flagStore = FlagStore.getInstance();
        this.uiHelper = UiHelper.getInstance();
        this.credentialManager = AppActivityUtil.getInstance();
        this.eulaManager = EulaUtil.getInstance();
        this.settingsUtil = SettingsUtil.getInstance();
        this.networkUtil = NetworkUtil.getInstance();
        this.privacyPolicyChecker = PrivacyPolicyUtil.getInstance();
        this.panelistValidator = PanelistValidationUtil.getInstance();
        this.privacyUtil = PrivacyUtil.getInstance();
    }

    /**
     * Returns the eagerly created instance, so every caller and nested listener works on the same
     * currentDialog and retryCount.
     */
    public static DialogUtil getInstance() {
        return instance;
    }

    /**
     * In the enjoy dialog, each choice logs an analytics action label and dismisses the dialog.
     * Yes and No first open the next dialog in the flow.
     */
    private void onEnjoyCloseClicked(Activity activity, Dialog dialog, View v) {
        FieldDiagnosticLog.debug(this.tag, "Dialog Enjoying the app? User Selection - Closed");
        logReviewRatingEvent(activity, "Close");
        dialog.dismiss();
    }

    /**
     * "YES" leads to the review request dialog. It is shown before this dialog is dismissed, so
     * both are briefly stacked.
     */
    private void onEnjoyYesClicked(Activity activity, Dialog dialog, View v) {
        FieldDiagnosticLog.debug(this.tag, "Dialog Enjoying the app? User Selection - yes");
        logReviewRatingEvent(activity, "YES");
        getInstance().showReviewRequestDialog(activity);
        dialog.dismiss();
    }

    /**
     * "NO" leads to the thanks dialog, which offers a contact link.
     */
    private void onEnjoyNoClicked(Activity activity, Dialog dialog, View v) {
        FieldDiagnosticLog.debug(this.tag, "Dialog Enjoying the app? User Selection - no");
        logReviewRatingEvent(activity, "NO");
        getInstance().showThanksDialog(activity);
        dialog.dismiss();
    }

    private void onEnjoyAskLaterClicked(Activity activity, Dialog dialog, View v) {
        FieldDiagnosticLog.debug(this.tag, "Dialog Enjoying the app? User Selection - Ask me later");
        logReviewRatingEvent(activity, "Ask Me Later");
        dialog.dismiss();
    }

    /**
     * Returns true for every key, so all key events are consumed. Only key code 4 logs "Back" and
     * dismisses. Any other key leaves the dialog open.
     */
    private boolean onEnjoyBackPressed(Activity activity, Dialog dialog, DialogInterface dI, int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            logReviewRatingEvent(activity, "Back");
            FieldDiagnosticLog.debug(this.tag, "Dialog Enjoying the app? User Selection - back press to close dialog");
            dialog.dismiss();
            return true;
        }
        return true;
    }

    /**
     * Ends the flow from the thanks dialog, logging "No Thanks".
     */
    private void onThanksNoThanksClicked(Activity activity, Dialog dialog, View v) {
        logReviewRatingEvent(activity, "No Thanks");
        FieldDiagnosticLog.debug(this.tag, "Dialog Thanks for responding - clicked No Thanks");
        dialog.dismiss();
    }

    /**
     * Same key rule as the enjoy dialog: everything is consumed, and only key code 4 closes the
     * dialog.
     */
    private boolean onThanksBackPressed(Activity activity, Dialog dialog, DialogInterface dI, int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            logReviewRatingEvent(activity, "Back");
            FieldDiagnosticLog.debug(this.tag, "Dialog Thanks for responding - back press to close dialog");
            dialog.dismiss();
            return true;
        }
        return true;
    }

    private void onThanksCloseClicked(Activity activity, Dialog dialog, View v) {
        FieldDiagnosticLog.debug(this.tag, "Dialog Thanks for responding - closed");
        logReviewRatingEvent(activity, "Close");
        dialog.dismiss();
    }

    /**
     * Logs "Close Review" rather than "Close", which keeps review-dialog closes apart from the
     * other closes in analytics.
     */
    private void onReviewCloseClicked(Activity activity, Dialog dialog, View v) {
        FieldDiagnosticLog.debug(this.tag, "Dialog post review request - closed");
        logReviewRatingEvent(activity, "Close Review");
        dialog.dismiss();
    }

    /**
     * Tries the store app's market-scheme link first and falls back to the web store page when no
     * activity handles it. The fallback launch is not inside a try, so a missing browser throws
     * from here.
     */
    private void onWriteReviewClicked(Activity activity, Dialog dialog, View v) {
        FieldDiagnosticLog.debug(this.tag, "Dialog post review request - clicked to writ review");
        logReviewRatingEvent(activity, "Write a review");
        try {
            String URI = "market://details?id=com.torvetia.odm";
            FieldDiagnosticLog.debug(this.tag, "Dialog post review request - " + URI);
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(URI)));
        } catch (ActivityNotFoundException anfe) {
            String otherURI = "https://play.google.com/store/apps/details?id=com.torvetia.odm";
            FieldDiagnosticLog.debug(this.tag, "Dialog post review request - " + otherURI);
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(otherURI)));
        }
        // Dismissed only after one of the launches returns. If the fallback throws, the dialog
        // stays open.
        dialog.dismiss();
    }

    /**
     * Uses the same key rule as the other rating dialogs.
     */
    private boolean onReviewBackPressed(Activity activity, Dialog dialog, DialogInterface dI, int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            logReviewRatingEvent(activity, "Back");
            FieldDiagnosticLog.debug(this.tag, "Dialog post review request - back press to close dialog");
            dialog.dismiss();
            return true;
        }
        return true;
    }

    /**
     * Positive-button handler for createTwoButtonDialog. It runs the optional action before
     * dismissing and then clears currentDialog, even though that dialog was never stored there.
     */
    private void onDialogActionClicked(ActionCallback action, DialogInterface dialog, int resId) {
        if (action != null) {
            action.executeAction();
        }
        dialog.dismiss();
        this.currentDialog = null;
    }

    /**
     * dimAmount runs from 0 (no dimming) to 1 (fully dark). The custom dialogs here use 0.3. A
     * dialog without a window is left unchanged.
     */
    private void setDialogDimAmount(Dialog dialog, float amount) {
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
            dialogParams.dimAmount = amount;
            dialog.getWindow().setAttributes(dialogParams);
        }
    }

    /**
     * Logs one "UserActionOnReviewRating" event carrying four strings: the device serial as
     * PanelistID, a file-style timestamp, the stored country id and the action label, such as "Ask
     * Me Later".
     */
    private void logReviewRatingEvent(Context context, String action) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Device info is collected again for every event, only to read its serial number.
        DeviceInfo settings = DeviceInfoMeter.getInstance().collectDeviceInfo(context, "com.torvetia.odm", true);
        Bundle params = new Bundle();
        Objects.requireNonNull(BundleKeys.getInstance());
        params.putString("PanelistID", settings.getSerialNumber());
        Objects.requireNonNull(BundleKeys.getInstance());
        params.putString("TimeStamp", FieldDiagnosticLog.fileTimestamp());
        Objects.requireNonNull(BundleKeys.getInstance());
        params.putString("countryid", ParamStore.getInstance().getString(context, "countryid"));
        Objects.requireNonNull(BundleKeys.getInstance());
        params.putString("Action", action);
        firebaseAnalytics.logEvent("UserActionOnReviewRating", params);
    }

    // Character range of the "Contact Us" link inside the localized thanks message.
    private void chooseLinkRange() {
        // Picks a language-specific [start, end) range, where end is exclusive. For "en" that is 7
        // to 17, which covers ten characters at indices 7–16. For "ja" it is 16 to 19, three
        // characters. Unlisted languages, and any exception, fall back to 7–17. The thanks message
        // must be at least spanEnd characters long, or setSpan throws.
        try {
            String language = Locale.getDefault().getLanguage();
            if (language.contentEquals("en")) {
                this.spanStart = 7;
                this.spanEnd = 17;
            } else if (language.contentEquals("de") || language.contentEquals("de_DE")) {
                this.spanStart = 6;
                this.spanEnd = 18;
            } else if (language.contentEquals("es") || language.contentEquals("es_US")) {
                this.spanStart = 10;
                this.spanEnd = 21;
            } else if (language.contentEquals("it") || language.contentEquals("it_IT")) {
                this.spanStart = 11;
                this.spanEnd = 21;
            } else if (language.contentEquals("ja") || language.contentEquals("ja-JP")) {
                this.spanStart = 16;
                this.spanEnd = 19;
            } else {
                this.spanStart = 7;
                this.spanEnd = 17;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.spanStart = 7;
            this.spanEnd = 17;
        }
    }

    /**
     * Dismisses the tracked dialog only if it is still showing, and logs its owner activity and
     * the caller's reason. The owner name is null when no owner activity was set.
     */
    public void dismissOpenDialog(String caller) {
        if (this.currentDialog != null && this.currentDialog.isShowing()) {
            String activityName = null;
            Activity activity = this.currentDialog.getOwnerActivity();
            if (activity != null) {
                activityName = activity.getClass().getName();
            }
            Objects.requireNonNull(this.uiHelper);
            FieldDiagnosticLog.debug(this.tag, "dismissOpenDialog: " + activityName + ": " + String.valueOf(activity) + " reason: " + caller);
            this.currentDialog.dismiss();
        }
        // Cleared even when nothing was showing, so afterwards currentDialog is always null.
        this.currentDialog = null;
    }

    /**
     * Dismisses any given dialog without touching currentDialog. Returns true only when a dialog
     * was actually showing and got dismissed.
     */
    public boolean dismissDialog(Dialog dialog, String caller) {
        Objects.requireNonNull(this.uiHelper);
        FieldDiagnosticLog.debug(this.tag, "dismissOpenDialog: " + String.valueOf(dialog) + " reason: " + caller);
        // The first log line runs for every call, so a null or hidden dialog still produces one
        // log entry before false is returned.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        String activityName = null;
        Activity activity = dialog.getOwnerActivity();
        if (activity != null) {
            activityName = activity.getClass().getName();
        }
        Objects.requireNonNull(this.uiHelper);
        FieldDiagnosticLog.debug(this.tag, "dismissOpenDialog: " + activityName + ": " + String.valueOf(activity) + " reason: " + caller);
        dialog.dismiss();
        return true;
    }

    /**
     * The only builder that closes the previous tracked dialog before showing a new one. The id
     * becomes the FlagStore flag recorded on a successful show.
     */
    public void showBuiltDialog(Activity activity, AlertDialog.Builder builder, int id) {
        dismissOpenDialog(this.tag);
        this.currentDialog = builder.create();
        this.currentDialog.setOnKeyListener(new DialogKeyListener());
        showDialogAndRecord(activity, this.currentDialog, id);
    }

    /**
     * One-button alert. Its message resource id is also the FlagStore id, recorded at show time
     * and cleared on click. Clicking broadcasts the event id on the TYPE action.
     */
    public void showAlertDialog(Activity activity, int textResId, int eventID, int txtLabelId) {
        Objects.requireNonNull(this.uiHelper);
        FieldDiagnosticLog.debug(this.tag, "displayAlertDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2132017455));
        builder.setPositiveButton(this.eulaManager.getEulaString(activity, txtLabelId), new DialogInterface.OnClickListener() {
            private final String tag = DialogUtil.getInstance().tag + ":AlertDialog";

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(this.tag, "onClick " + which);
                // Clears the same id showBuiltDialog recorded, and nulls currentDialog.
                DialogUtil.this.clearDialogState(textResId);
                Objects.requireNonNull(DialogUtil.this.utilityHelper);
                Intent validationIntent = new Intent("com.torvetia.intent.TYPE");
                Objects.requireNonNull(DialogUtil.this.preferences);
                validationIntent.putExtra("type", eventID);
                activity.sendBroadcast(validationIntent);
                // Only the meter activity returns to its main UI after the click. Other activities
                // stay where they are.
                if (activity instanceof NielsenMobileMeterActivity) {
                    DialogUtil.this.credentialManager.showMainUi(activity);
                }
            }
        });
        builder.setMessage(this.eulaManager.getEulaString(activity, textResId));
        builder.setCancelable(false);
        showBuiltDialog(activity, builder, textResId);
    }

    /**
     * Uses the error's code as the broadcast event id and a fixed OK-style label resource.
     */
    public void showErrorAlert(Activity activity, int id, EmailError error) {
        showAlertDialog(activity, id, error.getCode(), 2131952000);
    }

    /**
     * Maps status codes 400, 406, 424, 428 and 503 to AGF dialogs with a fixed negative label and
     * no negative link. A positive button appears only when txtLink is non-null and opens that
     * link. Any other code shows nothing.
     */
    public void showErrorDialog(Activity activity, int id, String txtLink) {
        switch (id) {
            case 400:
                // Example: with id 400 and a null link, txtId is -1, so the dialog has only the
                // negative button.
                int txtId = txtLink == null ? -1 : 2131951969;
                showAgfDialog(activity, id, this.eulaManager.getEulaString(activity, 2131951765), txtId, txtLink, 2131952000, null);
                return;
            case 406:
                int txtId2 = txtLink == null ? -1 : 2131951969;
                showAgfDialog(activity, id, this.eulaManager.getEulaString(activity, 2131951962), txtId2, txtLink, 2131952000, null);
                return;
            case 424:
                // For 424 the positive button uses a different label resource than for 400, 406
                // and 503.
                showAgfDialog(activity, id, this.eulaManager.getEulaString(activity, 2131951963), txtLink != null ? 2131951967 : -1, txtLink, 2131952000, null);
                return;
            case 428:
                int wi = 2131951964;
                // Only 428 also changes the message when a link exists. It switches to another
                // resource and passes txtLink to getEulaStringWithDefault.
                String errorTxt = txtLink == null ? this.eulaManager.getEulaString(activity, wi) : this.eulaManager.getEulaStringWithDefault(activity, 2131951965, txtLink);
                int txtId3 = txtLink != null ? 2131951961 : -1;
                showAgfDialog(activity, id, errorTxt, txtId3, txtLink, 2131952000, null);
                return;
            case 503:
                showAgfDialog(activity, id, this.eulaManager.getEulaString(activity, 2131952047), txtLink == null ? -1 : 2131951969, txtLink, 2131952000, null);
                return;
            default:
                return;
        }
    }

    /**
     * Shows a one-button EULA error alert and returns it, or returns null without building
     * anything when EulaActivity is not currently open.
     */
    public Dialog showEulaDialog(EulaActivity eulaActivity, Eula eula, EulaUtil.EulaErrorType errorType, String errorMsg, View progressLayout, WebView webView, String url) {
        FieldDiagnosticLog.debug(this.tag, this.eulaAlertName);
        NielsenMobileApp application = NielsenMobileApp.getInstance();
        boolean isBackground = !application.isActivityOpen(EulaActivity.class);
        if (isBackground) {
            FieldDiagnosticLog.debug(this.tag, this.isBackgroundPrefix + isBackground);
            return null;
        }
        final int txtId;
        // The chosen resource id serves both as the message and as the FlagStore id recorded and
        // later cleared. UPDATE and RECOVERABLE_ERROR_NO_CONNECTION get their own ids, and every
        // other type shares the default.
        switch (errorType) {
            case UPDATE:
                txtId = 2131951797;
                break;
            case RECOVERABLE_ERROR_NO_CONNECTION:
                txtId = 2131951984;
                break;
            default:
                txtId = 2131951807;
                break;
        }
        // When an EULA is given, the button and message come from its language. Otherwise they
        // come from the activity's resources and eulaManager.
        Locale locale = eula != null ? new Locale(eula.getLanguage()) : null;
        LocaleUtils localeHelper = LocaleUtils.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(eulaActivity, 2132017455));
        String btn_txt = locale != null ? localeHelper.getLocalizedString(eulaActivity, locale, 2131952000) : eulaActivity.getString(2131952000);
        builder.setPositiveButton(btn_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(DialogUtil.this.tag, "onClick " + url);
                // Reloads only for the four listed error types. UPDATE never reloads. Requiring
                // url or eula non-null ensures that eula.getLink() is reached only when eula
                // exists. progressLayout must then be non-null.
                if (webView != null && (url != null || eula != null) && (errorType == EulaUtil.EulaErrorType.RECOVERABLE_ERROR_NO_CONNECTION || errorType == EulaUtil.EulaErrorType.RECOVERABLE_ERROR_GENERIC || errorType == EulaUtil.EulaErrorType.HTTP_ERROR || errorType == EulaUtil.EulaErrorType.SSL_ERROR)) {
                    // The progress layout takes the WebView's place. A null url falls back to the
                    // EULA's own link.
                    progressLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    eulaActivity.loadIfNeeded(url == null ? eula.getLink() : url);
                }
                // Flag clearing uses the same txtId recorded at show time, so the pair stays
                // balanced whichever branch ran.
                DialogUtil.this.clearDialogState(txtId);
                dialog.dismiss();
            }
        });
        if (locale != null) {
            // errorMsg is appended directly after the localized text with no separator. A null
            // errorMsg is appended as the text "null".
            builder.setMessage(localeHelper.getLocalizedString(eulaActivity, locale, txtId) + errorMsg);
        } else {
            builder.setMessage(this.eulaManager.getEulaString(eulaActivity, txtId) + errorMsg);
        }
        builder.setCancelable(false);
        this.currentDialog = builder.create();
        showDialogAndRecord(eulaActivity, this.currentDialog, txtId);
        // Returns the dialog even if show() failed or was skipped because the activity was
        // finishing.
        return this.currentDialog;
    }

    /**
     * Single-choice language picker over eulaList, with the current EULA's language pre-checked.
     * eula must be non-null, because its language is read right away.
     */
    public void showEulaLanguageDialog(final EulaActivity eulaActivity, Eula eula, List<Eula> eulaList) {
        FieldDiagnosticLog.debug(this.tag, this.eulaLanguageDialogName);
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(eulaActivity, 2132017455));
        final LanguageAdapter adapter = new LanguageAdapter(eulaActivity, 2131558471, eulaList);
        int langId = -1;
        String languageSelected = eula.getLanguage();
        if (!TextUtils.isEmpty(languageSelected)) {
            // Scans every entry and keeps the last index whose language matches. If none match, or
            // the language is empty, langId stays -1 and nothing is pre-checked.
            for (int i = 0; i < adapter.getCount(); i++) {
                Eula temp = (Eula) adapter.getItem(i);
                if (temp.getLanguage().equals(languageSelected)) {
                    langId = i;
                }
            }
        }
        // Tapping an item applies it at once and closes the dialog. There is no confirm button.
        b.setSingleChoiceItems(adapter, langId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Eula item = (Eula) adapter.getItem(which);
                eulaActivity.updateEulaLanguage(item, true, false);
                DialogUtil.this.clearDialogState(DialogUtil.this.languageDialogCode);
                dialog.dismiss();
            }
        });
        Locale locale = new Locale(eula.getLanguage());
        // The negative label is localized to the currently selected EULA language, not the device
        // language.
        b.setNegativeButton(LocaleUtils.getInstance().getLocalizedString(eulaActivity, locale, 2131951683), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.this.clearDialogState(DialogUtil.this.languageDialogCode);
                dialog.dismiss();
            }
        });
        b.setCancelable(false);
        this.currentDialog = b.create();
        showDialogAndRecord(eulaActivity, this.currentDialog, this.languageDialogCode);
    }

    /**
     * Shows the multi-device error through showAgfDialog with status 200. The positive button has
     * no link, and a negative button exists only when devicesLink is non-null.
     */
    public void showMultiDeviceDialog(Activity activity, String error, String devicesLink) {
        Objects.requireNonNull(this.uiHelper);
        FieldDiagnosticLog.debug(this.tag, "displayMultiDeviceDialog - deviceLink: " + devicesLink);
        // Concatenating with "" makes the message a String even if the lookup returns another
        // CharSequence type.
        String message = "" + this.eulaManager.getEulaStringWithDefault(activity, 2131951968, error);
        showAgfDialog(activity, 200, message, 2131952000, null, devicesLink == null ? -1 : 2131951967, devicesLink);
    }

    /**
     * Same two-button dialog as showTypedMultiDialog, but the buttons broadcast on the FILE_OPS
     * action.
     */
    public void showFileOpsDialog(Activity activity, int id, int positiveLabelID, int positiveLabelMetersdkConstant, int negativeLabelID, int negativeLabelMetersdkConstant) {
        Objects.requireNonNull(this.utilityHelper);
        showMultiDialog(activity, id, positiveLabelID, positiveLabelMetersdkConstant, negativeLabelID, negativeLabelMetersdkConstant, "com.torvetia.intent.FILE_OPS");
    }

    /**
     * Each button sends a broadcast on dialogType carrying its own constant as the "type" extra.
     * The AlertDialog closes itself after a button click, and the handler only clears
     * currentDialog.
     */
    public void showMultiDialog(Activity activity, int id, int positiveLabelID, int positiveLabelMetersdkCons, int negativeLabelID, int negativeLabelMetersdkCons, String dialogType) {
        FieldDiagnosticLog.debug(this.tag, this.multiDialogName);
        final String tag = DialogUtil.getInstance().tag + ":MultiDialog";
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2132017455));
        builder.setPositiveButton(this.eulaManager.getEulaCharSequence(activity, positiveLabelID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(tag, "onClick " + which);
                DialogUtil.this.currentDialog = null;
                Intent intent = new Intent(dialogType);
                Objects.requireNonNull(DialogUtil.this.preferences);
                intent.putExtra("type", positiveLabelMetersdkCons);
                activity.sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(this.eulaManager.getEulaCharSequence(activity, negativeLabelID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(tag, "onClick " + which);
                DialogUtil.this.currentDialog = null;
                Intent intent = new Intent(dialogType);
                Objects.requireNonNull(DialogUtil.this.preferences);
                intent.putExtra("type", negativeLabelMetersdkCons);
                activity.sendBroadcast(intent);
            }
        });
        // The message resource id is used only for the message. This dialog records no FlagStore
        // flag.
        builder.setMessage(this.eulaManager.getEulaCharSequence(activity, id));
        builder.setCancelable(false);
        this.currentDialog = builder.create();
        this.currentDialog.setOnKeyListener(new DialogKeyListener());
        showDialogSafely(activity, this.currentDialog);
    }

    public void showTypedMultiDialog(Activity activity, int id, int positiveLabelID, int positiveLabelMetersdkCons, int negativeLabelID, int negativeLabelMetersdkCons) {
        Objects.requireNonNull(this.utilityHelper);
        showMultiDialog(activity, id, positiveLabelID, positiveLabelMetersdkCons, negativeLabelID, negativeLabelMetersdkCons, "com.torvetia.intent.TYPE");
    }

    /**
     * Shows the privacy policy in a custom dialog, from one of three sources chosen further down.
     * The button only dismisses the dialog and calls the optional callback.
     */
    public void showPrivacyDialog(final Activity activity, final PrivacyDialogCallback callback) {
        FieldDiagnosticLog.debug(this.tag, this.privacyDialogName);
        final Dialog dialog = new Dialog(activity, 2132017164);
        View view = View.inflate(activity, 2131558573, null);
        dialog.setContentView(view);
        TextView tv_title = (TextView) view.findViewById(2131362458);
        tv_title.setText(this.eulaManager.getEulaString(activity, 2131951980));
        ParamStore param = ParamStore.getInstance();
        // The stored business unit is preferred, with the SDK's value as the default when none is
        // stored.
        String businessUnit = param.getStringOrDefault(activity, "x-odm-business-unit", MeterSdk.getBusinessUnit(activity));
        businessUnit.compareToIgnoreCase("NPM");
        TextView tv_btn = (TextView) view.findViewById(2131361968);
        tv_btn.setText(this.eulaManager.getEulaString(activity, 2131951701));
        // Dims the screen behind the dialog to 30% instead of the theme's default.
        setDialogDimAmount(dialog, 0.3f);
        Button btn_privacy = (Button) view.findViewById(2131361968);
        btn_privacy.setOnClickListener(new View.OnClickListener() {
            private final String tag = DialogUtil.getInstance().tag + ":PrivacyDialog";

            @Override
            public void onClick(View v) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(this.tag, "onClick ");
                dialog.dismiss();
                DialogUtil.this.currentDialog = null;
                if (callback != null) {
                    callback.onPrivacyDialogClosed();
                }
            }
        });
        TextView tv_title2 = (TextView) view.findViewById(2131362458);
        // This EULA locale drives the title and button text, the choice of layout block and the
        // bundled policy content.
        Locale locale = this.eulaManager.getEulaLocale(activity, false);
        tv_title2.setText(this.localeUtils.getLocalizedString(activity, locale, 2131951980));
        btn_privacy.setText(this.localeUtils.getLocalizedString(activity, locale, 2131951701));
        LayoutPolicyFactory.getInstance().getPolicy(activity).focusView(btn_privacy);
        View okBlock = view.findViewById(2131361843);
        View msgBlock = view.findViewById(2131362133);
        // Extended countries show the message block in place of the OK block. All other countries
        // show the OK block.
        if (this.localeUtils.isExtendedCountry(locale.getCountry())) {
            okBlock.setVisibility(View.GONE);
            msgBlock.setVisibility(View.VISIBLE);
        } else {
            okBlock.setVisibility(View.VISIBLE);
            msgBlock.setVisibility(View.GONE);
        }
        WebView webView = (WebView) view.findViewById(2131362190);
        final PDFView pdfView = (PDFView) view.findViewById(2131362295);
        // JavaScript and DOM storage are enabled for the policy pages rendered in the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            private final String tag = "NMS:DialogUtil::WebView";

            @Override
            public boolean shouldOverrideUrlLoading(WebView view2, String URI) {
                try {
                    // A result of -1 means UrlLoadingUtil did not handle the URL, so the WebView's
                    // default decision is used. Any other value means it was handled and loading
                    // stops. On an exception it returns false, so the WebView loads the URL
                    // itself.
                    int rc = UrlLoadingUtil.getInstance().shouldOverrideUrlLoading(activity, view2, this.tag, URI);
                    if (rc == -1) {
                        boolean result = super.shouldOverrideUrlLoading(view2, URI);
                        FieldDiagnosticLog.debug(this.tag, "shouldOverrideUrlLoading - result: " + result);
                        return result;
                    }
                    return true;
                } catch (Exception e) {
                    CrashlyticsUtil.getInstance().logError(DialogUtil.this.tag, "Exception", e);
                    return false;
                }
            }
        });
        // These settings let the WebView read local files, including the file URI loaded in the
        // saved-policy branch.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(-1);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Source order: an invalid panelist gets the generic bundled HTML. Otherwise a saved
        // policy that matches the locale is loaded from its file path. Otherwise the bundled
        // policy for the locale is shown.
        if (this.panelistValidator.isPanelistInvalid(activity, this.tag)) {
            webView.loadDataWithBaseURL(DialogUtil.assetBaseUrl, this.privacyUtil.readGenericPrivacyHtml(activity), "text/html", "UTF-8", null);
        } else if (isPrivacyPolicyCurrent(activity).booleanValue()) {
            ParamStore param2 = ParamStore.getInstance();
            Objects.requireNonNull(EulaKeys.getInstance());
            String path = param2.getString(activity, "privacy.policy.path");
            webView.loadUrl(Uri.fromFile(new File(path)).toString());
        } else {
            String country = locale.getCountry();
            // These countries show the policy as a PDF instead of HTML.
            if (country.equals("SA") || country.equals("SE")) {
                webView.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                // The asset name comes from the lowercased language, so a locale with language
                // "ar" loads privacy_ar.pdf. That asset must exist, or the PDF view stays empty.
                pdfView.fromAsset(String.format("privacy_%s.pdf", locale.getLanguage().toLowerCase())).defaultPage(0).swipeHorizontal(false).enableSwipe(true).enableDoubletap(true).enableAnnotationRendering(false).password(null).scrollHandle(null).load();
            } else {
                webView.setVisibility(View.VISIBLE);
                pdfView.setVisibility(View.GONE);
                webView.loadDataWithBaseURL(DialogUtil.assetBaseUrl, this.privacyUtil.readPrivacyHtml(activity, locale), "text/html", "UTF-8", null);
            }
            // Links are refreshed only in the bundled-content branch, that is, when no current
            // saved policy was found.
            refreshPrivacyState(activity);
        }
        // Shown without being recorded in FlagStore and without being stored in currentDialog.
        showDialogSafely(activity, dialog);
    }

    /**
     * A spinner with no message. createProgressDialog then narrows the spinner to its own size.
     */
    public ProgressDialog showProgressDialog(Activity activity) {
        return createProgressDialog(activity, null);
    }

    public ProgressDialog showProgressDialogWithId(Activity activity, int message_id) {
        return createProgressDialog(activity, this.eulaManager.getEulaString(activity, message_id));
    }

    /**
     * Creates, stores, shows and returns a non-cancelable spinner dialog. The message is set only
     * when non-empty, and the returned dialog is the same one held in currentDialog.
     */
    public ProgressDialog createProgressDialog(Activity activity, String message) {
        Objects.requireNonNull(this.uiHelper);
        String activity_name = activity.getClass().getName();
        FieldDiagnosticLog.debug(this.tag, "displayProgressDialog:" + activity_name + ": " + String.valueOf(activity) + " message_id: " + message);
        final boolean is_message_empty = TextUtils.isEmpty(message);
        // Local ProgressDialog subclass that remembers the view passed to setView, so onCreate can
        // find the spinner inside it.
        class MessageProgressDialog extends ProgressDialog {
            private View contentView;

            MessageProgressDialog(Context context, int theme) {
                super(context, theme);
            }

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                try {
                    super.onCreate(savedInstanceState);
                    // Without a message, let the spinner wrap its content.
                    if (is_message_empty) {
                        // Throws if no view was ever passed to setView or the child is missing.
                        // The catch logs the error and the dialog still shows with its default
                        // layout.
                        View progressSpinner = this.contentView.findViewById(16908301);
                        progressSpinner.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                        progressSpinner.invalidate();
                    }
                } catch (Exception e) {
                    FieldDiagnosticLog.errorWithCause(DialogUtil.this.tag, "Exception", e);
                }
            }

            @Override
            public void setView(View view) {
                this.contentView = view;
                super.setView(view);
            }
        }
        final ProgressDialog progress = new MessageProgressDialog(activity, 2132017455);
        if (this.indeterminateSpinner) {
            progress.setIndeterminate(true);
            progress.setIndeterminateDrawable(activity.getResources().getDrawable(2131231197));
        }
        progress.setProgressStyle(0);
        if (!is_message_empty) {
            progress.setMessage(message);
        }
        progress.setCancelable(false);
        // Becomes the tracked dialog without dismissing the previous one.
        this.currentDialog = progress;
        progress.setOnKeyListener(new DialogKeyListener());
        showDialogSafely(activity, this.currentDialog);
        return progress;
    }

    /**
     * Each call counts one failed sign-in. Below the stored maximum it shows a retry-or-exit
     * dialog. Reaching the maximum shows the reset-password-or-enroll choice instead and resets
     * the count.
     */
    public void showRetryDialog(Activity activity) {
        Objects.requireNonNull(this.uiHelper);
        FieldDiagnosticLog.debug(this.tag, "displayRetryDialog");
        // The maximum comes from ParamStore on every call, so changing the stored value affects
        // the next attempt.
        int count = ParamStore.getInstance().getInt(activity, this.maxBadCredsTriesKey);
        this.retryCount++;
        // Example: with a maximum of 3, calls 1 and 2 show the retry dialog and call 3 shows the
        // choice, then the count returns to 0. With a maximum of 1 or less, every call shows the
        // choice.
        if (this.retryCount >= count) {
            showTypedMultiDialog(activity, 2131952131, 2131952132, EmailError.RESET_PASSWORD.getCode(), 2131951982, EmailError.ENROLL.getCode());
            this.retryCount = 0;
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2132017455));
        final String tag = DialogUtil.getInstance().tag + ":RetryDialog - OnClickListener";
        builder.setPositiveButton(this.eulaManager.getEulaCharSequence(activity, 2131952031), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(tag, "onClick ");
                DialogUtil.this.currentDialog = null;
                // Retry reopens the sign-in UI. The negative button finishes the activity.
                DialogUtil.this.credentialManager.showSignInUi(activity);
            }
        });
        builder.setNegativeButton(this.eulaManager.getEulaCharSequence(activity, 2131951701), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(tag, "onClick ");
                DialogUtil.this.currentDialog = null;
                activity.finish();
            }
        });
        builder.setMessage(this.eulaManager.getEulaCharSequence(activity, 2131951766));
        builder.setCancelable(false);
        this.currentDialog = builder.create();
        this.currentDialog.setOnKeyListener(new DialogKeyListener());
        showDialogSafely(activity, this.currentDialog);
    }

    /**
     * Same retry-or-exit dialog as showRetryDialog with a download-failure message, but it does
     * not touch retryCount.
     */
    public void showRetryDialogFromDownloadFailure(Activity activity) {
        Objects.requireNonNull(this.uiHelper);
        FieldDiagnosticLog.debug(this.tag, "displayRetryDialogFromDownloadFailure");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2132017455));
        final String tag = DialogUtil.getInstance().tag + ":RetryDialogFromDownloadFailure - OnClickListener";
        builder.setPositiveButton(this.eulaManager.getEulaCharSequence(activity, 2131952031), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(tag, "onClick " + which);
                DialogUtil.this.currentDialog = null;
                DialogUtil.this.credentialManager.showSignInUi(activity);
            }
        });
        builder.setNegativeButton(this.eulaManager.getEulaCharSequence(activity, 2131951701), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Objects.requireNonNull(DialogUtil.this.appSettings);
                FieldDiagnosticLog.debug(tag, "onClick " + which);
                DialogUtil.this.currentDialog = null;
                FieldDiagnosticLog.debug(tag, "User cancelled the credentials dialog");
                activity.finish();
            }
        });
        CharSequence messageStr = this.eulaManager.getEulaCharSequence(activity, 2131952101);
        builder.setMessage(messageStr);
        builder.setCancelable(false);
        this.currentDialog = builder.create();
        this.currentDialog.setOnKeyListener(new DialogKeyListener());
        showDialogSafely(activity, this.currentDialog);
    }

    /**
     * Returns an unshown, untracked alert with one OK-style button. The caller must show it, and
     * it stays cancelable.
     */
    public AlertDialog createAlertDialog(Activity activity, int messageId, DialogInterface.OnClickListener onOkListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2132017455));
        builder.setPositiveButton(this.eulaManager.getEulaString(activity, 2131952000), onOkListener);
        builder.setMessage(this.eulaManager.getEulaString(activity, messageId));
        return builder.create();
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // When nothing has focus, a fresh View stands in so the call never receives a null view.
        View view = currentFocus == null ? new View(activity) : currentFocus;
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns true only when all three checks pass: the stored "privacy.policy.lang" equals the
     * EULA locale's country, a policy version is stored, and the policy checker accepts the stored
     * path for the locale. Otherwise it returns false.
     */
    public Boolean isPrivacyPolicyCurrent(Context context) {
        ParamStore param = ParamStore.getInstance();
        Objects.requireNonNull(EulaKeys.getInstance());
        Boolean flag = false;
        String lang = param.getString(context, "privacy.policy.lang");
        // The stored value is compared against the country code, not the language. For example, a
        // stored "DE" matches a locale whose country is "DE".
        if (lang != null && lang.equals(this.eulaManager.getEulaLocale(context, false).getCountry())) {
            ParamStore param2 = ParamStore.getInstance();
            Objects.requireNonNull(EulaKeys.getInstance());
            if (param2.getString(context, "privacy.policy.version") != null) {
                PrivacyPolicyUtil privacyPolicyUtil = this.privacyPolicyChecker;
                ParamStore param3 = ParamStore.getInstance();
                Objects.requireNonNull(EulaKeys.getInstance());
                flag = privacyPolicyUtil.isPolicyForLocale(context, param3.getString(context, "privacy.policy.path"));
            }
        }
        return flag;
    }

    /**
     * Launches the intent that SettingsUtil keeps in usageAccessIntent.
     */
    public void openUsagePermissionSettings(Activity activity) {
        activity.startActivity(this.settingsUtil.usageAccessIntent);
    }

    /**
     * Both permission flags are reset to false before PermissionsActivity starts. The current
     * intent's data URI is forwarded, and the result comes back with request code 3.
     */
    public void openPermissionsActivity(Activity activity) {
        ParamStore param = ParamStore.getInstance();
        Objects.requireNonNull(AppConfig.getInstance());
        param.setBooleanValue(activity, "app_usage_permission", false);
        ParamStore param2 = ParamStore.getInstance();
        Objects.requireNonNull(AppConfig.getInstance());
        param2.setBooleanValue(activity, "notifications_access_permission", false);
        Intent intents = new Intent(activity, PermissionsActivity.class);
        if (activity.getIntent() != null) {
            intents.setData(activity.getIntent().getData());
        }
        intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivityForResult(intents, 3);
    }

    /**
     * Shows the dialog unless the activity is finishing. Any exception from show() is logged and
     * swallowed, so callers get no signal that the dialog failed to appear.
     */
    public void showDialogSafely(Activity activity, Dialog dialog) {
        if (!activity.isFinishing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(this.tag, "Exception", e);
            }
        }
    }

    /**
     * Like showDialogSafely, but sets the FlagStore flag only after show() returns normally. A
     * skipped or failed show leaves the flag unset.
     */
    public void showDialogAndRecord(Activity activity, Dialog dialog, int flag) {
        if (!activity.isFinishing()) {
            try {
                dialog.show();
                this.flagStore.setFlag(flag);
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(this.tag, "Exception", e);
            }
        }
    }

    /**
     * First step of the rating flow. The custom layout has close, yes, no and ask-later controls,
     * each handled by the onEnjoy methods. The dialog is not cancelable and is not stored in
     * currentDialog.
     */
    public void showEnjoyAppDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, 2132017480);
        View view = View.inflate(activity, 2131558443, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        setDialogDimAmount(dialog, 0.3f);
        ImageView dialogCloseBtn = (ImageView) view.findViewById(2131362123);
        LinearLayout dialogYesBtn = (LinearLayout) view.findViewById(2131362149);
        LinearLayout dialogNoBtn = (LinearLayout) view.findViewById(2131362148);
        TextView dialogAskMeLaterBtn = (TextView) view.findViewById(2131362482);
        dialogCloseBtn.setOnClickListener(v -> onEnjoyCloseClicked(activity, dialog, v));
        dialogYesBtn.setOnClickListener(v -> onEnjoyYesClicked(activity, dialog, v));
        dialogNoBtn.setOnClickListener(v -> onEnjoyNoClicked(activity, dialog, v));
        dialogAskMeLaterBtn.setOnClickListener(v -> onEnjoyAskLaterClicked(activity, dialog, v));
        dialog.setOnKeyListener((dI, keyCode, event) -> onEnjoyBackPressed(activity, dialog, dI, keyCode, event));
        // Clears the window's default background so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        showDialogSafely(activity, dialog);
    }

    /**
     * Thanks dialog whose message has a tappable range that sends the feedback broadcast, logs
     * "Contact Us" and closes the dialog.
     */
    public void showThanksDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, 2132017480);
        View view = View.inflate(activity, 2131558444, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        setDialogDimAmount(dialog, 0.3f);
        TextView dialogThanksMsgTxt = (TextView) view.findViewById(2131362020);
        TextView dialogNoThanksBtn = (TextView) view.findViewById(2131362484);
        ImageView dialogCloseBtn = (ImageView) view.findViewById(2131362123);
        dialogCloseBtn.setOnClickListener(v -> onThanksCloseClicked(activity, dialog, v));
        String thanksMessageTxt = activity.getString(2131951750);
        Spannable spannableThanksTxt = new SpannableString(thanksMessageTxt);
        // Must run before the spans are set, because the spans read spanStart and spanEnd for the
        // current device language.
        chooseLinkRange();
        // Underline, click handler and color all cover the same range, so the styled text is
        // exactly the tappable text.
        spannableThanksTxt.setSpan(new UnderlineSpan(), this.spanStart, this.spanEnd, 33);
        spannableThanksTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FieldDiagnosticLog.debug(DialogUtil.this.tag, "Dialog Thanks for responding - clicked Contact Us");
                DialogUtil.this.logReviewRatingEvent(activity, "Contact Us");
                Intent sendReportViewIntent = new Intent();
                Objects.requireNonNull(DialogUtil.this.utilityHelper);
                sendReportViewIntent.setAction("com.torvetia.intent.SHOW_FEEBACK");
                activity.sendBroadcast(sendReportViewIntent);
                dialog.dismiss();
            }
        }, this.spanStart, this.spanEnd, 33);
        spannableThanksTxt.setSpan(new ForegroundColorSpan(-16776961), this.spanStart, this.spanEnd, 33);
        dialogThanksMsgTxt.setText(spannableThanksTxt, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        dialogThanksMsgTxt.setMovementMethod(LinkMovementMethod.getInstance());
        dialogThanksMsgTxt.setHighlightColor(-16776961);
        dialogNoThanksBtn.setOnClickListener(v -> onThanksNoThanksClicked(activity, dialog, v));
        dialog.setOnKeyListener((dI, keyCode, event) -> onThanksBackPressed(activity, dialog, dI, keyCode, event));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        showDialogSafely(activity, dialog);
    }

    /**
     * Review request dialog reached from the enjoy dialog's Yes. It has close and write-review
     * controls and uses the same key rule.
     */
    public void showReviewRequestDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, 2132017480);
        View view = View.inflate(activity, 2131558445, null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        setDialogDimAmount(dialog, 0.3f);
        ImageView dialogCloseBtn = (ImageView) view.findViewById(2131362123);
        LinearLayout dialogWriteBtn = (LinearLayout) view.findViewById(2131362149);
        dialogCloseBtn.setOnClickListener(v -> onReviewCloseClicked(activity, dialog, v));
        dialogWriteBtn.setOnClickListener(v -> onWriteReviewClicked(activity, dialog, v));
        dialog.setOnKeyListener((dI, keyCode, event) -> onReviewBackPressed(activity, dialog, dI, keyCode, event));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        showDialogSafely(activity, dialog);
    }

    /**
     * Looks up the button and message text by resource id, then builds through
     * createConfirmDialogText. The dialog is returned unshown.
     */
    public Dialog createConfirmDialog(Context context, int buttonTextId, int messageId, ActionCallback onConfirm) {
        CharSequence buttonText = this.eulaManager.getEulaCharSequence(context, buttonTextId);
        CharSequence message = this.eulaManager.getEulaCharSequence(context, messageId);
        return createConfirmDialogText(context, buttonText, message, onConfirm);
    }

    /**
     * Single-button, non-cancelable dialog. The optional action runs before the dismissal, and
     * currentDialog is then cleared although this dialog was never stored there.
     */
    public Dialog createConfirmDialogText(Context context, CharSequence buttontText, CharSequence messageStr, ActionCallback onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, 2132017455));
        builder.setPositiveButton(buttontText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onConfirm != null) {
                    ActionCallback actionCallback = onConfirm;
                    actionCallback.executeAction();
                }
                dialog.dismiss();
                DialogUtil.this.currentDialog = null;
            }
        });
        builder.setMessage(messageStr);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * A null label omits that button. With both labels null the dialog has no buttons, so only
     * code holding the returned dialog can close it. Each button runs its optional action, then
     * dismisses.
     */
    public Dialog createTwoButtonDialog(Context context, CharSequence positiveButtonText, CharSequence negativeButtonText, CharSequence messageStr, ActionCallback onPositive, ActionCallback onNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, 2132017455));
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, (dialog, resId) -> onDialogActionClicked(onPositive, dialog, resId));
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onNegative != null) {
                        ActionCallback actionCallback = onNegative;
                        actionCallback.executeAction();
                    }
                    dialog.dismiss();
                    DialogUtil.this.currentDialog = null;
                }
            });
        }
        builder.setMessage(messageStr);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Clears the FlagStore flag for the given id and forgets the tracked dialog without dismissing
     * it. Callers must pass the same id that showDialogAndRecord recorded.
     */
    public void clearDialogState(int id) {
        this.flagStore.clearFlag(id);
        this.currentDialog = null;
    }

    /**
     * Action run by the confirm and two-button dialogs before they dismiss themselves.
     */
    public interface ActionCallback {
        void executeAction();
    }
}
