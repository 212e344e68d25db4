/*
 * Shows a page in a WebView beneath an EULA header. It loads whatever URL arrives in the intent's
 * "url" extra, both at launch and on each new intent. Each load installs a fresh WebViewClient
 * that logs errors and page completion and asks UrlLoadingUtil how to treat every navigation.
 * Navigations reported with result 2 raise historyDepth. onBackPressed uses that count to choose
 * between going back in the WebView and finishing with RESULT_CANCELED.
 */
package com.torvetia.odm.metersdkapplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;
import app.util2.AndroidConstants;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import app.util2.ParamStore;

import com.torvetia.odm.utilities.TypefaceManager;
import com.torvetia.odm.utilities.UrlLoadingUtil;

import eula.EulaUtil;

public class WebViewActivity extends Activity {

    private static final String TAG = "NMS:WebViewActivity";

    /**
     * Last URL taken from the intent. handleIntent sets it before installing the client, then
     * loads it.
     */
    private String url;
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final AppConfig2 commonStrings = AppConfig2.getInstance();
    private final String ABOUT_BLANK = "about:blank";
    private final String DEPTH = "depth: ";
    /**
     * Counts in-view navigations reported by UrlLoadingUtil. It starts at -1, is reset to -1 on
     * each new intent, and back steps through history only while it is above 0.
     */
    private int historyDepth = -1;


