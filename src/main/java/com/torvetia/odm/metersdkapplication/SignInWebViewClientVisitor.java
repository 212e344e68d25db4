/*
 * Handles page events for the sign-in WebView, switching from normal navigation to token
 * processing once a login page has loaded. onCreate registers a JavaScript object under the name
 * SignInButtons whose performClick forwards button names to onClickListener. onPageFinished
 * latches two flags when the finished URL matches the external login host or the configured login
 * redirect URL, and shouldOverrideUrlLoading reads those flags to intercept later navigations.
 * Logout URLs are loaded with the login helper's headers in both methods.
 */
package com.torvetia.odm.metersdkapplication;

import app.diagnostics.FieldDiagnosticLog;
import app.login.LoginHelperFactory;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torvetia.odm.reactjs.PanelUrls;
import com.torvetia.odm.reactjs.TokenProcessorUtil;
import com.torvetia.odm.reactjs.WebViewClientVisitor;

public class SignInWebViewClientVisitor extends WebViewClientVisitor {

    private static final String TAG = "NMS:" + SignInWebViewClientVisitor.class.getSimpleName();

    /**
     * Set by SignInWebAppActivityVisitor.onCreate; while it is null, bridge clicks are only
     * logged.
     */
    public SignInWebAppActivityVisitor.OnClickListener onClickListener;

    private boolean oktaLoginPageLoaded;
    private final WebViewClientUtil webViewClientUtil = WebViewClientUtil.getInstance();

    public SignInWebViewClientVisitor() {
        super(TAG);
    }

    /**
     * Set when a user-home or app URL is intercepted after the external login page; only read by
     * onPageFinished for logging.
     */
    private boolean oktaAppUserHomeOverride;
    private boolean mafLoginPageLoaded;
    /**
     * Last logout URL reloaded with headers, so the reload's own finish does not trigger yet
     * another reload.
     */
    private String reloadedLogoutUrl;
    private final String SIGN_IN_FORM = "/omma/method/infra/blank";
    private final String END = "/blank";
    private final String EMAIL_ADDRESS = "email=";
    private final String PASSWORD = "password=";
    private final String PERFORM_CLICK = "JavascriptInterface - performClick: ";
    private final String SIGN_IN_BUTTONS = "SignInButtons";

    @Override
    public void onCreate(WebView webView) {
        FieldDiagnosticLog.debug(TAG, "onCreate" + " - chromium:addJavascriptInterface: " + SIGN_IN_BUTTONS);
        Object javascriptInterface = new Object() {
            // Runs on a WebView background thread when page script calls
            // SignInButtons.performClick(name).
            @JavascriptInterface
            public void performClick(String buttonName) {
                FieldDiagnosticLog.debug(TAG, PERFORM_CLICK + buttonName);
                if (onClickListener != null) {
                    onClickListener.onClick(buttonName);
                }
            }
        };
        webView.addJavascriptInterface(javascriptInterface, SIGN_IN_BUTTONS);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        String title = webView.getTitle();
        FieldDiagnosticLog.debug(TAG, "chromium:onPageFinished: " + url +
                " title: " + title);

        // Once the redirect page has loaded, any later finished page whose URL contains "logout"
        // is loaded again once with the login helper's headers.
        if(mafLoginPageLoaded) {
            FieldDiagnosticLog.debug(TAG, "MAF Login Page Already Loaded and now overriding");
            // Example: the first finish of a logout URL reloads it and stores the URL; the reload
            // finishes with the same URL, so the else branch clears the field and the next logout
            // page is reloaded again.
            if (url.indexOf("logout") != -1 && !url.equals(reloadedLogoutUrl)) {
                reloadedLogoutUrl = url;
                webView.loadUrl(url, LoginHelperFactory.getInstance().getHelper().getHeaders());
            } else {
                reloadedLogoutUrl = null;
            }
        }
        if(oktaLoginPageLoaded && oktaAppUserHomeOverride) {
            FieldDiagnosticLog.debug(TAG, "Okta Login Page Already Loaded");
        }
        // Both flags are only ever set to true in this class, so once set, interception stays on
        // for the life of this instance.
        if(url.indexOf("https://login.panel.example") >= 0) {
            FieldDiagnosticLog.debug(TAG, "Okta Login Page Loaded");
            oktaLoginPageLoaded = true;
        }
        if(url.indexOf(PanelUrls.getInstance().loginRedirectUrl) >= 0) {
            FieldDiagnosticLog.debug(TAG, "MAF Login Page Loaded");
            mafLoginPageLoaded = true;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        FieldDiagnosticLog.debug(TAG, "shouldOverrideUrlLoading - url: " + url);

        // Returning true stops the WebView from loading the URL itself, and token processing takes
        // over instead.
        if(oktaLoginPageLoaded) {
            if (url.indexOf("https://login.panel.example/app/UserHome") >= 0 ||
                    url.indexOf(PanelUrls.getInstance().prodAppUrl) >= 0 ||
                    url.indexOf(PanelUrls.getInstance().uatAppUrl) >= 0) {
                FieldDiagnosticLog.debug(TAG, "shouldOverrideUrlLoading - url: "
                        + "Okta Login Page Already Loaded and now overriding");

                oktaAppUserHomeOverride = true;
                TokenProcessorUtil.getInstance().processToken(webView.getContext());
                return true;
            }
        }
        if(mafLoginPageLoaded) {
            FieldDiagnosticLog.debug(TAG, "shouldOverrideUrlLoading - url: "
                    + "MAF Login Page Already Loaded and now overriding");

            // After the redirect page, every navigation is intercepted: non-logout URLs go to
            // token processing, and logout URLs are loaded directly with the helper's headers.
            if (url.indexOf("logout") == -1) {
                TokenProcessorUtil.getInstance().processToken(webView.getContext());
            } else {
                webView.loadUrl(url, LoginHelperFactory.getInstance().getHelper().getHeaders());
            }
            return true;
        }
        // Before either login page has finished loading, the base class decides.
        return super.shouldOverrideUrlLoading(webView, url);
    }
}
