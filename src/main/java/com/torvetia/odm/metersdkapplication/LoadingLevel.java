/*
 * Base class with empty onCreate, onStartCommand and onDestroy hooks for subclasses to override.
 * It holds the context and meter wrapper it is given, plus shared singleton helpers the subclasses
 * can use.
 */
package com.torvetia.odm.metersdkapplication;

import app.login.IntentActions;
import app.login.MeterSdkWrapper;
import app.meter.MeterStatus;
import app.util2.AndroidConstants;
import app.util2.CrashlyticsUtil;

import android.content.Context;
import android.content.Intent;

public class LoadingLevel {

	/// Shared Utilities
	protected final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
	protected final AndroidConstants androidConstants = AndroidConstants.getInstance();
	protected final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
	protected final MeterStatus meterStatus = MeterStatus.getInstance();
	protected final Context context;
	protected final MeterSdkWrapper meterSdkWrapper;

	/// Constructor
	public LoadingLevel(Context context, MeterSdkWrapper meterSdkWrapper) {
		this.context = context;
		this.meterSdkWrapper = meterSdkWrapper;
	}

	public void onCreate() {
	}
	
	public void onStartCommand(Intent intent) {
	}
	
	public void onDestroy() {
	}
}
