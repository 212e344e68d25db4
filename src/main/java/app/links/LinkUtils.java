/*
 * Stores multi-language links and picks the one that fits a locale. storeLinks turns each
 * MultilanguageLink into a JSON string and saves the set under a key. The select methods read that
 * key back through LinkJsonParser.getLinks and pass the list to pickLink. pickLink looks for a
 * link whose language matches the locale's language, its full locale for British or Australian
 * English, or a country-group code. It falls back to the link marked default.
 * selectLinkForCurrentLocale and getLink first take the locale from LocaleUtils.
 */
package app.links;

import android.content.Context;
import android.text.TextUtils;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.LocaleUtils;
import app.util2.ParamStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * LinkUtils - Utility class for NMS functions related to links.
 */
public class LinkUtils {
    private static final LinkUtils instance = new LinkUtils();

    private final String logTag = "NMS:LinkUtils";

    private final ParamStore linkStore = ParamStore.getInstance();

    public final String languageKey = "language";
    public final String enrollmentLinksKey = "enrollment_links";

    public final String forgotPasswordLinksKey = "forgot_password_links";
    public final String rewardsLinksKey = "rewards_links";

    public final String privacyPolicyLinksKey = "privacy_policy_links";
    public final String privacyPolicyDownloadLinksKey = "privacy_policy_download_links";

    // Messages
    private final String msgNullLanguage =
            "selectLink, currentLanguage is null, name: ";
    private final String msgNoDefault =
            "selectLink, default link is not set, name: ";
    private final String msgSelectPrefix = "selectLink, name: ";
    private final String msgValueSeparator = " value: ";
    private final String msgPreferredPrefix = "preferred link: ";
    private final String msgDefaultPrefix = "default link: ";

    // Other
    private final String msgCountrySuffix = ", countryOverLanguage: ";
    private final String msgCurrentPrefix = "selectLink, currentLanguageOrCountryOrLocale: ";
    /**
     * These country-group codes are compared with Locale.getCountry in pickLink, ignoring case.
     */
    private final String countryUS = "US";
    private final String countryUSA = "USA";
    private final String countryEU = "EU";
    private final String countryNB = "NB";
    private final String countrySV = "SV";
    private final String localeAU = "en_AU";
    private final String localeGB = "en_GB";
    public final String localeUS = "en_US";

    /**
     * getInstance - get singleton instance of this Util.
     */
    public static LinkUtils getInstance() {
        return instance;
    }

    /**
     * storeLinks - store list of multi-language links.
     */
    public void storeLinks(final Context context,
                           final String key,
                           final List links) {
        // A HashSet merges duplicate JSON strings and does not keep list order. A null or empty
        // list stores an empty set.
        Set set = new HashSet();
        if (links != null && !links.isEmpty()) {
            int count = links.size();
            for (int i = 0; i < count; i++) {
                MultilanguageLink link = (MultilanguageLink) links.get(i);
                set.add(link.toJson().toString());
            }
        }
        linkStore.setStringSet(context, key, set);
    }

    /**
     * selectLink - select link for a locale.
     */
    public String selectLink(final Context context,
                             final String name,
                             final Locale currentLocale) {
        // With countryOverLanguage false, matching uses the locale's language and does not map the
        // country to a group code.
        return selectLinkWithOption(context, name, currentLocale, false);
    }

    /**
     * selectLinkWithOption - select link for locale
     */
    public String selectLinkWithOption(final Context context,
                                       final String name,
                                       final Locale currentLocale,
                                       final boolean countryOverLanguage) {
        // Entries that fail to parse are already left out of this list.
        ArrayList links =
                LinkJsonParser
                        .getInstance()
                        .getLinks(context, name);
        return pickLink(links, name, currentLocale, countryOverLanguage);
    }

    /**
     * selectLinkForCurrentLocale -  get appropriate link for the current locale.
     */
    public String selectLinkForCurrentLocale(final Context context,
                                             final String name,
                                             final boolean countryOverLanguage) {
        Locale currentLocale =
                LocaleUtils
                        .getInstance()
                        .getCurrentLocale(context);
        return selectLinkWithOption(context, name, currentLocale, countryOverLanguage);
    }

