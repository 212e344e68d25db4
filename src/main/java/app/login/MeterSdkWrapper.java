/*
 * Connects the app's login and settings screens to the meter engine and translates in-app
 * broadcasts into handler messages. A broadcast receiver registered in onStart dispatches by
 * action to one of three places: the app handler, which runs login, init acknowledgement, EULA
 * decisions and network prompts; the file-ops handler; or the engine's own handler. Results are
 * written to preferences and reported to the UI through a LoginCallback. The access-token listener
 * is attached in onStart and detached in onDestroy, and each of its outcomes either retries login
 * with stored credentials or posts a synthetic init acknowledgement with code -500. The engine
 * handler only exists after initialize, so initialize has to run before onCreate, startMeter and
 * any engine-bound broadcast can do their work.
 */
package app.login;

import app.events2.MeterStateEvent;

import app.network.ConnectionTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import app.tellebex.TdcpSendPost;
import app.tellebex.MeterEngineHandler;
import app.tellebex.TdcsCommand;
import app.tellebex.CommandType;
import app.tellebex.FcmTokenReporter;
import app.tellebex.HttpErrorMapping;
import app.tellebex.DefaultConfig;
import app.tellebex.ServiceLocator;
import app.tellebex.JsonEventSink;
import app.tellebex.MessageType;
import app.gallano.TdcpCommandResponseVisitor;

import app.nms.PanelistValidationUtil;
import app.nms.PushNotificationsUtil;

import app.util2.ApiEndpointNames;
import app.util2.SdkState;
import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.NetworkUtil;
import vpn.service.NamedThreadFactory;
import app.util2.PermissionsUtility;
import app.util2.TimeUtils;
import app.util2.TokenRequestListener;
import app.util2.ClientIdentity;
import app.util2.TokenUtil;
import app.util2.FileUtility;
import app.util2.AndroidConstants;
import app.util2.Separators;
import app.util2.CrashlyticsUtil;
import app.util2.AppConfig2;
import app.util2.EulaKeys;

import app.meter.MeterSdk;
import app.meter.Controllable;
import app.meter.VpnAutoConnect;
import app.meter.VpnController;

import meter.MeterCollector;
import meter.MeterCollectorFactory;
import meter.JsonCallback;

import app.diagnostics.FieldDiagnosticLog;
import app.diagnostics.VisitorRegistry;

import app.links.LinkUtils;

import app.core.AccessTokenCallback;
import app.core.AccessTokenResponse;
import app.core.ResponseVisitor;

import app.firebase.FirebaseSendVisitor;

import notification2.PushNotification;

import devices.DeviceItem;

import eula.Eula;
import eula.EulaUtil;

import network.monitor.NetworkDetails;
import network.monitor.NetworkTracker;

