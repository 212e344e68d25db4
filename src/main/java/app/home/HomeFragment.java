/*
 * Drives the home screen of the onboarding flow. The host activity pushes meter status, meter
 * state and VPN status into it, and refreshViews turns the latest combination into the title,
 * icon, description and action button. The host must implement VpnRequestListener, which onAttach
 * enforces, so VPN prompts can be handed back to it. Status and VPN callbacks only store their
 * value unless the UI is initialized, and onResume redraws from what was stored. The action button
 * can start a background log upload through LogSender, whose callbacks clear the shared syncing
 * flag and hide the progress bar on the UI thread.
 */
package app.home;

import com.torvetia.odm.metersdkapplication.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.core.EventLogVisitorFactory;
import app.core.ResponseBase;
import app.diagnostics.FieldDiagnosticLog;
import app.login.IntentActions;
import app.login.LoginCallback;
import app.login.MeterState;
import app.meter.MeterSdk;
import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.EventLogRequestListener;
import app.util2.FileUtility;
import vpn.service.NamedThreadFactory;
import app.util2.NetworkUtil;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;

import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.TestMeterSdkActivity;
import com.torvetia.odm.utilities.BuildTypeUtil;
import com.torvetia.odm.utilities.CustomTypefaceSpan;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.NavigationUtil;

import eula.EulaUtil;

import meter.MeterCollectorFactory;

import java.net.HttpURLConnection;
import java.util.Objects;

public class HomeFragment extends OnboardingScreenFragment {

	/**
	 * Implemented by the host activity; onAttach casts the activity to this type and throws if it
	 * does not implement it, so every VPN prompt is delegated to the host.
	 */
	public interface VpnRequestListener {

		void onVpnRequested();
	}

	private TextView lastSyncView;
	private TextView titleView;
	private TextView descriptionView;
	private TextView statusView;
	private TextView subtitleView;
	private TextView rewardsView;
	private TextView tokensView;
	private Button actionButton;
	private ImageView iconView;
	private LinearLayout rewardsLayout;
	private LinearLayout surveyLayout;
	private ScrollView surveyScroll;
	private ConstraintLayout liteLayout;
	/**
	 * Set once in onAttach; updateVpnView calls it either directly or from the action button.
	 */
	private VpnRequestListener vpnListener;
	private Activity hostActivity;
	private ProgressBar progressBar;
	private final String logTag = "NMS:HomeFragment";
	/**
	 * Starts as UNKNOWN, so a refreshViews before any status callback only sets the title and
	 * returns early.
	 */
	private LoginCallback.MeterStatus meterStatus = LoginCallback.MeterStatus.UNKNOWN;
	/**
	 * Last state string received; onResume replays it into statusView when it is non-empty.
	 */
	private String meterState;
	/**
	 * Latest VPN flag from onVpnStatusChanged; read only by the switch in refreshViews.
	 */
	private boolean vpnOff;
	/**
	 * Replaced on every sendLogs call, so each upload gets a listener whose success flag starts
	 * false.
	 */
	private LogSender logSender;
	
	private final AndroidConstants logger = AndroidConstants.getInstance();
	private final ParamStore settings = ParamStore.getInstance();
	private final AppConfig appConfig = AppConfig.getInstance();
	private final EulaUtil stringHelper = EulaUtil.getInstance();
	private final PermissionsUtility featureFlags = PermissionsUtility.getInstance();
	private final DialogUtil permissionHelper = DialogUtil.getInstance();
	private final BuildTypeUtil utils = BuildTypeUtil.getInstance();
	private final IntentActions sessionHelper = IntentActions.getInstance();
	private final int maxRetries = 15;

	private final String statusLabel = "updateStatus - MeterUIInteractions.Status: ";
	private final String updateUiLabel = " updateUI: ";
	private final String meterStateLabel = "updateMeterEngineState - state: ";
	private final String vpnStatusLabel = "updateVpnStatus - vpnOff: ";
	private final String vpnListenerError = " must implement OnVpnRequestedListener";
	private final String viewsLabel = "updateViews - mMeterStatus: ";

