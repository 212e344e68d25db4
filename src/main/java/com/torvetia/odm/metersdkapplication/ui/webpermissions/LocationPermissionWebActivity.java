/*
 * Runs the first gate: it shows a bundled location-permission page and requests the Android
 * location permissions. A Next click goes through the JavaScript bridge to
 * requestLocationPermissions on the UI thread. That method picks a permission set from the OS and
 * target SDK levels and asks via requestPermissionSet. onRequestPermissionsResult then either asks
 * for background location in a second round or calls redirectToRequiredScreen. A denial that comes
 * back in under 300 ms sets sysPermissionRequested, which is saved in instance state and triggers
 * a recheck on restore; onActivityResult clears it and rechecks.
 */
package com.torvetia.odm.metersdkapplication.ui.webpermissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util2.ParamStore;
import app.util2.PermissionsUtility;

import com.torvetia.odm.reactjs.PanelUrls;

import java.io.File;
import java.lang.ref.WeakReference;

import gate.PermissionGate;

/**
 * First gate (location permissions). {@link #onRequestPermissionsResult}
 * advances the gate chain after the system-permission results come in.
 */
public final class LocationPermissionWebActivity extends BasePermissionWebActivity {
    /**
     * Prefixed with the full class name so the entry cannot collide with other keys in the shared
     * Bundle.
     */
    private static final String stateRequestedKey = LocationPermissionWebActivity.class.getName() + ".STATE_REQUESTED_SYS_PERMISSION";
    private static final String pageUrl = Uri.fromFile(
            new File("//android_asset/location_permission.html")).toString();

    public LocationPermissionWebActivity() {
        super(pageUrl, PanelUrls.getInstance().getWebViewClientVisitor(PanelUrls.getInstance().rootUrl));
    }

    /**
     * Bridge target for the page's Next button; calls back into the
     * activity to request the location permissions.
     */
    private static final class LocationNextJsBridge {
        /**
         * Built from this class's simple name, so it differs from the services screen's bridge
         * name even though both use the same suffix.
         */
        public static final String bridgeName = LocationPermissionWebActivity.class.getSimpleName() + "$a";
        public static final String nextButtonScript;

        static {
                // Both try blocks swallow errors, so a missing element or an unregistered bridge
                // leaves the page unchanged and throws no JavaScript error.
                nextButtonScript = "javascript:try "
                        + "{  document.getElementById(\"locationPermNextBtn\").onclick = function() "
                        + "{    try {"
                        + bridgeName
                        + "       .onLocationPermissionNextClicked();"
                        + "    } catch (e) {}  }} catch (_) {}";
        }

        /**
         * A weak reference, so a destroyed activity is not kept alive by the WebView. A cleared
         * reference makes the click a no-op.
         */
        private final WeakReference<LocationPermissionWebActivity> activityRef;

        public LocationNextJsBridge(LocationPermissionWebActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @JavascriptInterface
        public void onLocationPermissionNextClicked() {
            LocationPermissionWebActivity activity = activityRef.get();
            if (activity != null) {
                handleNextClicked(activity);
            }
        }
    }

    private LocationNextJsBridge nextBridge;
    /**
     * True after a denial that returned within 300 ms. It survives recreation through the saved
     * Bundle.
     */
    private boolean sysPermissionRequested;
    /**
     * Holds the SystemClock.elapsedRealtime value at the last request. That clock is monotonic, so
     * changing the wall clock does not distort the measured response time.
     */
    private long permissionRequestStart;

    /**
     * JavascriptInterface calls arrive on a WebView thread, so the permission request is posted to
     * the UI thread.
     */
    static void handleNextClicked(LocationPermissionWebActivity activity) {
        activity.runOnUiThread(activity::requestLocationPermissions);
    }

    static boolean isLocationSatisfied(Context context) {
        return isLocationGateSatisfied(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nextBridge == null) {
            nextBridge = new LocationNextJsBridge(this);
        }
        // Unlike the Bluetooth screen, resuming does not redirect. The chain moves on only after
        // permission results, a restore with the flag set, or onActivityResult.
        getWebView().addJavascriptInterface(nextBridge, LocationNextJsBridge.bridgeName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWebView().removeJavascriptInterface(LocationNextJsBridge.bridgeName);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(stateRequestedKey, this.sysPermissionRequested);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        this.sysPermissionRequested = outState.getBoolean(stateRequestedKey);
        // If permissions were granted while the activity was gone, for example in system settings,
        // the recheck closes this screen.
        if (sysPermissionRequested == true) {
            recheckAfterResult();
        }
    }

    @Override
    protected void onWebPageFinished(String webPageUrl) {
        if (webPageUrl.equals(pageUrl)) {
            try {
                getWebView().loadUrl(LocationNextJsBridge.nextButtonScript);
            } catch (Exception ex) {
            }
        }
    }

    private void recheckAfterResult() {
        // Redirects only when the gate is satisfied. Otherwise the screen stays for another Next
        // click.
        boolean result  = isLocationGateSatisfied(this);
        if (result) {
            redirectToRequiredScreen();
        }
    }

    private static boolean isLocationGateSatisfied(Context context) {
        // True when gateway_is_enabled is false or unset. Otherwise the permissions must be held.
        // Example: with the gateway enabled and fine location denied, the result is false.
        return !ParamStore.getInstance().getBooleanOrDefault(context, "gateway_is_enabled", false)
                || PermissionsUtility.getInstance().hasLocationPermissions(context);
    }

    private void requestLocationPermissions() {
        // When both the device and the target SDK are Android 10 (level 29)
        // or lower, coarse, fine and background location are requested
        // together. Otherwise coarse and fine location are requested first
        // and background location on its own afterwards.
        int permissionsLevel = 2;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // If the ApplicationInfo lookup throws, the exception is swallowed and the level stays
            // 2, so background location is asked in a separate round.
            try {
                if (this.getPackageManager().getApplicationInfo(this.getPackageName(), 0)
                        .targetSdkVersion <= Build.VERSION_CODES.Q) {
                    permissionsLevel = 3;
                }
            } catch (Exception ex) {
            }
        }
        requestPermissionSet(permissionsLevel);
    }

