/*
 * Drives the launcher screen that first runs any pending app upgrade and then sends the user to
 * sign-in, the EULA screen or the main meter screen. onResume registers the activity receiver and
 * asks UpgradeUtil to handle an upgrade, passing in upgradeHandler; when no upgrade is started,
 * routeOnLaunch picks the next screen at once. The handler gets success, failure and retry
 * messages, and schedules retries with a growing delay counted in the retry_count preference. The
 * upgradeStateReceiver broadcast receiver and the handler both write the status line through
 * setUpgradeStateText, which stores the text so onResume can show it again. The meter foreground
 * service is started on create and after each upgrade outcome.
 */
package com.torvetia.odm;

import app.battery.DeviceInfoMeter;

import app.login.EmailError;
import app.login.IntentActions;
import app.login.LoginHelperFactory;
import app.login.MeterSdkWrapperConstants;

import eula.EulaUtil;

import app.events2.DeviceInfo;

import app.util2.ServerErrorMessages;

import app.mvp.RetroFitService;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.MeterSdkActivityReceiver;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.PostLoginHelperFactory;
import com.torvetia.odm.metersdkapplication.SignInActivity;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.BuildTypeUtil;
import com.torvetia.odm.utilities.ForegroundServiceConstants;
import com.torvetia.odm.utilities.UninstallActivityHelper;
import com.torvetia.odm.utilities.UpgradeUtil;
import com.torvetia.odm.utilities.AppActivityUtil;
import com.torvetia.odm.utilities.CloneDetectionUtil;
import com.torvetia.odm.utilities.EnrollmentUtil;

import app.nms.MeterRegistrationUtil;
import app.nms.MeterVersionUtil;
import app.nms.PanelistValidationUtil;

import app.util2.ParamStore;
import app.util2.AndroidConstants;
import app.util2.FileUtility;
import app.util2.CrashlyticsUtil;
import app.util2.PrefsHelper;
import app.util2.LocaleUtils;

import app.diagnostics.FieldDiagnosticLog;
import app.meter.MeterSdk;

import java.util.Objects;

public class NielsenMobileMeter extends Activity {
    private final MeterSdkWrapperConstants buildConfig;
    private final AndroidConstants traceLogger;
    private final CrashlyticsUtil errorLogger;
    private final IntentActions actionConstants;
    private final EnrollmentUtil windowHelper;
    private final IntentFilter intentFilter;
    private final MeterSdkActivityReceiver activityReceiver;
    private final RetroFitService countryResolver;
    private final UpgradeUtil upgradeManager;
    private final CloneDetectionUtil deviceChecker;
    private final ParamStore preferences;
    private final BuildTypeUtil environmentChecker;
    private final EulaUtil stringResolver;
    private final ForegroundServiceConstants extrasKeys;
    private final MeterVersionUtil appNavigator;
    private final PanelistValidationUtil loginState;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it gets upgrade-state broadcasts
     * for the whole life of the activity, not just while resumed.
     */
    final BroadcastReceiver upgradeStateReceiver;
    /**
     * Passed to UpgradeUtil in onResume and to handleRetry; it keeps the retry loop going by
     * posting delayed UPGRADE_RETRY messages to itself.
     */
    private final Handler upgradeHandler;
    private final String restartVpnAction;
    private final String upgradeFailedCodePrefix;
    private final String reasonLabel;
    private final String upgradeSuccessMessage;
    private final String retryingUpgradeMessage;
    private final String retryLimitExceededMessage;
    private final String unrecoverableErrorMessage;
    private final String userClickedNotificationEvent;
    private final String startServiceSkippedMessage;
    private final String showUpgradeMessageLog;
    private final String setUpgradeStateLog;
    private final String launchDefaultLog;
    private final String logTag;
    /**
     * Notification bodies logged to analytics are cut to this many characters.
     */
    private final int maxNotificationLength;
    private final boolean retryEnabled;
    private final ServerErrorMessages upgradeCodes;
    private final Runnable resetToast;
    private final Runnable upgradeSuccessToast;
    /**
     * Last upgrade status text, kept so showUpgradeMessage(true) can show it again after the view
     * was cleared; set first in onCreate to the starting message.
     */
    private String upgradeStateText;
    /**
     * Fixed delay used only for response code -705, which retries without counting toward the
     * retry limit.
     */
    private final long retryDelayMillis;