    /**
     * Each call blanks the WebView. If the intent carries a non-null "url" extra, it then clears
     * the cache, enables JavaScript and DOM storage, installs a new client and loads the URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void handleIntent(Intent intent) {
        StringBuilder processTrace = null;
        WebView mContentView = null;
        try {
            processTrace = new StringBuilder();

            mContentView = (WebView) findViewById(R.id.webViewId);
            // about:blank is loaded before the extra is read, so a previous page is not left
            // showing when the new intent has no URL.
            mContentView.loadUrl(ABOUT_BLANK);

            // An intent with no extras makes getString throw a NullPointerException. It is caught
            // below and logged as a warning, leaving the blank page.
            Bundle extras = intent.getExtras();
            String pageUrl = extras.getString("url");
            FieldDiagnosticLog.debug(TAG, pageUrl);

            if(pageUrl != null) {
                //Clear the cache for local html in app disk memory
                mContentView.clearCache(true);
                WebSettings settings = mContentView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                processTrace.delete(0, processTrace.length() );
                // Stored before the client is created; the client's own url parameters shadow this
                // field.
                url = pageUrl;

                // A new client replaces the previous one on every handled intent, and it reads and
                // updates the activity's historyDepth.
                mContentView.setWebViewClient(new WebViewClient() {
                    private final String LOG_TAG = "NMS:WebViewActivity::WebView";
                    private final String ON_RECEIVED_ERROR = "onReceivedError";
                    private final String ON_RECEIVED_ERROR_ = "onReceivedError: ";
                    private final String ON_RECEIVED_HTTP_ERROR = "onReceivedHttpError: ";
                    private final String ON_RECEIVED_SSL_ERROR = "onReceivedSslError";
                    private final String ON_PAGE_FINISHED = "onPageFinished: ";
                    private final String ERROR_CODE = ", errorCode: ";
                    private final String TITLE = " title: ";

                    /*
                        Deprecated in API level 23 in favour of
                        onReceivedError(WebView, WebResourceRequest, WebResourceError).
                     */
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Keeps the default handling from super and only adds a log line with
                        // description and code.
                        super.onReceivedError(view, errorCode, description,  failingUrl);
                        FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR_ + description + ERROR_CODE + errorCode);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        try {
                            super.onReceivedError(view, request, error);
                            // A null error still produces a log line, without description or code.
                            if (error != null) {
                                FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR_ + error.getDescription() + ERROR_CODE + error.getErrorCode());

                            }
                            else {
                                FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR);

                            }
                        }
                        catch (Exception e) {
                            crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().methodException, e);
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            super.onPageFinished(view, url);

                            // Logs the finished URL with the page title. Exceptions in these
                            // callbacks go to crashlyticsUtil instead of FieldDiagnosticLog.
                            FieldDiagnosticLog.debug(LOG_TAG, ON_PAGE_FINISHED + url + TITLE + view.getTitle());

                        }
                        catch (Exception e) {
                            crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().methodException, e);
                        }
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        try {
                            // A null response logs just the label. Otherwise the status code and
                            // reason phrase are logged, joined by the shared reason string, before
                            // super runs.
                            if (errorResponse == null) {
                                FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_HTTP_ERROR);
                            }
                            else {
                                int status = errorResponse.getStatusCode();
                                FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_HTTP_ERROR + status + commonStrings.reason + errorResponse.getReasonPhrase());
                            }
                            super.onReceivedHttpError(view, request, errorResponse);
                        } catch (Exception e) {
                            crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().methodException, e);
                        }
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        try {
                            FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_SSL_ERROR);
                            // The default WebViewClient handling cancels the load, so a page with
                            // a certificate error is not shown; this override only adds a log
                            // line.
                            super.onReceivedSslError(view, handler, error);

                        } catch (Exception e) {
                            crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().methodException, e);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            boolean blockLoading = false;
                            // UrlLoadingUtil decides how to handle the URL and returns a code.
                            // Every code other than -1 makes this method return true, so the
                            // WebView does not load the URL itself. For example, 2 raises
                            // historyDepth from 0 to 1 and returns true, while 0 returns true
                            // without counting.
                            int historyDepthResult = UrlLoadingUtil.getInstance().shouldOverrideUrlLoading(WebViewActivity.this, view, LOG_TAG, url);
                            // 2: the URL was loaded in this WebView, one more history step
                            if (historyDepthResult == 2) {
                                ++historyDepth;
                                FieldDiagnosticLog.debug(LOG_TAG, DEPTH + historyDepth);
                            }
                            // -1: no decision, fall back to the default behaviour
                            if (historyDepthResult == -1) {
                                // The default implementation returns false, letting the WebView
                                // load the URL.
                                blockLoading = super.shouldOverrideUrlLoading(view, url);
                                FieldDiagnosticLog.debug(TAG, "shouldOverrideUrlLoading - result: " + blockLoading);
                            } else {
                                blockLoading = true;
                            }
                            return blockLoading;
                        }
                        catch (Exception e) {
                            crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().methodException, e);
                            // On an exception, the WebView is left to load the URL itself.
                            return false;
                        }
                    }
                }); // end setWebViewClient()

                // The initial load goes through loadUrl, which does not call
                // shouldOverrideUrlLoading, so it adds no history depth.
                mContentView.loadUrl(url);
            }
        } catch (Exception e) {
            // Any failure during setup is logged as a warning and the activity stays open.
            FieldDiagnosticLog.warnWithCause(TAG, ErrorReporter.getInstance().methodException, e);
        }
    } // end handleIntent

    /**
     * Method onBackPressed
     *
     */
    @Override
    public void onBackPressed() {
        FieldDiagnosticLog.debug(TAG, androidConstants.onBackPressed);
        WebView mContentView = (WebView) findViewById(R.id.webViewId);
        // Example: from launch (-1), two counted navigations raise the depth to 1. The first back
        // goes back and leaves 0; the next back finishes the activity, even if the WebView still
        // has history.
        if (historyDepth > 0 && mContentView.canGoBack()) {
            --historyDepth;
            FieldDiagnosticLog.debug(TAG, DEPTH + historyDepth);
            mContentView.goBack();
        }
        else {
            // Finishing always reports RESULT_CANCELED to the caller.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Method onCreate
     *
     * @param savedInstanceState of type Bundle
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        FieldDiagnosticLog.debug(TAG, androidConstants.onCreate);

        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, because the EULA text view and the WebView
        // used by handleIntent both come from it.
        setContentView(R.layout.activity_webview);
        TextView eulaText = (TextView) findViewById(R.id.eula_text);
        String businessUnitName = ParamStore.getInstance().getStringOrDefault(this, "x-odm-business-unit", MeterSdk.getBusinessUnit(this));
        // result is not used
        businessUnitName.compareToIgnoreCase("NPM");
        TypefaceManager.getInstance(this).applyFont(eulaText, TypefaceManager.FontStyle.PRIMARY);
        // The primary font is applied first, then the header text is taken from EulaUtil for the
        // eulapage_headertext resource.
        eulaText.setText(EulaUtil.getInstance().getEulaString(this, R.string.eulapage_headertext));

        Intent intent = getIntent();
        // The launch intent is handled the same way as later ones in onNewIntent, but historyDepth
        // keeps its initial -1 without a reset.
        handleIntent(intent);
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FieldDiagnosticLog.debug(TAG, androidConstants.onDestroy);

    }

    /**
     * Method onNewIntent
     *
     * @param intent of type Intent
     *
     */
    @Override
    protected void onNewIntent(Intent intent) {
        FieldDiagnosticLog.debug(TAG, androidConstants.onNewIntent + intent);
        setIntent(intent);
        // historyDepth restarts at -1 before the new page loads. Back presses then finish the
        // activity instead of walking into the previous page's history, even when canGoBack is
        // true.
        historyDepth = -1;
        handleIntent(intent);
    }


    /**
     * Method onPause
     *
     */
    @Override
    protected void onPause() {
        // Only logs the lifecycle step, after the superclass call.
        super.onPause();
        FieldDiagnosticLog.debug(TAG, androidConstants.onPause);
    }


    /**
     * Method onResume
     *
     */
    @Override
    protected void onResume() {

        // Only logs the lifecycle step, after the superclass call.
        super.onResume();
        FieldDiagnosticLog.debug(TAG, androidConstants.onResume);
    }


    /**
     * Method onStop
     *
     */
    @Override
    protected void onStop() {
        // Logs before super.onStop, unlike onPause and onResume, which log after calling super.
        FieldDiagnosticLog.debug(TAG, androidConstants.onStop);
        super.onStop();
    }


}
