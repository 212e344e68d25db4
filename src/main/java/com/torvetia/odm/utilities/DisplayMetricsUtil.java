/*
 * Decides from the display density whether an activity is shown on a low-resolution screen, and
 * logs the pixel height and density when it is.
 */
package com.torvetia.odm.utilities;

import android.app.Activity;
import android.util.DisplayMetrics;

import app.diagnostics.FieldDiagnosticLog;

/**
 *
 * File: DisplayMetricsUtil
 *       Detects low resolution screens
 */

public class DisplayMetricsUtil {

    private static final DisplayMetricsUtil instance = new DisplayMetricsUtil();

    //==============================================================================================

    public static DisplayMetricsUtil getInstance() {
        return instance;
    }

    //==============================================================================================

    private final String logTag = "NMS:DisplayMetricsUtil";

    //==============================================================================================

    private final String lowResMessagePrefix = "Found a low res screen with pixel height: ";
    private final String dpiLabel = " dpi: ";

    //==============================================================================================

    public boolean isLowResolutionScreen(Activity activity) {
        boolean isLowRes = false;

        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics are filled from the activity's default display; heightPixels is only logged
        // and plays no part in the decision.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screens at or below 240 dpi count as low resolution
        if (metrics.densityDpi <= 240) {
            // For example, a 240 dpi screen counts as low resolution and a 320 dpi screen does
            // not, whatever their pixel sizes.
            isLowRes = true;
            FieldDiagnosticLog.debug(logTag, lowResMessagePrefix + metrics.heightPixels + dpiLabel + metrics.densityDpi);
        }

        return isLowRes;
    }
}
