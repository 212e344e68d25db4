/*
 * Hosts a full-screen WebView for a URL supplied by a subclass, and routes its page events through
 * a shared WebViewClientVisitor and a URL-loading helper. The constructor stores the URL and the
 * visitor. onCreate inflates the layout, wires the buttons, turns on JavaScript and DOM storage,
 * and installs a WebViewClient; when a network is reachable, it then loads the URL with the login
 * headers. When a page finishes, the client can request the notification permission on sign-in
 * pages, saves the logged-out state on logout and sign-in pages, and calls the subclass's
 * onWebPageFinished. onStart registers a receiver for the gateway-disabled broadcast and onStop
 * unregisters it; onStop also stops the looping beep.
 */
package com.torvetia.odm.metersdkapplication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.reactjs.PanelUrls;
import com.torvetia.odm.reactjs.WebViewClientVisitor;

import com.torvetia.odm.utilities.UrlLoadingUtil;

import gateway.GatewayStateListener;

import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import util.LoginStates;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.PrefsHelper;

import app.login.LoginHelperFactory;

import app.diagnostics.FieldDiagnosticLog;

import wifi.ble.BleBaseActivity;

import com.scottyab.rootbeer.RootBeer;

public abstract class FullWebViewActivity
        extends BleBaseActivity
        implements WebAppActivityInterface {

  private static final String TAG = "NMS:FullWebViewActivity";

  public Button btnSendCmd;
  public Button btnStartAdv;
  public Button btnStopAdv;
  public TextView tvResponse;
  /**
   * Holds the looping beep player while one exists; stopBeepSound releases it and sets this back
   * to null.
   */
  public MediaPlayer mediaPlayer;

  /**
   * Caches the last value read by checkRuntimePermission.
   */
  private boolean enabled;
  private GatewayDisabledReceiver gwDisabledRecv;
  private RootBeer rootBeer;

  private final CrashlyticsUtil crashlyticsUtil
          = CrashlyticsUtil.getInstance();
  protected final AndroidConstants androidConstants
          = AndroidConstants.getInstance();
  protected final AppConfig2 commonStrings
          = AppConfig2.getInstance();
  protected final MAFWebAppUtil mafWebAppUtil
          = MAFWebAppUtil.getInstance();
  private final PermissionsUtility permissionUtil
          = PermissionsUtility.getInstance();
  private final AppConfig mNames
          = AppConfig.getInstance();
  private final String CLOSING_ACTIVITY = "Closing Activity";
  final long PROJECT_NUMBER = 0L;

  /**
   * Starts as the URL given to the constructor and is replaced by each non-null URL passed to
   * loadUrl; onCreate configures the WebView only when this is non-null.
   */
  protected String url;

  /**
   * Android creates activities through a no-argument constructor, so each concrete subclass needs
   * one that calls this with its URL and visitor. The visitor is stored on the MAFWebAppUtil
   * instance, where onCreate and the WebViewClient callbacks read it back.
   */
  public FullWebViewActivity(String url, WebViewClientVisitor webViewClientVisitor) {
    this.url = url;
    mafWebAppUtil.webViewClientVisitor = webViewClientVisitor;
  }

  @Override
  public Intent getCustomIntent() {
    return(null);
  }

  @Override
  public WebView getWebView() {
    return((WebView) findViewById(R.id.full_webview));
  }

  @Override
  public void loadUrl(String inputUrl) {
    // Exceptions from the view lookup, the login helper or the WebView are logged, not thrown. If
    // the load itself throws, url has already taken the new value.
    try {
      if(inputUrl != null) {
        FieldDiagnosticLog.debug(TAG, inputUrl);
        url = inputUrl;
        ((WebView) findViewById(R.id.full_webview)).loadUrl(url
                , LoginHelperFactory.getInstance().getHelper().getHeaders());
      } else {
        FieldDiagnosticLog.debug(TAG, androidConstants.INPUT_URL_WAS_NULL);
      }
    } catch (Exception e) {
      FieldDiagnosticLog.errorWithCause(TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
    }
  }

  @Override
  public void onBackPressed() {
    // Only logs; back navigation is not handled here.
    FieldDiagnosticLog.debug(TAG, "onBackPressed");
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      CrashlyticsUtil.getInstance().registerTokenListener(this);
      FieldDiagnosticLog.debug(TAG, "onCreate");
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_fullwebviewapp);

      // If any of these views is missing from the layout, the resulting exception is caught at the
      // end of this try block and the WebView is never configured.
      btnSendCmd = (Button) findViewById(R.id.btnSendCmd);
      btnStartAdv = (Button) findViewById(R.id.btnStartAdv);
      btnStopAdv = (Button) findViewById(R.id.btnStopAdv);
      tvResponse = (TextView) findViewById(R.id.tvResponse);

      btnStartAdv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startAdvertise();
        }
      });

      btnStopAdv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });

      btnSendCmd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });

      rootBeer = new RootBeer(this);



      StringBuilder builder = new StringBuilder();
      // With a null url nothing below is set up, and the error is logged with a new exception to
      // carry a stack trace.
      if (url != null) {
        FieldDiagnosticLog.debug(TAG, url);

        WebView webView = (WebView) findViewById(R.id.full_webview);

          WebSettings webSettings = webView.getSettings();
          webSettings.setJavaScriptEnabled(true);  // Enable JavaScript

          webSettings.setDomStorageEnabled(true);

          // The visitor receives the WebView after JavaScript and DOM storage are on and before
          // the client below is installed.
          mafWebAppUtil.webViewClientVisitor.onCreate(webView);

        builder.delete(0, builder.length()); // clear

        webView.setWebViewClient(new WebViewClient() {

          private final String LOG_TAG = TAG + "::WebView";
          private final WebViewClientUtil webViewClientUtil
                  = WebViewClientUtil.getInstance();

          // Logs the description and code for the older, deprecated error signature; the overload
          // below covers the request-based signature from API 23.
          @Override
          public void onReceivedError(
                  WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            FieldDiagnosticLog.debug(LOG_TAG, "onReceivedError: "
                    + description + ", errorCode: " + errorCode);
          }

          @TargetApi(Build.VERSION_CODES.M)
          @Override
          public void onReceivedError(
                  WebView view, WebResourceRequest request, WebResourceError error) {
            try {
              super.onReceivedError(view, request, error);
              if (error != null) {
                FieldDiagnosticLog.debug(LOG_TAG, "onReceivedError: "
                        + error.getDescription() + ", errorCode: " + error.getErrorCode());
              } else {
                FieldDiagnosticLog.debug(LOG_TAG, "onReceivedError");
              }
            } catch (Exception e) {
              crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
            }
          }


          // Runs in a fixed order: the default handling, then the visitor, then the subclass hook,
          // then the permission check and the logout handling.
          @Override
          public void onPageFinished(WebView view, String url) {

            try {
              super.onPageFinished(view, url);

              mafWebAppUtil.webViewClientVisitor.onPageFinished(view, url);

              onWebPageFinished(url);

              String title = view.getTitle();

              FieldDiagnosticLog.debug(LOG_TAG, "chromium:onPageFinished: " + url
                      + " title: " + title);

              // The stored flag is true unless it was saved as false, and it decides whether a
              // missing notification permission may be requested.
              boolean requestRuntimeNotification
                      = checkRuntimePermission(getApplicationContext());
              FieldDiagnosticLog.debug(LOG_TAG
                      , "requestRuntimeNotification: " + requestRuntimeNotification);

              // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions
              // skip this whole check.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                // Only sign-in pages trigger the check, matched as a substring anywhere in the
                // URL.
                if (url.contains("signin")) {
                  FieldDiagnosticLog.debug(TAG, "onPageFinished: #1");
                  if (androidx.core.content.ContextCompat
                          .checkSelfPermission(FullWebViewActivity.this
                                  , Manifest.permission.POST_NOTIFICATIONS)
                          == PackageManager.PERMISSION_GRANTED) {
                    FieldDiagnosticLog.debug(TAG
                            , "POST_NOTIFICATIONS permission already granted");

                    ParamStore.getInstance().setBooleanValue(view.getContext()
                            , AppConfig.getInstance().NOTIFICATIONS_POST_PERMISSION
                            , true);
                  } else {
                    FieldDiagnosticLog.debug(TAG
                            , "POST_NOTIFICATIONS permission not granted");
                    if (requestRuntimeNotification) {
                      // 4 is passed as the request code that the permission result callback
                      // receives.
                      androidx.core.app.ActivityCompat.requestPermissions(FullWebViewActivity.this
                              , new String[]{Manifest.permission.POST_NOTIFICATIONS}
                              , 4);
                    }
                  }
                }
              }

              // Logout page: reload and mark the user as logged out.
              if (url.equals(PanelUrls.getInstance().logoutUrl)) {
                FieldDiagnosticLog.debug(TAG, "onPageFinished: #2");

                view.reload();

                ParamStore.getInstance().setStringValue(
                        FullWebViewActivity.this
                        , FullWebViewActivity.this.mNames.USER_LOGGED_STATE
                        , LoginStates.getInstance().logged_out);
              }
            } catch (Exception e) {
              crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
            }

            // A separate try block, so the logged-out state is still saved for these URLs when the
            // block above throws. The substring test also catches the panelist logout path and
            // every sign-in page, not just the exact logout URL.
            try {
              if (url.contains("itam-all-panelist-logout") || url.contains("signin")) {
                FieldDiagnosticLog.debug(TAG, "onPageFinished: #3");
                ParamStore.getInstance().setStringValue(
                        FullWebViewActivity.this
                        , FullWebViewActivity.this.mNames.USER_LOGGED_STATE
                        , LoginStates.getInstance().logged_out);
              }
            } catch (Exception e) {
              crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
            }
          }

          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          @Override
          public void onReceivedHttpError(
                  WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            try {
              // A null response is logged with no status or reason.
              if (errorResponse == null) {
                FieldDiagnosticLog.debug(LOG_TAG, "onReceivedHttpError: ");
              } else {
                FieldDiagnosticLog.debug(LOG_TAG, "onReceivedHttpError: "
                        + errorResponse.getStatusCode()
                        + commonStrings.DEBUG_REASON + errorResponse.getReasonPhrase());
              }
              super.onReceivedHttpError(view, request, errorResponse);
            } catch (Exception e) {
              crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
            }
          }

          @Override
          @SuppressWarnings("unused")
          public void onReceivedSslError(
                  WebView view, SslErrorHandler handler, SslError error) {
            try {
              FieldDiagnosticLog.debug(LOG_TAG, "onReceivedSslError" + error);

              // The default WebViewClient implementation cancels the request, so a page with a
              // certificate error does not load.
              super.onReceivedSslError(view, handler, error);
            } catch (Exception e) {
              crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
            }
          }

          // Only the String overload is overridden; the default request-based overload forwards to
          // it, so both API paths arrive here.
          @Override
          @SuppressWarnings("deprecation")
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
              FieldDiagnosticLog.debug(LOG_TAG
                      , "shouldOverrideUrlLoading - url: " + url);

              // Returning true stops the WebView from loading the URL itself; the visitor gets the
              // first say.
              if (mafWebAppUtil.webViewClientVisitor.shouldOverrideUrlLoading(view, url)) {
                return true;
              } else {

                int result = UrlLoadingUtil.getInstance().shouldOverrideUrlLoading(
                        FullWebViewActivity.this
                        , view
                        , LOG_TAG
                        , url);

                // -1 from UrlLoadingUtil means it did not handle the URL, so the default
                // WebViewClient decision is used; any other value means it handled the URL.
                if (result == -1) {
                  boolean altResult = super.shouldOverrideUrlLoading(view, url);
                  FieldDiagnosticLog.debug(LOG_TAG
                          , "shouldOverrideUrlLoading - result: "
                                  + altResult);
                  return altResult;
                }
                return true;
              }
            } catch (Exception e) {
              crashlyticsUtil.logError(LOG_TAG, ErrorReporter.getInstance().TAG_EXCEPTION, e);
            }

            // Reached only after an exception, and it lets the WebView load the URL itself.
            return false;
          }
        });
      } else {
        FieldDiagnosticLog.errorWithCause(TAG
                , androidConstants.INPUT_URL_WAS_NULL, new Exception());
      }
    } catch (Exception e) {
      FieldDiagnosticLog.errorWithCause(TAG
              , ErrorReporter.getInstance().TAG_EXCEPTION, e);
    }

    // Load the URL only when a network is available.
    if (NetworkUtil.getInstance().isNetworkConnectingOrConnected(this)) {
      // This runs even if the setup above threw. It clears the stored no-network flag before
      // loading, and with no network nothing is loaded here.
      PrefsHelper.putBoolean2(this, AppConfig.getInstance().PREF_NO_NETWORK_AVAILABLE, false);
      FieldDiagnosticLog.debug(TAG, "Loading url");
      loadUrl(url);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    FieldDiagnosticLog.debug(TAG, "onDestroy");
  }

  @Override
  protected void onPause() {
    super.onPause();
    FieldDiagnosticLog.debug(TAG, "onPause");
  }

  @Override
  protected void onResume() {
    super.onResume();
    FieldDiagnosticLog.debug(TAG, "onResume");
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Only activities that react to the gateway being disabled listen for the broadcast.
    if(this instanceof GatewayStateListener) {
      // Created once and reused across start and stop cycles.
      if (gwDisabledRecv == null) {
        gwDisabledRecv = new GatewayDisabledReceiver((GatewayStateListener) this);
      }
      // From API 33, registerReceiver takes an export flag; RECEIVER_EXPORTED lets broadcasts from
      // other apps reach the receiver too.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(gwDisabledRecv
                , new IntentFilter(GatewayAdapter.BLE_SVC_BROADCAST_GATEWAY_DISABLED)
                , RECEIVER_EXPORTED);
      } else {
        registerReceiver(gwDisabledRecv
                , new IntentFilter(GatewayAdapter.BLE_SVC_BROADCAST_GATEWAY_DISABLED));
      }
      // The flag defaults to false, so a gateway state that was never stored counts as disabled,
      // and the listener is told at once rather than waiting for a broadcast.
      if (!ParamStore.getInstance()
              .getBooleanOrDefault(this, AppConfig.getInstance().PAR_GATEWAY_IS_ENABLED, false)) {
        ((GatewayStateListener)this).onGatewayDisabled();
      }
    }
  }

  /**
   * Passes only the gateway-disabled action on to its listener and ignores any other action.
   */
  private static final class GatewayDisabledReceiver extends BroadcastReceiver {
    private final GatewayStateListener onDisabledAction;
    public GatewayDisabledReceiver(GatewayStateListener onDisabledAction) {
      this.onDisabledAction = onDisabledAction;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
      if (GatewayAdapter.BLE_SVC_BROADCAST_GATEWAY_DISABLED.equals(intent.getAction())) {
        onDisabledAction.onGatewayDisabled();
      }
    }
  }

  @Override
  protected void onStop() {
    FieldDiagnosticLog.debug(TAG, "onStop");
    super.onStop();
    // gwDisabledRecv is set only in activities that implement GatewayStateListener, so other
    // activities skip unregistering.
    if(gwDisabledRecv != null)
      unregisterReceiver(gwDisabledRecv);
    // Any looping beep is stopped and its player released when the activity stops.
    stopBeepSound();
  }

  private boolean checkRuntimePermission(Context context) {
    // Defaults to true when nothing has been stored.
    enabled = ParamStore.getInstance()
            .getBooleanOrDefault(context
                    , AppConfig.getInstance().REQUEST_RUNTIME_NOTIFICATION_ITAM, true);
    return enabled;
  }

  /**
   * The beep keeps playing until stopBeepSound runs, either directly, through onStop or through
   * toggleBeepSound.
   */
  private void playBeepSound() {
    // 1. Load the beep sound file
    mediaPlayer = MediaPlayer.create(this, R.raw.beep_sound);

    // 2. Set the loop property to true
    mediaPlayer.setLooping(true);

    // 3. Start the repeating beep sound
    mediaPlayer.start();
  }

  private void stopBeepSound() {
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      // Releasing and clearing the reference means a second call does nothing.
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  // Call this method to toggle the repeating beep sound
  public void toggleBeepSound() {
    // Stops only a player that is playing; in every other case, including when there is no player,
    // starts a new looping player.
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      stopBeepSound();
    } else {
      playBeepSound();
    }
  }

  /**
   * Called from onPageFinished after the visitor and before the permission and logout handling. If
   * it throws, the client logs the error and skips the rest of that first block.
   */
  protected abstract void onWebPageFinished(String url);
}
