/*
 * Collects the headers for authenticated requests into a map: a JSON Content-Type, then the stored
 * access token, app name, business unit, device Android ID, country code and mobile id, each read
 * from its own helper.
 */
package app.mvp;

import android.content.Context;

import app.core.AppConstants;
import app.meter.MeterSdk;
import app.util2.FileUtility;
import app.util2.LocaleUtils;
import app.util2.ParamStore;
import app.util2.TokenUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class HeaderBuilder {
    public static Map buildHeaders(Context context) {
        Map headers = new HashMap();
        headers.put("Content-Type", "application/json");
        TokenUtil tokenUtil = TokenUtil.getInstance();
        String oauthToken = tokenUtil.readAccessToken(context);
        LocaleUtils localeUtils= LocaleUtils.getInstance();
        String countryCode = localeUtils.setCountryCode(context);
        String hardwareId = FileUtility.getDeviceAndroidId(context);
        String businessUnit = MeterSdk.getBusinessUnit(context);
        // Falls back to the device Android ID when no mobile_id is stored.
        String mobileId = ParamStore.getInstance().getStringOrDefault(context, "mobile_id", hardwareId);
        String AuthId = AppConstants.getAppName(context,businessUnit);
        // The token header is left out when no access token is stored, while the other values are
        // put in even if null.
        if (oauthToken != null) {
            headers.put("x-odm-authorization-token", oauthToken);
        }
        headers.put("x-odm-authorization-id", AuthId);
        headers.put("x-odm-business-unit", businessUnit);
        headers.put("x-odm-hardware-id", hardwareId);
        headers.put("x-odm-country-code", countryCode);
        headers.put("x-odm-mobile-id", mobileId);
        return headers;
    }
}
