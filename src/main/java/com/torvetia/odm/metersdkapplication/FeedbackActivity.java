/*
 * Shows a feedback web form in a WebView and tracks its loading and submission. handleIntent reads
 * the addresses, hardware id and extra text from the launching intent, URL-encodes them with the
 * locale and environment into a POST body, and load posts that body to the locale-specific form
 * link after showing a blank page. A WebViewClient sorts each finished page into the form, the
 * success page or any other page, and sets the Send/Cancel versus Close buttons and the shared
 * progress dialog to match. The Send button runs the page's submitForm script; a result of "error"
 * brings the buttons back. Load failures show an alert whose OK button closes the activity, and
 * HTTP errors can start a background delayed-error thread.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.MeterSdkWrapperConstants;

import app.login.MeterState;

import app.network.ConnectionTracker;

import eula.EulaUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.UrlLoadingUtil;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.CodeConstants;

import app.env.EnvironmentConstants;

import app.links.LinkUtils;

import app.diagnostics.FieldDiagnosticLog;

import app.meter.MeterSdk;

import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.NetworkUtil;
import vpn.service.NamedThreadFactory;
import app.util2.AndroidConstants;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import app.aws.CertName;

import aws.AwsErrorDelayRunnable;

import org.json.JSONObject;

/**
 * Web form through which the user sends feedback.
 */
public class FeedbackActivity extends Activity
{
	// Logging tag
	private final static String TAG = "NMS:FeedbackActivity";
	
	// Dependencies
	private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
	private final AndroidConstants androidConstants =AndroidConstants.getInstance();
	private final DialogUtil dialogUtil = DialogUtil.getInstance();
	private final EulaUtil eulaUtil = EulaUtil.getInstance();
	private final MeterSdkWrapperConstants meterSdkWrapperConstants = MeterSdkWrapperConstants.getInstance();
	private final AppConfig2 commonStrings = AppConfig2.getInstance();
	private final ConnectionTracker connectionTracker = ConnectionTracker.getInstance();

	// Other constants
	private final AwsErrorDelayRunnable awsErrorDelayRunnable = new AwsErrorDelayRunnable();
	/**
	 * Name given to the thread that watchForError starts for awsErrorDelayRunnable.
	 */
	private final String AWS_ERROR_DELAY_RUNNABLE =  "NMS:FeedbackActivity:AwsErrorDelayRunnable";
	private final String ABOUT_BLANK =  "about:blank";
	private final String AMP =  "&";
	private final String EQUAL =  "=";
	private final String USER_EMAIL = "user_email";
	private final String EXTRA_TEXT = "extra_text";
	private final String SERVER_CONFIG_TYPE = "build_type";
	private final String UTF_8 =  "UTF-8";
	private final String EMAIL =  "email";
	private final String HANDLE_INTENT =  "handleIntent - url: ";
	private final String RESPONSE_CODE =  "Response Code: ";
	private final String POST_DATA =  "postData";
	private final String PROGRESS_DIALOG_ALREADY_SHOWING =  "progress dialog already showing";
	private final String PROGRESS_DIALOG_SHOW =  "progress dialog show";
	private final String PROGRESS_DIALOG_SHOW_EXISTING =  "progress dialog show existing";
	private final String PROGRESS_DIALOG_DISMISS =  "progress dialog dismiss";
	private final String ON_CLICK =  "onClick";
	private final String FORM_LOADED =  "form page loaded success";
	private final String SUBMISSION_SUCCES_LOADED =  "submission result page loaded successfully";
	private final String CANCEL_LOADED =  "cancel page loaded";
	private final String GO_BACK =  " goBack";
	private final String LOAD_FORM_AGAIN =  " load clean form again";
	private final String NO_EXTRA_TEXT =  "No extra text until Eula is accepted";
	private final String ALREADY_SHOWING_DIALOG =  "displayFeedbackAlert - already showing dialog";
	/**
	 * The quotation marks are part of the value because evaluateJavascript hands back the script
	 * result JSON-encoded, so a script returning the string error arrives as "error" with quotes.
	 */
	private final String ERROR =  "\"error\"";

	// Widgets
	private Button mCloseButton;
	private Button mCancelButton;
	private Button mSendButton;

