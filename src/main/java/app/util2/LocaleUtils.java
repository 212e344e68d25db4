/*
 * Resolves the device country and locale and maps ISO alpha-2 codes to phone calling codes.
 * isoAlpha2Codes and callingCodes are parallel arrays: index i of one matches index i of the
 * other, and the instance initializer turns callingCodes into the callingCodeStrings cache.
 * getCountryCode tries the configured locale, then the SIM, then the network, then the stored
 * "x-odm-country-code" preference, and falls back to "US". getCurrentLocale and isUsLocale build
 * on that chain. The localized-text helpers read resources through a copied Configuration, so the
 * caller's context is left unchanged.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import app.diagnostics.FieldDiagnosticLog;

import java.util.Locale;

/**
 * Helper methods dealing with Android Locale data.
 */
public class LocaleUtils {
    /**
     * Created eagerly; its field initializers and the trailing initializer block run once, before
     * getInstance can return it.
     */
    private static final LocaleUtils INSTANCE = new LocaleUtils();
    // Country codes based on ISO 3166 alpha-2.
    public final String gbCode = "GB";
    public final String usCode = "US"; // 1
    public final String jpCode = "JP"; // 81
    public final String ukCode = "UK"; // 44
    public final String gbCodeAlt = "GB";
    public final String usCodeAlt = "US";
    public final String auCode = "AU"; // 61
    public final String jpCodeAlt = "JP";
    public final String itCode = "IT"; // 39
    public final String deCode = "DE"; // 49
    public final String dkCode = "DK"; // 45
    public final String seCode = "SE"; // 46
    public final String saCode = "SA"; // 966
    public final String noCode = "NO"; // 47
    public final String phCode = "PH"; // 63
    public final String idCode = "ID"; // 62
    public final String thCode = "TH"; // 66
    public final String mxCode = "MX"; // 52
    public final String nzCode = "NZ"; // 64
    public final String plCode = "PL"; // 48
    public final String huCode = "HU"; // 36
    public final String zaCode = "ZA"; // 27
    public final String krCode = "KR"; // 82
    public final String ieCode = "IE"; // 353
    public final String prCode = "PR"; // 1787
    public final String hrCode = "HR"; // 385
    public final String siCode = "SI"; // 386
    public final String mkCode = "MK"; // 389
    public final String twCode = "TW"; // 886
    public final String cyCode = "CY"; // 357
    public final String grCode = "GR"; // 30
    public final String myCode = "MY"; // 60
    // Language codes (ISO 639-1).
    public final String languageJa = "ja";
    public final String languageEn = "en";
    /**
     * Evaluates to "ja_JP" because the field initializers above it have already run.
     */
    public final String localeJaJp = languageJa + "_" + jpCode;
    public final String zaCodeAlt = zaCode;
    // The names eula.EulaUtil uses for the same codes.
    public final String EULA_UK = ukCode, EULA_GB = gbCode, LANG_EN = languageEn, LANG_JA = languageJa,
            COUNTRY_US = usCode, COUNTRY_JP = jpCode;
    private final String logTag = "NMS:LocaleUtils";
    private final String unsupportedCodeMessage = "Unsupported Country Calling Code: ";
    private final String setCodeLogMessage = "setCountryCode - countryID: ";
    private final String getLocaleLogMessage = "getCountryLocaleCode - countryID: ";
    private final String callingCodeLogMessage = "getCountryCallingCodeAsString - countryCallingCode: ";
    private final String currentLocaleLogMessage = "current locale: ";
    private final String emmLogMessage = "isEMM, country: ";
    // Locale codes including the country.
    private final String localeEnUs = languageEn + "_" + usCode;
    private final String localeEsUs = "es_" + usCode;
    // ISO 3166 alpha-3 country codes.
    private final String[] isoAlpha3Codes = {
            "USA", "ITA", "DEU", "SWE", "JPN", "AUS", "GBR", "DNK", "NOR", "SAU", "CAN", "PHL", "IDN", "THA",
            "MEX", "NZL", "POL", "HUN", "ZAF", "KOR", "IRL", "PRI"};
    // Country codes based on ISO 3166 alpha-2, for calling code purposes.
    private final String[] isoAlpha2Codes = {
            "US", "IT", "DE", "SE", "JP", "AU", "UK", "DK", "NO", "SA", "CA", "PH", "ID", "TH", "MX", "NZ",
            "PL", "HU", "ZA", "KR", "IE", "PR", "HR", "SI", "MK", "TW", "CY", "GR", "MY"};
    // Calling codes, in the same order as isoAlpha2Codes.
    private final int[] callingCodes = {
            1, 39, 49, 46, 81, 61, 44, 45, 47, 966, 1001, 63, 62, 66, 52, 64, 48, 36, 27, 82, 353, 1787, 385, 386, 389, 886, 357, 30, 60};
    /**
     * Only allocated here; the initializer block at the end fills it. That block must stay after
     * callingCodes and this field, or it would read null arrays during construction.
     */
    private final String[] callingCodeStrings = new String[callingCodes.length];

