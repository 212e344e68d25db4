/*
 * Holds one snapshot of device settings as strings, plus a device time. saveSettings writes the
 * snapshot as one row of the emm_settings table through DataStoreProvider.
 */
package app.events2;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONObject;

import app.diagnostics.FieldDiagnosticLog;
import emm.db.DataStoreProvider;

public class SettingsData extends DataObject {
    public long deviceTime;
    public String wifiOn, wifiNotificationOn, wifiSleepPolicy;
    public String bluetoothOn;
    public String dataEnabled, dataRoaming;
    public String airplaneMode;
    public String screenOffTimeout, screenBrightness, screenBrightnessMode, securityTimeout;
    public String gpsSatellites, wifiMobile;
    public String androidId;

    /*
     * Used to dump Settings object in Table
     */
    public void saveSettings(Context context) {
        // Related settings are grouped into a JSON string per column (wifi, bluetooth,
        // mobile_data, screen, location_access), while device_time, airplane_mode and android_id
        // are stored as plain columns. A null field is dropped from its JSON group, so an unset
        // bluetoothOn stores {}.
        try {
            final ContentValues values = new ContentValues();

            values.put("device_time", this.deviceTime);

            final JSONObject wifi = new JSONObject();
            wifi.put("wifi_on", this.wifiOn);
            wifi.put("wifi_notification_on", this.wifiNotificationOn);
            wifi.put("wifi_sleep_policy", this.wifiSleepPolicy);

            values.put("wifi", wifi.toString());

            final JSONObject bluetooth = new JSONObject();
            bluetooth.put("bluetooth_on", this.bluetoothOn);

            values.put("bluetooth", bluetooth.toString());

            final JSONObject data = new JSONObject();
            data.put("data_enabled", this.dataEnabled);
            data.put("data_roaming", this.dataRoaming);

            values.put("mobile_data", data.toString());

            values.put("airplane_mode", this.airplaneMode);

            final JSONObject screen = new JSONObject();
            screen.put("screen_off_timeout", this.screenOffTimeout);
            screen.put("screen_brightness", this.screenBrightness);
            screen.put("screen_brightness_mode", this.screenBrightnessMode);
            screen.put("security_timeout", this.securityTimeout);

            values.put("screen", screen.toString());

            final JSONObject location = new JSONObject();
            location.put("gps_satellites", this.gpsSatellites);
            location.put("wifi_mobile", this.wifiMobile);

            values.put("location_access", location.toString());

            values.put("android_id", this.androidId);

            DataStoreProvider.getInstance(context).insert("emm_settings", values);
        } catch (Exception e) {
            // Failures while building the values or inserting the row are logged and swallowed.
            // The method returns nothing, so the caller cannot tell whether the row was written.
            FieldDiagnosticLog.errorWithCause("NMS:DataObjectSettings", "Exception", e);
        }
    }
}
