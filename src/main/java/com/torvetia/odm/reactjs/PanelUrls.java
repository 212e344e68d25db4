/*
 * Builds the environment-dependent set of panel and login addresses once, and pairs two of them
 * with visitor objects for web pages. Each URL is derived from EnvironmentConstants.environment,
 * so the shared instance holds the values for whatever environment was set when the class was
 * first initialized. Lookups test a page URL against the two mapping strings in order and return
 * the visitor at the same index, throwing when none matches.
 */
package com.torvetia.odm.reactjs;

import app.env.EnvironmentConstants;
import app.login.ServerEnvironment;

import com.torvetia.odm.metersdkapplication.ITAMDenmarkWebAppActivityVisitor;
import com.torvetia.odm.metersdkapplication.SignInWebAppActivityVisitor;
import com.torvetia.odm.metersdkapplication.SignInWebViewClientVisitor;
import com.torvetia.odm.metersdkapplication.WebAppActivityVisitor;

public class PanelUrls {
    /**
     * Singleton
     */
    private static final PanelUrls instance = new PanelUrls();
    public final String baseUrl;

    public final String appUrl;
    public final String logoutUrl;
    public final String signInUrl;
    public final String uatAppUrl;
    public final String prodAppUrl;
    public final String rootUrl;
    public final String userHomeUrl;
    public final String loginUrl;

    public final String panelPrefix;
    public final String panelUatPrefix;
    public final String loginRedirectUrl;
    public final String signInPageUrl;
    public final String loginServerUrl;
    private final String[] urlMappings;

    private final WebViewClientVisitor[] webViewClientVisitors;
    public final ITAMDenmarkWebAppActivityVisitor itamVisitor;
    private final WebAppActivityVisitor[] webAppActivityVisitors;
    private final int mappingCount;

    /**
     * Do not create
     */
    public PanelUrls() {
        baseUrl = getBaseUrl();
        // With UAT, getBaseUrl picks the UAT host and getAppPath picks the uat path. With DEV, the
        // DEV host is paired with the non-uat path, because getAppPath only special-cases UAT and
        // QA.
        appUrl = baseUrl + getAppPath();

        logoutUrl = baseUrl + "itam-all-panelist-logout";
        signInUrl = getSignInUrl();

        uatAppUrl = baseUrl + "itampanelistappuat/itampanelistapp";
        prodAppUrl = baseUrl + "itampanelistapp/itampanelistapp";
        rootUrl = baseUrl;
        userHomeUrl = "https://login.apps.example/app/UserHome";
        loginUrl = "https://login.apps.example";
        panelPrefix = "https://panel.";
        panelUatPrefix = "https://panel-uat.";
        loginRedirectUrl = rootUrl + "?redirect=/?form_login";
        signInPageUrl = rootUrl + "omma/SignIn";
        loginServerUrl = "https://login.apps.example";

        // The visitor arrays below are indexed in step with these mappings
        urlMappings = new String[]{rootUrl, loginServerUrl};

        webViewClientVisitors = new WebViewClientVisitor[]{WebViewClientVisitor.getInstance(),
                                                           new SignInWebViewClientVisitor()};

        itamVisitor = new ITAMDenmarkWebAppActivityVisitor();
        webAppActivityVisitors = new WebAppActivityVisitor[]{itamVisitor,
                                                             new SignInWebAppActivityVisitor()};

        // mappingCount is 2 and bounds both lookup loops; a new mapping needs a matching entry in
        // both visitor arrays, or a lookup indexes past their end.
        mappingCount = urlMappings.length;
    }

    public static String getAppPath() {
        // QA shares the UAT path, matching getBaseUrl, which also sends QA to the UAT host.
        if ((EnvironmentConstants.environment == ServerEnvironment.UAT) || (EnvironmentConstants.environment == ServerEnvironment.QA)) {
            return "itampanelistappuat/itampanelistapp";
        }
        return "itampanelistapp/itampanelistapp";
    }

    /**
     * STAGE and any unlisted environment, including null, resolve to the same host as PROD.
     */
    public static String getBaseUrl() {
        if (EnvironmentConstants.environment == ServerEnvironment.PROD) {
            return "https://panel.apps.example/";
        } else if (EnvironmentConstants.environment == ServerEnvironment.UAT) {
            return "https://panel-uat.dev.apps.example/";
        } else if (EnvironmentConstants.environment == ServerEnvironment.STAGE) {
            return "https://panel.apps.example/";
        } else if (EnvironmentConstants.environment == ServerEnvironment.QA) {
            return "https://panel-uat.dev.apps.example/";
        } else if (EnvironmentConstants.environment == ServerEnvironment.DEV) {
            return "https://panel.dev.apps.example/";
        } else {
            //default to prod
            return "https://panel.apps.example/";
        }
    }

    public static PanelUrls getInstance() {
        return instance;
    }

    public static String getSignInUrl() {
        // Only QA and DEV get an extra sign-in path appended to the base; every other environment
        // signs in at the base URL itself.
        if ((EnvironmentConstants.environment == ServerEnvironment.QA) || (EnvironmentConstants.environment == ServerEnvironment.DEV)) {
            return getBaseUrl() + "itampanelistapp/signin";
        }
        return getBaseUrl();
    }

    /**
     * The first index whose mapping string the argument contains wins. A null url throws
     * NullPointerException from contains.
     */
    public WebAppActivityVisitor getWebAppActivityVisitor(String url) {
        for (int i = 0; i < mappingCount; i++) {
            if (url.contains(urlMappings[i])) {
                return webAppActivityVisitors[i];
            }
        }
        throw new RuntimeException("No Such URL Mapping for WebAppActivityVisitor");
    }

    /**
     * Follows the same order and failure rule as getWebAppActivityVisitor; since rootUrl is
     * checked first, a URL containing both mapping strings gets the index 0 visitor.
     */
    public WebViewClientVisitor getWebViewClientVisitor(String url) {
        for (int i = 0; i < mappingCount; i++) {
            if (url.contains(urlMappings[i])) {
                return webViewClientVisitors[i];
            }
        }
        throw new RuntimeException("No Such URL Mapping for WebViewClientVisitor");
    }
}
