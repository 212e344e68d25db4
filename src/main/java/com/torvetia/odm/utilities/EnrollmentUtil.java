/*
 * Reads the launching Intent of an Activity and stores data carried in its URI. handleIntent first
 * tries storeWebId, which accepts only a URI whose scheme and host equal webIdScheme and
 * webIdHost. For such a URI it saves the first path segment as web_id with a creation time and a
 * zero posted count, clears the Activity's intent and sends a broadcast. On success the task moves
 * to the back and the email step is skipped. Otherwise the email query parameter, if present, is
 * URL-decoded and stored under last_enetered_username.
 */
package com.torvetia.odm.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.diagnostics.FieldDiagnosticLog;
import app.util2.ErrorReporter;
import app.util2.SdkState;
import app.util2.ParamStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class EnrollmentUtil {

    private final String tag = "NMS:EnrollmentUtil";
    private final ParamStore storage = ParamStore.getInstance();
    private final SdkState constants = SdkState.getInstance();

    private final String handleIntentLogPrefix = "handleIntent, uri = ";
    private final String emailParam = "email";
    private final String noEmailMessage = "No email provided via acmeApp:// schema!";
    private final String emailQueryPrefix = "email=";
    private final String emailExtractedMessage = " was extracted from uri.getEncodedQuery() via acmeApp:// schema.";

    private final String webIdInvokedMessage = "getAndStoreWebId is invoked";
    private final String webIdUriLogPrefix = "getAndStoreWebId; Uri data = ";
    private final String webIdScheme = "nielsenwebid";
    private final String webIdHost = "nuid";
    private final String storedWebIdMessage = "Stored WEB_ID = ";

    private static final EnrollmentUtil instance = new EnrollmentUtil();
    public static EnrollmentUtil getInstance(){
        return instance;
    }

    public EnrollmentUtil() {}

    public void handleIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if(intent == null) {
            return;
        }
        Uri uri = intent.getData();
        FieldDiagnosticLog.debug(tag, handleIntentLogPrefix + uri);

        if(storeWebId(activity, intent)) {
            // With true, moveTaskToBack sends the whole task to the background even when this
            // Activity is not the task's root.
            activity.moveTaskToBack(true);
            return;
        }

        if(uri != null) {
            String str = uri.getEncodedQuery();
            if(str != null) {
                // This matches the first "email" parameter name, at the start or after an '&'.
                int emailPos = ("&" + str).indexOf("&" + emailQueryPrefix);
                if(emailPos < 0) {
                    FieldDiagnosticLog.debug(tag, noEmailMessage);
                    return;
                }
                String enrollmentEmail = null;
                // Worked example: for the query a=1&email=x%40y.com, the search in &a=1&email=...
                // finds 4, the index of email in the original query. valueStart = 4 + 5 + 1 = 10,
                // the first character after '='.
                int valueStart = emailPos + emailParam.length() + 1;
                if(valueStart > str.length()) {
                    FieldDiagnosticLog.debug(tag, noEmailMessage);
                    return;
                }
                // Only the value up to the next parameter is kept.
                // URLDecoder also turns '+' into a space.
                int valueEnd = str.indexOf('&', valueStart);
                str = str.substring(valueStart, valueEnd < 0 ? str.length() : valueEnd);
                try {
                    // A malformed escape such as %4 makes decode throw IllegalArgumentException.
                    // It is caught below, so nothing is stored for that intent.
                    enrollmentEmail = URLDecoder.decode(str, "UTF-8");
                    storage.updateValue(activity, "last_enetered_username", enrollmentEmail);
                    FieldDiagnosticLog.debug(tag, emailQueryPrefix + enrollmentEmail + emailExtractedMessage);
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    ErrorReporter.getInstance();
                    FieldDiagnosticLog.logException(tag, "Exception", e);
                }
            }
        }
    }

    private boolean storeWebId(Activity activity, Intent intent) {
        FieldDiagnosticLog.debug(tag, webIdInvokedMessage);

        if(intent != null) {
            // By now, we can access the URI using intent.getData()
            Uri uri = intent.getData();
            FieldDiagnosticLog.debug(tag, webIdUriLogPrefix + uri);
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null && scheme.equals(webIdScheme)) {
                    String uriHost = uri.getHost();
                    if (uriHost != null && uriHost.equals(webIdHost)) {
                        List<String> params = uri.getPathSegments();
                        if (params == null || params.isEmpty()) {
                            return false;
                        }
                        // get the id from the params segments
                        String str = params.get(0);

                        storage.setStringValue(activity, "web_id", str);
                        // The creation time is epoch milliseconds from the system clock, and
                        // web_id_posted is set to 0 with each new id.
                        storage.setLongInRange(activity, "web_id_created", System.currentTimeMillis(), Long.MIN_VALUE, Long.MAX_VALUE);
                        storage.setIntInRange(activity, "web_id_posted", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);

                        FieldDiagnosticLog.debug(tag, storedWebIdMessage + str);
                        // After this the Activity's getIntent returns null, so a later
                        // handleIntent on the same Activity returns at once instead of storing the
                        // id again.
                        activity.setIntent(null);

                        // The broadcast carries only the web_id action and no extras, so receivers
                        // must read the id from storage.
                        activity.sendBroadcast(new Intent("web_id"));
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
