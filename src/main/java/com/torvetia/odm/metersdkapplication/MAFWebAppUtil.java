/*
 * Process-wide holder of the current web app state string and of the visitors that react to it.
 * setWebAppState starts a change only when the new state is a different reference from the current
 * one. The change is posted to ACTIVITY's UI thread, where updateWebAppState tears down the old
 * activity visitor, picks new visitors for the state and runs their startup hooks. It then asks
 * the application to show permissions or start its service if needed. ACTIVITY has to be set, and
 * has to implement WebAppActivityInterface, before a change is requested.
 */
package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.webkit.WebView;

import app.diagnostics.FieldDiagnosticLog;

import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.reactjs.PanelUrls;
import com.torvetia.odm.reactjs.WebViewClientVisitor;

public class MAFWebAppUtil {

	/**
	 * Singleton instance
	 */
	private static final MAFWebAppUtil instance = new MAFWebAppUtil();

	public static MAFWebAppUtil getInstance() {
		return MAFWebAppUtil.instance;
	}

	/**
	 * MAFWebAppUtil constants
	 */
	private final String TAG = "NMS:MAFWebAppUtil";
	private final String SET_WEB_APP_STATE = "setWebAppState: ";

	/**
	 * MAFWebAppUtil variables
	 */
	public String webAppState;
	public Activity ACTIVITY;
	// Helper stuff
	public WebAppActivityVisitor webAppActivityVisitor;
	public WebViewClientVisitor webViewClientVisitor;
	/**
	 * Default visitor used at construction and for a null state, so the teardown calls have an
	 * object to run on before any state is set.
	 */
	private final WebAppActivityVisitor NULL_WEB_APP_ACTIVITY_VISITOR = new WebAppActivityVisitor();

	public MAFWebAppUtil() {
		super();
		this.webAppActivityVisitor = NULL_WEB_APP_ACTIVITY_VISITOR;
	}

	private void updateWebAppState(WebView webView, String state) {
		this.webAppState = state;

		/// Tear down the previous state
		this.webAppActivityVisitor.onPause(ACTIVITY);
		this.webAppActivityVisitor.onStop(ACTIVITY);
		NielsenMobileApp.getInstance().onActivityIdle(ACTIVITY);
		this.webAppActivityVisitor.onDestroy(ACTIVITY);
		/// Set the state
		if (state != null) {
			this.webAppActivityVisitor = PanelUrls.getInstance()
					.getWebAppActivityVisitor(state);
			this.webViewClientVisitor = PanelUrls.getInstance()
					.getWebViewClientVisitor(state);
		} else {
			this.webAppActivityVisitor = NULL_WEB_APP_ACTIVITY_VISITOR;
			this.webViewClientVisitor = WebViewClientVisitor.getInstance();
		}

		/// Start everything at the beginning
		this.webViewClientVisitor.onCreate(webView);
		// The new visitor is created with no saved bundle, then started and resumed with the new
		// state string.
		this.webAppActivityVisitor.onCreate(ACTIVITY, null);
		this.webAppActivityVisitor.onStart(ACTIVITY);
		this.webAppActivityVisitor.onResume(ACTIVITY, this.webAppState);
		
		NielsenMobileApp.getInstance().launchPermissionsScreenIfNeeded(
				MAFWebAppUtil.getInstance().ACTIVITY);
		NielsenMobileApp.getInstance().launchServiceIfNeeded(
				MAFWebAppUtil.getInstance().ACTIVITY);
	}

	public String getWebAppState() {
		return this.webAppState;
	}

	/**
	 * Switches the visitors for the new state on the UI thread
	 * 
	 * @param state
	 */
	protected void onCreateWebAppState(String state, String locationUrl) {
		FieldDiagnosticLog.debug(TAG, SET_WEB_APP_STATE + state + ":"
				+ locationUrl);
		// With no activity, nothing is posted and webAppState keeps its old value.
		if (null != this.ACTIVITY) {
			WebView view = ((WebAppActivityInterface) this.ACTIVITY)
					.getWebView();

			/// The state is updated on the UI thread
			this.ACTIVITY.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						updateWebAppState(view, state);
					} catch (Exception e) {
						FieldDiagnosticLog.errorWithCause(TAG,
								"Exception", e);
					}
				}
			});
		} else {
			FieldDiagnosticLog.warn(TAG, "Exception");
		}
	}    	
    
    	public void setWebAppState(String state, String locationUrl) {
		if (webAppState != state) {
			onCreateWebAppState(state, locationUrl);
		} else {
			FieldDiagnosticLog.debug(TAG, SET_WEB_APP_STATE + state + ":"
					+ locationUrl + ":Repeated State Change");
			NielsenMobileApp.getInstance().launchPermissionsScreenIfNeeded(ACTIVITY);
			NielsenMobileApp.getInstance().launchServiceIfNeeded(ACTIVITY);
		}
    	}
}
