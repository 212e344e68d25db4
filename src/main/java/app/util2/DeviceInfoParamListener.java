/*
 * Watches meter SDK parameter changes, and when one of four identifier keys changes it asks
 * DeviceInfoMeter to collect device information again with the stored context and SDK parameter.
 * All other keys and every error are ignored.
 */
package app.util2;

import android.content.Context;

import app.battery.DeviceInfoMeter;
import app.diagnostics.FieldDiagnosticLog;

public class DeviceInfoParamListener implements StateCallback {

    private final Context context;
    private final String logPrefix;
    private final String sdkParam;

    public DeviceInfoParamListener(Context context, String sdkParam) {
        this.logPrefix = "onChange - Updating DeviceInfo DB since related param changed: ";
        this.context = context;
        this.sdkParam = sdkParam;
    }

    @Override
    public String getName() {
        return "NMS:DeviceInfoOnMeterSdkParamChangeListener";
    }

    @Override
    public void onChanged(String key) {
        // Null and empty keys are dropped before any comparison.
        if (key != null) {
            if (!key.isEmpty()) {
                // compareTo returning 0 matches any string with the same characters, so a key
                // built at runtime passes as well as the literal itself.
                if (key == "android_id" || key == "panelist_id" || key == "mobile_id" || key == "web_id" || key.compareTo("android_id") == 0 || key.compareTo("panelist_id") == 0 || key.compareTo("mobile_id") == 0 || key.compareTo("web_id") == 0) {
                    FieldDiagnosticLog.debug(getName(), this.logPrefix + key);
                    DeviceInfoMeter.getInstance().collectDeviceInfo(this.context, this.sdkParam, true);
                }
            }
        }
    }

    /**
     * Errors from the callback source are ignored.
     */
    @Override
    public void onError(String error) {
    }
}
