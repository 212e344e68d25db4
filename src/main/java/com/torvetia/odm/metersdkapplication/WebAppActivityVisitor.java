/*
 * Supplies no-op or log-only defaults for an activity's lifecycle, key, permission and page
 * callbacks, so subclasses override only what they need. The one default with real behaviour is
 * onResume, which reloads the return URL through WebAppActivityInterface unless the stored market
 * is an extended country.
 */
package com.torvetia.odm.metersdkapplication;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.AndroidConstants;
import app.util2.LocaleUtils;
import app.util2.PrefsHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

public class WebAppActivityVisitor {

    private final String LOG_TAG = "NMS:WebAppActivityVisitor";
    /**
     * Shared warning text for subclasses whose activity has no WebView at onCreate.
     */
    protected static final String WEB_VIEW_WAS_NULL_FOR_ON_CREATE = "WebView was null for onCreate";
    protected static final String SET_FRAGMENT = "setFragment - screen: ";

    protected final AndroidConstants androidConstants = AndroidConstants.getInstance();

    public void handleIntent(Activity activity, Intent intent) {
    }

    protected void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public boolean onBackPressed(Activity activity) {
        return false;
    }

    protected void onCreate(Activity activity, Bundle savedInstanceState) {
        FieldDiagnosticLog.debug(LOG_TAG, "onCreate");
    }

    protected void onDestroy(Activity activity) {
        FieldDiagnosticLog.debug(LOG_TAG, "onDestroy");
    }

    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    public void onPageFinished(Activity activity, WebView view, String url) {
    }

    protected void onPause(Activity activity) {
        FieldDiagnosticLog.debug(LOG_TAG, "onPause");
    }

    public void onPermissionForeverDenied(Activity activity) {
    }

    public void onPermissionsAccepted(Activity activity) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
    }

    protected void onResume(Activity activity, String returnUrl) {
        // A ClassCastException from an activity that does not implement the interface, or any
        // failure in the lookups, is caught and logged rather than thrown.
        try {
            FieldDiagnosticLog.debug(LOG_TAG, "onResume");
            String userSelectedMarketKey = "user_selected_market";
            // A missing preference yields the empty string default, which is passed to
            // isExtendedCountry unchanged.
            String userSelectedMarketValue = PrefsHelper.getString2(activity, userSelectedMarketKey, "");
            // Skip reloading for extended countries
            if (!LocaleUtils.getInstance().isExtendedCountry(userSelectedMarketValue)) {
                ((WebAppActivityInterface) activity).loadUrl(returnUrl);
            }
        } catch (Exception exception) {
            FieldDiagnosticLog.errorWithCause(LOG_TAG, "Exception", exception);
        }
    }

    protected void onStart(Activity activity) {
        FieldDiagnosticLog.debug(LOG_TAG, "onStart");
    }

    /**
     * Log-only defaults; the sign-in visitor replaces onStart and onStop without calling super.
     */
    protected void onStop(Activity activity) {
        FieldDiagnosticLog.debug(LOG_TAG, "onStop");
    }
}
