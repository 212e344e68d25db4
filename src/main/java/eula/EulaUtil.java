/*
 * Keeps the app's EULA state in preferences through prefStore and reports status changes to the
 * server. parseEulas builds Eula objects from a JSON array, downloading each linked page through
 * checkMultipage and fetchEulaPages to learn whether it uses the loadPage script; saveEulaLinks
 * stores them and loadEulaLinks reads them back. getDefaultEula, updateEula and getEulaLocale all
 * read that stored list, so links must be saved before they can find anything. selectEula picks
 * one EULA by language, and setCurrentEula records the shown one for getEulaLocale. Accept and
 * reject methods write the acceptance flags and the full-status string, then send the status
 * through reportEulaStatus.
 */
package eula;

import app.login.LoginHelperFactory;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.diagnostics.FieldDiagnosticLog;

import app.tellebex.AckEulaStatusReporter;
import app.tellebex.CommandType;
import app.tellebex.HttpErrorMapping;
import app.tellebex.TdcpSendPost;

import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.ClientIdentity;
import app.util2.CrashlyticsUtil;
import app.util2.EulaConsentChecker;
import app.util2.EulaKeys;
import app.util2.JsonArrayUtil;
import app.util2.LocaleUtils;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.TimeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper class for EULA processing
 *
 */

public class EulaUtil {

    /**
     * Created when the class loads and returned by getInstance; the public constructor still
     * allows other instances, each with its own currentEula.
     */
    private static final EulaUtil instance = new EulaUtil();
    private final String logTag = "NMS:EulaUtil";

    /**
     * Helper singletons are looked up once when this object is built and then reused by every
     * method.
     */
    private final ClientIdentity appInfo = ClientIdentity.getInstance();
    private final AppConfig2 appConfig = AppConfig2.getInstance();
    private final NetworkUtil networkHelper = NetworkUtil.getInstance();
    private final TimeUtils httpConfig = TimeUtils.getInstance();
    private final JsonArrayUtil configManager = JsonArrayUtil.getInstance();
    private final EulaKeys prefKeys = EulaKeys.getInstance();
    private final CrashlyticsUtil errorReporter = CrashlyticsUtil.getInstance();
    private final ParamStore prefStore = ParamStore.getInstance();
    private final LocaleUtils localeManager = LocaleUtils.getInstance();
    private final EulaConsentChecker consentChecker = EulaConsentChecker.getInstance();

    /**
     * Values written to KEY_EULA_FULL_STATUS and passed to reportEulaStatus; getEulaFullStatus
     * deduces the first four when nothing has been stored yet.
     */
    public final String statusNotShown = "not_shown";
    public final String statusShown = "shown";
    public final String statusAccepted = "accepted";
    final String statusRejected = "rejected";
    public final String statusShownNielsen = "shown-nielsen";
    public final String statusShownGoogle = "shown-google";
    final String statusRejectedNielsen = "rejected-nielsen";
    public final String statusRejectedGoogle = "rejected-google";

    /**
     * Marker that isMultipage searches for in each downloaded line; a page containing it counts as
     * multipage.
     */
    private final String loadPageScript = "onload=\"javascript:loadPage()\"";
    public final String statusReportCommand = "eula_status_report";
    public final String selectedEulaKey = "selected.eula";
    /**
     * Version that updateEula assumes as current when no KEY_EULA_VERSION has been stored.
     */
    final String defaultEulaVersion = "20140801";
    /**
     * Version that updateEula uses instead of the default EULA's version while
     * KEY_EULA_VERSION_EMULATED is set.
     */
    private final String emulatedEulaVersion = "20190614";
    public final String emulateEulaKey = "EMULATE_DE_EULA";

