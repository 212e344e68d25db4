/*
 * Builds the header map for server requests from stored preferences, device info in the data
 * store, locale and the token store. Token headers are added only when an access token is stored.
 * Device info fields become x-odm headers in two spellings, and the fixed puts at the end
 * overwrite any earlier header with the same key.
 */
package app.headers;

import android.content.Context;
import android.os.Build;

import app.core.AppConstants;
import app.events2.DeviceInfo;
import app.meter.MeterSdk;
import app.util2.FileUtility;
import app.util2.LocaleUtils;
import app.util2.SdkState;
import app.util2.ParamStore;
import app.util2.PrefsHelper;
import app.util2.TokenUtil;
import emm.db.DataStoreProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestHeaders
{

    /**
     * The raw Map type is returned, but all keys and values put here are Strings.
     */
    public static Map buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String panelistId = ParamStore.getInstance().getStringOrDefault(context, "panelist_id", "");

        String countryCode = LocaleUtils.getInstance().setCountryCode(context);
        String android_id = FileUtility.getDeviceAndroidId(context);
        String meterId = MeterSdk.getBusinessUnit(context);
        // Falls back to the Android ID when no mobile id is stored.
        String mobileId = ParamStore.getInstance().getStringOrDefault(context, "mobile_id", android_id);
        String versionRelease = Build.VERSION.RELEASE;
        String meterVersion = ParamStore.getInstance().getString(context, "meter_version");

        String xOdmAuthToken = TokenUtil.getInstance().readAccessToken(context);
        // Without a stored token, no authorization, refresher or token-block country headers are
        // added.
        if (xOdmAuthToken != null)
        {
            String odmCountryCode = LocaleUtils.getInstance().setCountryCode(context);
            headers.put("x-odm-authorization-token", xOdmAuthToken);
            headers.put("x-odm-refresher-token", PrefsHelper.getString2(context, "prefKey_refreshToken", ""));
            headers.put("x-odm-country-code", odmCountryCode);
        }

        DataStoreProvider ds = DataStoreProvider.getStore(context);
        DeviceInfo deviceInfo = ds.getDeviceInfo();
        String panelist = ParamStore.getInstance().getString(context, "panelist_id");
        String ro_os_category = "";
        String amazonDeviceId = "";
        // A meter version from device info is preferred; the stored preference is used only when
        // it is null.
        meterVersion = deviceInfo.getMeterVersion() != null ? deviceInfo.getMeterVersion() : meterVersion;

        // Keys and values are paired by index, so the value array must match the order of
        // SdkState.deviceInfoKeys and must not be longer than it.
        String[] odmInfoKeys = SdkState.deviceInfoKeys;

        String[] odmInfoValues = new String[] { deviceInfo.getHardwareId(), deviceInfo.getManufacturer(),
                deviceInfo.getModel(), deviceInfo.getOsName(), ro_os_category, meterVersion, panelist, amazonDeviceId,
                deviceInfo.getCountry(), deviceInfo.getAndroidId(), Build.SERIAL, deviceInfo.getRadioVersion() };
        for(int i = 0; i < odmInfoValues.length; i++)
        {
            // A key a_b yields both x-odm-a-b and x-odm-a_b; a key without underscores writes the
            // same header twice.
            headers.put(("x-odm-" + odmInfoKeys[i]).replace('_', '-'), odmInfoValues[i]);
            headers.put("x-odm-" + odmInfoKeys[i], odmInfoValues[i]);

        }
        // A stored business unit wins over the value from MeterSdk.
        String businessUnit = ParamStore.getInstance().getStringOrDefault(context, "x-odm-business-unit", MeterSdk.getBusinessUnit(context));
        String appName = AppConstants.getAppName(context, meterId);

        headers.put("x-odm-business-unit", businessUnit);
        headers.put("x-odm-authorization-id", appName);

        // These run after the loop, so they replace any loop header with the same key.
        headers.put("x-odm-hardware-id", android_id);
        headers.put("x-odm-old-hardware-id", android_id);

        // This overwrites the country code from the token block, when that block ran.
        headers.put("x-odm-country-code", countryCode);
        headers.put("x-odm-mobile-id", mobileId);
        headers.put("x-odm-panelist-id", panelistId);
        headers.put("x-odm-os", "Android OS " + versionRelease);
        return headers;
    }

}
