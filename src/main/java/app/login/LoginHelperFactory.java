/*
 * Chooses which of three fixed login helpers serves the app, based on the country of a cached
 * locale. getHelper uses the cached locale and falls back to the device default when none is
 * cached. selectLoginHelper refreshes the locale from LocaleUtils, records the country as the
 * selected market, and when the business unit resolved from that country differs from the stored
 * one, asks a post-login helper to change units before returning the chosen helper.
 */
package app.login;

import android.content.Context;
import android.util.Log;

import app.meter.MeterSdk;
import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.LocaleUtils;
import app.util2.ParamStore;
import app.util2.PrefsHelper;

import java.util.Locale;

public class LoginHelperFactory {
    private static final LoginHelperFactory instance = new LoginHelperFactory();
    private final String tag = "NMS:LoginHelperFactory";
    private final String marketLogPrefix = "getLoginHelper - Initializing with Existing Market: ";
    private final LocaleUtils marketUtils = LocaleUtils.getInstance();
    private final AppConfig2 debugConfig = AppConfig2.getInstance();
    private final ParamStore settings = ParamStore.getInstance();
    private final AppConfig config = AppConfig.getInstance();

    /**
     * Built once with the singleton and reused, so state in LoginHelperBase persists per helper
     * across calls.
     */
    private final CnCLoginHelper emmHelper = new CnCLoginHelper("EMM");
    private final CnCLoginHelper npmHelper = new CnCLoginHelper("NPM");
    public final DefaultLoginHelper defaultHelper = new DefaultLoginHelper();
    private Locale currentLocale = null;
    public Class[] helperClasses = null;

    public static LoginHelperFactory getInstance() {
        return instance;
    }

    private LoginHelperBase selectHelperForLocale(Locale locale) {
        // Order matters: a country passing both tests gets the default helper, and anything
        // matching neither gets the EMM helper.
        if (marketUtils.isExtendedCountry(locale.getCountry())) {
            return defaultHelper;
        } else if (marketUtils.isSouthAfrica(locale.getCountry())) {
            return npmHelper;
        } else {
            return emmHelper;
        }
    }

    private void loadDefaultLocale() {
        currentLocale = Locale.getDefault();
        if (currentLocale == null) {
            Log.d(tag, "null");
            currentLocale = Locale.US;
        }
    }

    public LoginHelperBase getHelper() {
        if (currentLocale == null) {
            Log.d(tag, "null");
            loadDefaultLocale();
        }
        return selectHelperForLocale(currentLocale);
    }

    public LoginHelperBase selectLoginHelper(Context context, PostLoginHelperBase[] helpers) {
        String oldMarket = MeterSdk.getBusinessUnit(context);
        Log.d(tag, marketLogPrefix + oldMarket);
        currentLocale = marketUtils.getCurrentLocale(context);
        if (currentLocale == null) {
            Log.d(tag, "null");
            loadDefaultLocale();
        }
        String countryCode = currentLocale.getCountry();
        Log.d(tag, countryCode);
        PrefsHelper.putString2(context, "user_selected_market", countryCode);

        String newMarket = MeterSdk.resolveBusinessUnit(countryCode);
        // A null old unit, as before any unit is stored, skips the switch. The helpers array is
        // indexed only here: index 1 when leaving iTAM, index 0 otherwise.
        if (oldMarket != null && !oldMarket.equals(newMarket) ) {
            Log.d(tag, "changeBusinessUnit " + oldMarket + " " + newMarket);

            if (oldMarket.equals("iTAM")) {
                // Clearing this makes checkAndSendHeartbeat treat the meter as not ready and keep
                // re-checking until a new state is stored.
                settings.setStringValue(context, "meter_state_output_string", null);
                helpers[1].changeBusinessUnit(context);
            } else {
                helpers[0].changeBusinessUnit(context);
            }
        }
        return selectHelperForLocale(currentLocale);
    }
}