    /**
     * The level chooses what to request. At 3, all three permissions are asked at once. At 2,
     * coarse and fine are asked first. At 1 (the follow-up round), background location is asked if
     * coarse and fine are held, otherwise the chain decides. At 0, background location is skipped.
     * Trace for level 2 with nothing granted: coarse and fine are requested with code 2; after
     * both are granted the result has no background entry, so level 1 runs and requests background
     * location alone with code 3.
     */
    private void requestPermissionSet(int permissions) {
        // Stamped before any request so that onRequestPermissionsResult can measure how fast the
        // answer came.
        permissionRequestStart = SystemClock.elapsedRealtime();
        int coarseLevel = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLevel = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (coarseLevel != PackageManager.PERMISSION_GRANTED || fineLevel != PackageManager.PERMISSION_GRANTED) {
            // Level 1 follows a grant, so if coarse or fine is missing again no dialog is shown
            // and redirectToRequiredScreen decides.
            if (permissions == 1) {
                    redirectToRequiredScreen();
                 
            } else {
                if (permissions == 3) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, 2);
                    
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 2);
                   
                }
            }
        } else {
            // Coarse and fine are held here. Level 0, or background location already granted,
            // moves the chain on. Otherwise background location is requested on its own.
            if (permissions == 0 || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                redirectToRequiredScreen();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 3);
                
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity result clears the flag and re-evaluates the gate.
        sysPermissionRequested = false;
        recheckAfterResult();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Milliseconds since the permission request was issued:
        int requestTime = (int)Math.min(SystemClock.elapsedRealtime() - permissionRequestStart, Integer.MAX_VALUE);
        // null means that permission was absent from this result, which tells a background-only
        // round apart from a coarse-and-fine round.
        Boolean coarseResult = null;
        Boolean fineResult = null;
        Boolean backgroundResult = null;
        // Bounded by both arrays. An empty result, such as a cancelled dialog, leaves all three
        // null and falls through to super.
        for (int permissionNum = 0;
            permissionNum < permissions.length && permissionNum < grantResults.length;
            permissionNum += 1)
        {
            switch (permissions[permissionNum]) {
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    coarseResult = grantResults[permissionNum] == PackageManager.PERMISSION_GRANTED;
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    fineResult = grantResults[permissionNum] == PackageManager.PERMISSION_GRANTED;
                    break;
                case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                    backgroundResult = grantResults[permissionNum] == PackageManager.PERMISSION_GRANTED;
                    break;
            }
        }
        // Both coarse and fine appear, so this is a first-round answer. If background location was
        // asked in the same round (level 3), the chain advances whatever its answer, and the gate
        // makes the final check.
        if (coarseResult != null && fineResult != null) {
            if (coarseResult == true && fineResult == true) {
                if (backgroundResult == null) {
                    // Now we need to ask again with background location:
                    requestPermissionSet(1);
                } else {
                    redirectToRequiredScreen();
                }
            }
            else {
                // Permission denied. Remember it if the results came back very quickly:
                if ((int)requestTime < 300) {
                    // Example: a denial after 120 ms sets the flag; a denial after 2000 ms leaves
                    // it false.
                    sysPermissionRequested = true;
                }
            }
        } else if (backgroundResult != null) {
            // A background-only round. A grant advances the chain, and a denial uses the same 300
            // ms rule.
            if (backgroundResult == true) {
                redirectToRequiredScreen();
            }
            else {
                // Permission denied. Remember it if the results came back very quickly:
                if ((int)requestTime < 300) {
                    sysPermissionRequested = true;
                }
            }
        } else {
            // Results that contain none of the three location permissions are passed to the
            // superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // end onRequestPermissionsResult
    /**
     * First gate: only proceeds once the location permissions are
     * granted (or gateway handling is disabled).
     */
    public static final class LocationPermissionGate extends PermissionGate {
        public LocationPermissionGate() {
            super(LocationPermissionWebActivity.class);
        }

        @Override
        protected boolean isSatisfied(Context context) {
            // Shares its check with the activity's own recheck, so the chain and the screen judge
            // the same way.
            return LocationPermissionWebActivity.isLocationSatisfied(context);
        }
    }
}
