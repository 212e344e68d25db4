/*
 * Runs the second gate: it shows a bundled page and checks that the device's location setting is
 * on. The page's Next button is tied to a JavaScript bridge that is registered on resume and
 * removed on pause. A click only sets settingsRequested. That flag is saved in instance state. On
 * restore with the flag set, and on every onActivityResult (which clears it), the gate is
 * rechecked and redirectToRequiredScreen runs if location is enabled.
 */
package com.torvetia.odm.metersdkapplication.ui.webpermissions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import app.util2.ParamStore;
import app.util2.PermissionsUtility;

import com.torvetia.odm.reactjs.PanelUrls;

import java.io.File;
import java.lang.ref.WeakReference;

import gate.PermissionGate;

/**
 * Second gate (device location-services toggle). {@link #markSettingsRequested()}
 * only records the page's Next click; {@link #onActivityResult}
 * re-checks the gate and advances the chain.
 */
public final class LocationServicesWebActivity extends BasePermissionWebActivity {
    /**
     * The full class name prefix keeps this Bundle key apart from other saved entries.
     */
    private static final String stateRequestedKey = LocationServicesWebActivity.class.getName() + ".STATE_REQUESTED_SYS_PERMISSION";
    private static final String pageUrl = Uri.fromFile(
            new File("//android_asset/location_services.html")).toString();

    public LocationServicesWebActivity() {
        super(pageUrl, PanelUrls.getInstance().getWebViewClientVisitor(PanelUrls.getInstance().rootUrl));
    }

    /** Bridge target for the page's Next button. */
    private static final class ServicesNextJsBridge {
        /**
         * Derived from this class's simple name, so it does not clash with the location-permission
         * bridge name.
         */
        public static final String bridgeName = LocationServicesWebActivity.class.getSimpleName() + "$a";
        public static final String nextButtonScript;

        static {
                // The try blocks swallow errors, so a missing button or bridge causes no
                // JavaScript error.
                nextButtonScript = "javascript:try "
                        + "{  document.getElementById(\"locationSvcNextBtn\").onclick = function() "
                        + "{    try {"
                        + bridgeName
                        + "       .onLocationServicesNextClicked();"
                        + "    } catch (e) {}  }} catch (_) {}";
        }

        /**
         * A weak reference, so the bridge does not keep a destroyed activity alive. A null
         * reference makes the click a no-op.
         */
        private final WeakReference<LocationServicesWebActivity> activityRef;

        public ServicesNextJsBridge(LocationServicesWebActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @JavascriptInterface
        public void onLocationServicesNextClicked() {
            LocationServicesWebActivity activity = activityRef.get();
            if (activity != null) {
                handleNextClicked(activity);
            }
        }
    }

    private ServicesNextJsBridge nextBridge;
    /**
     * Set by a Next click and cleared in onActivityResult. It survives recreation through the
     * saved Bundle.
     */
    private boolean settingsRequested;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before the recheck, so a later restore does not repeat the check for this
        // result.
        this.settingsRequested = false;
        recheckAfterResult();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWebView().removeJavascriptInterface(ServicesNextJsBridge.bridgeName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        this.settingsRequested = outState.getBoolean(stateRequestedKey);
        // A restore with the flag set re-evaluates at once, closing the screen if location was
        // turned on meanwhile.
        if (this.settingsRequested == true) {
            recheckAfterResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reused across resumes, and registered again each time to pair with the removal in
        // onPause.
        if (nextBridge == null) {
            nextBridge = new ServicesNextJsBridge(this);
        }
        getWebView().addJavascriptInterface(nextBridge, ServicesNextJsBridge.bridgeName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(stateRequestedKey, this.settingsRequested);
    }

    @Override
    protected void onWebPageFinished(String webPageUrl) {
        if (webPageUrl.equals(pageUrl)) {
            try {
                getWebView().loadUrl(ServicesNextJsBridge.nextButtonScript);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs on the WebView's bridge thread and only records the click. It starts nothing and does
     * not redirect.
     */
    static void handleNextClicked(LocationServicesWebActivity activity) {
        activity.markSettingsRequested();
    }

    static boolean isServicesSatisfied(Context context) {
        return isServicesGateSatisfied(context);
    }

    private void recheckAfterResult() {
        boolean result = isServicesGateSatisfied(this);
        if (result) {
            redirectToRequiredScreen();
        }
    }

    private static boolean isServicesGateSatisfied(Context context) {
        // True when gateway_is_enabled is false or unset, or when device location is on. Example:
        // with the gateway enabled and location off, the result is false and this screen stays
        // required.
        return !ParamStore.getInstance().getBooleanOrDefault(context, "gateway_is_enabled", false) ||
                PermissionsUtility.getInstance().isLocationEnabled(context);
    }

    private void markSettingsRequested() {
        this.settingsRequested = true;
    }

    /**
     * Second gate: only proceeds once device location services are
     * enabled (or gateway handling is disabled).
     */
    public static final class LocationServicesGate extends PermissionGate {
        public LocationServicesGate() {
            super(LocationServicesWebActivity.class);
        }

        @Override
        protected boolean isSatisfied(Context context) {
            // Uses the same check as recheckAfterResult, so the chain and this screen agree on
            // when the step is done.
            return LocationServicesWebActivity.isServicesSatisfied(context);
        }
    }
}