	// Progress dialog
	private ProgressDialog progressDialog = null;
	/**
	 * Set true when Send is tapped and false once the success page finishes; while true, a
	 * finished form page does not dismiss the progress dialog or bring back the buttons.
	 */
	private boolean submitFormInProgress = false;

	/**
	 * Kept so that displayFeedbackAlert can tell whether an alert is already on screen and avoid
	 * stacking a second one.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Form link chosen in handleIntent; it is the target of postUrl and the URL given to the SSL
	 * alert and to CertName in watchForError.
	 */
	private String feedbackFormRequestUrl;
	/**
	 * Percent-encoded form body built in handleIntent, starting with "&"; paramAsBytes is the byte
	 * form that load actually posts.
	 */
	private String params;
	private byte[] paramAsBytes;
	/**
	 * Set true by the WebViewClient once the form page has finished loading.
	 */
	private boolean formWasLoadedBefore;
	
	/**
	 * Shared by Close and Cancel, so both end the activity through onBackPressed with
	 * RESULT_CANCELED; any exception is logged instead of thrown out of the click.
	 */
	final View.OnClickListener backOnClickListener = new View.OnClickListener() 
	{
		public void onClick(final View v) 
		{
			try
			{ 
				onBackPressed(); 
			}
			catch (final Exception e)
			{
				FieldDiagnosticLog.error(TAG, "Exception", e);
			}
		}
	};
	
	/**
	 * Send handler: asks the page's own script to submit the form, then shows progress until
	 * onPageFinished or the script result decides what happens next.
	 */
	final View.OnClickListener submitOnClickListener = new View.OnClickListener() 
	{
		//submitForm
		private final String TAG = "NMS:FeedbackActivity::Submit";
		private final String JAVASCRIPT_SUBMIT = "javascript:submitForm();";
		
		// Handles when a user taps the submit form button
		public void onClick(final View v) 
		{
			try
			{
				FieldDiagnosticLog.debug(TAG, ON_CLICK);
				// Hides Send and Cancel at once so the form cannot be submitted twice while the
				// script runs.
				FeedbackActivity.setButtonsVisible(FeedbackActivity.this, false);
				final WebView webView = (WebView) findViewById(R.id.webview);
				// evaluateJavascript is asynchronous; the callback runs later on the UI thread,
				// after the in-progress flag and dialog below are already set.
				webView.evaluateJavascript(JAVASCRIPT_SUBMIT, 
						new ValueCallback<String>() 
						{
							private final String TAG = "NMS:FeedbackActivity:SubmitForm:ValueCallback";
							
							public void onReceiveValue(String value) 
							{
								FieldDiagnosticLog.debug(TAG, "onReceiveValue: " + value);
								
								// Only the exact result "error" undoes the submit; any other
								// value, including null, leaves the dialog up for onPageFinished
								// to dismiss when the result page loads.
								if (value != null && value.compareTo(ERROR) == 0)
								{
									FeedbackActivity.setButtonsVisible(FeedbackActivity.this, true);
									// The progressDialog field is not cleared here, so a later
									// displayProgressDialog reshows this same dialog.
									FeedbackActivity.getDialogUtil(FeedbackActivity.this).dismissDialog
										(FeedbackActivity.getProgressDialog(FeedbackActivity.this), TAG);
								}
							}
						});
				// Set before showing progress so that a form page finishing meanwhile keeps the
				// dialog and the hidden buttons in place.
				FeedbackActivity.setSubmitFormInProgress(FeedbackActivity.this, true);
				FeedbackActivity.showProgressDialog(FeedbackActivity.this);
			}
			catch (final Exception e)
			{
				FieldDiagnosticLog.error(TAG, "Exception", e);
			}
		}
	};

	/**
	 * Display progress dialog
	 */
	private void displayProgressDialog()
	{		
		// Creates the dialog only on first use, reshows a hidden existing one, and does nothing if
		// one is already visible, so repeated calls never stack dialogs.
		if (progressDialog == null)
		{
			FieldDiagnosticLog.debug(TAG, PROGRESS_DIALOG_SHOW);
			progressDialog = dialogUtil.showProgressDialog(this);			
		}
		else if (!progressDialog.isShowing())
		{
			FieldDiagnosticLog.debug(TAG, PROGRESS_DIALOG_SHOW_EXISTING);
			progressDialog.show();
		}
		else
		{
			FieldDiagnosticLog.debug(TAG, PROGRESS_DIALOG_ALREADY_SHOWING);
		}
	}
	