    /** The name FDLSendService uses for selectLinkForCurrentLocale. */
    public String getLink(final Context context, final String name, final boolean countryOverLanguage) {
        return selectLinkForCurrentLocale(context, name, countryOverLanguage);
    }

    /**
     * pickLink - select link for a locale from the specified list links.
     */
    public String pickLink(final ArrayList links,
                           final String name,
                           final Locale locale,
                           final boolean countryOverLanguage) {
        FieldDiagnosticLog.debug(logTag, msgSelectPrefix + name + msgCountrySuffix + countryOverLanguage);

        String value = null;
        // An empty list skips selection, so the method returns null.
        if (!links.isEmpty()) {
            // default to language
            String currentLanguage = locale.getLanguage();
            String currentLocale = locale.toString();
            // GB and AU English are matched by the full locale.
            if (currentLocale.equalsIgnoreCase(localeGB) ||
                    currentLocale.equalsIgnoreCase(localeAU) ) {
                currentLanguage = currentLocale;
            }
            // This replaces any earlier choice, including the en_GB/en_AU case. A country of US or
            // USA gives "US", NB gives "NB" and SV gives "SV". Any other country, including an
            // empty one, gives "EU": Locale("de","DE") yields "EU".
            if (countryOverLanguage) {
                String country = locale.getCountry();
                currentLanguage = countryUS;
                if (country.equalsIgnoreCase(countryUS)) {
                    // currentLanguage === countryUS
                } else if (country.equalsIgnoreCase(countryUSA)) {
                    // currentLanguage === countryUS
                } else if (country.equalsIgnoreCase(countryNB)) {
                    currentLanguage = countryNB;
                } else if (country.equalsIgnoreCase(countrySV)) {
                    currentLanguage = countrySV;
                } else {
                    currentLanguage = countryEU;
                }
            }
            // With no current language, the loop below sets no preferred link, so only the default
            // link can be returned.
            if (currentLanguage == null) {
                FieldDiagnosticLog.debug(logTag, msgNullLanguage + name);
            } else {
                FieldDiagnosticLog.debug(logTag, msgCurrentPrefix + currentLanguage);
            }
            MultilanguageLink defaultLink = null;
            MultilanguageLink preferredLink = null;
            int count = links.size();
            for (int i = 0; i < count; i++) {
                MultilanguageLink currentLink = (MultilanguageLink) links.get(i);
                // If several links are marked default, the last one in the list wins.
                if (currentLink.isDefault()) {
                    defaultLink = currentLink;
                }
                // TextUtils.isEmpty covers null and "", so a link with no language matches any
                // locale. The last match in list order wins. For a French locale and the list [fr,
                // no-language], the no-language link is chosen.
                if (currentLanguage != null &&
                        (TextUtils.isEmpty(currentLink.getLanguage()) ||
                                currentLink.getLanguage().equalsIgnoreCase(currentLanguage))) {
                    // if the current language is set and this link matches
                    // it will be taken as priority over any previous preferred links.
                    preferredLink = currentLink;
                }
            }
            // The order of preference is the locale match, then the default, then null.
            if (preferredLink != null) {
                // use locale-specific link
                FieldDiagnosticLog.debug(logTag, msgPreferredPrefix + preferredLink.toJson());
                value = preferredLink.getLink();
            } else if (defaultLink != null) {
                // use neutral (default) link
                FieldDiagnosticLog.debug(logTag, msgDefaultPrefix + defaultLink.toJson());
                value = defaultLink.getLink();
            } else {
                FieldDiagnosticLog.debug(logTag, msgNoDefault + name);
            }
        }

        // Value is null when the list was empty or neither a match nor a default was found.
        FieldDiagnosticLog.debug(logTag, msgSelectPrefix + name + msgValueSeparator + value);
        return value;
    }

}