    /**
     * Every collaborator and message is set up here, before onCreate, so the activity receiver
     * gets this activity and the log tag even before a context is ready.
     */
    public NielsenMobileMeter() {
        this.logTag = "NMS:NielsenMobileMeter";
        this.errorLogger = CrashlyticsUtil.getInstance();
        this.traceLogger = AndroidConstants.getInstance();
        this.buildConfig = MeterSdkWrapperConstants.getInstance();
        this.actionConstants = IntentActions.getInstance();
        this.windowHelper = EnrollmentUtil.getInstance();
        this.activityReceiver = new MeterSdkActivityReceiver(this, logTag);
        this.intentFilter = this.activityReceiver.getIntentFilter();
        this.upgradeManager = UpgradeUtil.getInstance();
        this.upgradeCodes = ServerErrorMessages.getInstance();
        this.extrasKeys = ForegroundServiceConstants.getInstance();
        this.preferences = ParamStore.getInstance();
        this.appNavigator = MeterVersionUtil.getInstance();
        this.stringResolver = EulaUtil.getInstance();
        this.loginState = PanelistValidationUtil.getInstance();
        this.deviceChecker = CloneDetectionUtil.getInstance();
        this.environmentChecker = BuildTypeUtil.getInstance();
        this.countryResolver = new RetroFitService();
        this.retryDelayMillis = 10000L;
        this.upgradeFailedCodePrefix = "Upgrade failed, response_code: ";
        this.reasonLabel = ", reason: ";
        this.upgradeSuccessMessage = "Upgrade successful ! - Upgrade Retry History:";
        this.retryingUpgradeMessage = "Retrying upgrade... Retry count: ";
        this.retryLimitExceededMessage = "Upgrade retry limit exceeded! Upgrade failed. - Upgrade Retry History:";
        this.unrecoverableErrorMessage = "Upgrade failed due to unrecoverable error! - Upgrade Retry History:";
        this.startServiceSkippedMessage = "startServiceIfPossible - do not start service while upgrading";
        this.showUpgradeMessageLog = "showUpgradeMessage - show: ";
        this.setUpgradeStateLog = "setUpgradeState: ";
        this.launchDefaultLog = "launchSignInActivity - using default activity class";
        this.userClickedNotificationEvent = "UserClickedNotification";
        this.restartVpnAction = "handlerRestartVpn";
        this.retryEnabled = true;
        this.maxNotificationLength = 99;
        this.upgradeStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Failures, including a missing extras bundle, are caught and logged below, so
                    // a bad broadcast cannot crash the activity.
                    FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, "onReceive - intent: " + intent);
                    if (intent != null) {
                        String action = intent.getAction();
                        FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, "onReceive - action: " + action);
                        if ("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE".equals(action)) {
                            Bundle extras = intent.getExtras();
                            // The state extra is used as a string resource id and passed straight
                            // to setUpgradeStateText.
                            int state = extras.getInt("state");
                            FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, "onReceive - intent: " + state);
                            NielsenMobileMeter.this.setUpgradeStateText(state);
                        }
                    }
                } catch (Exception e) {
                    NielsenMobileMeter.this.errorLogger.logError(NielsenMobileMeter.this.logTag, "Exception", e);
                }

            }
        };
        this.upgradeHandler = new Handler() {
            // Collects the failure reasons, each followed by a comma, across retries so the final
            // log line shows the whole history; it is cleared on each abort path and on -705.
            private final StringBuilder retryHistory = new StringBuilder();

            @Override
            public void handleMessage(Message message) {
                try {
                    // The message's what code picks the branch; arg1 and obj carry the response
                    // code and reason only for failures.
                    EmailError upgradeEvent = EmailError.fromCode(message.what);
                    FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, "handleMessage: " + upgradeEvent);
                    boolean showToast = true;
                    switch (upgradeEvent) {
                        case UPGRADE_SUCCESS:
                            // Order matters on success: the upgrade state is reset and the version
                            // saved first, then the toast is shown, the service started, the next
                            // screen chosen and the VPN restarted, and last the IS_APP_UPGRADE
                            // flag is cleared.
                            FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, NielsenMobileMeter.this.upgradeSuccessMessage + this.retryHistory.toString());
                            NielsenMobileMeter.this.upgradeManager.resetUpgradeState(NielsenMobileMeter.this);
                            NielsenMobileMeter.this.appNavigator.saveVersion(NielsenMobileMeter.this, "com.torvetia.odm");
                            NielsenMobileMeter meter = NielsenMobileMeter.this;
                            // The toast is posted to the UI thread because this handler may not
                            // run there.
                            meter.runOnUiThread(NielsenMobileMeter.this.upgradeSuccessToast);
                            NielsenMobileMeter.this.startMeterService();
                            NielsenMobileMeter.this.routeOnLaunch();
                            NielsenMobileMeter.this.restartVpn();
                            FileUtility.putBooleanPref(NielsenMobileMeter.this, "IS_APP_UPGRADE", Boolean.FALSE);
                            break;
                        case UPGRADE_FAILED: {
                            int responseCode = message.arg1;
                            String reason = (String) message.obj;
                            FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, NielsenMobileMeter.this.upgradeFailedCodePrefix + responseCode + NielsenMobileMeter.this.reasonLabel + reason);
                            // The reason is appended before the code is checked, so even the
                            // failure that ends the upgrade shows up in the history that is
                            // logged.
                            StringBuilder history = this.retryHistory.append(reason);
                            history.append(",");

                            // Only these response codes lead to a retry; any other code ends the upgrade
                            if (responseCode != -705
                                    && responseCode != 417
                                    && responseCode != 500
                                    && responseCode != 502
                                    && responseCode != 503
                                    && responseCode != 504) {
                                FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, NielsenMobileMeter.this.unrecoverableErrorMessage + this.retryHistory.toString());
                                // Codes -905 and -906 still abort, but without the reset toast.
                                if (responseCode == -905 || responseCode == -906) {
                                    showToast = false;
                                }

                                // Aborting clears the panelist and EULA data, resets retry_count
                                // and routes to the next screen.
                                NielsenMobileMeter.this.abortUpgrade(showToast);
                                this.retryHistory.delete(0, this.retryHistory.length());
                            } else {
                                int retryCount = NielsenMobileMeter.this.preferences.getIntOrDefault(NielsenMobileMeter.this, "retry_count", 0);
                                // Code -705 starts the count over: history and retry_count are
                                // cleared, and a retry is posted after the fixed 10 second delay.
                                // The early return skips the service start below.
                                if (responseCode == -705) {
                                    this.retryHistory.delete(0, this.retryHistory.length());
                                    NielsenMobileMeter.this.preferences.setIntInRange(NielsenMobileMeter.this, "retry_count", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                                    NielsenMobileMeter.this.setUpgradeStateText(R.string.notification_pending_intent_content_message);
                                    this.sendMessageDelayed(Message.obtain(this, EmailError.UPGRADE_RETRY.getCode()), NielsenMobileMeter.this.retryDelayMillis);
                                    return;
                                }

                                int nextRetryCount = retryCount + 1;
                                NielsenMobileMeter.this.preferences.setIntInRange(NielsenMobileMeter.this, "retry_count", nextRetryCount, Integer.MIN_VALUE, Integer.MAX_VALUE);
                                NielsenMobileMeter.this.setUpgradeStateText(R.string.upgrade_retrying);
                                // The delay grows with each retry: retryInterval times (old count
                                // + 2). With the defaults, old count 0 gives retry 1 after 120000
                                // ms, and old count 11 gives retry 12 after 780000 ms. At old
                                // count 12 the next count is 13, which is over the default limit
                                // of 12, so the upgrade is aborted.
                                if (nextRetryCount <= NielsenMobileMeter.this.preferences.getIntOrDefault(NielsenMobileMeter.this, "upgrade_retry_max", 12)) {
                                    Message retryMessage = Message.obtain(this, EmailError.UPGRADE_RETRY.getCode());
                                    long retryInterval = NielsenMobileMeter.this.preferences.getLongOrDefault(NielsenMobileMeter.this, "upgrade_retry_interval", 60000L);
                                    this.sendMessageDelayed(retryMessage, retryInterval * (retryCount + 2));
                                    FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, NielsenMobileMeter.this.retryingUpgradeMessage + nextRetryCount);
                                } else {
                                    FieldDiagnosticLog.debug(NielsenMobileMeter.this.logTag, NielsenMobileMeter.this.retryLimitExceededMessage + this.retryHistory.toString());
                                    NielsenMobileMeter.this.abortUpgrade(true);
                                    this.retryHistory.delete(0, this.retryHistory.length());
                                }
                            }

                            // Reached after a retry is scheduled or after an abort, so the meter
                            // service runs while the next attempt waits.
                            NielsenMobileMeter.this.startMeterService();
                            break;
                        }
                        case UPGRADE_RETRY:
                            // UpgradeUtil gets this handler back so the next attempt can report
                            // its outcome to this same switch.
                            NielsenMobileMeter.this.upgradeManager.handleRetry(NielsenMobileMeter.this, this);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    NielsenMobileMeter.this.errorLogger.logError(NielsenMobileMeter.this.logTag, "Exception", e);
                }

            }
        };
        this.upgradeSuccessToast = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs through runOnUiThread from the success branch, because a Toast must be
                    // shown from the main thread.
                    String text = NielsenMobileMeter.this.stringResolver.getEulaString(NielsenMobileMeter.this, R.string.emm_upgrade_success_message);
                    Toast toast = Toast.makeText(NielsenMobileMeter.this, text, 0);
                    toast.show();
                } catch (Exception e) {
                    NielsenMobileMeter.this.errorLogger.logError(NielsenMobileMeter.this.logTag, "Exception", e);
                }

            }
        };
        this.resetToast = new Runnable() {
            @Override
            public void run() {
                try {
                    // Shown only by abortUpgrade, and only when its showToast argument is true.
                    String text = NielsenMobileMeter.this.stringResolver.getEulaString(NielsenMobileMeter.this, R.string.upgrade_toast_message);
                    Toast toast = Toast.makeText(NielsenMobileMeter.this, text, 0);
                    toast.show();
                } catch (Exception e) {
                    NielsenMobileMeter.this.errorLogger.logError(NielsenMobileMeter.this.logTag, "Exception", e);
                }

            }
        };
    }

    private String truncateMessage(String message) {
        // Example: a 150-character body keeps characters 0 to 98, which is 99 characters; a body
        // of 99 characters or fewer is returned unchanged.
        if (message.length() > this.maxNotificationLength) {
            return message.substring(0, this.maxNotificationLength);
        }

        return message;
    }

    private void abortUpgrade(boolean showToast) {
        // Used for unrecoverable codes and for going over the retry limit; the reset retry_count
        // makes the next upgrade start counting from zero.
        this.upgradeManager.clearPanelistIdAndEulaData(this);
        this.preferences.setIntInRange(this, "retry_count", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        if (showToast) {
            this.runOnUiThread(this.resetToast);
        }

        this.routeOnLaunch();
    }

    private void restartVpn() {
        FieldDiagnosticLog.debug(this.logTag, this.restartVpnAction);
        Context applicationContext = this.getApplicationContext();
        // The VPN is restarted only when a market was saved and LocaleUtils reports it as an Emm
        // country; an empty market skips the lookup.
        String market = PrefsHelper.getString2(applicationContext, "user_selected_market", "");
        if (!TextUtils.isEmpty(market) && LocaleUtils.getInstance().isEmmCountry(market)) {
            NielsenMobileApp.getInstance5().restartVpnOnUpgrade();
        }

    }

    /**
     * The upgrade status line is cleared first, and EnrollmentUtil handles the intent before any
     * screen is picked.
     */
    private void routeOnLaunch() {
        this.showUpgradeMessage(false);
        this.windowHelper.handleIntent(this);
        // An invalid panelist always goes to sign-in, even after a meter reset.
        if (this.loginState.isPanelistInvalid(this, this.logTag)) {
            this.launchSignInActivity();
        } else if (MeterRegistrationUtil.getInstance().isMeterReset(this)) {
            FieldDiagnosticLog.debug(this.logTag, "meter_was_reset");
            // After a reset, the stored reset_view_result picks the screen; it is "login" when
            // nothing is stored. A country-code fetch starts whichever screen follows.
            String resetViewResult = this.preferences.getStringOrDefault(this, "reset_view_result", "login");
            this.countryResolver.fetchCountryCode(this.getBaseContext(), this.preferences.getString(this, "get_country_ISO"));
            FieldDiagnosticLog.debug(this.logTag, "reset_view_result" + resetViewResult);
            if (resetViewResult.compareTo("login") == 0) {
                this.launchSignInActivity();
            } else if (resetViewResult.compareTo("main") == 0) {
                if (PostLoginHelperFactory.getInstance().getInstance(this.getApplicationContext()).isSkipEula()) {
                    this.launchSignInActivity();
                } else if (!this.stringResolver.isAccepted(this.getApplicationContext())) {
                    this.handOffToLink();
                } else {
                    this.launchMeterActivity();
                }
            }
        } else if (PostLoginHelperFactory.getInstance().getInstance(this.getApplicationContext()).isSkipEula()) {
            this.launchSignInActivity();
        } else if (!this.stringResolver.isAccepted(this.getApplicationContext())) {
            this.handOffToLink();
        } else {
            this.launchMeterActivity();
        }

    }

    private void handOffToLink() {
        // The activity is finished before the EULA screen is launched, and the intent's data URI,
        // or null, is passed on to it.
        this.finish();
        Uri data = null;
        if (this.getIntent() != null) {
            data = this.getIntent().getData();
        }

        AppActivityUtil activityUtil = AppActivityUtil.getInstance();
        activityUtil.launchEula(this, data, this.logTag);
    }

    private void launchMeterActivity() {
        Intent meterIntent = new Intent(this, NielsenMobileMeterActivity.class);
        // The clear flags make the meter screen the only one in the task; the target_screen extra,
        // when present, is copied so that screen can open a given view.
        meterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent currentIntent = this.getIntent();
        String targetScreen = currentIntent.getStringExtra("target_screen");
        if (targetScreen != null) {
            meterIntent.putExtra("target_screen", targetScreen);
        }

        this.startActivity(meterIntent);
        this.finish();
    }

    private void launchSignInActivity() {
        Class<?> signInActivityClass;
        // A registered helper supplies the sign-in class; when helperClasses is null the built-in
        // SignInActivity is used. Unlike the meter launch, this activity is not finished here.
        if (LoginHelperFactory.getInstance().helperClasses != null) {
            signInActivityClass = LoginHelperFactory.getInstance().getHelper().getSignInActivityClass();
        } else {
            FieldDiagnosticLog.debug(this.logTag, this.launchDefaultLog);
            signInActivityClass = SignInActivity.class;
        }

        Intent signInIntent = new Intent(this, signInActivityClass);
        signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (this.getIntent() != null) {
            signInIntent.setData(this.getIntent().getData());
        }

        this.startActivity(signInIntent);
    }

    private void setUpgradeStateText(int stringId) {
        // Needs the layout set in onCreate; the text is stored as well as shown so a later
        // showUpgradeMessage(true) shows the same status.
        TextView statusView = (TextView) this.findViewById(R.id.upgrade_status);
        String text = this.stringResolver.getEulaString(this, stringId);
        FieldDiagnosticLog.debug(this.logTag, this.setUpgradeStateLog + text);
        this.upgradeStateText = text;
        statusView.setText(text);
    }

    private void showUpgradeMessage(boolean show) {
        FieldDiagnosticLog.debug(this.logTag, this.showUpgradeMessageLog + show);
        TextView statusView = (TextView) this.findViewById(R.id.upgrade_status);
        if (show) {
            statusView.setText(this.upgradeStateText);
        } else {
            statusView.setText("");
        }

    }

    private void startMeterService() {
        try {
            // The service is looked up by its class name, so a second start request is skipped
            // while it is already running.
            if (!MeterSdk.isServiceRunning(this, "com.torvetia.odm.metersdkapplication.MainForegroundService")) {
                StringBuilder message = (new StringBuilder()).append("startService - name: ");
                FieldDiagnosticLog.debug(this.logTag, message.append("com.torvetia.odm.metersdkapplication.MainForegroundService").toString());
                AndroidConstants serviceStarter = AndroidConstants.getInstance();
                Intent serviceIntent = new Intent(this, MainForegroundService.class);
                serviceStarter.startService(this, serviceIntent);
            }
        } catch (Exception e) {
            this.errorLogger.logError(this.logTag, "Exception", e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3 is acted on; a result code of 0 closes this activity, and any other
        // result lets the usual onResume routing run.
        if (requestCode == 3) {
            FieldDiagnosticLog.debug(this.logTag, "onActivityResult(): App permissions setting closed, result=" + resultCode);
            if (resultCode == 0) {
                this.finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FieldDiagnosticLog.debug(this.logTag, "onCreate");
        // Token listener and analytics are set up before super.onCreate; the content view must be
        // set before any code calls findViewById on upgrade_status.
        this.errorLogger.registerTokenListener(this);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_nielsen_mobile_meter);
        // Clone detection runs only on dev or test builds; when a clone is found, the task is
        // removed and the process is ended.
        if (this.environmentChecker.isDevOrTestBuild()) {
            boolean cloneDetected = this.deviceChecker.detectClone(this);
            if (cloneDetected) {
                this.finishAndRemoveTask();
                System.exit(0);
            }
        }

        this.upgradeStateText = this.stringResolver.getEulaString(this, R.string.upgrade_starting_message);
        DeviceInfoMeter deviceInfoMeter = DeviceInfoMeter.getInstance();
        DeviceInfo deviceInfo = deviceInfoMeter.collectDeviceInfo(this, "com.torvetia.odm", true);
        Intent intent = this.getIntent();
        // A launch from a notification logs one analytics event with device identifiers, a
        // timestamp and the truncated notification body.
        boolean fromNotification = intent.getBooleanExtra("from_notification", false);
        if (fromNotification) {
            Bundle eventParams = new Bundle();
            eventParams.putString("PanelistID", deviceInfo.getSerialNumber());
            eventParams.putString("MobileId", deviceInfo.getRadioVersion());
            eventParams.putString("HardwareID", deviceInfo.getHardwareId());
            eventParams.putString("TimeStamp", FieldDiagnosticLog.fileTimestamp());
            intent = this.getIntent();
            String notificationBody = intent.getStringExtra("notification_body");
            // A notification tap without notification_body logs an empty message.
            notificationBody = Objects.toString(notificationBody, "");
            String message = this.truncateMessage(notificationBody);
            eventParams.putString("Message", message);
            analytics.logEvent("UserClickedNotification", eventParams);
        }

        IntentFilter upgradeFilter = new IntentFilter();
        upgradeFilter.addAction("com.torvetia.intent.ACTION_UPDATE_UPGRADE_STATE");
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(this.upgradeStateReceiver, upgradeFilter, 2);
        } else {
            this.registerReceiver(this.upgradeStateReceiver, upgradeFilter);
        }

        this.startMeterService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FieldDiagnosticLog.debug(this.logTag, "onDestroy");
        // Pairs with the registration in onCreate.
        this.unregisterReceiver(this.upgradeStateReceiver);
        NielsenMobileApp app = NielsenMobileApp.getInstance5();
        if (app != null) {
            app.notifyBackground(this);
        }

        // SigningIn is reset so a later launch does not start with a stale sign-in flag.
        this.preferences.setBooleanValue(this, "SigningIn", false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UninstallActivityHelper uninstallHelper = UninstallActivityHelper.getInstance();
        // An uninstall intent may finish the activity here. setIntent then stores the new intent
        // so later getIntent calls in the routing and launch methods read it rather than the first
        // one.
        uninstallHelper.finishIfUninstall(this, intent);
        FieldDiagnosticLog.debug(this.logTag, "onNewIntent(): intent =" + intent);
        this.setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FieldDiagnosticLog.debug(this.logTag, "onPause");
        // Pairs with the registration in onResume, so the activity receiver gets broadcasts only
        // while this screen is in the foreground.
        this.unregisterReceiver(this.activityReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FieldDiagnosticLog.debug(this.logTag, "onResume");
        // This flag is cleared on every resume.
        this.preferences.setBooleanValue(this, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", false);
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(this.activityReceiver, this.intentFilter, 2);
        } else {
            this.registerReceiver(this.activityReceiver, this.intentFilter);
        }

        // While an upgrade is running, only the stored status is shown and no routing happens; the
        // handler routes once the upgrade finishes.
        if (this.upgradeManager.isUpgradeInProgress()) {
            this.showUpgradeMessage(true);
            return;
        }

        this.showUpgradeMessage(false);
        // handleUpgrade returning false means no upgrade was started, so routing happens at once;
        // otherwise the handler's outcome messages do the routing.
        if (!this.upgradeManager.handleUpgrade(this, this.upgradeHandler)) {
            this.routeOnLaunch();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Background notice is sent on stop as well as on destroy, so the app is told the screen
        // left the foreground even when it is not destroyed.
        NielsenMobileApp app = NielsenMobileApp.getInstance5();
        if (app != null) {
            app.notifyBackground(this);
        }

        FieldDiagnosticLog.debug(this.logTag, "onStop");
    }

}
