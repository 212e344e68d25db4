/*
 * Holds fixed log-label strings for WebView client callbacks as public final fields. They are
 * assigned once in the constructor and shared through one eagerly created instance. The
 * constructor is public, so further instances with identical values can also be made.
 */
package com.torvetia.odm.metersdkapplication;

public class WebViewClientUtil {
    /**
     * Created when the class initialises; getInstance always returns this same object.
     */
    private static final WebViewClientUtil instance = new WebViewClientUtil();
    public WebViewClientUtil() {
        ON_RECEIVED_ERROR = "onReceivedError";
        ON_RECEIVED_ERROR_ = "onReceivedError: ";
        ON_RECEIVED_HTTP_ERROR = "onReceivedHttpError: ";
        ON_RECEIVED_SSL_ERROR = "onReceivedSslError";
        ON_PAGE_FINISHED = "chromium:onPageFinished: ";
        ERROR_CODE = ", errorCode: ";
        TITLE = " title: ";
        SHOULD_OVERRIDE = "shouldOverrideUrlLoading - url: ";
    }

    public static WebViewClientUtil getInstance() {
        return instance;
    }

    public final String ON_RECEIVED_ERROR;
    public final String ON_RECEIVED_ERROR_;
    public final String ON_RECEIVED_HTTP_ERROR;
    public final String ON_RECEIVED_SSL_ERROR;
    public final String ON_PAGE_FINISHED;
    public final String ERROR_CODE;
    public final String TITLE;
    public final String SHOULD_OVERRIDE;
}