	/**
	 * Builds the form parameters from the intent and loads the feedback form.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void handleIntent(final Intent intent)
	{
		try
		{
			final StringBuilder tempAmpString = new StringBuilder();
			final WebView webView = (WebView) findViewById(R.id.webview);
			// getUrl is null the first time the activity is created, so the form is built then; it
			// already starts with the form link when a later intent arrives while the form is
			// shown.
			final String url = webView.getUrl();
			FieldDiagnosticLog.debug(TAG, HANDLE_INTENT + url);
			final Locale locale = eulaUtil.getEulaLocale(this, false);
			// Form link picked for the EULA locale; the same string is used below as a prefix to
			// recognise form pages.
			final String feedbackLinks =
				LinkUtils.getInstance()
				.selectLinkWithOption(this, "feedback_form_links", locale, true);
			
			// Only load the form once
			if (url == null || !url.startsWith(feedbackLinks))
			{
				// Shows Send and Cancel, since a fresh form is about to be loaded.
				switchButtons(true);
				// If the intent carries no extras, the getString call below throws, the outer
				// catch logs it and load is never reached.
				final Bundle extras = intent.getExtras();
				
				String userEmail = extras.getString(Intent.EXTRA_CC);
				String hardwareId = getHardwareId(extras);
				final String[] emails = extras.getStringArray(Intent.EXTRA_EMAIL);
				String email = "";
				String extraText = getExtraText(extras);
	
				// Only the first address of EXTRA_EMAIL is sent; a missing array or null entry
				// becomes "".
				if (emails != null && emails.length > 0)
				{
					email = emails[0];
				}
				if (email == null)
				{
					email = "";
				}
				if (hardwareId == null)
				{
					hardwareId = "";
				}
				if (userEmail == null)
				{
					userEmail = "";
				}
				// JavaScript must be on for the Send button's submitForm() call; DOM storage is
				// enabled for the form page and the cache is cleared so a stale copy is not shown.
				webView.clearCache(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setDomStorageEnabled(true);
				// The builder first holds a log line naming the link, then is emptied and reused
				// for the form body.
				tempAmpString.delete(0, tempAmpString.length());
				tempAmpString.append("feedback_form_links");
				tempAmpString.append(EQUAL);
				tempAmpString.append(feedbackLinks);
				FieldDiagnosticLog.debug(TAG, tempAmpString.toString());
				this.feedbackFormRequestUrl = feedbackLinks;
				tempAmpString.delete(0, tempAmpString.length());
				tempAmpString.append(AMP);
				tempAmpString.append(EMAIL);
				tempAmpString.append(EQUAL);
				tempAmpString.append(encodeParam(email));
				tempAmpString.append(AMP);
				tempAmpString.append("locale");
				tempAmpString.append(EQUAL);
				tempAmpString.append(encodeParam(locale));
				tempAmpString.append(AMP);
				tempAmpString.append(USER_EMAIL);
				tempAmpString.append(EQUAL);
				tempAmpString.append(encodeParam(userEmail));
				tempAmpString.append(AMP);
				tempAmpString.append("hardware_id");
				tempAmpString.append(EQUAL);
				tempAmpString.append(encodeParam(hardwareId));
				tempAmpString.append(AMP);
				tempAmpString.append(SERVER_CONFIG_TYPE);
				tempAmpString.append(EQUAL);
				tempAmpString.append(encodeParam(EnvironmentConstants.environment));
				tempAmpString.append(AMP);
				tempAmpString.append(EXTRA_TEXT);
				tempAmpString.append(EQUAL);
				// extraText is not defaulted to "" like the other fields, so a null value goes
				// through String.valueOf and is sent as the text null.
				tempAmpString.append(encodeParam(extraText));
				
				params = tempAmpString.toString();
				// getBytes uses the platform default charset, but every value has already been
				// percent-encoded so the body is plain ASCII.
				paramAsBytes = params.getBytes();
				// A new client is set each time a fresh form is built; it reads feedbackLinks
				// captured from this call to recognise form pages.
				webView.setWebViewClient(new WebViewClient()
				{
					private final String LOG_TAG = TAG + "::" + "WebView";
					private final String ON_RECEIVED_ERROR =  "onReceivedError";
					private final String ON_RECEIVED_ERROR_ =  ON_RECEIVED_ERROR + ": ";
					private final String ON_RECEIVED_HTTP_ERROR =  "onReceivedHttpError: ";
					private final String ON_RECEIVED_SSL_ERROR =  "onReceivedSslError";
					private final String ON_PAGE_FINISHED =  "onPageFinished: ";
					private final String ERROR_CODE =  ", errorCode: ";
					private final String TITLE =  " title: ";
					private final String SUCCESS =  "Success";
					private final String INVALID_TITLE =  "invalid title";

					// Older error callback: logs the failure and shows an alert whose message
					// suffix depends on whether the device has a network connection at all.
					@SuppressWarnings("deprecation")
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
					{
						super.onReceivedError(view, errorCode, description, failingUrl);
						FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR_ + description + ERROR_CODE + errorCode);
						
						// No network
						if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(FeedbackActivity.this))
						{
							displayFeedbackAlert(R.string.alert_debug_no_network_text, 
									CodeConstants.getInstance().baseCode, failingUrl, false);
						}
						// Network but can't connect
						else
						{
							displayFeedbackAlert(R.string.alert_debug_failed_connect_text, 
									" 01000", failingUrl, false);	
						}
					}
					
					// Newer error callback: only logs, with or without the error details; the
					// super call keeps the platform's default handling.
					public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) 
					{
						try
						{
							super.onReceivedError(view, req, rerr);
							
							if (rerr != null)
							{
								FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR_ + rerr.getDescription() +
										ERROR_CODE + rerr.getErrorCode());
							}
							else
							{
								FieldDiagnosticLog.debug(LOG_TAG, ON_RECEIVED_ERROR);
							}
						}
						catch (final Exception e)
						{
							crashlyticsUtil.logError(LOG_TAG, "Exception", e);
						}
					}
					
					// Sorts each finished page by title and URL into an error, the success page,
					// the form page or any other page, and adjusts buttons and dialog to match.
					public void onPageFinished(WebView v, String url) 
					{
						try
						{
							super.onPageFinished(v, url);
							final StringBuilder stringBuilder = new StringBuilder();
							final String title = v.getTitle();
							stringBuilder.append(ON_PAGE_FINISHED);
							stringBuilder.append(url);
							stringBuilder.append(TITLE);
							stringBuilder.append(title);
							FieldDiagnosticLog.debug(LOG_TAG, stringBuilder.toString());
							
							if (url != null && url.compareTo(ABOUT_BLANK) != 0 && 
									(title == null || title.isEmpty() || title.compareTo(url) == 0))
							{
								// invalid title, assume there is error
								stringBuilder.delete(0, stringBuilder.length());
								FieldDiagnosticLog.debug(LOG_TAG, stringBuilder.append(ON_PAGE_FINISHED).append(INVALID_TITLE).toString());
								displayFeedbackAlert(R.string.alert_debug_failed_connect_text, " 00001", 
										url, false);	
							}
							else
							{
								// Success is judged only by the page title being exactly
								// "Success".
								final boolean submitSuccesful = (title != null && title.compareTo(SUCCESS) == 0);
	
								if (url != null && submitSuccesful)
								{
									stringBuilder.delete(0, stringBuilder.length());
									final String log = stringBuilder.append(ON_PAGE_FINISHED).
											append(SUBMISSION_SUCCES_LOADED).toString();
									FieldDiagnosticLog.debug(LOG_TAG, log);
									// Don't worry about error delay
									awsErrorDelayRunnable.pageLoaded = true;
									
									// Buttons and the Close label are changed only if a dialog was
									// actually dismissed; otherwise they keep the state the Send
									// click left.
									if (FeedbackActivity.getDialogUtil(FeedbackActivity.this).dismissDialog
											(FeedbackActivity.getProgressDialog(FeedbackActivity.this), log))
									{
										FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_DISMISS);
										FeedbackActivity.setProgressDialog(FeedbackActivity.this, null);
										FeedbackActivity.setButtonsVisible(FeedbackActivity.this, false);
										
										FeedbackActivity.getCloseButton(FeedbackActivity.this).setText(FeedbackActivity.getEulaUtil(FeedbackActivity.this).
											getEulaString(FeedbackActivity.this, 
													R.string.popup_close_button));	
									}
		
									// Cleared whether or not the dialog was dismissed, so later
									// form loads may dismiss progress again.
									FeedbackActivity.setSubmitFormInProgress(FeedbackActivity.this, false);
								}
								else if (url != null && url.startsWith(feedbackLinks) && !submitSuccesful)
								{
									stringBuilder.delete(0, stringBuilder.length());
									final String log = stringBuilder.append(ON_PAGE_FINISHED).append(FORM_LOADED).toString();
									FieldDiagnosticLog.debug(LOG_TAG, log);
									awsErrorDelayRunnable.pageLoaded = true;
									FeedbackActivity.setFormWasLoadedBefore(FeedbackActivity.this, true);
	
									// While a submit is running, a finished form page leaves the
									// dialog and the hidden buttons alone; otherwise the dialog is
									// dismissed and Send/Cancel come back.
									if (!FeedbackActivity.isSubmitFormInProgress(FeedbackActivity.this) && 
											FeedbackActivity.getDialogUtil(FeedbackActivity.this).dismissDialog(
											FeedbackActivity.getProgressDialog(FeedbackActivity.this), log))
									{
										FieldDiagnosticLog.debug(LOG_TAG, PROGRESS_DIALOG_DISMISS);
										FeedbackActivity.setProgressDialog(FeedbackActivity.this, null);
										FeedbackActivity.setButtonsVisible(FeedbackActivity.this, true);
									}
								}
								else
								{
									stringBuilder.delete(0, stringBuilder.length());
									FieldDiagnosticLog.debug(LOG_TAG, stringBuilder.append(ON_PAGE_FINISHED).append(CANCEL_LOADED).toString());
	
									awsErrorDelayRunnable.pageLoaded = true;
									FeedbackActivity.setButtonsVisible(FeedbackActivity.this, false);
									FeedbackActivity.getCloseButton(FeedbackActivity.this).setText(FeedbackActivity.getEulaUtil
										(FeedbackActivity.this).getEulaString(FeedbackActivity.this, R.string.popup_cancel_button));
								}
							}
						}
						catch (final Exception e)
						{
							crashlyticsUtil.logError(LOG_TAG, "Exception", e);
						}
					}
	
					public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) 
					{
						try
						{
							// Stays -1 when the callback gives no response object, and is passed
							// to watchForError either way.
							int errorCode = -1;
							
							if (resp == null)
							{
								FieldDiagnosticLog.error(LOG_TAG, ON_RECEIVED_HTTP_ERROR, new Exception());
							}
							else
							{
								errorCode = resp.getStatusCode();
								FieldDiagnosticLog.error(LOG_TAG, "onReceivedHttpError: " + errorCode + 
										" reason: " + resp.getReasonPhrase(), new Exception());
							}
							
							super.onReceivedHttpError(v, req, resp);
							FeedbackActivity.this.watchForError(errorCode);
						}
						catch (final Exception e)
						{
							crashlyticsUtil.logError(LOG_TAG, "Exception", e);
						}
					}
	
					// Logs and keeps the platform's default handling, then shows an alert naming
					// the form URL instead of the failing one, with bypassCache set to true.
					public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) 
					{
						try
						{
							FieldDiagnosticLog.error(LOG_TAG, ON_RECEIVED_SSL_ERROR, new Exception());
							super.onReceivedSslError(v, handler, error);
							
							//No network
							if (!NetworkUtil.getInstance().isNetworkConnectingOrConnected(FeedbackActivity.this))
							{
								displayFeedbackAlert(R.string.alert_debug_no_network_text, 
										CodeConstants.getInstance().baseCode, feedbackFormRequestUrl, true);
							}
							//Network but can't connect
							else
							{
								displayFeedbackAlert(R.string.alert_debug_failed_connect_text, 
										" 03000", feedbackFormRequestUrl, true);
							}
						}
						catch (final Exception e)
						{
							crashlyticsUtil.logError(LOG_TAG, "Exception", e);
						}
					}
	
					// UrlLoadingUtil returns -1 when it does not handle the URL; any other value
					// means it has been handled, so true stops the WebView from loading it. After
					// an exception false is returned and the WebView loads the URL.
					public boolean shouldOverrideUrlLoading(WebView view, String url) 
					{
						final StringBuilder stringBuilder = new StringBuilder();
						boolean result = false;
	
						try
						{							
							final int backCommand = UrlLoadingUtil.getInstance().
								shouldOverrideUrlLoading(FeedbackActivity.this, view, LOG_TAG, url);
							
			
							if (backCommand != -1)
							{
								result = true;
							}
							else
							{
								result = super.shouldOverrideUrlLoading(view, url);
								FieldDiagnosticLog.debug(TAG, stringBuilder.delete(0, 
										stringBuilder.length()).
										append("shouldOverrideUrlLoading").
										append(" - result: ").
										append(result).toString());
							}
						}
						catch (final Exception e)
						{
							crashlyticsUtil.logError(LOG_TAG, "Exception", e);
							result = false;
						}
	
						return result;
					}
				});
			}
			
			load(webView);
		}
		catch (final Exception e)
		{
			FieldDiagnosticLog.warnWithCause(TAG, "Exception", e);
		}
	}

	/**
	 * String.valueOf lets a Locale or a null pass through; a Locale is encoded by its toString
	 * form, e.g. en_US.
	 */
	private String encodeParam(final Object value) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(String.valueOf(value), UTF_8);
	}

	/**
	 * Progress is shown first, then the blank page clears the previous content before the form is
	 * requested with POST; the blank page's onPageFinished is excluded from the invalid-title
	 * check.
	 */
	private void load(final WebView webView)
	{
		displayProgressDialog();
		//load blank page before loading underlying page
		webView.loadUrl(ABOUT_BLANK);
		webView.postUrl(feedbackFormRequestUrl, paramAsBytes);
	}
	
	/**
	 * Posts the JSON, indented by 4 spaces and encoded as UTF-8, to the locale-specific feedback
	 * link and logs the response code; every exception is logged and the stream is closed in
	 * finally.
	 */
	private void postData(final JSONObject jsonObject)
	{
		FieldDiagnosticLog.debug(TAG, POST_DATA);
		OutputStream outputStream = null;
		
		try
		{
			final String feedbackLinks =
				LinkUtils.getInstance().
				selectLinkWithOption
					(this, "feedback_links",
						eulaUtil.getEulaLocale(this, false), true);
			FieldDiagnosticLog.debug(TAG, "feedback_links" + EQUAL + feedbackLinks);
			final HttpURLConnection connection = (HttpURLConnection)new URL(feedbackLinks).
				openConnection();

			if (connection != null)
			{
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				outputStream = connection.getOutputStream();
				outputStream.write(jsonObject.toString(4).
					getBytes(UTF_8));
				outputStream.flush();
				FieldDiagnosticLog.debug(TAG, RESPONSE_CODE + connection.getResponseCode());
			}
		}
		catch (final IOException e)
		{
			crashlyticsUtil.logError(TAG, "Exception", e);
		}
		catch (final Exception e)
		{
			crashlyticsUtil.logError(TAG, "Exception", e);
		}
		finally
		{
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (final Exception e)
			{
				crashlyticsUtil.logError(TAG, "Exception", e);
			}
		}
	}

	/**
	 * true shows Send and Cancel and hides Close; false does the reverse, so exactly one of the
	 * two sets is visible.
	 */
	private void switchButtons(boolean isToggled)
	{
		if (isToggled)
		{
			mCloseButton.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.VISIBLE);
			mSendButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mCancelButton.setVisibility(View.GONE);
			mSendButton.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows at most one alert at a time, whose message is the localized text with the error code
	 * suffix appended; OK dismisses it and ends the activity, and url is used only in the click
	 * log.
	 */
	public void displayFeedbackAlert(final int resourceId, final String errorCodePrefix, 
			final String url, final boolean bypassCache)
	{
		if (mAlertDialog != null && mAlertDialog.isShowing())
		{
			FieldDiagnosticLog.debug(TAG, ALREADY_SHOWING_DIALOG);
		}
		else
		{
			final ContextThemeWrapper themedContext =
				new ContextThemeWrapper(this, R.style.EulaDialogTheme);
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(themedContext);
			final DialogInterface.OnClickListener onClickListener = 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						FieldDiagnosticLog.debug(TAG, androidConstants.ON_CLICK + " " + url);  
				    	dialog.dismiss();
				    	FeedbackActivity.this.onBackPressed();
					}
			    };
			dialogBuilder.setPositiveButton(eulaUtil.
				getEulaString(this, R.string.alert_debug_ok_text), onClickListener);
			dialogBuilder.setMessage(eulaUtil.
				getEulaString(this, resourceId) + errorCodePrefix);
			mAlertDialog = dialogBuilder.create();
			dialogUtil.showDialogSafely(this, mAlertDialog);
		}
	}

	
	/**
	 * Returns the extra text attached to the intent.
	 *
	 * @return a "no extra text" message if the eula hasn't been accepted or the meter state
	 * is MeterState.ODM_METER_STATE_UNREGISTER; extra text associated with intent otherwise
	 */
	public String getExtraText(final Bundle intent)
	{
		final MeterState meterState =
			MeterState.fromCode(ParamStore.getInstance().getInt
				(this, AppConfig.getInstance().METER_STATE));
		final boolean eulaShown = EulaUtil.getInstance().shouldShowEula(this);
		// Uses the same test as getHardwareId, so extra text and hardware id are withheld
		// together.
		final String extraText = (meterState == MeterState.ODM_METER_STATE_UNREGISTER || !eulaShown) ?
			NO_EXTRA_TEXT : intent.getString(Intent.EXTRA_TEXT);
			
		return extraText;
	}
	
	/**
	 * Returns the hardware Id associated with the provided Bundle. If the user hasn't accepted
	 * the Eula or if the meter state is MeterState.ODM_METER_STATE_UNREGISTER, this will be
	 * an empty string. Otherwise, it is the hardware id associated with the bundle.
	 */
	public String getHardwareId(final Bundle bundle)
	{
		final MeterState meterState =
				MeterState.fromCode(ParamStore.getInstance().getInt
					(this, AppConfig.getInstance().METER_STATE));
		final boolean eulaShown = EulaUtil.getInstance().shouldShowEula(this);		
		// Withheld as an empty string, which handleIntent then sends as an empty hardware_id
		// field.
		final String hardwareId = (meterState == MeterState.ODM_METER_STATE_UNREGISTER || !eulaShown) ?
				commonStrings.EMPTY_STRING : bundle.getString("hardware_id");		
		
		return hardwareId;
	}
	
	/**
	 * Does not call the superclass; the result is always RESULT_CANCELED, even after a successful
	 * submit.
	 */
	public void onBackPressed()
	{
		FieldDiagnosticLog.debug(TAG, androidConstants.ON_BACK_PRESSED);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	protected void onCreate(final Bundle bundle) 
	{
		FieldDiagnosticLog.debug(TAG, androidConstants.ON_CREATE);
		super.onCreate(bundle);
		// The layout must be set before the lookups below, and the buttons must exist before
		// handleIntent, since switchButtons uses them.
		setContentView(R.layout.feedback_activity);
		crashlyticsUtil.registerTokenListener(this);
		final TextView textView = (TextView)findViewById(R.id.title);
		textView.setText(eulaUtil.getEulaString(this, R.string.feedback_form_title));
		final String apiGateway = ParamStore.getInstance().getStringOrDefault(this,
				"x-odm-business-unit",
				MeterSdk.getBusinessUnit(this));
		// The comparison result is not used
		apiGateway.compareToIgnoreCase("NPM");
	
        mCloseButton = (Button) findViewById(R.id.btnClose);
        mCloseButton.setOnClickListener(backOnClickListener);
        mCancelButton = (Button)findViewById(R.id.btnCancel);
        mCancelButton.setOnClickListener(backOnClickListener);
        mSendButton = (Button)findViewById(R.id.btnSend);
        mSendButton.setOnClickListener(submitOnClickListener);
        mCloseButton.setText(eulaUtil.
    		getEulaString(this, R.string.popup_close_button));
        mCancelButton.setText(eulaUtil.
    		getEulaString(this, R.string.popup_cancel_button));
        mSendButton.setText(eulaUtil.
    		getEulaString(this, R.string.popup_send_button));
        // Called last because it needs the WebView and all three buttons from the layout.
        handleIntent(getIntent());
	}
	
	protected void onDestroy() 
	{
		super.onDestroy();
		FieldDiagnosticLog.debug(TAG, androidConstants.ON_DESTROY);
		// Tells the application the activity has gone to the background; onStop does the same.
		NielsenMobileApp.getInstance5().notifyBackground(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		FieldDiagnosticLog.debug(TAG, "onNewIntent(): intent =" + intent);
		// setIntent makes getIntent return the newest intent; handleIntent then rebuilds the form
		// only if the WebView is not already on the form link.
		setIntent(intent);
		handleIntent(intent);
	}

	protected void onPause() 
	{
		super.onPause();
		FieldDiagnosticLog.debug(TAG, androidConstants.ON_PAUSE);
	}

	protected void onResume() 
	{
		super.onResume();
		FieldDiagnosticLog.debug(TAG, androidConstants.ON_RESUME);
	}

	protected void onStop() 
	{
		FieldDiagnosticLog.debug(TAG, androidConstants.ON_STOP);
		super.onStop();
		NielsenMobileApp.getInstance5().notifyBackground(this);
	}
	
	/**
	 * Starts a delayed-error thread only while the runnable reports neither a loaded page nor a
	 * start; certName is set before the thread starts so the runnable sees the form URL and status
	 * code.
	 */
	public void watchForError(final int errorCode)
	{
		if (awsErrorDelayRunnable.pageLoaded || awsErrorDelayRunnable.started)
		{
			FieldDiagnosticLog.warn(TAG, "watchForError");
		}
		else
		{
			awsErrorDelayRunnable.certName =
				new CertName
					(this, feedbackFormRequestUrl, errorCode);
			final Thread thread =
				NamedThreadFactory.getInstance().newThread
					(awsErrorDelayRunnable, AWS_ERROR_DELAY_RUNNABLE);
			thread.start();
		}
	}
	
	/**
	 * These static accessors give the anonymous listeners and WebViewClient access to the
	 * activity's private fields and methods.
	 */
	static ProgressDialog getProgressDialog(FeedbackActivity feedbackActivity) {
		return feedbackActivity.progressDialog;
	}
	
	static boolean isSubmitFormInProgress(FeedbackActivity feedbackActivity) {
		return feedbackActivity.submitFormInProgress;
	}
	
	static AndroidConstants getAndroidConstants(FeedbackActivity feedbackActivity) {
		return feedbackActivity.androidConstants;
	}
	
	static AwsErrorDelayRunnable getAwsErrorDelayRunnable(FeedbackActivity feedbackActivity) {
		return feedbackActivity.awsErrorDelayRunnable;
	}
	
	static CrashlyticsUtil getCrashlyticsUtil(FeedbackActivity feedbackActivity) {
		return feedbackActivity.crashlyticsUtil;
	}
	
	static AppConfig2 getCommonStrings(FeedbackActivity feedbackActivity) {
		return feedbackActivity.commonStrings;
	}
	
	static DialogUtil getDialogUtil(FeedbackActivity feedbackActivity) {
		return feedbackActivity.dialogUtil;
	}
	
	static EulaUtil getEulaUtil(FeedbackActivity feedbackActivity) {
		return feedbackActivity.eulaUtil;
	}
	
	static String getFeedbackFormRequestUrl(FeedbackActivity feedbackActivity) {
		return feedbackActivity.feedbackFormRequestUrl;
	}
	
	static Button getCloseButton(FeedbackActivity feedbackActivity) {
		return feedbackActivity.mCloseButton;
	}
	
	static void setFormWasLoadedBefore(FeedbackActivity feedbackActivity, boolean formWasLoadedBefore) {
		feedbackActivity.formWasLoadedBefore = formWasLoadedBefore;
	}
	
	static void setProgressDialog(FeedbackActivity feedbackActivity, ProgressDialog progressDialog) {
		feedbackActivity.progressDialog = progressDialog;
	}
	
	static void setSubmitFormInProgress(FeedbackActivity feedbackActivity, boolean submitFormInProgress) {
		feedbackActivity.submitFormInProgress = submitFormInProgress;
	}
	
	static void showProgressDialog(FeedbackActivity feedbackActivity) {
		feedbackActivity.displayProgressDialog();
	}
	
	/**
	 * Passes isToggled through to switchButtons: true shows Send and Cancel, false shows only
	 * Close.
	 */
	static void setButtonsVisible(FeedbackActivity feedbackActivity, boolean isToggled)
	{
		feedbackActivity.switchButtons(isToggled);
	}
}
