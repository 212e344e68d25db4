/*
 * Classifies the device screen with two static helpers that need only a Context. One returns a
 * size name read from the configuration's screen layout, and the other returns a tablet flag read
 * from a boolean resource.
 */
package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.util2.ErrorReporter;

import app.diagnostics.FieldDiagnosticLog;

public class GUIHelper {

    private static final String LOG_TAG = "NMS:GUIHelper";

    private static final String XLARGE = "xlarge";
    private static final String LARGE = "large";
    private static final String NORMAL = "normal";
    private static final String SMALL = "small";
    private static final String UNDEFINED = "undefined";

    /**
     * -1 and 0 are private, so callers can only compare the result with DEVICE_TYPE_IS_TABLET.
     */
    private static final byte DEVICE_TYPE_IS_UNDEFINED = -1;
    private static final byte DEVICE_TYPE_IS_PHONE = 0;
    public static final byte DEVICE_TYPE_IS_TABLET = 1;

    public static String getSizeName(Context context) {

        String screenSizeMode = UNDEFINED;
        // The mask keeps only the size bits of screenLayout; for example, a normal-size screen
        // gives SCREENLAYOUT_SIZE_NORMAL, which maps to "normal".
        int screenSize = context.getResources()
                .getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSizeMode = XLARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeMode = LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSizeMode = NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeMode = SMALL;
                break;
            // An undefined size, or any size not listed above, keeps "undefined".
            default:
                break;
        }
        return (screenSizeMode);
    }

    /**
     * Gets an indicator specifying whether the device is a tablet.
     *
     * @return Indicator specifying whether the device is a tablet.
     */
    public static byte isDeviceTablet(Context context) {
        // Stays -1 when Resources is null or is_tablet cannot be found; a missing resource is
        // logged, not thrown.
        byte result = DEVICE_TYPE_IS_UNDEFINED;
        Resources resources = context.getResources();
        if (resources != null) {
            try {
                boolean hdr = resources.getBoolean(R.bool.is_tablet);
                if (hdr) {
                    result = DEVICE_TYPE_IS_TABLET;
                } else {
                    result = DEVICE_TYPE_IS_PHONE;
                }
            } catch (Resources.NotFoundException e) {
                FieldDiagnosticLog.errorWithCause(LOG_TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
            }
        }
        return result;
    }
}
