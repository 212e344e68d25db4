/*
 * Detects a meter version change by comparing the version MeterSdk reports for the given SDK
 * provider with the one last saved under meter_version. hasBeenUpdated only compares and logs,
 * while saveVersion records the current version. A caller that reacts to an update must therefore
 * save afterwards, or every later check keeps reporting the same update.
 */
package app.nms;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import app.util2.ParamStore;

public class MeterVersionUtil {

    private final static MeterVersionUtil INSTANCE = new MeterVersionUtil();
    private final String tag = "NMS:MeterVersionUtil";
    private final ParamStore preferenceStore = ParamStore.getInstance();
    private final String savingVersionMessage = "Saving new version: ";
    public final String packageVersionMessage = "hasMeterBeenUpdated, package meter version: ";
    public final String storedVersionMessage = "hasMeterBeenUpdated, stored meter version: ";
    public final String notUpdatedMessage = "hasMeterBeenUpdated, Meter has not been updated.";
    private final String updatedMessagePrefix = "hasMeterBeenUpdated - updated: ";

    public static MeterVersionUtil getInstance() {
        return INSTANCE;
    }

    public boolean hasBeenUpdated(Context context, String sdkProvider) {
        String packageVersion = MeterSdk.getMeterVersion(context, sdkProvider);
        FieldDiagnosticLog.debug(tag, packageVersionMessage + packageVersion);
        String storedVersion = preferenceStore.getStringOrDefault(context,
                "meter_version", null);
        // With nothing stored yet, the meter counts as updated.
        boolean updated = (storedVersion == null);
        if (storedVersion != null) {
            FieldDiagnosticLog.debug(tag, storedVersionMessage + storedVersion);
            // The comparison is an exact string match. A null package version against a stored one
            // counts as updated, since equals(null) is false.
            updated = !storedVersion.equals(packageVersion);
            if (!updated) {
                FieldDiagnosticLog.debug(tag, notUpdatedMessage);
            }
        }

        FieldDiagnosticLog.debug(tag, updatedMessagePrefix + updated);
        return updated;
    }

    public void saveVersion(Context context, String sdkProvider) {
        // Queries MeterSdk again instead of reusing a value from hasBeenUpdated, so it stores
        // whatever the SDK reports at save time.
        String packageVersion = MeterSdk.getMeterVersion(context, sdkProvider);
        FieldDiagnosticLog.debug(tag, savingVersionMessage + packageVersion);
        preferenceStore.setStringValue(context,
                "meter_version", packageVersion);
    }
}