import vpn.service.ContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MeterSdkWrapper {
    /**
     * Used as the log tag for the wrapper and as the prefix of the app handler's tag, which
     * becomes "NMS:MeterSdkWrapper:AppHandler".
     */
    private final String tag = "NMS:MeterSdkWrapper";

    private final Context context;
    private final String meterKey;
    /**
     * Stays null until initialize creates it. Some receiver branches and public methods check it
     * for null and log a warning; the others assume initialize has already run.
     */
    private MeterEngineHandler meterManager;
    final private boolean collectLocation = false;
    private final AndroidConstants debugLog = AndroidConstants.getInstance();
    private final TokenUtil connectivity = TokenUtil.getInstance();
    private final ConnectionTracker appStorage = ConnectionTracker.getInstance();
    private final IntentActions intentNames = IntentActions.getInstance();
    private final SdkState credentialsStore = SdkState.getInstance();
    /**
     * Passed through unchanged to setDefaultConfig in onStart when the stored panelist is found
     * invalid.
     */
    private final ServerEnvironment callbacks;
    private final MeterSdkWrapperConstants settings = MeterSdkWrapperConstants.getInstance();
    private final ApiEndpointNames heartbeat = ApiEndpointNames.getInstance();
    private final EulaUtil eulaManager = EulaUtil.getInstance();
    private final PanelistValidationUtil panelistValidator = PanelistValidationUtil.getInstance();

    final private HttpErrorMapping meterState = HttpErrorMapping.getInstance();

    private final AppConfig bundleKeys = AppConfig.getInstance();

    private final EulaKeys configKeys = EulaKeys.getInstance();
    private final ParamStore preferences = ParamStore.getInstance();
    private final DefaultConfig commandScheduler = DefaultConfig.getInstance();
    private final ClientIdentity logKeys = ClientIdentity.getInstance();

    private final AppConfig2 errorLogger = AppConfig2.getInstance();
    private final Separators commandFormatter = Separators.getInstance();

    final private PushNotificationsUtil eventSender = PushNotificationsUtil.getInstance();
    private final NetworkUtil networkStatus = NetworkUtil.getInstance();

    private final ContextHolder networkMonitor = ContextHolder.getInstance();

    /**
     * Switched to auto-connect when the reconnect-on-network-available broadcast arrives.
     */
    private final VpnAutoConnect reconnector = new VpnAutoConnect();
    private final String responseCodePrefix = "responseCode: ";
    private final String eulaAcceptedMessage = "EULA accepted by user";
    private final String eulaRefusedMessage = "EULA refused by user!";
    private final String eulaRefusedLetDeviceMessage = "EULA refused by user but with let device to be metered on declining 3rd party eula enabled";
    private final String emulateEulaUpdateMessage = "EMULATE_EULA_UPDATE RECEIVED!";

    private final String emulateDeutschEulaPrefix = "emulateDeutschEula=";

    private final String fcmTokenSentLog = "sendFcmTokenToServer, token: ";
    private final String fcmTokenAlreadySentLog = "sendFcmTokenToServer - already sent token: ";
    private final String emptyFcmMessage = "Empty FCM notification received!";
    private final String scheduleLaterPrefix = "Schedule PLV for later: ";
    /**
     * Built in the constructor from the UI and activity, and linked back to this wrapper in
     * onCreate. Every status change, error report and screen change in this class goes through it.
     */
    private final LoginCallback callback;
    private final CrashlyticsUtil meterLogger = CrashlyticsUtil.getInstance();
    /**
     * Created in the constructor with the meter key. Its delegate is set to accessTokenListener at
     * the end of onStart. It is cleared in onDestroy and again at the start of each listener
     * callback.
     */
    private final TokenRequestListener accessTokenManager;


    private boolean started = false;
    /**
     * A single receiver instance, so the register call in onStart and the unregister call in
     * onDestroy refer to the same object.
     */
    private final MeterSdkReceiver2 meterReceiver = new MeterSdkReceiver2();
    private final String launchingPrefix = "Launching \"";

    /**
     * Handles file and feedback operations posted by the FILE_OPS broadcast. The no-argument
     * Handler constructor binds to the looper of the thread that builds the wrapper, so that
     * thread must have one, normally the main thread.
     */
    private final Handler fileOpsHandler = new Handler() {
        private final String tag = "NMS:FileOpsHandler";

        @Override
        public void handleMessage(Message msg) {
            try {
                // msg.what is decoded into a KeyProvider value. An exception raised while decoding
                // or handling is caught below and logged, so it never reaches the looper.
                KeyProvider enumItem = KeyProvider.fromCode(msg.what);
                FieldDiagnosticLog.debug(tag, "handleMessage: " + enumItem.toString() + msg.toString());
                switch (enumItem) {
                    // Both e-mail cases only send the feedback broadcast; the 405 variant takes
                    // the same path.
                    case EMAIL_FDL:
                        showFeedback();
                        break;
                    case STORE_FDL:
                        // The last-send date is cleared before the log is stored, so the stored
                        // log is not tied to an earlier send.
                        FieldDiagnosticLog.clearLastSendDate(context);
                        FieldDiagnosticLog.storeLog(context, tag);
                        break;
                    case EMAIL_FDL_405:
                        showFeedback();
                        break;
                    // Exit asks the callback to shut the app down; nothing is cleaned up here
                    // first.
                    case EXIT_APP:
                        callback.shutdown();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            } catch (Exception e) {
                FieldDiagnosticLog.errorWithCause(tag, "Exception", e);
            }
        }
    };
    /**
     * Set once the receiver is registered in onStart. onDestroy reads it so it never calls
     * unregister for a receiver that was never registered.
     */
    private boolean receiverRegistered = false;
    private final String loginLogPrefix = "Login entered: ";

    private final String deviceLogPrefix = "Device selected: ";
    private final String eulaDownloadRetryMessage = "Unable to download Eula - retry";
    private final String tempPanelistInvalidMessage = "Temporary Panelist is not valid - retry";
    private final String tempPanelistValidMessage = "Temporary Panelist is valid valid";
    private final String panelistInvalidMessage = "Panelist is not valid - retry";
    private final String localeLanguageLog = "Locale Language: ";
    private final String countryLog = " Country: ";
    private final String vpnConnectLog = "VPN Connect pressed";
    private final String ackEulaFailureLog = "ACK EULA_STATUS_REPORT failure! Response code: ";
    private final String ackEulaSuccessLog = "ACK EULA_STATUS_REPORT success!";
    private final String skippingDefaultConfigLog = "Skipping default config...";
    /**
     * Main login state machine on the constructing thread's looper. Its messages come from the
     * receiver, from accessTokenListener, and from helper and EULA code that is handed appHandler
     * as the reply target. msg.what is an EmailError code.
     */
    private final Handler appHandler = new Handler() {
        private final String tag = new StringBuilder().append(MeterSdkWrapper.this.tag).append(":AppHandler").toString();
        private final String countryLocaleLog = "updateCountryLocaleCode - countryId: ";
        private final String deviceLabelLog = "handleMessage - ACK_INIT_MSG device label: ";
        private final String deviceLinkLog = "handleMessage - ACK_INIT_MSG device link: ";
        private final String oneDeviceLog = "Panelist id received one device: ";
        private final String multiDeviceLog = "Panelist id received more than one device: ";
        private final String deviceLinkKey = "deviceLink";

        private final String deviceLabelKey = "deviceLabel";
        private final String namesKey = "names";
        private final String space = " ";

        private final String equalsSeparator = " = ";

        // Picks the UI outcome after a single-device init. The string "null" counts as a missing
        // label. For example, label null with link "L" updates the UI with a null label and "L";
        // label null with link null marks the meter ACTIVE without forcing; any real label updates
        // both. Init is then marked done and the locale is recorded.
        private void handleInitAck(String deviceLabel, String deviceLink) {
            if (deviceLabel == null || deviceLabel.compareTo("null") == 0) {
                if (deviceLink != null) {
                    FieldDiagnosticLog.debug(tag, deviceLinkLog + deviceLink);
                    callback.updateDeviceLabelAndLink(deviceLabel, deviceLink);
                } else {
                    MeterState meterState = meterManager.getMeterState();
                    callback.applyMeterStatus(meterState, LoginCallback.MeterStatus.ACTIVE, false);
                }
            } else {
                FieldDiagnosticLog.debug(tag, deviceLabelLog + deviceLabel);
                callback.updateDeviceLabelAndLink(deviceLabel, deviceLink);
            }
            callback.notifyInitDone();

            // Saves the default locale as it was at init. The "locale" key receives the country
            // code, the same value stored under locale_country_at_init.
            Locale defaultCountry = Locale.getDefault();
            String language = defaultCountry.getLanguage();
            String country = defaultCountry.getCountry();
            preferences.setStringValue(context, "locale_language_at_init", language);
            preferences.setStringValue(context, "locale_country_at_init", country);
            preferences.setStringValue(context, "locale", defaultCountry.getCountry());
            FieldDiagnosticLog.debug(tag, localeLanguageLog + language + countryLog + country);
        }

        // Sets SigningIn to true and the login state to logged_in before the callback starts the
        // credential login, so both are already recorded while the login is running.
        private void completeLogin(ArrayList<DeviceItem> deviceList, String username, String password, String panelistId) {
            preferences.setBooleanValue(context, "SigningIn", true);
            preferences.setStringValue(context, "app_login_state", "logged_in");
            callback.setStatus("SigningIn");
            callback.startLoginWithCredentials(deviceList, username, password, panelistId);
        }

        // Stores what the server returned for a single registered device. The mobile id and label
        // are written even when null. The EULA version and links are written only when non-null,
        // so earlier values survive a response that lacks them.
        private void handleDeviceRegistered(String panelistId, String mobileId, String deviceLabel, String countryId, String version, ArrayList<Eula> links) {
            LoginHelperFactory.getInstance().getHelper().onAuthFailure(context, panelistId);
            preferences.setStringValue(context, "mobile_id", mobileId);
            preferences.setStringValue(context, "devicelabel", deviceLabel);
            updateCountryLocaleCode(countryId);
            if (version != null) {
                preferences.setStringValue(context, "eula.version", version);
            }

            if (links != null) {
                eulaManager.saveEulaLinks(context, links);
            }
        }

        // A null or empty country id is logged and skipped, which leaves any previously stored
        // country code in place.
        public void updateCountryLocaleCode(String countryId) {
            if (countryId == null || countryId.isEmpty()) {
                FieldDiagnosticLog.warn(tag, countryLocaleLog + countryId);
                return;
            }
            preferences.setStringValue(context, "x-odm-country-code", countryId);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                FieldDiagnosticLog.debug(tag, "handleMessage: " + msg.toString());
                // The helper is fetched once per message and shared by every case below.
                EmailError enumItem = EmailError.fromCode(msg.what);
                LoginHelperBase helper = LoginHelperFactory.getInstance().getHelper();
                FieldDiagnosticLog.debug(tag, "handleMessage: " + enumItem);
                switch (enumItem) {
                    // msg.obj holds the Eula chosen by the user. The receiver's TYPE branch
                    // attaches it for this code only.
                    case EULA_REFUSE: {
                        Eula eula = (Eula) msg.obj;
                        onEulaRefused(eula);
                        break;
                    }
                    case SHUT_DOWN: {
                        callback.shutdown();
                        break;
                    }
                    case EULA_ACCEPT_ONE: {
                        onEulaAcceptedOne();
                        break;
                    }
                    case EULA_ACCEPT: {
                        onEulaAccepted();
                        break;
                    }
                    case EULA_REFUSE_WITH_LET_DEVICE_ENABLED: {
                        onEulaRefusedWithLetDeviceEnabled();
                        break;
                    }
                    case ENROLL: {
                        callback.enroll();
                        break;
                    }
                    // These codes are accepted with no action so that they do not reach the
                    // default branch.
                    case LIMIT_RETRY_YES:
                    case UPDATE_STATUS_CHECK:
                    case TURN_USAGE_ON:
                    case CANCELED_PANELIST_ID_ENTRY: {
                        break;
                    }
                    case LIMIT_RETRY_NO: {
                        // Reports error -105 with GENERAL_FAILURE, the same report onStart makes
                        // when the default config step reports failure.
                        callback.reportError(-105, EmailError.GENERAL_FAILURE);
                        break;
                    }
                    case ENTERED_CREDENTIALS: {
                        // msg.obj is the three-element array built by the receiver: username,
                        // password and access token, in that order.
                        String[] strArr = (String[]) msg.obj;
                        helper.processCredentials(context, appHandler, callback, accessTokenManager, meterKey, strArr[0], strArr[1], strArr[2]);
                        FieldDiagnosticLog.debug(tag, loginLogPrefix + strArr[0]);
                        break;
                    }
                    case ENTERED_CREDENTIALS_MOBILE: {
                        // msg.obj is a four-element array: username, password, mobile id and
                        // panelist id, passed to loginDirect in that order.
                        String[] strArr = (String[]) msg.obj;
                        helper.loginDirect(context, appHandler, callback, strArr[0], strArr[1], strArr[2], strArr[3]);
                        FieldDiagnosticLog.debug(tag, deviceLogPrefix + strArr[0]);
                        break;
                    }
                    case GENERAL_FAILURE: {
                        MeterState state = meterManager.getMeterState();
                        callback.updateMeterStatus(state, LoginCallback.MeterStatus.INACTIVE, true);
                        break;
                    }
                    case ACK_INIT_MSG: {
                        // arg2 carries the response code and obj a Bundle. A real server reply or
                        // sendInitAck's -500 both land here. Only 200 is handled in place; any
                        // other code goes to performRequest below.
                        callback.onInitAck();

                        // Signing-in is cleared first so that every early return leaves it off.
                        // Only the completeLogin call at the end of the 200 path sets it again.
                        helper.clearSigningIn(context);
                        int responseCode = msg.arg2;
                        FieldDiagnosticLog.debug(tag, responseCodePrefix + responseCode);
                        if (responseCode == 200) {
                            callback.onInitSuccess();
                            Bundle bundle = (Bundle) msg.obj;
                            String panelistId = bundle.getString("panelistid");
                            helper.onAuthenticated(context, tag, panelistId);
                            ArrayList<String> mobileIdList = bundle.getStringArrayList("mobileid");
                            ArrayList<DeviceItem> deviceList = bundle.getParcelableArrayList("devices");
                            ArrayList<String> deviceLinks = bundle.getStringArrayList("devicelink");
                            String deviceLabel = bundle.getString("devicelabel");
                            String countryId = bundle.getString("countryid");
                            String eulaVersion = bundle.getString("version");
                            ArrayList<Eula> eulaList = bundle.getParcelableArrayList("eula_links");
                            boolean unableToDownloadEula = bundle.getBoolean("unable_to_download_eula", false);
                            boolean isLoginPending = callback.isLoginPending();

                            // While a login is still pending, only the country and mobile ids are
                            // passed on and nothing is stored here.
                            if (isLoginPending) {
                                helper.onListResponse(context, callback, countryId, mobileIdList);

                                return;
                            }

                            // A failed EULA download stops processing before any device data is
                            // stored, and the download is retried.
                            if (unableToDownloadEula) {
                                FieldDiagnosticLog.debug(tag, eulaDownloadRetryMessage);
                                callback.retryEulaDownload();

                                return;
                            }

                            String mobileId = null;
                            // Single-device path, taken when the device list is null or holds at
                            // most one entry. Example: devices [Phone], mobile ids ["m1"], bundle
                            // label null gives mobileId "m1" and label "Phone". With two mobile
                            // ids, mobileId stays null.
                            if (deviceList == null || deviceList.size() <= 1) {
                                if (mobileIdList != null && mobileIdList.size() == 1) {
                                    mobileId = mobileIdList.get(0);
                                }
                                String deviceLink = null;

                                String actualDeviceLabel = null;

                                if (deviceLinks != null && deviceLinks.size() == 1) {
                                    deviceLink = deviceLinks.get(0);
                                }
                                if (deviceList != null && deviceList.size() == 1) {
                                    actualDeviceLabel = deviceList.get(0).name;
                                }
                                // A label sent in the bundle wins; the device name fills in only
                                // when the bundle has none.
                                if (deviceLabel == null && actualDeviceLabel != null) {
                                    deviceLabel = actualDeviceLabel;
                                }

                                FieldDiagnosticLog.debug(tag, new StringBuilder().append(oneDeviceLog).append(panelistId).append(space).append("mobile_id").append(equalsSeparator).append(mobileId).append(space).append("deviceLabel").append(equalsSeparator).append(deviceLabel).append(space).append("deviceLink").append(equalsSeparator).append(deviceLinks).append(space).append("countryid").append(equalsSeparator).append(countryId).append(space).append("eula_version").append(equalsSeparator).append(eulaVersion).append(space).append("eula_links").append(equalsSeparator).append(eulaList).toString());

                                handleDeviceRegistered(panelistId, mobileId, deviceLabel, countryId, eulaVersion, eulaList);

                                // Validity is checked after the device data is stored. Both
                                // branches return, so the single-device path never reaches
                                // completeLogin.
                                if (panelistValidator.isPanelistInvalid(context, tag)) {
                                    FieldDiagnosticLog.debug(tag, panelistInvalidMessage);

                                    callback.invalidatePanelist();

                                    return;
                                } else {
                                    handleInitAck(deviceLabel, deviceLink);

                                    return;
                                }
                            } else {
                                // Multi-device path: only the country is stored and the panelist
                                // id is checked. Execution then falls through to completeLogin
                                // with the full device list.
                                FieldDiagnosticLog.debug(tag, new StringBuilder().append(multiDeviceLog).append(panelistId).append(space).append("mobile_id").append(equalsSeparator).append(mobileIdList).append(space).append(namesKey).append(equalsSeparator).append(deviceList).append(space).append(deviceLinkKey).append(equalsSeparator).append(deviceLinks).append(space).append("countryid").append(equalsSeparator).append(countryId).append(space).append("eula_version").append(equalsSeparator).append(eulaVersion).append(space).append("eula_links").append(equalsSeparator).append(eulaList).toString());

                                updateCountryLocaleCode(countryId);
                                if (panelistValidator.isInvalidPanelistId(tag, panelistId)) {
                                    FieldDiagnosticLog.debug(tag, tempPanelistInvalidMessage);
                                    callback.invalidatePanelist();
                                } else {
                                    FieldDiagnosticLog.debug(tag, tempPanelistValidMessage);
                                }
                            }

                            // Reads the same Bundle again to get the username and password passed
                            // to the credential login.
                            Bundle bundle2 = (Bundle) msg.obj;
                            completeLogin(deviceList, bundle2.getString("username"), bundle2.getString("password"), panelistId);


                            break;
                        }
                        // Non-200 codes, including -500 from sendInitAck, are handled by the
                        // helper with the same message.
                        helper.performRequest(context, appHandler, msg, callback, accessTokenManager, meterKey, responseCode);

                        break;
                    }
                    case CONNECT_VPN: {
                        FieldDiagnosticLog.debug(tag, vpnConnectLog);
                        // Only raises the VPN connect broadcast; whatever listens to it does the
                        // connecting.
                        context.sendBroadcast(new Intent("com.torvetia.intent.VPN_CONNECT"));
                        break;
                    }
                    case NO_DATA_CONNECTION: {
                        try {
                            helper.clearSigningIn(context);
                            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // When network details are found, the Wi-Fi settings screen opens if
                            // the network is unavailable and the general settings screen opens
                            // otherwise. If none are found, only a log entry is written.
                            NetworkDetails networkDetails = NetworkTracker.getInstance().lookupByType(cm, 0);
                            if (networkDetails != null) {
                                boolean isConnected = networkDetails.isAvailable();
                                Intent intent = new Intent();
                                intent.setAction(!isConnected ? Settings.ACTION_WIFI_SETTINGS : Settings.ACTION_SETTINGS);
                                // NEW_TASK is required because the activity is started from a
                                // context that need not be an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                meterLogger.log2("NetworkInfoWasNull");
                            }
                        } catch (Exception e2) {
                            meterLogger.logError(tag, "Exception", e2);
                        }
                        break;
                    }
                    case RESET_PASSWORD: {
                        LinkUtils linkManager = LinkUtils.getInstance();
                        // The forgot-password link is chosen for the current EULA locale. When no
                        // link is found, nothing is opened.
                        String resetPassword = linkManager.selectLink(context, "forgot_password_links", eulaManager.getEulaLocale(context, false));
                        FieldDiagnosticLog.debug(tag, launchingPrefix + resetPassword + "\"");
                        if (resetPassword != null) {
                            callback.openUri(context, Uri.parse(resetPassword));
                        }
                        break;
                    }
                    case INCORRECT_EMAIL_ADDRESS: {
                        // The incorrect-address, unverified and not-synched cases share this one
                        // error display.
                        callback.showEmailError();
                        break;
                    }
                    case EMAIL_NOT_VERIFIED: {
                        callback.showEmailError();
                        break;
                    }
                    case NOT_SYNCHED: {
                        callback.showEmailError();
                        break;
                    }
                    case ACK_EULA_STATUS_REPORT: {
                        // msg.obj is a Boolean: true logs the failure message with the code in
                        // arg2, false logs success. A missing obj fails on unboxing and is caught
                        // by the outer catch.
                        if ((Boolean) msg.obj) {
                            FieldDiagnosticLog.debug(tag, ackEulaFailureLog + msg.arg2);
                        } else {
                            FieldDiagnosticLog.debug(tag, ackEulaSuccessLog);
                        }
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                        break;
                }
            } catch (Exception e) {
                // Any exception from a case is logged here and the message is dropped.
                meterLogger.logError(tag, "Exception", e);
            }
        }
    };

    /**
     * All five callbacks act the same way: detach this listener, then retry login with stored
     * credentials if a token is available, or else post an init acknowledgement.
     */
    private final AccessTokenCallback accessTokenListener = new AccessTokenCallback() {
        private final String tag = "NMS:MeterSdkAccessTokenRequestListener";

        @Override
        public void onRequestComplete(String reason, int attempt) {
            FieldDiagnosticLog.debug(tag, "onRetriesExpired - count: ");
            accessTokenManager.resetDelegate();
            if (connectivity.isTokenAvailable(context)) {
                LoginHelperFactory.getInstance().getHelper().loginWithStoredCredentials(context, appHandler, callback, accessTokenManager, meterKey);
            } else {
                sendInitAck();
            }

        }

        @Override
        public void onBegin() {
            FieldDiagnosticLog.debug(tag, "onInvalidToken");
            accessTokenManager.resetDelegate();
            if (connectivity.isTokenAvailable(context)) {
                LoginHelperFactory.getInstance().getHelper().loginWithStoredCredentials(context, appHandler, callback, accessTokenManager, meterKey);
            } else {
                sendInitAck();
            }
        }

        @Override
        public void onEnd() {
            FieldDiagnosticLog.debug(tag, "onExpiredToken");
            accessTokenManager.resetDelegate();
            if (connectivity.isTokenAvailable(context)) {
                LoginHelperFactory.getInstance().getHelper().loginWithStoredCredentials(context, appHandler, callback, accessTokenManager, meterKey);
            } else {
                sendInitAck();
            }
        }

        @Override
        public void onFailure(Exception failure, int responseCode, int attempt) {
            FieldDiagnosticLog.errorWithCause(tag, "onTokenRequestError", failure);
            accessTokenManager.resetDelegate();
            if (connectivity.isTokenAvailable(context)) {
                LoginHelperFactory.getInstance().getHelper().loginWithStoredCredentials(context, appHandler, callback, accessTokenManager, meterKey);
            } else {
                sendInitAck();
            }
        }

        @Override
        public void onAccessToken(AccessTokenResponse response, int responseCode, int attempt) {
            FieldDiagnosticLog.debug(tag, "onRequestCompleted: ");
            accessTokenManager.resetDelegate();
            if (connectivity.isTokenAvailable(context)) {
                LoginHelperFactory.getInstance().getHelper().loginWithStoredCredentials(context, appHandler, callback, accessTokenManager, meterKey);
            } else {
                sendInitAck();
            }
        }

        // Builds the helper's bundle and posts ACK_INIT_MSG with last_sync_time as arg1 and -500
        // as arg2, which sends appHandler down its non-200 path.
        private void sendInitAck() {
            Bundle bundle = LoginHelperFactory.getInstance().getHelper().toBundle();
            int lastSyncTime = bundle.getInt("last_sync_time");
            appHandler.sendMessage(Message.obtain(appHandler, EmailError.ACK_INIT_MSG.getCode(), lastSyncTime, -500, bundle));
        }

    };
    /**
     * Rejects the EULA first, then reads eula.refused. Uploads and collection stop only if that
     * flag is set at this point. Error -300 with SHUT_DOWN is reported in both cases.
     */
    private void onEulaRefused(Eula eula) {
        FieldDiagnosticLog.debug(tag, eulaRefusedMessage);
        eulaManager.rejectEula(context, meterKey, appHandler, eula);
        if (preferences.getBoolean(context, "eula.refused")) {

            MeterSdk.stopLogUploads(context);
            MeterSdk.stopCollection(context, MeterStateEvent.StopReason.EULA);
        }
        callback.reportError(-300, EmailError.SHUT_DOWN);
    }


    /**
     * Accepts through acceptEulaWithGoogleStatus, then follows the same UI steps as
     * onEulaAccepted. The engine is told with a different message code, so it can tell this case
     * from a plain accept.
     */
    private void onEulaRefusedWithLetDeviceEnabled() {
        FieldDiagnosticLog.debug(tag, eulaRefusedLetDeviceMessage);
        eulaManager.acceptEulaWithGoogleStatus(context, meterKey, appHandler);
        callback.resetLoginState();
        MeterState meterState = meterManager.getMeterState();
        callback.updateMeterStatus(meterState, LoginCallback.MeterStatus.ACTIVE, true);
        Handler handler = meterManager.getHandler();
        handler.sendMessage(Message.obtain(handler, MessageType.EULA_REFUSE_WITH_LET_DEVICE_ENABLED.getCode()));
    }

    /**
     * Sends the feedback broadcast; whatever receives it shows the feedback.
     */
    private void showFeedback() {
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.SHOW_FEEBACK");
        context.sendBroadcast(intent);

    }

    /**
     * Records the acceptance, resets the login state and forces the status to ACTIVE before the
     * engine receives ACCEPT_EULA, so the UI updates before the engine reacts.
     */
    private void onEulaAccepted() {
        FieldDiagnosticLog.debug(tag, eulaAcceptedMessage);
        eulaManager.acceptEula(context, meterKey, appHandler);
        callback.resetLoginState();
        MeterState meterState = meterManager.getMeterState();
        callback.updateMeterStatus(meterState, LoginCallback.MeterStatus.ACTIVE, true);
        Handler handler = meterManager.getHandler();
        handler.sendMessage(Message.obtain(handler, MessageType.ACCEPT_EULA.getCode()));
    }

    /**
     * Only informs the engine; no UI or preference change is made here.
     */
    private void onEulaAcceptedOne() {
        Handler handler = meterManager.getHandler();
        handler.sendMessage(Message.obtain(handler, MessageType.ACCEPT_EULA_ONE.getCode()));
    }

    /**
     * Dispatches in-app broadcasts by action. Most branches post a message to appHandler,
     * fileOpsHandler or the engine's handler, so the work runs on their loopers. TDCP commands run
     * on a separate thread.
     */
    private final class MeterSdkReceiver2 extends BroadcastReceiver {

        private final String receiverTag = "NMS:MeterSdkWrapperReceiver";
        private final AndroidConstants logger = AndroidConstants.getInstance();
        private final String noActionMessage = "No such Action";

        public MeterSdkReceiver2() {
            FieldDiagnosticLog.debug(receiverTag, receiverTag);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                StringBuilder mmStrBuilder = new StringBuilder();
                FieldDiagnosticLog.debug(receiverTag, mmStrBuilder.append("onReceive - intent: ").append(intent).toString());
                // A null intent returns at once. A null context or action is logged and nothing
                // else happens.
                if (intent == null) {
                    return;
                }
                // A branch below is reached only when its action is also added to the filter built
                // in onStart.
                String action = intent.getAction();

                // getExtras returns null when the intent has no extras. A branch that then reads
                // the bundle throws, and the outer catch logs it.
                Bundle bundle = intent.getExtras();

                if (context == null || action == null) {
                    mmStrBuilder.delete(0, mmStrBuilder.length());
                    FieldDiagnosticLog.debug(receiverTag, mmStrBuilder.append("onReceive - intent: ").append(noActionMessage).toString());
                } else if (action.equals("com.torvetia.intent.ENTERED_CREDENTIALS")) {
                    String username = bundle.getString("last_enetered_username");
                    String password = bundle.getString("last_entered_password");
                    String accessToken = bundle.getString("jwt_token");
                    long waitingPeriod = bundle.getLong("waiting");
                    preferences.setStringValue(context, "app_login_state", "logged_in");
                    mmStrBuilder.delete(0, mmStrBuilder.length());
                    FieldDiagnosticLog.debug(receiverTag, mmStrBuilder.append("last_enetered_username").append(username).toString());
                    // A positive waiting value delays the credentials message by that many
                    // milliseconds; for example, 5000 delivers it five seconds later. Zero or a
                    // negative value posts it at once.
                    if (waitingPeriod > 0) {
                        FieldDiagnosticLog.debug(receiverTag, scheduleLaterPrefix + waitingPeriod);
                        appHandler.sendMessageDelayed(Message.obtain(appHandler, EmailError.ENTERED_CREDENTIALS.getCode(), new String[]{username, password, accessToken}), waitingPeriod);
                    } else {
                        appHandler.sendMessage(Message.obtain(appHandler, EmailError.ENTERED_CREDENTIALS.getCode(), new String[]{username, password, accessToken}));
                    }
                } else if (action.equals("com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE")) {
                    String[] strArr = new String[4];
                    strArr[0] = bundle.getString("last_enetered_username");
                    strArr[1] = bundle.getString("last_entered_password");
                    strArr[2] = bundle.getString("mobileid");
                    strArr[3] = bundle.getString("panelistid");
                    preferences.setStringValue(context, "app_login_state", "logged_in");
                    appHandler.sendMessage(Message.obtain(appHandler, EmailError.ENTERED_CREDENTIALS_MOBILE.getCode(), strArr));
                } else if (action.equals("com.torvetia.intent.TYPE")) {
                    // "type" is an EmailError code sent straight to appHandler. Only EULA_REFUSE
                    // also carries the selected Eula parcel.
                    int type = bundle.getInt("type");
                    if (type == EmailError.EULA_REFUSE.getCode()) {
                        Eula eula = bundle.getParcelable("selected.eula");
                        appHandler.sendMessage(Message.obtain(appHandler, type, eula));
                    } else {
                        appHandler.sendMessage(Message.obtain(appHandler, type));
                    }
                } else if (action.equals("com.torvetia.intent.FILE_OPS")) {
                    // "type" here is a KeyProvider code, decoded by fileOpsHandler.
                    int type = bundle.getInt("type");
                    fileOpsHandler.sendMessage(Message.obtain(fileOpsHandler, type));
                } else if (action.equals("com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING")) {
                    boolean forceStatusUpdate = bundle.getBoolean("force_status_update");
                    MeterState meterState = meterManager.getMeterState();
                    callback.checkAppSettings(meterState, forceStatusUpdate);
                } else if (action.equals("com.torvetia.intent.VPN_CONNECTION_STATE")) {
                    boolean status = bundle.getBoolean("status");
                    VpnController.VpnStatus vpnStatus = MeterSdk.getVpnConfig();
                    FieldDiagnosticLog.debug(receiverTag, "com.torvetia.intent.VPN_CONNECTION_STATE" + vpnStatus);
                    // Only the legacy VPN type is handled; the preference defaults to LegacyVPN
                    // when unset.
                    String vpnType = FileUtility.getStringPref(context.getApplicationContext(), "vpn_type", "LegacyVPN");

                    if (vpnType.equals("LegacyVPN")) {
                        // status true is handled as a disconnect and clears
                        // EXTERNAL_VPN_CONNECTED. status false with no EULA to show prompts
                        // enrollment. The remaining case is decided by the VPN status and the
                        // feature flag.
                        if (status) {
                            MeterState meterState = meterManager.getMeterState();
                            FileUtility.putStringPref(context, "EXTERNAL_VPN_CONNECTED", "false");
                            callback.handleVpnDisconnected(meterState);
                        } else if (!eulaManager.shouldShowEula(context)) {
                            callback.promptEnrollment();
                        } else {
                            // When user action and a restart are both required, the flag decides
                            // between connected and disconnected. Otherwise the result is always
                            // connected, and the flag only decides whether EXTERNAL_VPN_CONNECTED
                            // is set to true.
                            if (vpnStatus.isUserActionNeeded() && vpnStatus.isRestartRequired()) {
                                boolean autostart = PermissionsUtility.getInstance().getBooleanFlag(context, "feature_flag_vpn");
                                if (autostart) {
                                    FileUtility.putStringPref(context, "EXTERNAL_VPN_CONNECTED", "true");
                                    callback.handleVpnConnected();
                                } else {
                                    MeterState meterState = meterManager.getMeterState();
                                    callback.handleVpnDisconnected(meterState);
                                }

                            } else {
                                boolean autostart = PermissionsUtility.getInstance().getBooleanFlag(context, "feature_flag_vpn");
                                if (autostart) {
                                    FileUtility.putStringPref(context, "EXTERNAL_VPN_CONNECTED", "true");
                                }
                                callback.handleVpnConnected();
                            }
                        }
                    }
                } else if (action.equals("com.torvetia.intent.VPN_ACTIVE_CONNECT_ATTEMPT")) {
                    // check vpn type
                    String vpnType = FileUtility.getStringPref(context.getApplicationContext(), "vpn_type", "LegacyVPN");

                    if (vpnType.equals("LegacyVPN")) {
                        // The timer is started only for the legacy VPN type.
                        callback.startTimer(333334, 3000);
                    }
                } else if (action.equals("nielsen.metersdk.intent.ACTION_SHOW_MAIN")) {
                    MeterState meterState = meterManager.getMeterState();
                    // Opens the main screen through the callback.
                    callback.openMainScreen();
                } else if (action.equals("com.torvetia.intent.ACTION_WRAPPER_UPDATE_METER_STATE")) {
                    MeterState meterState = meterManager.getMeterState();
                    callback.updateMeterState(meterState);
                } else if (action.equals("com.torvetia.intent.ACTION_WRAPPER_CANCEL_NOTIFICATION")) {
                    MeterState meterState = meterManager.getMeterState();
                    callback.handleVpnDisconnected(meterState);
                } else if (action.equals("com.torvetia.intent.EULA_STATUS_UPDATE")) {
                    String eulaStatus = bundle.getString("eula_status_report");
                    // Every status is reported to the server. "not_shown" also notifies the
                    // callback.
                    eulaManager.reportEulaStatus(context, meterKey, appHandler, eulaStatus);
                    if ("not_shown".equals(eulaStatus)) {
                        callback.onEulaNotShown();
                    }
                } else if (action.equals("com.torvetia.intent.EMULATE_EULA_UPDATE")) {
                    FieldDiagnosticLog.debug(receiverTag, emulateEulaUpdateMessage);
                    boolean isDeEula = intent.getBooleanExtra("EMULATE_DE_EULA", false);
                    FieldDiagnosticLog.debug(receiverTag, emulateDeutschEulaPrefix + isDeEula);
                    // The EMULATE_DE_EULA extra is sent to the engine as arg1: 1 when true, 0 when
                    // false or absent.
                    int emulateDeutschEula = isDeEula ? 1 : 0;
                    Message message = Message.obtain(meterManager.getHandler(), MessageType.EMULATE_EULA_UPDATE.getCode());
                    message.arg1 = emulateDeutschEula;
                    meterManager.getHandler().sendMessage(message);
                } else if (action.equals("com.torvetia.intent.EULA_UPDATE_RECEIVED")) {
                    MeterState meterState = meterManager.getMeterState();
                    callback.handleEulaUpdate(context, meterState);
                } else if (action.equals("nielsen.metersdk.intent.DATA_ROAMING_ENABLED")) {
                    // The two roaming branches and NETWORK_HOME check meterManager for null and
                    // log a warning instead of posting.
                    if (meterManager != null) {
                        meterManager.getHandler().sendMessage(Message.obtain(meterManager.getHandler(), MessageType.DATA_ROAMING_ENABLED.getCode()));
                    } else {
                        FieldDiagnosticLog.warn(receiverTag, "null");
                    }
                } else if (action.equals("nielsen.metersdk.intent.DATA_ROAMING_DISABLED")) {
                    if (meterManager != null) {
                        meterManager.getHandler().sendMessage(Message.obtain(meterManager.getHandler(), MessageType.DATA_ROAMING_DISABLED.getCode()));
                    } else {
                        FieldDiagnosticLog.warn(receiverTag, "null");
                    }
                } else if (action.equals("nielsen.metersdk.intent.NETWORK_HOME")) {
                    if (meterManager != null) {
                        Message msg = Message.obtain(meterManager.getHandler(), MessageType.NETWORK_HOME.getCode());
                        boolean flag = intent.getBooleanExtra("test_ui", false);
                        // The test_ui extra is sent as arg1: 1 or 0.
                        msg.arg1 = flag ? 1 : 0;
                        meterManager.getHandler().sendMessage(msg);
                    } else {
                        FieldDiagnosticLog.warn(receiverTag, "null");
                    }
                } else if (action.equals("com.torvetia.intent.SET_FSM_STATE")) {
                    try {
                        // Bundle.getInt returns 0 when the key is missing. The inner catch keeps a
                        // failure from going past this branch.
                        Integer meterStateInt = bundle.getInt("meter_state");
                        if (meterManager != null) {
                            meterManager.applyMeterState(meterStateInt);
                        } else {
                            FieldDiagnosticLog.warn(receiverTag, "null");
                        }
                    } catch (Exception ex) {
                        FieldDiagnosticLog.errorWithCause(receiverTag, "Exception", ex);
                    }
                } else if (action.equals("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS")) {
                    // Asks the engine to check its command queue right away.
                    Message message = Message.obtain(meterManager.getHandler(), MessageType.FORCE_CHECK_CQ.getCode());
                    meterManager.getHandler().sendMessage(message);
                } else if (action.equals("com.torvetia.intent.ACTION_LOGOUT")) {
                    // The callback prepares for logout before the engine gets the LOGOUT message.
                    callback.prepareLogout();
                    Message message = Message.obtain(meterManager.getHandler(), MessageType.LOGOUT.getCode());
                    meterManager.getHandler().sendMessage(message);
                } else if (action.equals("com.torvetia.intent.WEB_VIEW")) {
                    String url = bundle.getString("url");
                    FieldDiagnosticLog.debug(receiverTag, mmStrBuilder.append("com.torvetia.intent.WEB_VIEW").append(":").append(" ").append(url).toString());
                    // The URL from the extras goes straight to the callback to be opened.
                    callback.openUri(context, Uri.parse(url));
                } else if (action.equals("com.torvetia.intent.TDCP_COMMAND")) {
                    final String command = bundle.getString("command");
                    final String data = bundle.getString("data");
                    mmStrBuilder.delete(0, mmStrBuilder.length());
                    mmStrBuilder.append("command").append(":").append(" ").append(command).append("data").append(" ").append(data);
                    FieldDiagnosticLog.debug(receiverTag, mmStrBuilder.toString());
                    // JSON parsing and command registration run on a new named thread, away from
                    // the receiver. A command with data is parsed and visited, and each resulting
                    // command is registered. A command alone becomes one command with id "0". Data
                    // alone goes to processData. When both are missing, nothing is done.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (command != null) {
                                    TdcsCommand cmd;
                                    if (data != null) {
                                        try {
                                            // Empty values are turned into empty strings before
                                            // parsing; for example {a:,b:1} becomes {a:'',b:1}.
                                            String newData = data.replace(":,", ":'',");
                                            JSONObject json = new JSONObject(newData);
                                            TdcpCommandResponseVisitor visitor = new TdcpCommandResponseVisitor(context);
                                            visitor.visitCommand(command, "0", json, mmStrBuilder);
                                            for (int i = 0, size = visitor.commands.size(); i < size; ++i) {
                                                cmd = (TdcsCommand) visitor.commands.get(i);
                                                meterManager.registerCallback(cmd);
                                            }
                                        } catch (Exception ex) {
                                            FieldDiagnosticLog.errorWithCause(receiverTag, "Exception", ex);
                                        }
                                    } else {
                                        cmd = new TdcsCommand(1);
                                        cmd.setCommand(command);
                                        cmd.setCommandId("0");
                                        meterManager.registerCallback(cmd);
                                    }
                                } else if (data != null) {
                                    ServiceLocator.getInstance().getMemoryStatus().processData(context, data);
                                }
                            } catch (Exception ex) {
                                FieldDiagnosticLog.errorWithCause(receiverTag, "Exception", ex);
                            }
                        }
                    };
                    Thread tdcpCommandThread = NamedThreadFactory.getInstance().newThread(runnable, receiverTag);
                    tdcpCommandThread.start();
                } else if (action.equals("heartbeat")) {
                    Handler handler = meterManager.getHandler();
                    // The heartbeat is posted as a TDCP_COMMAND, with the heartbeat command code
                    // as arg1, 2 as arg2 and the "reason" extra as obj.
                    Message message = Message.obtain(handler, MessageType.TDCP_COMMAND.getCode(), CommandType.TDCP_CMD_HEARTBEAT.getCode(), 2, bundle.getString("reason"));
                    meterManager.getHandler().sendMessage(message);
                } else if (action.equals("com.torvetia.intent.ACTION_UPDATE_STATUS")) {
                    // The status is recomputed for this action; the returned value is not used
                    // here.
                    getMeterState("com.torvetia.intent.ACTION_UPDATE_STATUS");
                } else if (action.equals("com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER")) {
                    callback.resetInactivityChecker();
                } else if (action.equals("com.torvetia.intent.ACTION_RECONNECT_ON_NETWORK_AVAIABLE")) {
                    reconnector.enableAutoConnect(context);
                } else if (action.equals("com.torvetia.intent.PRIVATE_DNS_DETECTED")) {

                } else if (action.equals("com.torvetia.intent.ACTION_DISABLE_VPN_INTENT")) {
                    // The disable flag is stored first. The VPN audit state is then updated only
                    // if a controller exists.
                    preferences.setStringValueChecked(context, "disable_vpn", "true");
                    VpnController vpnController = MeterSdk.getVpn();
                    if (vpnController != null) {
                        vpnController.updateAuditState(null, false);
                    }
                }
            } catch (Exception ex) {
                FieldDiagnosticLog.errorWithCause(receiverTag, "Exception", ex);
            }
        }
    }

    public String getMeterKey() {
        return meterKey;
    }

    /**
     * Reads the engine's current state and lets the callback turn it into a status for the given
     * action.
     */
    public LoginCallback.MeterStatus getMeterState(String action) {
        MeterState meterState = meterManager.getMeterState();
        return callback.resolveMeterStatus(meterState, action);
    }

    /**
     * A non-empty title replaces the data text. With both empty, a warning is logged and nothing
     * is stored. Example: data "x" and title "Hi" store "Hi", with the current time in
     * milliseconds as the id.
     */
    public void onFcmNotification(String data, String title) {
        if (!TextUtils.isEmpty(title)) {
            data = title;
        } else if (TextUtils.isEmpty(data)) {
            FieldDiagnosticLog.warn(tag, emptyFcmMessage);
            return;
        }
        long timestamp = TimeUtils.getCurrentTimeMillis();
        PushNotification notification = new PushNotification(String.valueOf(timestamp), data, false);
        eventSender.addNotification(context, notification);
        callback.refreshNotifications();
    }

    /**
     * A push data message without a notification carries server commands.
     */
    public void onFcmDataMessage(String message) {
        // The raw string goes to the engine, so initialize must have run first.
        meterManager.sendPayload(message);
    }

    /**
     * The token is sent to the engine as a payload first, then used to update the config through
     * the locator's handler.
     */
    public void onFcmTokenRefreshed(String token) {
        ServiceLocator locator = ServiceLocator.getInstance();
        meterManager.sendPayload(token);
        locator.getHandler().updateOdmConfigFromData(context, meterKey, token, false, JsonEventSink.getInstance());
    }

    /**
     * The handlers are field initializers, so they bind to this thread's looper. The token manager
     * is created with its own response visitor for the same key.
     */
    public MeterSdkWrapper(Context appContext, String key, ServerEnvironment environment,
                           MeterUi ui, Controllable activity) {
        FieldDiagnosticLog.debug(tag, tag);
        context = appContext;
        meterKey = key;
        accessTokenManager = new TokenRequestListener(appContext, new ResponseVisitor(tag, appContext), key);
        callbacks = environment;
        callback = new LoginCallback(ui, activity);
    }

    /**
     * Links the callback to this wrapper. The state machine starts only if initialize has already
     * created the engine handler.
     */
    public void onCreate() {
        FieldDiagnosticLog.debug(tag, "onCreate");
        callback.attachWrapper(this);
        if (meterManager != null) {
            meterManager.initStateMachine(context);
        } else {
            FieldDiagnosticLog.warn(tag, "null");
        }
    }

    public void initialize(final JsonCallback eventSink, String businessUnit, String countryIsoCode) {
        // Creates the engine handler. The other methods and the receiver need it before they can
        // do their work.
        meterManager = new MeterEngineHandler(this.context, this);
        preferences.registerDefaultListeners(context, meterKey);
        // A country code of "BETA", in any case, forces the business unit to "BETA"; for example
        // "beta" stores "BETA". Any other code stores businessUnit. A null countryIsoCode throws
        // here.
        if (countryIsoCode.compareToIgnoreCase("BETA") == 0) {
            preferences.setStringValue(context, "x-odm-business-unit", "BETA");
        } else {
            preferences.setStringValue(context, "x-odm-business-unit", businessUnit);
        }
        FieldDiagnosticLog.debug(tag, "onCreate" + businessUnit);
        FieldDiagnosticLog.debug(tag, "x-odm-business-unit" + businessUnit);
        // Resets the periodic total to zero each time the meter is set up.
        preferences.setLongValue(context, "periodic_total_since_meter_on_create", 0L);

        MeterCollector instance = MeterCollectorFactory.getCollector(context);
        // Clearing first leaves eventSink as the only listener, even if initialize runs more than
        // once.
        instance.clearListeners();
        instance.addListener(eventSink);

        VisitorRegistry visitorRegistry = VisitorRegistry.getInstance();
        List visitors = visitorRegistry.getVisitors();
        // The shared visitor list is emptied and gets a single send visitor, so repeated calls do
        // not add duplicates.
        visitors.clear();
        visitors.add(new FirebaseSendVisitor());
    }

    /**
     * Clears signing-in and unregisters the receiver if it was registered. unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered, so that exception is
     * logged. Pending STARTUP messages are dropped, connection tracking stops, and the token
     * delegate and callback are detached.
     */
    public void onDestroy() {
        FieldDiagnosticLog.debug(tag, "onDestroy");
        LoginHelperBase helper = LoginHelperFactory.getInstance().getHelper();
        helper.clearSigningIn(context);
        try {
            if (receiverRegistered) {
                context.unregisterReceiver(meterReceiver);
            }
        } catch (IllegalArgumentException e) {
            meterLogger.logError(tag, "Exception", e);
        }
        if(meterManager != null) {
            meterManager.getHandler().removeMessages(MessageType.STARTUP.getCode());
        } else {
            FieldDiagnosticLog.warn(tag, "null");
        }
        appStorage.stopTracking(context);
        accessTokenManager.resetDelegate();
        callback.detach();
    }

    /**
     * Starts connection tracking, applies the default config when the stored panelist is invalid,
     * registers the receiver and attaches the token listener. Error -105 is reported only when
     * setDefaultConfig returns true.
     */
    public void onStart(Context context) {
        FieldDiagnosticLog.debug(tag, "onStart");
        appStorage.trackConnection(context, meterKey);
        if (panelistValidator.isPanelistInvalid(context, tag)) {
            if (commandScheduler.setDefaultConfig(context, meterKey, callbacks, true, tag)) {
                callback.reportError(-105, EmailError.GENERAL_FAILURE);
            }
        } else {
            FieldDiagnosticLog.debug(tag, skippingDefaultConfigLog);
        }

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.torvetia.intent.ENTERED_CREDENTIALS");
        intentFilter.addAction("com.torvetia.intent.TYPE");
        intentFilter.addAction("com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE");
        intentFilter.addAction("com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING");
        intentFilter.addAction("com.torvetia.intent.EULA_STATUS_UPDATE");
        intentFilter.addAction("com.torvetia.intent.EMULATE_EULA_UPDATE");
        intentFilter.addAction("com.torvetia.intent.EULA_UPDATE_RECEIVED");
        intentFilter.addAction("nielsen.metersdk.intent.ACTION_SHOW_MAIN");
        intentFilter.addAction("com.torvetia.intent.ACTION_WRAPPER_UPDATE_METER_STATE");
        intentFilter.addAction("com.torvetia.intent.ACTION_WRAPPER_CANCEL_NOTIFICATION");
        intentFilter.addAction("com.torvetia.intent.VPN_CONNECTION_STATE");
        intentFilter.addAction("com.torvetia.intent.VPN_ACTIVE_CONNECT_ATTEMPT");
        intentFilter.addAction("nielsen.metersdk.intent.DATA_ROAMING_DISABLED");
        intentFilter.addAction("nielsen.metersdk.intent.DATA_ROAMING_ENABLED");
        intentFilter.addAction("nielsen.metersdk.intent.NETWORK_HOME");
        intentFilter.addAction("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS");
        intentFilter.addAction("com.torvetia.intent.ACTION_LOGOUT");
        intentFilter.addAction("heartbeat");
        intentFilter.addAction("com.torvetia.intent.ACTION_RECONNECT_ON_NETWORK_AVAIABLE");
        intentFilter.addAction("com.torvetia.intent.SET_FSM_STATE");
        intentFilter.addAction("com.torvetia.intent.ACTION_FULLSCREEN_INTENT");
        intentFilter.addAction("com.torvetia.intent.FILE_OPS");
        intentFilter.addAction("com.torvetia.intent.ACTION_UPDATE_STATUS");
        intentFilter.addAction("com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER");
        intentFilter.addAction("com.torvetia.intent.ACTION_DISABLE_VPN_INTENT");

        // On API 33 and later, the receiver is registered as not exported. Older versions instead
        // require senders to hold a permission named after this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(meterReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(meterReceiver, intentFilter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // The flag is set only after registration succeeds, which lets onDestroy know to
        // unregister.
        receiverRegistered = true;
        // Attached last, so the token callbacks can reach appHandler only after the receiver is in
        // place.
        accessTokenManager.setDelegate(accessTokenListener);
    }

    public void sendFcmTokenToServer(String token) {
        FieldDiagnosticLog.debug(tag, fcmTokenSentLog + token);
        TdcpSendPost sender = new TdcpSendPost();
        // Posts a SETODM_PARAM command named fcm_token_report with value "1", and the token goes
        // with the reporter. Replies go to the engine's handler, so meterManager must already
        // exist.
        sender.startWithCallback(context, meterKey, meterManager.getHandler(), CommandType.TDCP_CMD_SETODM_PARAM, 0, "fcm_token_report", "1", "", new FcmTokenReporter(token));
    }

    public void showMainScreen() {
        callback.openMainScreen();
    }


    public void onAppResume(Context context) {
        callback.resumeApp(context);
    }

    public void onAppPause() {
        callback.pauseApp();
    }


    public void startMeter() {
        if (meterManager != null) {
            // Starts the engine's components if initialize has run; otherwise only a warning is
            // logged.
            meterManager.startComponents();
        } else {
            FieldDiagnosticLog.warn(tag, "null");
        }
    }

    public void resetMeter() {
        callback.resetMeterState();
    }

    public void setMeterEnabled(boolean enabled) {
        if (meterManager != null) {
            // Passes the flag to stopComponents; a null engine is only logged.
            meterManager.stopComponents(enabled);
        } else {
            FieldDiagnosticLog.warn(tag, "null");
        }
    }

    public void refreshState() {
        callback.refreshState();
    }

}
