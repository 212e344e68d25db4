/*
 * Keeps two persisted meter markers in ParamStore: a registered marker written as the string
 * "true" and read back as a boolean, and a reset flag written and read as a boolean.
 */
package app.nms;

import android.content.Context;

import app.login.MeterSdkWrapperConstants;
import app.util2.ParamStore;

public class MeterRegistrationUtil {

    private static final MeterRegistrationUtil INSTANCE = new MeterRegistrationUtil();
    private final ParamStore preferenceStore = ParamStore.getInstance();
    private final MeterSdkWrapperConstants meterSettings = MeterSdkWrapperConstants.getInstance();

    public static MeterRegistrationUtil getInstance() {
        return INSTANCE;
    }

    public void markMeterRegistered(Context context) {
        // Only sets the marker; nothing here clears it.
        preferenceStore.setStringValueChecked(context,
                "meter_was_registered",
                "true");
    }

    public boolean isMeterRegistered(Context context) {
        return preferenceStore.getBoolean(context, "meter_was_registered");
    }

    public boolean isMeterReset(Context context) {
        // Defaults to false, so a device with no stored reset flag reads as not reset.
        return preferenceStore.getBooleanOrDefault(context,
                "meter_was_reset", false);
    }

    public void setMeterReset(Context context, boolean isReset) {
        preferenceStore.setBooleanValue(context,
                "meter_was_reset",
                isReset);
    }
}