	/**
	 * Set true in startLogSend and false in the LogSender callbacks; refreshViews reads it in the
	 * inactivity case to restore the progress bar after a redraw.
	 */
	private boolean syncing = false;

	/**
	 * Resolves the colour through requireActivity, so it throws if the fragment is not attached.
	 */
	private void setActionTextColor(int colorResId) {
		actionButton.setTextColor(ContextCompat.getColor(requireActivity(), colorResId));
	}

	/**
	 * Shown by startLogSend when there is no network; it cannot be cancelled, so it stays up until
	 * OK is pressed.
	 */
	private void showErrorDialog() {	
		new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				R.style.AlertDialogCustom)).setMessage(stringHelper.getEulaCharSequence( getActivity(), R.string.txt_error_dialog_message))
		.setPositiveButton(stringHelper.getEulaCharSequence( getActivity(), R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).setCancelable(false).create().show();
	}

	/**
	 * Builds "title value" with a single space between them, e.g. a title "Rewards" and a value
	 * "120" give "Rewards 120". The title is coloured dialog_title, and the value gets the
	 * reward_value colour plus the custom font; the font span is exclusive-inclusive, so text
	 * appended after the value would keep the font.
	 */
	private SpannableStringBuilder buildRewardText(String title, String value) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		SpannableString spannableTitle = new SpannableString(title);
		spannableTitle.setSpan(new ForegroundColorSpan( ContextCompat.getColor(requireActivity(), R.color.dialog_title)), 0, spannableTitle.length(), 0);
		ssb.append(spannableTitle);
		ssb.append(" ");
		SpannableString spannableValue = new SpannableString(value);
		spannableValue.setSpan(new ForegroundColorSpan( ContextCompat.getColor(requireActivity(), R.color.reward_value)), 0, spannableValue.length(), 0);
		spannableValue.setSpan(new CustomTypefaceSpan(ResourcesCompat.getFont(requireActivity(), R.font.ic_meter_fill)), 0, spannableValue.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		ssb.append(spannableValue);
		return ssb;
	}

	/**
	 * With actionEnabled true it draws the permission-needed layout, and the button calls the VPN
	 * listener on click. With false it skips the layout and calls the listener at once. Both paths
	 * refresh the last-sync text.
	 */
	private void updateVpnView(boolean actionEnabled) {
		if (actionEnabled) {
			setActionTextColor(R.color.dark_green);
			titleView.setText(stringHelper.getEulaString( hostActivity, R.string.show_me));
			iconView.setImageResource(R.drawable.ic_permission_needed);
			subtitleView.setVisibility(View.GONE);
			actionButton.setText(stringHelper.getEulaString( hostActivity, R.string.continue_loading));
			descriptionView.setText(stringHelper.getEulaString( hostActivity, R.string.notification_access_description));
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setBackgroundResource(R.drawable.button_blue);
			descriptionView.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(new View.OnClickListener() {
				private final String logTag = "NMS:VpnActionButton";

				@Override
				public void onClick(View v) {
					FieldDiagnosticLog.debug("NMS:VpnActionButton", "onClick ");
					vpnListener.onVpnRequested();
				}
			}
					);
		}
		else {
			vpnListener.onVpnRequested();
		}
		updateLastSync();
	}

	/**
	 * Kept in a field so the same instance is registered in onCreateView and unregistered in
	 * onDestroyView; SharedPreferences keeps listeners only weakly, so a lambda that is not stored
	 * could be collected.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = this::onPrefsChanged;

	/**
	 * Only the last_sync_time key triggers a redraw; other changes in the same preferences file
	 * are ignored.
	 */
	private void onPrefsChanged(SharedPreferences prefs, String key) {
		if ("last_sync_time".equals(key)) {
			updateLastSync();
		}
	}

	/**
	 * Listener for one log upload. The upload is started from a worker thread, so every view
	 * change is posted through runOnUiThread.
	 */
	private class LogSender extends EventLogRequestListener {
		/**
		 * Records whether any response in this upload returned HTTP 200; logNoFilesToSend uses it
		 * to choose between the success and the inactive outcome.
		 */
		private boolean successReceived = false;
		private final String successMessage = "Logs sent successfully!";
		private final String errorMessage = "Error sending logs: ";
		private final String expiredMessage = "Error sending logs, retries expired: ";
		private final String noFilesMessage2 = "No files to send at present, staying INACTIVE";

		public LogSender(Context context, String jobId, EventLogVisitorFactory eventLogVisitorFactory) {
			super(context, jobId, eventLogVisitorFactory);
		}

		@Override
		public void onRequestComplete(String filepath, int retriesExpired) {
			super.onRequestComplete(filepath, retriesExpired);
			FieldDiagnosticLog.debug(logTag, expiredMessage + filepath);
			syncing = false;
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						setProgressVisible(false);
					} catch (Exception e) {
						FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
					}
				}
			});
			if (utils.isDevOrTestBuild()) {
				showToastMessage(R.string.activation_failed);
			}
		}

		@Override
		public void onResponse(ResponseBase resp, int retriesSucceeded, int totalAttempts) {
			final int responseCode = resp.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				successReceived = true;
				FieldDiagnosticLog.debug(logTag, successMessage);
			} else {
				FieldDiagnosticLog.debug(logTag, errorMessage + responseCode);
			}
			super.onResponse(resp, retriesSucceeded, totalAttempts);
		}

		@Override
		public void logNoFilesToSend() {
			super.logNoFilesToSend();
			syncing = false;
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						setProgressVisible(false);
					} catch (Exception e) {
						FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
					}
				}
			});
			// For example, an upload whose single response was 200 takes this branch; an upload
			// that found no files at all leaves the flag false and takes the else branch.
			if (successReceived) {
				hostActivity.sendBroadcast(new Intent("com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER"));
				if (utils.isDevOrTestBuild()) {
					showToastMessage(R.string.activation_completed);
				}
			} else {
				FieldDiagnosticLog.debug(logTag, noFilesMessage2);
				if (utils.isDevOrTestBuild()) {
					showToastMessage(R.string.no_files_to_send);
				}
			}
		}
	}

	/**
	 * Runs on the worker thread started by startLogSend. Exceptions are logged here and do not
	 * reach the caller.
	 */
	private void sendLogs() {
		try {
			logSender = new LogSender(hostActivity, "com.torvetia.odm", new EventLogVisitorFactory());
			MeterCollectorFactory.getCollector(hostActivity).send(1, logSender, "com.torvetia.odm", false);
		} catch (Exception e) {
			FieldDiagnosticLog.errorWithCause(logTag, "Exception", e);
		}
	}

	private void onRewardsClicked(View v) {
		NavigationUtil.getInstance().startRewardsPolling(getContext());
	}

	/**
	 * The cast assumes the host is the activity class shown; any other host makes this click throw
	 * ClassCastException.
	 */
	private void onSurveyClicked(View v) {
		((NielsenMobileMeterActivity) requireActivity()).switchToFragment();
	}

	private void onActionClicked(View v) {
		sendFeedbackIntent();
	}

	private void onPermissionClicked(View v) {
		startLogSend();
	}

	/**
	 * Checks connectivity first and shows the error dialog when offline. Otherwise it starts
	 * sendLogs on a thread named with logTag, then sets syncing and shows the progress bar on the
	 * calling UI thread.
	 */
	private void startLogSend() {
		if (NetworkUtil.getInstance().isNetworkConnected(requireActivity())) {
			Runnable r = this::sendLogs;
			NamedThreadFactory.getInstance().newThread(r, logTag).start();

			syncing = true;
			setProgressVisible(true);
		} else {
			showErrorDialog();
		}
	}

	private void showReviewPrompt() {
		DialogUtil.getInstance().showEnjoyAppDialog(hostActivity);
	}

	/**
	 * Delegates feedback to whatever receiver handles this broadcast action; this fragment does
	 * not handle it itself.
	 */
	private void sendFeedbackIntent() {
		Intent feedbackIntent = new Intent();
		feedbackIntent.setAction("com.torvetia.intent.SHOW_FEEBACK");
		hostActivity.sendBroadcast(feedbackIntent);
	}

	/**
	 * Posts to the UI thread, so LogSender callbacks can call it from any thread.
	 */
	private void showToastMessage(final int messageId) {
		hostActivity.runOnUiThread(new Runnable() {

			public void run() {
				Toast.makeText(hostActivity, stringHelper.getEulaCharSequence( getActivity(), messageId), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Swaps the progress bar and the action button, so at most one of them is visible.
	 */
	private void setProgressVisible(boolean progressVisible) {
		if (progressVisible) {
			progressBar.setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.GONE);
		} else {
			actionButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * A missing or empty value leaves the previous text in place instead of clearing it.
	 */
	private void updateLastSync() {
		String lastSync = settings.getString(getActivity(), "last_sync_time");
		if (!TextUtils.isEmpty(lastSync)) {
			lastSyncView.setText(lastSync);
		}
	}
	/**
	 * A missing app_type defaults to "metered". Only the exact value "lite" shows the lite layout
	 * and hides the scroll area; every other value does the reverse.
	 */
	public void updateLayoutForAppType() {
		String appType = ParamStore.getInstance().getStringOrDefault(
				hostActivity, "app_type", "metered"
		);

		surveyScroll.setVisibility(Objects.equals(appType, "lite") ? View.GONE : View.VISIBLE);
		liteLayout.setVisibility(Objects.equals(appType, "lite") ? View.VISIBLE : View.GONE);
	}

	/** Called on state change of the meter engine. */
	public void onMeterStateChanged(final String state, final boolean isUiInitialized) {
		FieldDiagnosticLog.debug(logTag, meterStateLabel + state);

		this.meterState = state;

		if (isUiInitialized) {
			statusView.setText(state);
		}
	}

	/**
	 * Hidden unless enable_rewards_url is true. Missing counts default to "0", so for example no
	 * stored points shows the rewards title followed by " 0".
	 */
	public void updateRewardsView() {

		if (!settings.getBooleanOrDefault(getContext(), "enable_rewards_url", false)) {
			rewardsLayout.setVisibility(View.GONE);
			return;
		}

		String rewardPoints = settings.getStringOrDefault(getActivity(), "reward_points", "0");
		String tokencount = settings.getStringOrDefault(getActivity(), "token_points", "0");


		rewardsView.setText(buildRewardText(stringHelper.getEulaCharSequence(hostActivity,R.string.view_rewards_title).toString(), rewardPoints));
		tokensView.setText(buildRewardText(stringHelper.getEulaCharSequence(hostActivity,R.string.txt_tokens).toString(), tokencount));
		rewardsLayout.setVisibility(View.VISIBLE);
		rewardsLayout.setOnClickListener(this::onRewardsClicked);
	}

	/** Called on status change of the meter. */
	public void onMeterStatusChanged(final LoginCallback.MeterStatus status, final boolean isUiInitialized) {
		FieldDiagnosticLog.debug(logTag, statusLabel + status + updateUiLabel + isUiInitialized);

		meterStatus = status;
		if (isUiInitialized) {
			refreshViews();
		}
	}

	/**
	 * Hidden unless enable_survey is true; a click then switches the host to its survey fragment.
	 */
	public void updateSurvey() {
		if (!settings.getBooleanOrDefault(getContext(), "enable_survey", false)) {
			surveyLayout.setVisibility(View.GONE);
			return;
		}
		surveyLayout.setVisibility(View.VISIBLE);
		surveyLayout.setOnClickListener(this::onSurveyClicked);
	}

	/**
	 * Redraws the status card from meterStatus and vpnOff, then refreshes the last-sync text and
	 * may show the one-time review prompt.
	 */
	public void refreshViews() {
		FieldDiagnosticLog.debug(logTag, viewsLabel + meterStatus );

		// UNKNOWN returns before the layout switch, the last-sync refresh and the review check.
		if (meterStatus == LoginCallback.MeterStatus.UNKNOWN) {
			setActionTextColor(R.color.dark_green);
			titleView.setText(stringHelper.getEulaString( hostActivity, R.string.counting_slow));
			return;
		}
		FieldDiagnosticLog.debug(logTag, viewsLabel + vpnOff);
		updateLayoutForAppType();
		boolean actionEnabled = false;
		switch (meterStatus) {
			case ACTION_NEEDED_FROM_INACTIVITY:
				setActionTextColor(R.color.dark_green);
				titleView.setText(stringHelper.getEulaString( hostActivity, R.string.show_me));
				iconView.setImageResource(R.drawable.ic_permission_needed);
				subtitleView.setVisibility(View.GONE);
				actionButton.setText(stringHelper.getEulaString( hostActivity, R.string.text_continue));
				descriptionView.setText(stringHelper.getEulaString( hostActivity, R.string.description_text));
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setBackgroundResource(R.drawable.button_blue);
				descriptionView.setVisibility(View.VISIBLE);
				updateRewardsView();
				updateSurvey();
				actionButton.setOnClickListener(this::onPermissionClicked);
				// Restores the progress bar if an upload started earlier is still running, for
				// example after a redraw triggered by a VPN change.
				setProgressVisible(syncing);
				break;

			case INACTIVE:
				setActionTextColor(R.color.green);
				titleView.setText(stringHelper.getEulaString( hostActivity, R.string.show_me));
				iconView.setImageResource(R.drawable.ic_permission_allowed);
				subtitleView.setVisibility(View.GONE);
				actionButton.setText(stringHelper.getEulaString( hostActivity, R.string.please_review));
				descriptionView.setText(stringHelper.getEulaString( hostActivity, R.string.description_text2));
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setBackgroundResource(R.drawable.button_green);
				descriptionView.setVisibility(View.VISIBLE);
				actionButton.setOnClickListener(this::onActionClicked);
				updateRewardsView();
				updateSurvey();
				break;

			case ACTION_NEEDED_FROM_APP_USAGE_ACCESS:
			case ACTION_NEEDED_FROM_NOTIFICATION_ACCESS:
				// With the VPN off, both permission statuses show the VPN layout instead, and the
				// rewards and survey sections are not refreshed.
				if (vpnOff) {
					updateVpnView(true);
					break;
				}
				setActionTextColor(R.color.dark_green);
				titleView.setText(stringHelper.getEulaString( hostActivity, R.string.show_me));
				iconView.setImageResource(R.drawable.ic_permission_needed);
				subtitleView.setVisibility(View.GONE);
				actionButton.setText(stringHelper.getEulaString( hostActivity, R.string.continue_loading));
				descriptionView.setText(stringHelper.getEulaString( hostActivity, R.string.notification_access_description));
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				actionButton.setVisibility(View.VISIBLE);
				actionButton.setBackgroundResource(R.drawable.button_blue);
				descriptionView.setVisibility(View.VISIBLE);
				updateRewardsView();
				updateSurvey();

				actionButton.setOnClickListener(new View.OnClickListener() {
					private final String logTag = "NMS:PermissionsActionButton";

					@Override
					public void onClick(View v) {
						FieldDiagnosticLog.debug("NMS:PermissionsActionButton", "onClick ");

						// The first value comes from MeterSdk.isNotificationListenerEnabled and
						// the second from the featureFlags check on the named listener service,
						// despite the variable names.
						final boolean usageAccessEnabled = MeterSdk.isNotificationListenerEnabled(hostActivity);
						final boolean notificationAccessEnabled = featureFlags.isNotificationListenerEnabled(hostActivity, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");

						// Onboarding opens if any listed check fails. For example, usage access
						// granted, the first value true and the second false is enough to open it
						// even with Bluetooth and location fine.
						boolean launchPermissionOnboarding = !featureFlags.isAppUsagePermitted(hostActivity)
								|| (usageAccessEnabled && !notificationAccessEnabled)
								|| !featureFlags.isBluetoothEnabled(hostActivity)
								|| !featureFlags.isBluetoothPermitted(hostActivity)
								|| !featureFlags.hasLocationPermissions(hostActivity);
						if (launchPermissionOnboarding) {
							permissionHelper.openPermissionsActivity(hostActivity);
						}
					}
				}
				);
				break;

			case ACTIVE:
				// A missing vpn_type counts as "LegacyVPN". With the VPN flag on, the button is
				// offered unless is_vpn_permission_mandatory is true, in which case updateVpnView
				// calls the listener at once. With the flag off, nothing is redrawn for this
				// status.
				if (vpnOff && FileUtility.getStringPref(requireActivity(),"vpn_type", "LegacyVPN").equals("LegacyVPN") ) {
					if (featureFlags.getBooleanFlag( getActivity(), "feature_flag_vpn")) {
						actionEnabled = (!settings.getBooleanOrDefault(getActivity(), "is_vpn_permission_mandatory", false));
						updateVpnView(actionEnabled);
					}
					break;
				} else if (featureFlags.getBooleanFlag( getActivity(), "feature_flag_vpn") && FileUtility.getStringPref(requireContext(), "EXTERNAL_VPN_CONNECTED", "false").equals("true")) {
					updateVpnView(true);
					break;
				} else {
					// Normal active state: no action button, credit text and icon, plus rewards
					// and survey.
					setActionTextColor(R.color.dark_congress_blue);
					iconView.setImageResource(R.drawable.ic_h2o);
					subtitleView.setText(stringHelper.getEulaString( hostActivity, R.string.credit));
					subtitleView.setVisibility(View.VISIBLE);
					actionButton.setVisibility(View.GONE);
					descriptionView.setVisibility(View.GONE);
					updateRewardsView();
					updateSurvey();

					titleView.setText(stringHelper.getEulaString( hostActivity, R.string.credit_text ));
				}
				break;

			case ACTION_NEEDED_FROM_VPN_DISCONNECTED:
				// Even in the disconnected status, an external VPN marked connected gets the VPN
				// layout; otherwise the same credit view as ACTIVE is shown.
				if (FileUtility.getStringPref(requireContext(), "EXTERNAL_VPN_CONNECTED", "false").equals("true")) {
					updateVpnView(true);
					break;
				}
				setActionTextColor(R.color.dark_congress_blue);
				iconView.setImageResource(R.drawable.ic_h2o);
				subtitleView.setText(stringHelper.getEulaString( hostActivity, R.string.credit));
				subtitleView.setVisibility(View.VISIBLE);
				actionButton.setVisibility(View.GONE);
				descriptionView.setVisibility(View.GONE);
				updateRewardsView();
				updateSurvey();
				titleView.setText(stringHelper.getEulaString( hostActivity, R.string.credit_text ));
				break;

			// Any other status leaves the views as they were drawn last.
			default:
				break;
		}
		updateLastSync();

		// The prompt shows at most once per enable: the flag is cleared right after showing, so
		// later redraws skip it until something sets it again.
		boolean reviewRequestEnabled = settings.getBoolean(getContext(), "user_review_enabled");
		FieldDiagnosticLog.debug(logTag, "request_for_user_review value " + reviewRequestEnabled);

		if (reviewRequestEnabled) {
			FieldDiagnosticLog.debug(logTag, "Show Review and Rating view once");
			showReviewPrompt();
			settings.setBooleanValue(getContext(), "user_review_enabled", false);
			FieldDiagnosticLog.debug(logTag, "Updated the status of request_for_user_review as false");
		}
	}

	/** Called on connection status change of the VPN. */
	public void onVpnStatusChanged(final boolean vpnOff, final boolean isUiInitialized) {
		FieldDiagnosticLog.debug(logTag, vpnStatusLabel + vpnOff + updateUiLabel + isUiInitialized);

		this.vpnOff = vpnOff;
		if (isUiInitialized) {
			refreshViews();
		}
	}

	@Override
	public OnboardingScreen getScreenType() {
		return OnboardingScreen.HOME_SCREEN;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.hostActivity = activity;
		try {
			vpnListener = (VpnRequestListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + vpnListenerError);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FieldDiagnosticLog.debug(logTag, "onCreate");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Binds all views, sets localised labels and, in dev or test builds only, shows the SDK test
	 * button and the raw meter state. It ends by registering the preference listener, which
	 * onDestroyView removes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home_fragment, container, false);

		lastSyncView = v.findViewById(R.id.last_sync);
		titleView = v.findViewById(R.id.title);
		descriptionView = v.findViewById(R.id.description_text);

		statusView = v.findViewById(R.id.status);
		subtitleView = v.findViewById(R.id.subtitle);
		actionButton = v.findViewById(R.id.action_button);
		iconView = v.findViewById(R.id.icon);
		rewardsView = v.findViewById(R.id.rewards_count);
		tokensView = v.findViewById(R.id.tokens_count);
		rewardsLayout = v.findViewById(R.id.ll_rewards_layout);
		surveyLayout = v.findViewById(R.id.ll_survey_layout);
		surveyScroll = v.findViewById(R.id.home_scroll);
		liteLayout = v.findViewById(R.id.lite_constraint);

		progressBar = v.findViewById(R.id.progress_bar);
		// Tints the indeterminate progress drawable with the progress_bar colour.
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_bar), PorterDuff.Mode.SRC_IN);
		TextView activity_view = v.findViewById(R.id.text_recent_sync);
		activity_view.setText(stringHelper.getEulaString( hostActivity, R.string.recent_sync));

		settings.getStringOrDefault(hostActivity, "x-odm-business-unit", MeterSdk.getBusinessUnit(hostActivity)).compareToIgnoreCase("NPM");
		
		((TextView)v.findViewById( R.id.last_sync_label)).setText(stringHelper.getEulaCharSequence( hostActivity,R.string.last_sync_title));
		((TextView)v.findViewById( R.id.status_title)).setText(stringHelper.getEulaString( hostActivity,R.string.status_title));
		((TextView)v.findViewById( R.id.sdk_test_button)).setText(stringHelper.getEulaString( hostActivity,R.string.txt_observe_your_usage));
		// Default status text; in dev or test builds it is replaced just below by the stored
		// meter_state code mapped through MeterState.fromCode.
		statusView.setText(stringHelper.getEulaString( hostActivity,R.string.monitoring_title));
		rewardsView.setText(stringHelper.getEulaCharSequence(hostActivity,R.string.view_rewards_title));
		tokensView.setText(stringHelper.getEulaCharSequence(hostActivity,R.string.txt_tokens));
		
		if (utils.isDevOrTestBuild()) {
			View testSdkButton = ((View) v.findViewById(R.id.sdk_test_button));
			testSdkButton.setVisibility(View.VISIBLE);
			testSdkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(hostActivity, TestMeterSdkActivity.class);
					hostActivity.startActivity(intent);
				}
			});
			
			v.findViewById(R.id.status_title).setVisibility(View.VISIBLE);
			statusView.setVisibility(View.VISIBLE);

			int meter_state_int = settings.getInt(hostActivity, "meter_state");
			MeterState meterState = MeterState.fromCode(meter_state_int);
			statusView.setText(meterState.toString());
		}

		// Only changes to the "params" preferences file reach onPrefsChanged.
		requireActivity().getSharedPreferences("params", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(prefListener);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		requireActivity().getSharedPreferences("params", Context.MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onPause() {
		FieldDiagnosticLog.debug(logTag, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		FieldDiagnosticLog.debug(logTag, "onResume");
		super.onResume();
		refreshViews();	// Update the Status section view.
		if (!TextUtils.isEmpty(meterState)) {
			onMeterStateChanged(meterState, true);
		}
	}
}
