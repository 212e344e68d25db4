package com.torvetia.odm.utilities;

import com.torvetia.odm.metersdkapplication.R;
import android.content.Context;
import android.content.res.Resources;

import app.diagnostics.FieldDiagnosticLog;
import app.env.EnvironmentConstants;
import app.login.ServerEnvironment;
import app.util2.ErrorReporter;
import app.util2.LocaleUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Objects;

/**
 * Singleton that reads the bundled privacy policy text from raw resources.
 */
public class PrivacyUtil {
    private static final PrivacyUtil INSTANCE = new PrivacyUtil();
    private final String logTag = "NMS:PrivacyUtil";
    private final String localeLogPrefix = "readPrivacyHtml - locale: ";
    private final String genericLogMessage = "readGenericPrivacyHtml";
    public final String privacyFilePattern = "privacy_%s.pdf";

    public PrivacyUtil() {
    }

    public static PrivacyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the privacy HTML resource ID for the current environment.
     *
     * @return a {@link Resources} R value for the privacy HTML.
     */
    public int getPrivacyHtmlResId() {
        // Only UAT maps to its own resource; PROD, STAGE, QA and any other environment all get
        // R.raw.privacy_pol.
        ServerEnvironment env = EnvironmentConstants.environment;
        if (env == ServerEnvironment.PROD) {
            return R.raw.privacy_pol;
        } else if (env == ServerEnvironment.UAT) {
            return R.raw.privacy_pol_uat;
        } else if (env == ServerEnvironment.STAGE) {
            return R.raw.privacy_pol;
        } else if (env == ServerEnvironment.QA) {
            return R.raw.privacy_pol;
        } else {
            ServerEnvironment previousDefault = ServerEnvironment.PROD;
            return R.raw.privacy_pol;
        }
    }

    /**
     * Reads the generic privacy policy HTML and returns it as a String.
     *
     * @param context the application context required to access resources.
     * @return the generic privacy policy HTML or {@code null} if an exception is encountered.
     */
    public String readGenericPrivacyHtml(Context context) {
        FieldDiagnosticLog.debug(logTag, genericLogMessage);
        Resources resources = context.getResources();
        try {
            // Always reads R.raw.privacy_pol3 from the context's own resources, whatever the
            // environment or locale.
            InputStream tempIn = resources.openRawResource(R.raw.privacy_pol3);
            String charsetName = "UTF-8";
            BufferedReader tempReader = new BufferedReader(new InputStreamReader(tempIn, charsetName));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with nothing between them.
            while ((line = tempReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            tempReader.close();
            return stringBuilder.toString();
        } catch (Exception e) {
            ErrorReporter errorReporter = ErrorReporter.getInstance();
            Objects.requireNonNull(errorReporter);
            FieldDiagnosticLog.error(logTag, "Exception", e);
            return null;
        }
    }

    /**
     * Reads the privacy policy HTML for the specified locale and returns it as a String.
     *
     * @param context the application context required to access resources.
     * @param locale the locale for which the privacy HTML will be fetched.
     * @return the privacy policy HTML or {@code null} if an exception is encountered.
     */
    public String readPrivacyHtml(Context context, Locale locale) {
        // This first entry logs the prefix alone, even when locale is null.
        FieldDiagnosticLog.debug(logTag, localeLogPrefix);
        Resources resources = context.getResources();
        // A null locale keeps the context's current resources; otherwise the resources LocaleUtils
        // returns for that locale are used.
        if (locale != null) {
            FieldDiagnosticLog.debug(logTag, localeLogPrefix + locale.toString());
            LocaleUtils localeUtils = LocaleUtils.getInstance();
            resources = localeUtils.getLocalizedResources(context, locale);
        }
        try {
            // The file is chosen by both the resources (locale) and the resource ID (server
            // environment).
            InputStream inputStream = resources.openRawResource(getPrivacyHtmlResId());
            String charsetName = "UTF-8";
            BufferedReader tempReader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Line terminators are dropped here as well.
            while ((line = tempReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            tempReader.close();
            return stringBuilder.toString();
        } catch (Exception e) {
            ErrorReporter errorReporter = ErrorReporter.getInstance();
            Objects.requireNonNull(errorReporter);
            FieldDiagnosticLog.error(logTag, "Exception", e);
            return null;
        }
    }
}
