/*
 * Drives the sign-in web screen's lifecycle on top of the shared web-app visitor. onCreate clears
 * the stored SigningIn flag when the foreground service is not running, lets the shared web view
 * client visitor attach its JavaScript bridge, and then hands that visitor a click listener; the
 * cast there assumes the shared visitor is a SignInWebViewClientVisitor. onResume reads the same
 * flag to decide whether to reload, and onStart and onStop cancel and post the sign-in reminder
 * notification.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.MeterSdkWrapperConstants;
import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import app.nms.PanelistValidationUtil;
import app.util2.ParamStore;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.ForegroundServiceConstants;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

public class SignInWebAppActivityVisitor extends WebAppActivityVisitor {

    public static final String LOG_TAG = "NMS:SignInWebAppActivityVisitor";

    private final ParamStore params = ParamStore.getInstance();
    private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
    private final ForegroundServiceConstants meterSdkWrapperStrings =
            ForegroundServiceConstants.getInstance();
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final String BACK = "Back";
    private final String PRIVACY_POLICY = "PrivacyPolicy";
    private final String BUTTON_NAME_EMPTY = "Button name is null or empty!";
    /**
     * Read by onStop to suppress the reminder; onStart resets it to false each time the screen
     * becomes visible.
     */
    private boolean isClosing = false;
    private final String DO_NOT_RELOAD_PAGE_WHEN_SIGNING_IN = "Do not reload page when signing in";

    // Receives button clicks from the sign-in page; override onClick to handle them
    public class OnClickListener {
        public void onClick(String buttonName) {
        }
    }

    @Override
    public boolean onBackPressed(Activity activity) {
        try {
            FieldDiagnosticLog.debug(LOG_TAG, "onBackPressed");
        } catch (Exception exception) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", exception);
        }
        // Returns false, like the base class; the try block only guards the debug log.
        return false;
    }

    @Override
    protected void onCreate(final Activity activity, Bundle savedInstanceState) {
        try {
            FieldDiagnosticLog.debug(LOG_TAG, "onCreate");
            // If SigningIn stayed true without the foreground service running, onResume would
            // never reload the page, so the flag is cleared here.
            if (!MeterSdk.isServiceRunning(activity,
                    "com.torvetia.odm.metersdkapplication.MainForegroundService")) {
                params.setBooleanValue(activity, "SigningIn", false);
            }
            // Throws ClassCastException if the activity does not implement
            // WebAppActivityInterface; the catch below logs it and skips the rest of setup.
            WebView webView = ((WebAppActivityInterface) activity).getWebView();
            if (webView != null) {
                // The bridge is added first and reads onClickListener at call time, so assigning
                // the listener afterwards still applies to later clicks.
                MAFWebAppUtil.getInstance().webViewClientVisitor.onCreate(webView);

                // Route button clicks from the sign-in page's JavaScript interface
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(String buttonName) {
                        // Only the privacy policy name triggers an action; Back and unknown names
                        // do nothing, and a null or empty name is logged as a warning.
                        if (!TextUtils.isEmpty(buttonName)) {
                            if (buttonName.equals(PRIVACY_POLICY)) {
                                //showPrivacyDialog
                                dialogUtil.showPrivacyDialog(activity, null);
                            } else if (buttonName.equals(BACK)) {
                                // No action for the back button
                            }
                        } else {
                            FieldDiagnosticLog.warn(LOG_TAG, BUTTON_NAME_EMPTY);
                        }
                    }
                };
                ((SignInWebViewClientVisitor)MAFWebAppUtil.getInstance()
                        .webViewClientVisitor).onClickListener = onClickListener;
            } else {
                FieldDiagnosticLog.warn(LOG_TAG, WEB_VIEW_WAS_NULL_FOR_ON_CREATE);
            }
        } catch (Exception exception) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", exception);
        }
    }

    @Override
    protected void onResume(Activity activity, String returnUrl) {
        // While SigningIn is true the base reload of returnUrl is skipped, so a sign-in page in
        // progress is not replaced; the only effect then is a debug log.
        if (params.getBoolean(activity, "SigningIn")) {
            FieldDiagnosticLog.debug(LOG_TAG, DO_NOT_RELOAD_PAGE_WHEN_SIGNING_IN);
        } else {
            super.onResume(activity, returnUrl);
        }
    }

    @Override
    protected void onStart(Activity activity) {
        try {
            FieldDiagnosticLog.debug(LOG_TAG, "onStart");
            // Once the screen is visible again, any pending reminder is withdrawn.
            Notificator.getInstance(activity).cancelSignInReminder();
            isClosing = false;
        } catch (Exception exception) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", exception);
        }
    }

    @Override
    protected void onStop(Activity activity) {
        try {
            FieldDiagnosticLog.debug(LOG_TAG, "onStop");
            // Leaving the screen with the panelist still invalid posts a reminder unless isClosing
            // is true; exceptions from either check are logged and swallowed.
            if (PanelistValidationUtil.getInstance().isPanelistInvalid(activity,LOG_TAG) &&
                    !isClosing) {
                Notificator.getInstance(activity).notifySignInReminder();
            }
        } catch (Exception exception) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", exception);
        }
    }
}