    private final String urlLogSeparator = " url: ";
    private final String msgEulaUrlEmpty = "getEula: error: EULA url is empty!";
    private final String msgHostNotFound = "getEula: Error! Host not found using getByName()";
    private final String msgFoundServer = "getEula: Found server ";
    private final String msgGetEulaError = "getEula: error: ";
    private final String msgMultipagePrefix = "checkMultipage: isMultipage: ";
    private final String msgStatusRestored =
            "getEulaFullStatus, EULA status restored on update: ";
    private final String msgFullStatusPrefix = "getEulaFullStatus: ";
    private final String msgFlagsCleared = "Cleared the EULA flags";
    private final String msgFlagsClearedUpdate =
            "Cleared the EULA flags due to EULA update";
    private final String msgDefaultEulaStart = "getDefaultEula...";
    private final String msgDefaultEulaFound =
            "getDefaultEula, default EULA found, lang: ";
    private final String linkSeparator = ", link: ";
    private final String msgLanguageNull = "Current Device Language is null";
    private final String msgNoDefaultEula = "selectEula: no default EULA";
    private final String msgSaveLinksTotal = "saveEULALinks - total: ";
    private final String msgLoadLinksTotal = "loadEULALinks - total: ";
    private final String msgVersionNumericCheck = "isVersionNumeric: ";
    private final String msgEulaLanguage = "Eula, language=";
    private final String countrySeparator = ", countryLocaleCode=";
    private final String msgLocaleFromLanguageCountry =
            "getLocale - Creating locale based on EULA language and Country Code: ";
    private final String msgLocaleFromLanguage =
            "getLocale - Creating locale based on EULA language only: ";
    private final String msgLocaleFallbackDevice =
            "getLocale - Locale was null so using current device locale: ";
    private final String msgLocaleResult = "getLocale - locale: ";
    private final String msgGetEulas = "getEulas: ";
    private final String msgArraySize =
            new StringBuilder("getEulas").append(" array size: ").toString();

    private final String defaultLanguage = "en";
    private final String ioExceptionEvent = "EulaFileDownloadIOException";
    private final String methodSuffix = "::getEula";
    private final String updateEulaTag = "updateEula";
    private final String newVersionLabel = " - eulaNewVersion: ";
    private final String currentVersionLabel = " eulaCurrentVersion: ";
    private final String validVersionLabel = "isNewEulaVersionValid: ";

    // Current EULA loaded
    private Eula currentEula = null;

    public enum EulaErrorType {
        UPDATE,
        RECOVERABLE_ERROR_NO_CONNECTION,
        RECOVERABLE_ERROR_GENERIC,
        HTTP_ERROR,
        SSL_ERROR
    }

    public EulaUtil() {
    }