    /**
     * Gets the country from an Android locale.
     */
    private String getLocaleCountry(Context context) {
        // Any failure, such as an empty locale list, is printed and turned into a null result.
        String result = null;
        try {
            result = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gets the country from the mobile network.
     */
    private String getNetworkCountry(Context context) {
        String result = null;
        try {
            // A missing TelephonyManager makes the next line throw NullPointerException, which the
            // catch turns into null.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getNetworkCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gets the country from an Android SIM card.
     */
    private String getSimCountry(Context context) {
        String result = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getSimCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gets the singleton instance.
     */
    public static LocaleUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Using the current country's phone number calling code, turn them into a string representation.
     *
     * @param index A valid index in the {@link #callingCodeStrings} array, matching the
     *              {@link #isoAlpha2Codes} entries
     */
    public String getCallingCodeString(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to 28, the range of the 29
        // parallel entries; for example, index 1 gives "39" for "IT".
        String countryCallingCode = callingCodeStrings[index];
        FieldDiagnosticLog.debug(logTag, callingCodeLogMessage + countryCallingCode);
        return countryCallingCode;
    }

    /**
     * Gets the calling code of the stored country, or the stored country ID if it has none.
     */
    public String setCountryCode(Context context) {
        // A stored "it" matches "IT" case-insensitively at index 1 and returns "39". An unknown
        // code such as "FR" is logged and returned as is, and a missing preference returns null.
        String countryId = ParamStore.getInstance().getString(context, "x-odm-country-code");
        FieldDiagnosticLog.debug(logTag, setCodeLogMessage + countryId);
        String result = null;
        if (countryId != null) {
            int index = indexOfCountry(countryId);
            if (index != -1) {
                result = getCallingCodeString(index);
            } else {
                CrashlyticsUtil.getInstance().logError(logTag, countryId, new Exception());
            }
            // The cache holds a string for every index, so a found index always returns its
            // calling code here.
            if (result != null) {
                return result;
            }
            return countryId;
        }
        return null;
    }

    /**
     * Case-insensitive linear scan that returns the first matching index, or -1 for null or no
     * match.
     */
    public int indexOfCountry(String country) {
        if (country != null) {
            for (int i = 0, n = isoAlpha2Codes.length; i < n; i++) {
                if (isoAlpha2Codes[i].compareToIgnoreCase(country) == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Gets the stored country ID, matched against the supported country codes.
     *
     * @return Returns the matching country code, or the stored country ID if it is not in the list.
     */
    public String getCountryLocaleCode(Context context) {
        String countryId = ParamStore.getInstance().getString(context, "x-odm-country-code");
        FieldDiagnosticLog.debug(logTag, getLocaleLogMessage + countryId);
        return localeCodeFor(countryId);
    }

    /**
     * The comparison is case-sensitive, so "us" does not match "US". The returned string has the
     * same content as localeCode whether it matched or not.
     */
    public String localeCodeFor(String localeCode) {
        //Make it simple.  If it doesn't match then it's likely not on in our list, and the
        //initial country id will be the default.
        if (localeCode != null) {
            for (String code : isoAlpha2Codes) {
                if (code.compareTo(localeCode) == 0) {
                    return code;
                }
            }
        }
        return localeCode;
    }

    /**
     * Exact string match on the calling-code cache, so "44" gives "UK" and "1" gives "US", while
     * "+44" or null throws an Exception carrying the unsupported-code message.
     */
    public String countryFromCallingCode(String countryCallingCode) throws Exception {
        //Find the country based on its calling code
        if (countryCallingCode != null) {
            for (int i = 0, n = isoAlpha2Codes.length; i < n; i++) {
                if (callingCodeStrings[i].compareTo(countryCallingCode) == 0) {
                    return isoAlpha2Codes[i];
                }
            }
        }
        throw new Exception(unsupportedCodeMessage + countryCallingCode);
    }

    /**
     * Gets the current locale from the first configured language and the detected country.
     */
    public Locale getCurrentLocale(Context context) {
        LocaleUtils localeUtils = LocaleUtils.getInstance();
        // Only the language comes from the first configured locale; the country comes from the
        // getCountryCode fallback chain.
        return new Locale(context.getResources().getConfiguration().getLocales().get(0).getLanguage(), localeUtils.getCountryCode(context));
    }

    /**
     * Determines the country code by preference: <li>Locale</li> <li>SIM</li> <li>Network</li>
     * <li>ParamStore</li> <li>US</li>
     */
    public String getCountryCode(Context context) {
        // Each source is queried again to return its value, so a source whose answer changes
        // between calls can return a different value than the one tested.
        if (getLocaleCountry(context) != null && !getLocaleCountry(context).isEmpty()) {
            return getLocaleCountry(context);
        } else if (getSimCountry(context) != null && !getSimCountry(context).isEmpty()) {
            return getSimCountry(context);
        } else if (getNetworkCountry(context) != null && !getNetworkCountry(context).isEmpty()) {
            return getNetworkCountry(context);
        } else if (ParamStore.getInstance().getString(context, "x-odm-country-code") != null &&
                !ParamStore.getInstance().getString(context, "x-odm-country-code").isEmpty()) {
            return ParamStore.getInstance().getString(context, "x-odm-country-code");
        }
        // Final fallback: Locale.US.getCountry() yields "US".
        return Locale.US.getCountry();
    }

    public String getLocalizedString(Context context, Locale locale, int id) {
        return getText2(context, locale, id);
    }

    public String getText2(Context context, Locale locale, int id) {
        return getFormattedText(context, locale, id, null);
    }

    /**
     * Copying the Configuration before setLocale keeps the caller's own configuration unchanged.
     * toString drops any styling spans from the resource text. When values is null, the text is
     * returned raw, so any % in it is not treated as a format sign.
     */
    public String getFormattedText(Context context, Locale locale, int resId, String values) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);

        Context localizedContext = context.createConfigurationContext(conf);

        String localized = localizedContext.getText(resId).toString();
        if (values != null) {
            localized = String.format(locale, localized, values);
        }

        return localized;
    }

    /**
     * Same localized lookup as getFormattedText, but it returns the CharSequence as is, so styling
     * spans are kept.
     */
    public CharSequence getCharSequence(Context context, Locale locale, int id) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);

        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getText(id);
    }

    public Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    public boolean isEmmCountry(String countryId) {
        FieldDiagnosticLog.debug(logTag, emmLogMessage + countryId);
        // Case-sensitive matches against US, GB, UK, AU, JP, IT, DE and the empty string. A null
        // countryId throws NullPointerException, and "us" returns false.
        if (countryId.compareTo(usCode) == 0 ||
                countryId.compareTo(gbCode) == 0 || countryId.compareTo(ukCode) == 0 || countryId.compareTo(auCode) == 0 ||
                countryId.compareTo(jpCode) == 0 || countryId.compareTo(itCode) == 0 || countryId.compareTo(deCode) == 0 ||
                countryId.compareTo("") == 0) {
            return true;
        }
        return false;
    }

    public boolean isExtendedCountry(String countryId) {
        // True only for the 22 listed codes, compared case-sensitively. ZA is included here and is
        // also checked on its own by isSouthAfrica.
        return (countryId.compareTo(dkCode) == 0 || countryId.compareTo(seCode) == 0 ||
                countryId.compareTo(saCode) == 0 || countryId.compareTo(noCode) == 0 ||
                countryId.compareTo(phCode) == 0 || countryId.compareTo(idCode) == 0 ||
                countryId.compareTo(thCode) == 0 || countryId.compareTo(mxCode) == 0 ||
                countryId.compareTo(nzCode) == 0 || countryId.compareTo(plCode) == 0 ||
                countryId.compareTo(huCode) == 0 || countryId.compareTo(zaCode) == 0 ||
                countryId.compareTo(krCode) == 0 || countryId.compareTo(ieCode) == 0 ||
                countryId.compareTo(prCode) == 0 || countryId.compareTo(hrCode) == 0 ||
                countryId.compareTo(siCode) == 0 || countryId.compareTo(mkCode) == 0 ||
                countryId.compareTo(twCode) == 0 || countryId.compareTo(cyCode) == 0 ||
                countryId.compareTo(grCode) == 0 || countryId.compareTo(myCode) == 0);
    }

    public boolean isSouthAfrica(String countryId) {
        return (countryId.compareTo(zaCode) == 0);
    }

    public boolean isUsLocale(Context context) {
        LocaleUtils localeUtils = LocaleUtils.getInstance();
        Locale locale = localeUtils.getCurrentLocale(context);
        // Locale upper-cases the country, so a SIM country "us" with language "es" yields "es_US"
        // and the method returns true.
        String currentLocale = locale.toString();
        FieldDiagnosticLog.debug(logTag, currentLocaleLogMessage + currentLocale);
        return (currentLocale.equals(localeEnUs) || currentLocale.equals(localeEsUs));
    }

    {
        // Fill in the calling codes as strings.
        for (int i = 0; i < callingCodeStrings.length; i++) {
            callingCodeStrings[i] = Integer.toString(callingCodes[i]);
        }
    }
}
