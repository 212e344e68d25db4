package com.torvetia.odm.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import app.diagnostics.FieldDiagnosticLog;
import app.vpn.parser.UrlSchemes;

import com.torvetia.odm.R;

/**
 * Routes URLs from a WebView: mailto links open an e-mail app, own domains open in-app, and
 * everything else goes to the system browser.
 */
public class UrlLoadingUtil {

    private static final UrlLoadingUtil instance = new UrlLoadingUtil();
    public UrlLoadingUtil() { }
    public static UrlLoadingUtil getInstance() { return instance; }

    //==============================================================================================
    //
    // Methods
    //

    private final UrlSchemes urlUtil = UrlSchemes.getInstance();

    private final String emailScheme = "mailto:";
    private final String primaryDomain = "examplecorp";
    private final String alternateDomain = "examplealt";
    private final String optionsDomain = "exampleoptions";
    private final String emailMimeType = "message/rfc822";
    private final String inAppSiteLogPrefix = "shouldOverrideUrlLoading - examplecorp site - use WebViewActivity - fixed url: ";
    private final String externalSiteLogPrefix = "shouldOverrideUrlLoading - non examplecorp site - Use Default Browser - fixed url: ";

    public final String urlResultLogMessage = "shouldOverrideUrlLoading - result: ";

    /**
     * The web view client's own decision, kept as it is and logged.
     */
    public boolean shouldOverrideUrl(boolean result) {
        FieldDiagnosticLog.debug("NMS:UrlLoadingUtil", urlResultLogMessage + result);
        return result;
    }

    /**
     * Checks whether the host of the URL belongs to one of our own domains
     * @param url - URL to check
     * @return true if the host's domain name is one of our own
     */
    private boolean isOwnSite(String url) {
        // Uri.parse gives no host for a string without an authority, which counts as not our site.
        final String host = Uri.parse(url).getHost();
        if (null == host) {
            return false;
        }

        final String[] labels = host.toLowerCase().split("\\.");
        if (labels.length < 2) {
            return false;
        }

        final String siteLabel = labels[labels.length - 2];
        return siteLabel.equals(primaryDomain) || siteLabel.equals(alternateDomain) || siteLabel.equals(optionsDomain);
    }

    /**
     * Converts URL to HTTPS
     * @param url - URL to convert to HTTPS
     * @return url converted to HTTPS
     */
    public String toHttpsUrl(String url) {
        if (null != url) {
            if (!url.startsWith("https://")) {
                if (url.startsWith("http://")) {
                    url = "https://" + url.substring(7);
                } else if (url.indexOf("://") < 0 && null == Uri.parse(url).getScheme()) {
                    url = ("https://" + url);
                }
            }
        }

        return url;
    }

    /**
     * Determine if we should override the URL loading
     * @param activity - Activity context
     * @param webView - WebView context
     * @param logTag - the log tag
     * @param url    - The URL to be loaded.
     * @return 1 if handed to another app, 2 if opened in-app, -1 if the url is null
     */
    public int shouldOverrideUrlLoading(Activity activity, WebView webView, String logTag, String url) {
        int result = -1;
        FieldDiagnosticLog.debug(logTag, "shouldOverrideUrlLoading - url: " + url);

        if (null != url) {
            final String lowercaseUrl = url.toLowerCase();

            // The scheme is matched case-insensitively, but the address is cut from the original
            // url.
            if (lowercaseUrl.startsWith(emailScheme)) {
                //
                // Open e-mail client
                //

                String email = url.substring(7);

                // substring(7) drops the seven characters of "mailto:"; a query after the
                // address is cut off.
                final int queryStart = email.indexOf('?');
                if (queryStart >= 0) {
                    email = email.substring(0, queryStart);
                }
                final String[] TO = {email};
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(emailMimeType);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.send_screenshots_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.send_screenshots_body));
                activity.startActivity(sendIntent);
                result = 1;
            } else {
                //
                // Normal URLs
                //

                final String fixedUrl = toHttpsUrl(url);

                //
                // If navigating to one of our own sites, load in WebView
                //
                if (isOwnSite(fixedUrl)) {
                    FieldDiagnosticLog.debug(logTag, inAppSiteLogPrefix + fixedUrl);

                    //
                    // Load in-app
                    //
                    NavigationUtil.getInstance().openUri(activity, Uri.parse(fixedUrl));
                    result = 2;
                } else {
                    // Otherwise let the system handle it...
                    FieldDiagnosticLog.debug(logTag, externalSiteLogPrefix + fixedUrl);
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl));
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(sendIntent);
                    result = 1;
                }
            }
        }

        return result;
    }
}