    /**
     * Unlike resetEulaFlags, this leaves KEY_EULA_VERSION_DATE in place, so hasAcceptedEula can
     * still return true after an update clears the accepted flag, which is the case needsEula
     * detects.
     */
    private void clearEulaFlags(Context context) {
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_ACCEPTED, false);
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_REFUSED, false);
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_2014_SHOWN, false);
        prefStore.setStringValue(context,
                prefKeys.KEY_EULA_FULL_STATUS,
                statusNotShown);
        FieldDiagnosticLog.debug(logTag, msgFlagsClearedUpdate);
    }

    public static EulaUtil getInstance() {
        return instance;
    }

    /**
     * Check for the numeric value of a parameter
     *
     * @param value A string which can be converted to long
     * @return True for a valid string, false for invalid.
     */
    private boolean isVersionNumeric(String value) {
        // Long.parseLong accepts an optional sign and only digits, so "123" and "-5" pass while
        // "12a", " 1" or a value beyond the long range fail.
        FieldDiagnosticLog.debug(logTag, msgVersionNumericCheck + value);
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Save EULA links
     *
     * @param context Application context
     * @param links   Eula list
     */
    public void saveEulaLinks(Context context, List<Eula> links) {
        FieldDiagnosticLog.debug(logTag, msgSaveLinksTotal + links.size());
        // A HashSet is used, so identical JSON entries collapse into one and the order of links is
        // not kept when they are read back.
        Set<String> set = new HashSet<>();

        for (Eula l : links) {
            set.add(l.toJson().toString());
        }

        prefStore.setStringSet(context, prefKeys.KEY_EULA_LINKS, set);
    }

    /**
     * Prepare for display
     *
     * @param context Application context
     * @param eulaList Eula list
     */
    public Eula selectEula(Context context, List<Eula> eulaList) {
        // The list must not be empty: both branches end in eulaList.get(0), which throws on an
        // empty list.
        Eula selected = null;

        // A single entry is returned without any language check; with several, the order of
        // preference is stored preferred language, locale language, default flag, English, then
        // the first entry.
        if (eulaList.size() > 1) {
            // Prefer EULA with preferred language
            final String preferredLanguage = prefStore.getString(context, prefKeys.KEY_PREFERRED_LANGUAGE);
            if (!TextUtils.isEmpty(preferredLanguage)) {
                for (Eula item : eulaList) {
                    final String eulaLanguage = item.getLanguage();
                    if (eulaLanguage != null && eulaLanguage.equals(preferredLanguage)) {
                        selected = item;
                        break;
                    }
                }
            }
            if (selected == null) {
                // Prefer EULA with system language
                String deviceLanguage = getEulaLocale(context, true).getLanguage();
                if (!TextUtils.isEmpty(deviceLanguage)) {
                    for (Eula item : eulaList) {
                        final String eulaLanguage = item.getLanguage();
                        if (eulaLanguage != null && eulaLanguage.equalsIgnoreCase(deviceLanguage)) {
                            selected = item;
                            break;
                        }
                    }
                } else {
                    // Only logged; selection goes on to the default-flag check.
                    errorReporter.logError(logTag, msgLanguageNull, new Exception());
                }
                if (selected == null) {
                    // Prefer default EULA
                    for (Eula item : eulaList) {
                        if (item.isDefault()) {
                            selected = item;
                            break;
                        }
                    }
                }
                if (selected == null) {
                    // Prefer English EULA
                    errorReporter.logError(logTag, msgNoDefaultEula, new Exception());
                    for (Eula item : eulaList) {
                        final String eulaLanguage = item.getLanguage();
                        if (eulaLanguage != null && eulaLanguage.equalsIgnoreCase(defaultLanguage)) {
                            selected = item;
                            break;
                        }
                    }
                }
                if (selected == null) {
                    // Fall back to the first EULA
                    selected = eulaList.get(0);
                }
            }
        }
        else {
            selected = eulaList.get(0);
        }
        return selected;
    }

    public void setCurrentEula(Eula eula) {
        currentEula = eula;
    }

    /**
     * This method is called after the EULA content is downloaded. If the new
     * EULA version is a valid number, the EULA flags are cleared and the new
     * version is stored. Otherwise, the SharedPreferences are left untouched.
     *
     * @param context Application context
     * @return Whether EULA has been updated
     */
    public boolean updateEula(Context context) {
        FieldDiagnosticLog.debug(logTag, updateEulaTag);
        // Read only for the log below; the new version is not compared with it, so any numeric new
        // version counts as an update.
        String eulaCurrentVersion = prefStore.getStringOrDefault(context,
                prefKeys.KEY_EULA_VERSION, defaultEulaVersion);

        boolean versionEmulation = prefStore.getBoolean(context,
                prefKeys.KEY_EULA_VERSION_EMULATED);

        // While emulation is on, the stored default EULA is not consulted at all.
        String eulaNewVersion =
                (versionEmulation) ? emulatedEulaVersion : null;

        if (!versionEmulation) {
            final Eula eula = getDefaultEula(context);
            if (eula != null) {
                eulaNewVersion = eula.getVersion();
            }
        }

        // A missing default EULA or a null, empty or non-numeric version makes this false, and
        // then no preference is changed.
        boolean isNewEulaVersionValid = (!TextUtils.isEmpty(eulaNewVersion) && isVersionNumeric(eulaNewVersion));

        FieldDiagnosticLog.debug(logTag, updateEulaTag + newVersionLabel + eulaNewVersion + currentVersionLabel +
                eulaCurrentVersion + validVersionLabel + isNewEulaVersionValid);

        if (isNewEulaVersionValid) {
            // Clears the accepted, refused and shown flags and sets the full status to not_shown,
            // so the user is asked again.
            clearEulaFlags(context);
            // Under emulation the stored version is kept, so once the flag below is cleared the
            // next call goes back to the real default EULA version.
            if (!versionEmulation) {
                prefStore.setStringValue(context,
                        prefKeys.KEY_EULA_VERSION, eulaNewVersion);
            }
            // Disable update emulation after it is applied
            prefStore.setBooleanValue(context, prefKeys.KEY_EULA_VERSION_EMULATED, false);

            return true;
        }
        return false;
    }

    /**
     * To find if the user has accepted EULA earlier.
     *
     * @param context Application context
     * @return True if EULA is accepted earlier by the user. False otherwise
     */
    public boolean hasAcceptedEula(Context context) {
        String versionDate = prefStore.getString(context,
                prefKeys.KEY_EULA_VERSION_DATE);
        // Either the accepted flag or any stored version date counts; acceptEula and
        // acceptEulaWithGoogleStatus always write a non-null date.
        return (prefStore.getBoolean(context,
                prefKeys.KEY_EULA_ACCEPTED) || versionDate != null);
    }

    /**
     * Accept EULA
     *
     * @param context Application context
     * @param commandAck Acknowledge command ID
     * @param handler Handler for command
     */
    public void acceptEula(Context context, String commandAck, Handler handler) {
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_ACCEPTED, true);
        // Return value is ignored; the call stores a deduced status if none is saved yet, and
        // reportEulaStatus below then overwrites it with statusAccepted.
        getEulaFullStatus(context);
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_REFUSED, false);
        // Built from the stored version by getEulaVersionDate; the fixed literal is stored instead
        // when no version is saved.
        String versionDate = getEulaVersionDate(context);
        prefStore.setStringValue(context,
                prefKeys.KEY_EULA_VERSION_DATE,
                (versionDate != null) ? versionDate : "08012014");
        reportEulaStatus(context, commandAck, handler, statusAccepted);
    }

    /**
     *
     * @param context Application context
     * @param link EULA url
     * @return Boolean indicating if EULA is split into separate pages (Boolean.TRUE or Boolean.FALSE)
     * Null when error occured during EULA URL processing
     */
    public Boolean checkMultipage(Context context, String link) {
        // Performs a blocking download of the whole EULA page.
        List<String> pages = fetchEulaPages(context, link);
        // An empty result stands for a failed download or an empty body and yields null, which
        // parseEulas treats as unknown and leaves the EULA's multipage setting unchanged.
        Boolean multipage = pages.size() == 0 ? null : isMultipage(pages);
        FieldDiagnosticLog.debug(logTag, msgMultipagePrefix + multipage);
        return multipage;
    }

    /**
     * Checks each line separately, so the marker is found only when it is not split across two
     * lines.
     */
    public boolean isMultipage(List<String> pages) {
        boolean multipage = false;
        for (int i=0, n=pages.size();i<n;i++) {
            // Plain substring search: the quotes and spacing must match loadPageScript exactly.
            if (pages.get(i).contains(loadPageScript)) {
                multipage = true;
                break;
            }
        }

        FieldDiagnosticLog.debug(logTag, msgMultipagePrefix + multipage);
        return multipage;
    }

    public void resetEulaFlags(Context context) {
        // Unlike clearEulaFlags, this also overwrites KEY_EULA_VERSION_DATE with
        // appConfig.DEFAULT_STRING_VALUE.
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_ACCEPTED, false);
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_REFUSED, false);
        prefStore.setStringValue(context,
                prefKeys.KEY_EULA_VERSION_DATE,
                appConfig.DEFAULT_STRING_VALUE);
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_2014_SHOWN, false);
        prefStore.setStringValue(context,
                prefKeys.KEY_EULA_FULL_STATUS,
                statusNotShown);
        FieldDiagnosticLog.debug(logTag, msgFlagsCleared);
    }

    /**
     * Returns the first EULA in loaded order whose default flag is set, or null when no links are
     * stored or none is default.
     */
    public Eula getDefaultEula(Context context) {
        FieldDiagnosticLog.debug(logTag, msgDefaultEulaStart);
        final List<Eula> links = loadEulaLinks(context);

        for (Eula item : links) {
            if (item.isDefault()) {
                FieldDiagnosticLog.debug(logTag, msgDefaultEulaFound +
                        item.getLanguage() + linkSeparator + item.getLink());
                return item;
            }
        }
        return null;
    }

    // Downloads EULA document/s from specified URL
    // Returns empty list if no EULA document/s loaded
    public List<String> fetchEulaPages(Context context, String eulaUrl) {
        // Collects the body line by line with the line breaks removed; every failure path returns
        // an empty list rather than throwing.
        List<String> lines = new ArrayList<>();

        if (TextUtils.isEmpty(eulaUrl)) {
            errorReporter.logError(logTag, msgEulaUrlEmpty, new Exception());
            return Collections.emptyList();
        }
        InputStream is = null;
        HttpURLConnection conn = null;
        int nResultCode = -1;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException and so ends in
            // the catch below with an empty result.
            URL url = new URL(eulaUrl);

            InetAddress inetAddress = networkHelper.resolveHostAddress(url);

            // When the host cannot be resolved, no connection is opened and the still empty lines
            // list is returned.
            if (inetAddress == null) {
                FieldDiagnosticLog.debug(logTag, msgHostNotFound);
            } else {
                FieldDiagnosticLog.debug(logTag, msgFoundServer + inetAddress);
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are thirty seconds, so one call can block for about a minute in
                // the worst case before an IOException ends it.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setRequestProperty("Charset", "UTF-8");
                // Adds the country request headers before connect, since request properties cannot
                // be changed once the connection is open.
                networkHelper.setCountryHeaders(context, conn);
                networkHelper.logRequestHeaders(conn);
                // Starts the query
                conn.connect();
                nResultCode = conn.getResponseCode();
                // Only status 200 has its body read; any other code, including redirects that are
                // not followed, is logged and returns an empty list, with the finally block still
                // disconnecting.
                if (nResultCode == HttpURLConnection.HTTP_OK) {	// = 200
                    is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);

                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            lines.add(line);
                        }
                    } finally {
                        br.close();
                    }
                } else {
                    errorReporter.logError(logTag, msgGetEulaError + conn.getResponseCode()
                            + urlLogSeparator + eulaUrl, new Exception());
                    return Collections.emptyList();
                }
            }
        } catch (IOException e) {
            // Lines already read are dropped, so a download that fails partway never returns a
            // partial page.
            lines = Collections.emptyList();

            errorReporter.logError(logTag, "IOException", e);
            errorReporter.logResponseError(context, logTag, ioExceptionEvent,
            		null, -1, methodSuffix, eulaUrl, nResultCode,
            		HttpErrorMapping.getInstance(), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                // A failure while closing also empties the result, even after a complete read.
                lines = Collections.emptyList();

                errorReporter.logError(logTag, "IOException", e);
                errorReporter.logResponseError(context, logTag, ioExceptionEvent,
                		null, -1, methodSuffix, eulaUrl, nResultCode,
                		HttpErrorMapping.getInstance(), e);
            }
        }
        return lines;
    }

    public String getEulaFullStatus(Context context) {
        // Saved status is looked up with null as the default, and null is what starts the
        // deduction from the older flags.
        String status =
                prefStore.getStringOrDefault(context,
                        prefKeys.KEY_EULA_FULL_STATUS,
                        null);
        if (status == null) {
        	// No status saved yet, so it is deduced from the other flags
        	if (consentChecker.isEulaSatisfied(context)) {
        		status = statusAccepted;
        	} else if (consentChecker.isEulaRefused(context)) {
        		status = statusRejected;
        	} else if (hasShown2014Eula(context)) {
        		status = statusShown;
        	} else {
        		status = statusNotShown;
        	}
			// Stored so later calls skip the deduction and return this value directly.
			prefStore.setStringValue(context, prefKeys.KEY_EULA_FULL_STATUS,
					status);
	        FieldDiagnosticLog.debug(logTag, msgStatusRestored + status);
        } else {
        	// A stored status is returned as it is, including a value none of these branches
        	// lists.
        	if (status.equals(statusAccepted)) {
        		status = statusAccepted;
        	} else if (status.equals(statusRejected)) {
        		status = statusRejected;
        	} else if (status.equals(statusNotShown)) {
        		status = statusNotShown;
        	} else if (status.equals(statusShown)) {
        		status = statusShown;
        	} else if (status.equals(statusRejectedNielsen)) {
        		status = statusRejectedNielsen;
        	} else if (status.equals(statusRejectedGoogle)) {
        		status = statusRejectedGoogle;
        	} else if (status.equals(statusShownNielsen)) {
        		status = statusShownNielsen;
        	} else if (status.equals(statusShownGoogle)) {
        		status = statusShownGoogle;
        	}
        }
        FieldDiagnosticLog.debug(logTag, msgFullStatusPrefix + status);
        return status;
    }

    String getEulaVersionDate(Context context) {
        String version = prefStore.getString(context,
                prefKeys.KEY_EULA_VERSION);
        // Moves the first four characters to the end, for example "ABCDEFGH" becomes "EFGHABCD";
        // an empty or missing version gives null.
        return TextUtils.isEmpty(version) ? null : version.substring(4) + version.substring(0, 4);
    }

    /**
     * A JSONException from any entry aborts the whole parse, and entries already built are lost
     * with it.
     */
    public List<Eula> parseEulas(Context context, JSONArray eulas) throws JSONException {
        final StringBuilder logMessageBuilder = new StringBuilder();
        final List<Eula> eulaList = new ArrayList<>();
        final int nSize = eulas.length();
        logMessageBuilder.append(msgArraySize).append(nSize);
        FieldDiagnosticLog.debug(logTag, logMessageBuilder.toString());

        for (int i = 0; i < nSize; ++i) {
            Eula eula = Eula.fromJson(eulas.getJSONObject(i));
            // Each entry triggers its own blocking download through fetchEulaPages, so the call
            // takes time in proportion to the number of links and cannot run on the Android main
            // thread.
            Boolean isMultipage = checkMultipage(context, eula.getLink());
            if (isMultipage != null) {
                eula.setMultipage(isMultipage);
            }
            // The builder is cleared before each entry so it holds only that entry's log text.
            logMessageBuilder.delete(0, logMessageBuilder.length());
            logMessageBuilder.append(msgGetEulas).append(eula.toJson());
            FieldDiagnosticLog.debug(logTag, logMessageBuilder.toString());
            eulaList.add(eula);
        }
        return eulaList;
    }

    /**
     * With useEulaLocale false, the EULA lookup is skipped and the locale comes straight from the
     * device fallback chain.
     */
    public Locale getEulaLocale(Context context, boolean useEulaLocale) {
        final StringBuilder logMessageBuilder = new StringBuilder();
        Locale locale = null;
        if (useEulaLocale) {
            // The EULA set by setCurrentEula takes precedence; the stored default EULA is used
            // only when none has been set.
            Eula eula = getCurrentEula();
            if (eula == null) {
                eula = getDefaultEula(context);
            }

            // Country code is read from preferences under this raw key, not from the EulaKeys
            // constants.
            String deviceCountryCode = prefStore.getString(context, "x-odm-country-code");

            if (eula != null && !TextUtils.isEmpty(deviceCountryCode)) {
                // A stored code equal to localeManager.EULA_UK, ignoring case, is replaced by
                // EULA_GB before the locale is built.
                if (deviceCountryCode.equalsIgnoreCase(localeManager.EULA_UK)) {
                    deviceCountryCode = localeManager.EULA_GB;
                }
                logMessageBuilder.append(msgLocaleFromLanguageCountry)
                        .append(msgEulaLanguage)
                        .append(eula.getLanguage())
                        .append(countrySeparator)
                        .append(deviceCountryCode);
                FieldDiagnosticLog.debug(logTag, logMessageBuilder.toString());

                String language = eula.getLanguage();
                locale = new Locale(language, deviceCountryCode);
            } else if (eula != null) {
                String language = eula.getLanguage();
                logMessageBuilder.delete(0, logMessageBuilder.length());
                logMessageBuilder.append(msgLocaleFromLanguage)
                        .append(msgEulaLanguage)
                        .append(language);
                FieldDiagnosticLog.debug(logTag, logMessageBuilder.toString());
                // Without a country, LANG_EN is paired with COUNTRY_US and LANG_JA with
                // COUNTRY_JP; any other language is reused as its own country, so "de" gives a
                // locale with country DE, since Locale upper-cases the country.
                if (language.equalsIgnoreCase(localeManager.LANG_EN)) {
                    locale = new Locale(language, localeManager.COUNTRY_US);
                } else if (language.equalsIgnoreCase(localeManager.LANG_JA)) {
                    locale = new Locale(language, localeManager.COUNTRY_JP);
                } else {
                    locale = new Locale(language, language);
                }
            }
        }
        // Reached when useEulaLocale is false or no EULA was found; each fallback in turn is tried
        // only when the previous one gave null.
        if (locale == null) {
            // EULA is not yet shown - use current device locale
            locale = localeManager.getCurrentLocale(context);
            logMessageBuilder.delete(0, logMessageBuilder.length());
            logMessageBuilder.append(msgLocaleFallbackDevice)
                    .append(locale);
            FieldDiagnosticLog.debug(logTag, logMessageBuilder.toString());
            if (locale == null) {
                locale = Locale.getDefault();
                logMessageBuilder.delete(0, logMessageBuilder.length());
                logMessageBuilder.append(msgLocaleFallbackDevice)
                        .append(locale);
                FieldDiagnosticLog.debug(logTag, logMessageBuilder.toString());
                if (locale == null) {
                    locale = new Locale(localeManager.LANG_EN, localeManager.COUNTRY_US);
                    logMessageBuilder.delete(0, logMessageBuilder.length());
                    logMessageBuilder.append(msgLocaleFallbackDevice)
                            .append(locale);
                    FieldDiagnosticLog.debug(logTag, logMessageBuilder.toString());
                }
            }
        }
        logMessageBuilder.delete(0, logMessageBuilder.length());
        logMessageBuilder.append(msgLocaleResult).append(locale);
        FieldDiagnosticLog.debug(logTag, logMessageBuilder.toString());
        return locale;
    }

    public Eula getCurrentEula() {
        return currentEula;
    }

    /**
     * Fetch text corresponding to resource ID for EULA language
     *
     * @param context Application context
     * @param resId Resource string ID
     * @return Text for EULA language
     */
    public String getEulaString(Context context, int resId) {
        // Passes false, so the text follows the device locale chain even while a EULA in another
        // language is shown.
        Locale locale = getEulaLocale(context, false);
        // Resource lookup for the chosen locale is done by localeManager.getText2.
        return localeManager.getText2(context, locale, resId);
    }

    /**
     * Fetch localized text corresponding to resource ID for EULA language with params
     *
     * @param context Application context
     * @param resId Resource string ID
     * @param params Params to insert into string resource
     * @return Localized text with params inserted
     */
    public String getEulaStringWithDefault(Context context, int resId,
                                           String params) {
        Locale locale = getEulaLocale(context, false);
        return localeManager.getFormattedText(context, locale, resId, params);
    }

    /**
     * Fetch text corresponding to resource ID for EULA language
     *
     * @param context Application context
     * @param resId Resource string ID
     * @param useEulaLocale Whether the locale is taken from the EULA
     * @return Localized text
     */
    public String getEulaStringForLocale(Context context,
                                         int resId, boolean useEulaLocale) {
        // With true, the text follows the language of the current or default EULA, as resolved by
        // getEulaLocale.
        Locale locale = getEulaLocale(context, useEulaLocale);
        return localeManager.getText2(context, locale, resId);
    }

    /**
     * Fetch text corresponding to mapped ID with spannables for EULA language
     *
     * @param context Application context
     * @param resId Resource string ID
     * @return Localized spannable text
     */
    public CharSequence getEulaCharSequence(Context context, int resId) {
        Locale locale = getEulaLocale(context, false);
        return localeManager.getCharSequence(context, locale, resId);
    }

    /**
     *  Checks whether the user has accepted EULA
     * @param context Application context
     * @return true if user has already shown and accepted EULA,
     * false otherwise
     */
    public boolean isAccepted(Context context) {
        return consentChecker.isEulaSatisfied(context);
    }

    /**
     * Returns true when the default login helper is in use or when EULA
     * has been accepted
     *
     * @param context Application context
     * @return whether Privacy Policy or EULA should be shown
     */
    public boolean shouldShowEula(Context context) {
        LoginHelperFactory loginFactory = LoginHelperFactory.getInstance();
        // Compares the helper by reference with loginFactory.defaultHelper, so only that exact
        // instance counts as the default one.
        return loginFactory.getHelper() == loginFactory.defaultHelper
                || consentChecker.isEulaSatisfied(context);
    }

    /**
     * Checks whether 2014 EULA has been shown to the user
     * @param context Application context
     * @return true if this EULA has been shown to the user,
     * false otherwise
     */
    public boolean hasShown2014Eula(Context context) {
        return prefStore.getBooleanOrDefault(
                context,
                prefKeys.KEY_EULA_2014_SHOWN,
                false);
    }

    /**
     * Checks whether EULA hasn't been accepted although it was accepted earlier
     * (hasAcceptedEula is true), so a re-accept is needed
     *
     * @param context Application context
     * @return whether the user needs to re-accept EULA
     */
    public boolean needsEula(Context context) {
       // For example, after updateEula clears KEY_EULA_ACCEPTED while a version date is still
       // stored, hasAcceptedEula stays true, so this returns true as long as the consent checker
       // does not report the EULA as satisfied.
       return !consentChecker.isEulaSatisfied(context)
               && this.hasAcceptedEula(context);
    }

    /**
     * Load EULA links
     *
     * @param context Application context
     * @return EULA list
     */
    public List<Eula> loadEulaLinks(Context context) {
        FieldDiagnosticLog.debug(logTag, "loadEULALinks");

        List<Eula> eulas = new ArrayList<>();
        List<String> links;

        // Entries come back in whatever order the stored set yields; saveEulaLinks keeps no order.
        links = prefStore.getStringList(context, prefKeys.KEY_EULA_LINKS);
        final int nSize = links.size();
        for (int i = 0; i < nSize; ++i) {
            // Entries that Eula.fromJsonString returns null for are skipped, so the result can be
            // shorter than the stored set.
            Eula eula = Eula.fromJsonString(links.get(i));
            if (eula != null) {
                eulas.add(eula);
            }
        }

        FieldDiagnosticLog.debug(logTag, msgLoadLinksTotal + eulas.size());
        return eulas;
    }

    /**
     * Reports EULA rejection and sets rejection flags
     * @param context Application context
     * @param commandAck Acknowledge command ID
     * @param handler Handler for command
     * @param eula Current EULA
     */
    public void rejectEula(final Context context, String commandAck, Handler handler, Eula eula) {
        // Only multipage EULAs tell the two rejected statuses apart; a single-page EULA always
        // reports statusRejected and sets the refused flag.
        if(eula.isMultipage()) {
            final boolean wereNielsenMetricsServed =
                    getEulaFullStatus(context).equals(statusShownNielsen);
            if (wereNielsenMetricsServed) {
                reportEulaStatus(context, commandAck, handler, statusRejectedNielsen);
                prefStore.setBooleanValue(context, prefKeys.KEY_EULA_REFUSED, true);
            } else {
                reportEulaStatus(context, commandAck, handler, statusRejectedGoogle);
                boolean canChangeMeteredFlag = prefStore.getBooleanOrDefault(
                        context, AppConfig.getInstance().LET_DEVICE_TO_BE_METERED_KEY, false);
                // The refused flag is set only when LET_DEVICE_TO_BE_METERED_KEY is false or
                // absent; when that key is true, rejecting leaves the EULA not refused.
                prefStore.setBooleanValue(context, prefKeys.KEY_EULA_REFUSED, !canChangeMeteredFlag);
            }
        } else {
            reportEulaStatus(context, commandAck, handler, statusRejected);
            prefStore.setBooleanValue(context, prefKeys.KEY_EULA_REFUSED, true);
        }
    }

    // Marks EULA as accepted and reports the rejected-google status
    public void acceptEulaWithGoogleStatus(final Context context, String commandAck, Handler handler) {
        // Same flags and version date as acceptEula, but it skips the getEulaFullStatus call and
        // reports statusRejectedGoogle instead of statusAccepted.
        prefStore.setBooleanValue(context,
                prefKeys.KEY_EULA_ACCEPTED, true);
        prefStore.setBooleanValue(context, prefKeys.KEY_EULA_REFUSED, false);
        String versionDate = getEulaVersionDate(context);
        prefStore.setStringValue(context,
                prefKeys.KEY_EULA_VERSION_DATE,
                (versionDate != null) ? versionDate : "08012014");
        reportEulaStatus(context, commandAck, handler, statusRejectedGoogle);
    }

    /**
     * Save EULA status to preferences and report it
     *
     * @param context    Application context
     * @param commandAck Acknowledge command ID
     * @param handler    Handler for acknowledge command
     * @param eulaState  EULA status that result from accept/reject/show Eula actions
     */
    public void reportEulaStatus(final Context context, String commandAck, Handler handler, String eulaState) {
        FieldDiagnosticLog.debug(logTag, "Reporting EULA status - " + eulaState);
        // The status is stored before the post is started, so getEulaFullStatus returns it even if
        // the report later fails.
        prefStore.setStringValue(context, prefKeys.KEY_EULA_FULL_STATUS, eulaState);
        TdcpSendPost tdcpSendPost = new TdcpSendPost();
        // The post carries statusReportCommand with the value "1" as a set-parameter command, and
        // AckEulaStatusReporter receives the acknowledgement through the given handler.
        tdcpSendPost.startWithCallback(context, commandAck, handler, CommandType.TDCP_CMD_SETODM_PARAM, 0,
                statusReportCommand, "1",
                appConfig.DEFAULT_STRING_VALUE, AckEulaStatusReporter.getInstance());
    }
}
