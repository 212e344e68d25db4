/*
 * Handles Firebase Cloud Messaging for the meter. Each data message is matched against a fixed
 * order of payload keys, and the first recognised key picks one action: a Play Integrity verdict
 * request, an event log upload, a command broadcast, a DNS VPN switch or restart, or a saved
 * permission flag. Most actions end with a heartbeat tagged with a reason, and most branches
 * return right after it. The integrity path is asynchronous: the token task's success callback
 * builds a Play Integrity client and decodes on a new thread, which writes the verdicts into
 * ParamStore and then sends its own heartbeat. Messages carrying the exclusion array, and messages
 * with none of the recognised keys (after one heartbeat per remaining key), go on to FcmManager;
 * new tokens go to TokenRegistrar.
 */
package com.torvetia.meter.fcm;

import app.login.HeartbeatUtil;
import app.login.IntentActions;

import app.events2.AppIdentityFactory;

import app.network.BrowserStateController;
import app.network.BrowserStateControllerBase;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ViewModelProvider;

import app.core.EventLogVisitorFactory;

import app.tellebex.CommandType;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.playintegrity.v1.PlayIntegrity;
import com.google.api.services.playintegrity.v1.PlayIntegrityRequestInitializer;
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenRequest;
import com.google.api.services.playintegrity.v1.model.DecodeIntegrityTokenResponse;
import com.google.api.services.playintegrity.v1.model.DeviceIntegrity;
import com.google.api.services.playintegrity.v1.model.EnvironmentDetails;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import app.util2.AppConfig;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import app.util2.FileUtility;
import app.util2.EventLogRequestListener;
import app.util2.ErrorReporter;
import app.util2.TokenRegistrar;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import nlsn.emm.vpn.utils.DnsVpnConst;
import nlsn.emm.vpn.viewmodel.TunnelViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import meter.MeterCollectorFactory;

import app.diagnostics.FieldDiagnosticLog;

/**
 * Messaging service created by the platform; it holds the payload key names and the two stores it
 * reads and writes, and its work starts from onMessageReceived or onNewToken.
 */
public class MeterSdkInstanceIDService extends FirebaseMessagingService {
    private final String integrityKey = "integrity";
    private final String checkForCmdKey = "check_for_cmd";
    private final String dnsVpnMeterKey = "dns_vpn_meter";
    private final String browserArrayKey = "browser_array";
    private final String allPackagesThroughDnsVpnKey = "all_packages_through_dns_vpn";
    /**
     * Unlike the other key names, this one is set in the constructor; it names both the payload
     * key and the ParamStore key under which the parsed exclusion set is saved.
     */
    private final String vpnExclusionArrayKey;
    private final String postEventLogsKey = "post_event_logs";
    private final String postHeartbeatKey = "post_heartbeat";
    private final String regKey = "reg";
    private final String forceLogoutKey = "force_logout";
    /**
     * The notification, title, body, link and heartbeat keys are the ones the fallback loop in
     * onMessageReceived skips, so these display fields never produce a heartbeat of their own.
     */
    private final String notificationKey = "notification";
    private final String heartbeatKey = "heartbeat";
    private final String titleKey = "title";
    private final String bodyKey = "body";
    private final String linkKey = "link";
    private final String fromPrefix = "From: ";
    /**
     * Prepended to an unrecognised payload key to form a heartbeat reason, so key "promo" gives
     * reason "pn_promo".
     */
    private final String pnPrefix = "pn_";
    private final int playIntegrityRequestCode = 9001;
    private final String playIntegrityDataPrefix = "Play Integrity Data: ";
    private final String playIntegrityLogMessage = "Send Play Integrity Request";
    private final String playIntegrityErrorPrefix = "Google Play Integrity API req: ";
    /**
     * Passed as the cloud project number with every integrity token request built in
     * requestPlayIntegrity.
     */
    final long cloudProjectNumber = 1003005353461L;
    /**
     * Receives the integrity verdicts and error text, the browser and exclusion sets and the
     * all-packages value; it is written both from onMessageReceived and from the decode thread
     * started for integrity.
     */
    private final ParamStore storage;
    private final AppConfig settings;

    /**
     * Both stores are looked up once per service instance, so the callbacks created later in
     * requestPlayIntegrity reach the same ParamStore through getStorage.
     */
    public MeterSdkInstanceIDService() {
        AppConfig.getInstance();
        this.vpnExclusionArrayKey = "vpn_exclusion_array_dns_vpn";
        this.storage = ParamStore.getInstance();
        this.settings = AppConfig.getInstance();
    }

    // Accessors used by the Play Integrity callback.
    static AppConfig getSettings(MeterSdkInstanceIDService service) {
        return service.settings;
    }

    /**
     * fetchVerdicts writes every verdict through this accessor, from its own worker thread.
     */
    static ParamStore getStorage(MeterSdkInstanceIDService service) {
        return service.storage;
    }

    /**
     * Builds the intent broadcast for a reg message: the extra holds the string form of
     * {"tdcp":{"cmd":{<reg command>:{"id":9001,"text":""}}}}, with the command key taken from
     * CommandType.TDCP_CMD_REG.toString(). A JSONException from any put goes to the caller, which
     * logs it and still sends the heartbeat.
     */
    private Intent buildRegIntent() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject tdcp = new JSONObject();
        jsonObject.put("tdcp", tdcp);
        JSONObject cmd = new JSONObject();
        tdcp.put("cmd", cmd);
        JSONObject reg = new JSONObject();
        cmd.put(CommandType.TDCP_CMD_REG.toString(), reg);
        reg.put("id", 9001);
        reg.put("text", "");
        IntentActions.getInstance();
        Intent intent = new Intent("com.torvetia.intent.TDCS_COMMAND_LIST");
        IntentActions.getInstance();
        intent.putExtra("TDCS_COMMAND_LIST", jsonObject.toString());
        return intent;
    }

    /**
     * Runs on the main thread, posted there by onMessageReceived when isForegroundService is
     * "true"; it asks GatewayAdapter to start its foreground service.
     */
    private void refreshGatewayAdapter() {
        GatewayAdapter.getInstance(this).startForegroundService();
    }

    /**
     * Registers VPN events for the application context, then turns the tunnel on through the
     * TunnelViewModel kept in the application instance's ViewModelStore, so repeated calls reuse
     * one view model. ViewModelProvider.get must run on the main thread, which is why
     * restartDnsVpn reaches this method through the main executor.
     */
    private void startVpn() {
        NielsenMobileMeterActivity.setupVpnEvents(getApplicationContext(), "NMS:MeterSdkInstanceIDService");
        ((TunnelViewModel) new ViewModelProvider(NielsenMobileApp.getInstance5()).get(TunnelViewModel.class)).turnOn(Boolean.TRUE, true);
    }

    /**
     * Failure listener for the token request: whatever the exception type, its message, which may
     * be null, is logged and saved under play_integrity_request_error, and no verdicts or
     * heartbeat follow.
     */
    private void handleIntegrityError(Exception e) {
        if (e instanceof ApiException) {
            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "Google Play Integrity API req: " + e.getMessage());
            this.storage.setStringValue(getApplicationContext(), "play_integrity_request_error", e.getMessage());
        } else {
            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "Google Play Integrity API req: " + e.getMessage());
            this.storage.setStringValue(getApplicationContext(), "play_integrity_request_error", e.getMessage());
        }
    }

    /**
     * Reads the browser_array value as a JSON array of objects and collects each object's "value"
     * string into a set, so [{"value":"a"},{"value":"b"},{"value":"a"}] yields {a, b}.
     */
    private HashSet parseBrowserArray(RemoteMessage remoteMessage) {
        HashSet hashSet = new HashSet();
        String str = (String) remoteMessage.getData().get("browser_array");
        try {
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                hashSet.add(jsonArray.getJSONObject(i).getString("value"));
            }
            return hashSet;
        } catch (JSONException e) {
            // Malformed JSON or an entry without "value" is rethrown unchecked; onMessageReceived
            // does not catch it, so nothing is stored and no heartbeat is sent for that message.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same format as parseBrowserArray, read from the exclusion key, and the set is logged before
     * it is returned; a JSON error likewise escapes before anything is stored or the VPN restarts.
     */
    private Set parseExclusionList(RemoteMessage remoteMessage) {
        FieldDiagnosticLog.info("NMS:MeterSdkInstanceIDService", "parseDnsExclusionList");
        HashSet hashSet = new HashSet();
        try {
            String str = (String) remoteMessage.getData().get(this.vpnExclusionArrayKey);
            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                String string = jsonArray.getJSONObject(i).getString("value");
                hashSet.add(string);
            }
            FieldDiagnosticLog.info("NMS:MeterSdkInstanceIDService", "exclusion list: " + hashSet);
            return hashSet;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Schedules startVpn on the main executor and returns at once; the catch covers only the
     * scheduling, so a failure inside startVpn surfaces later on the main thread, not here.
     */
    private void restartDnsVpn() {
        FieldDiagnosticLog.info("NMS:MeterSdkInstanceIDService", "restartDNSVPN");
        try {
            getApplicationContext().getMainExecutor().execute(() -> startVpn());
        } catch (Exception e) {
            ErrorReporter.getInstance();
            FieldDiagnosticLog.error("NMS:MeterSdkInstanceIDService", "Exception" + e);
        }
    }

    /**
     * Posts to the main looper and returns without waiting, so the runnable may run after
     * onMessageReceived has already returned.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Asks the Play Integrity API for a token only when GoogleApiAvailability reports 0
     * (ConnectionResult.SUCCESS); otherwise nothing happens beyond the log line. The nonce is a
     * fixed prefix plus the current time in milliseconds, so requests made in different
     * milliseconds carry different nonces. Success leads to handleTokenResponse and failure to
     * handleIntegrityError, both running after this method has returned.
     */
    private void requestPlayIntegrity() {
        FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "Send Play Integrity Request");
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
            Task<IntegrityTokenResponse> admit = IntegrityManagerFactory.create(getApplicationContext()).requestIntegrityToken(IntegrityTokenRequest.builder().setCloudProjectNumber(this.cloudProjectNumber).setNonce("Play Integrity Data: " + System.currentTimeMillis()).build());
            admit.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                // Runs on the thread started in handleTokenResponse because execute() makes a
                // blocking network call to decode the token. Verdicts are saved in a fixed order:
                // app licensing, app recognition, device recognition, app access risk, Play
                // Protect; the INTEGRITY_VERDICT heartbeat is sent only after all five writes.
                private void fetchVerdicts(PlayIntegrity playIntegrity, DecodeIntegrityTokenRequest decodeIntegrityTokenRequest) {
                    try {
                        DecodeIntegrityTokenResponse response = playIntegrity.v1().decodeIntegrityToken(MeterSdkInstanceIDService.this.getPackageName(), decodeIntegrityTokenRequest).execute();
                        String appLicensingVerdict = response.getTokenPayloadExternal().getAccountDetails().getAppLicensingVerdict();
                        FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "appLicensingVerdict: " + appLicensingVerdict);
                        MeterSdkInstanceIDService.getStorage(MeterSdkInstanceIDService.this).setStringValue(MeterSdkInstanceIDService.this.getApplicationContext(), "verdict_app_licensing", appLicensingVerdict);
                        String appRecognitionVerdict = response.getTokenPayloadExternal().getAppIntegrity().getAppRecognitionVerdict();
                        FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "appRecognitionVerdict: " + appRecognitionVerdict);
                        MeterSdkInstanceIDService.getStorage(MeterSdkInstanceIDService.this).setStringValue(MeterSdkInstanceIDService.this.getApplicationContext(), "verdict_app_recognition", appRecognitionVerdict);
                        DeviceIntegrity deviceIntegrity = response.getTokenPayloadExternal().getDeviceIntegrity();
                        // A missing device integrity block or verdict list is saved as an empty
                        // string; otherwise the list is saved in its toString form, so verdicts A
                        // and B become "[A, B]".
                        if (deviceIntegrity == null || deviceIntegrity.getDeviceRecognitionVerdict() == null) {
                            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "deviceRecognitionVerdict: blank");
                            MeterSdkInstanceIDService.getStorage(MeterSdkInstanceIDService.this).setStringValue(MeterSdkInstanceIDService.this.getApplicationContext(), "verdict_device_recognition", "");
                        } else {
                            String deviceRecognitionVerdict = deviceIntegrity.getDeviceRecognitionVerdict().toString();
                            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "deviceRecognitionVerdict: " + deviceRecognitionVerdict);
                            MeterSdkInstanceIDService.getStorage(MeterSdkInstanceIDService.this).setStringValue(MeterSdkInstanceIDService.this.getApplicationContext(), "verdict_device_recognition", deviceRecognitionVerdict);
                        }
                        EnvironmentDetails environmentDetails = response.getTokenPayloadExternal().getEnvironmentDetails();
                        // An empty string is also saved when the environment details are absent or
                        // report no detected apps; detected apps are saved in their toString form.
                        if (environmentDetails == null || environmentDetails.getAppAccessRiskVerdict().getAppsDetected().isEmpty()) {
                            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "appAccessRiskVerdict: blank");
                            MeterSdkInstanceIDService.getStorage(MeterSdkInstanceIDService.this).setStringValue(MeterSdkInstanceIDService.this.getApplicationContext(), "app_access_risk_verdict", "");
                        } else {
                            String appsDetected = environmentDetails.getAppAccessRiskVerdict().getAppsDetected().toString();
                            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "appAccessRiskVerdict: " + appsDetected);
                            MeterSdkInstanceIDService.getStorage(MeterSdkInstanceIDService.this).setStringValue(MeterSdkInstanceIDService.this.getApplicationContext(), "app_access_risk_verdict", appsDetected);
                        }
                        if (environmentDetails == null || environmentDetails.getPlayProtectVerdict() == null) {
                            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "playProtectVerdict: blank");
                            MeterSdkInstanceIDService.getStorage(MeterSdkInstanceIDService.this).setStringValue(MeterSdkInstanceIDService.this.getApplicationContext(), "play_protect_verdict", "");
                        } else {
                            String playProtectVerdict = environmentDetails.getPlayProtectVerdict();
                            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "playProtectVerdict: " + playProtectVerdict);
                            MeterSdkInstanceIDService.getStorage(MeterSdkInstanceIDService.this).setStringValue(MeterSdkInstanceIDService.this.getApplicationContext(), "play_protect_verdict", playProtectVerdict);
                        }
                        HeartbeatUtil.getInstance().checkAndSendHeartbeat(MeterSdkInstanceIDService.this.getApplicationContext(), HeartbeatUtil.HeartbeatReason.INTEGRITY_VERDICT);
                    } catch (Error | Exception e) {
                        FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "Google Play Integrity API req: " + e.getMessage());
                    }
                }

                // Opens credentials.json from the class path, builds a Play Integrity client
                // authorised with those Google credentials, and hands the token to fetchVerdicts
                // on a new thread. The stream is closed when the try block ends, after
                // GoogleCredentials.fromStream has read it, so the started thread does not use it.
                // Any failure before the thread starts is logged and no verdicts are fetched.
                public void handleTokenResponse(IntegrityTokenResponse integrityTokenResponse) {
                    try (InputStream credentialsStream = getClass().getClassLoader().getResourceAsStream("credentials.json")) {
                        String token = integrityTokenResponse.token();
                        DecodeIntegrityTokenRequest decodeIntegrityTokenRequest = new DecodeIntegrityTokenRequest();
                        decodeIntegrityTokenRequest.setIntegrityToken(token);
                        PlayIntegrity playIntegrity = new PlayIntegrity.Builder(new NetHttpTransport(), new JacksonFactory(), new HttpCredentialsAdapter(GoogleCredentials.fromStream(credentialsStream))).setApplicationName(String.valueOf(MeterSdkInstanceIDService.this.getApplication())).setGoogleClientRequestInitializer(new PlayIntegrityRequestInitializer()).build();
                        // The token is decoded off the main thread.
                        new Thread(() -> fetchVerdicts(playIntegrity, decodeIntegrityTokenRequest)).start();
                    } catch (Exception e) {
                        FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "Google Play Integrity API req: " + e.getMessage());
                    }
                }

                // Task success listeners added without an executor run on the main thread, so this
                // callback only builds the client and leaves the network call to a worker thread.
                @Override
                public void onSuccess(IntegrityTokenResponse integrityTokenResponse) {
                    handleTokenResponse(integrityTokenResponse);
                }
            });
            // No heartbeat is sent for a failed token request.
            admit.addOnFailureListener(e -> handleIntegrityError(e));
        }
    }

    /**
     * Rebuilds the DNS VPN allowed-app list from the browser controller: browsers are reloaded,
     * each package name goes through internPackageName, and duplicates are dropped in first-seen
     * order, so packages a, b, a give the converted names of a and b once each. The result is only
     * added to DnsVpnConst's allowed app ids and never replaces entries already there. If the
     * controller is null, nothing is added.
     */
    private void setAllowedAppConfig() {
        AppIdentityFactory appIdentityFactory = AppIdentityFactory.getInstance();
        ArrayList arrayList = new ArrayList();
        BrowserStateControllerBase companion = BrowserStateController.getInstance();
        if (companion != null) {
            companion.reloadBrowsers(this);
            for (int i = 0; i < companion.browserPackages.size(); i++) {
                try {
                    String internPackageName = appIdentityFactory.internPackageName((String) companion.browserPackages.get(i));
                    if (!arrayList.contains(internPackageName)) {
                        arrayList.add(internPackageName);
                    }
                } catch (Throwable th) {
                    ErrorReporter.getInstance();
                    FieldDiagnosticLog.errorWithCause("NMS:MeterSdkInstanceIDService", "Exception", th);
                }
            }
        }
        Log.i("NMS:MeterSdkInstanceIDService", "setAllowedAppConfigForDnsVpn: " + Arrays.toString(arrayList.toArray()));
        if (arrayList.size() > 0) {
            DnsVpnConst.Companion.getAllowedAppIds().addAll(arrayList);
        } else {
            DnsVpnConst.Companion.getAllowedAppIds().addAll(new ArrayList());
        }
    }

    /**
     * Checks payload keys in a fixed order and acts on the first match, so a message with several
     * command keys triggers only the earliest; post_heartbeat plus check_for_cmd runs only the
     * heartbeat upload branch. Most keyed branches require the value "true", while the exclusion
     * array, all-packages and feature flag keys act on presence alone.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "FCM Priority: " + remoteMessage.getPriority() + "-" + remoteMessage.getOriginalPriority());
        // Presence of isForegroundService always ends handling: "true" posts refreshGatewayAdapter
        // to the main thread, and any other value returns with no action, no heartbeat and no
        // FcmManager call.
        if (remoteMessage.getData().containsKey("isForegroundService")) {
            if (Objects.equals(remoteMessage.getData().get("isForegroundService"), "true")) {
                runOnMainThread(() -> refreshGatewayAdapter());
                return;
            }
            return;
        }
        // The catch covers only the synchronous part of the request; the heartbeat for this case
        // comes later from fetchVerdicts.
        if (remoteMessage.getData().containsKey("integrity") && remoteMessage.getData().get("integrity").equals("true")) {
            try {
                requestPlayIntegrity();
                return;
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "INTEGRITY:Exception " + e);
                return;
            }
        }
        // Sending the event logs and sending the heartbeat sit in separate try blocks, so the
        // PN_EVENT_LOGS heartbeat still goes out when the collector call throws.
        if (remoteMessage.getData().containsKey("post_event_logs") && remoteMessage.getData().get("post_event_logs").equals("true")) {
            try {
                NielsenMobileApp companion = NielsenMobileApp.getInstance5();
                EventLogRequestListener listener = new EventLogRequestListener(companion, "com.torvetia.odm", new EventLogVisitorFactory());
                MeterCollectorFactory.getCollector(NielsenMobileApp.getInstance5()).send(1, listener, "com.torvetia.odm", false);
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_EVENT_LOGS:Exception " + e);
            }
            try {
                HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_EVENT_LOGS);
                return;
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                return;
            }
        }
        // The upload request carries the PN_HEARTBEAT reason name as its text, and the heartbeat
        // is sent even if clearing the date or requesting the upload throws.
        if (remoteMessage.getData().containsKey("post_heartbeat") && remoteMessage.getData().get("post_heartbeat").equals("true")) {
            try {
                FieldDiagnosticLog.clearLastSendDate(NielsenMobileApp.getInstance5());
                FieldDiagnosticLog.requestUpload(NielsenMobileApp.getInstance5(), String.valueOf(HeartbeatUtil.HeartbeatReason.PN_HEARTBEAT));
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "FDL:Exception " + e);
            }
            try {
                HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_HEARTBEAT);
                return;
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                return;
            }
        }
        // The command check is only broadcast, and the heartbeat follows whether or not
        // sendBroadcast threw.
        if (remoteMessage.getData().containsKey("check_for_cmd") && remoteMessage.getData().get("check_for_cmd").equals("true")) {
            try {
                IntentActions.getInstance();
                sendBroadcast(new Intent("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS"));
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "CHECK_FOR_CMD:Exception " + e);
            }
            try {
                HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_CHECK_FOR_CMD);
                return;
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                return;
            }
        }
        // Filling the allowed apps, saving vpn_type and broadcasting VPN_CONNECT have no catch, so
        // a failure in them escapes before the PN_DNS_SWITCH heartbeat.
        if (remoteMessage.getData().containsKey("dns_vpn_meter") && remoteMessage.getData().get("dns_vpn_meter").equals("true")) {
            setAllowedAppConfig();
            FileUtility.putStringPref(NielsenMobileApp.getInstance5(), "vpn_type", "DNSVPN");
            NielsenMobileApp.getInstance5().sendBroadcast(new Intent("com.torvetia.intent.VPN_CONNECT"));
            try {
                HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_DNS_SWITCH);
                return;
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                return;
            }
        }
        // A browser list is applied only while vpn_type is DNSVPN, with LegacyVPN assumed when no
        // type is saved. Otherwise the key falls through, and if no other recognised key is
        // present the fallback loop sends a heartbeat with reason pn_browser_array.
        if (remoteMessage.getData().containsKey("browser_array") && FileUtility.getStringPref(NielsenMobileApp.getInstance5(), "vpn_type", "LegacyVPN").equals("DNSVPN")) {
            FieldDiagnosticLog.info("NMS:MeterSdkInstanceIDService", "DNS VPN set browser array");
            this.storage.setStringSet(getApplicationContext(), "browser_array", parseBrowserArray(remoteMessage));
            setAllowedAppConfig();
            try {
                HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_TRUEBROWSER_DNS);
                return;
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                return;
            }
        }
        // The exclusion set is saved and the tunnel restarted; unlike the other keyed branches
        // this one has no return, so handling continues to the log line and FcmManager below.
        if (remoteMessage.getData().containsKey(this.vpnExclusionArrayKey)) {
            FieldDiagnosticLog.info("NMS:MeterSdkInstanceIDService", "DNS VPN set vpn exclusion array");
            this.storage.setStringSet(getApplicationContext(), this.vpnExclusionArrayKey, parseExclusionList(remoteMessage));
            restartDnsVpn();
            try {
                HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_VPN_EXCLUSION_ARRAY_DNS);
            } catch (Exception e) {
                FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
            }
        } else {
            // The raw value is saved as given, whatever the string, and the tunnel restarted; this
            // branch returns after its heartbeat and never reaches FcmManager.
            if (remoteMessage.getData().containsKey(this.allPackagesThroughDnsVpnKey)) {
                FieldDiagnosticLog.info("NMS:MeterSdkInstanceIDService", "DNS VPN all packages through");
                this.storage.putStringValue(getApplicationContext(), this.allPackagesThroughDnsVpnKey, (String) remoteMessage.getData().get(this.allPackagesThroughDnsVpnKey));
                restartDnsVpn();
                try {
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_ALLPACKAGES_DNS);
                    return;
                } catch (Exception e) {
                    FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    return;
                }
            }
            // "true".equals does not throw when the key maps to null. A failure building or
            // broadcasting the reg intent is reported, and the PN_METER_REG heartbeat is still
            // sent.
            if (remoteMessage.getData().containsKey("reg") && "true".equals(remoteMessage.getData().get("reg"))) {
                try {
                    sendBroadcast(buildRegIntent());
                } catch (Exception e) {
                    ErrorReporter.getInstance();
                    FieldDiagnosticLog.errorWithCause("Exception", "TDCS Exception", e);
                }
                try {
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_METER_REG);
                    return;
                } catch (Exception e) {
                    FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    return;
                }
            }
            // Logout is broadcast with no heartbeat and no catch, and handling stops here.
            if (remoteMessage.getData().containsKey("force_logout") && remoteMessage.getData().get("force_logout").equals("true")) {
                IntentActions.getInstance();
                sendBroadcast(new Intent("com.torvetia.intent.ACTION_LOGOUT"));
                return;
            }
            // Each feature flag branch stores a boolean that is true only for the exact string
            // "true"; "TRUE", "1" or an empty value store false. A message with both
            // feature_flag_app_usage and feature_flag_vpn updates only the app usage flag, since
            // this branch returns first.
            if (remoteMessage.getData().containsKey("feature_flag_app_usage")) {
                PermissionsUtility.getInstance().setPreference(getApplicationContext(), "feature_flag_app_usage", "true".equals(remoteMessage.getData().get("feature_flag_app_usage")));
                try {
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_FEATURE_FLAG_APP_USAGE);
                    return;
                } catch (Exception e) {
                    FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    return;
                }
            }
            // The VPN, Bluetooth, location, battery optimisation and notification permission flags
            // follow the same pattern in that order, each with its own heartbeat reason.
            if (remoteMessage.getData().containsKey("feature_flag_vpn")) {
                PermissionsUtility.getInstance().setPreference(getApplicationContext(), "feature_flag_vpn", "true".equals(remoteMessage.getData().get("feature_flag_vpn")));
                try {
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_FEATURE_FLAG_VPN);
                    return;
                } catch (Exception e) {
                    FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    return;
                }
            }
            if (remoteMessage.getData().containsKey("feature_flag_bluetooth")) {
                PermissionsUtility.getInstance().setPreference(getApplicationContext(), "feature_flag_bluetooth", "true".equals(remoteMessage.getData().get("feature_flag_bluetooth")));
                try {
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_FEATURE_FLAG_BLUETOOTH);
                    return;
                } catch (Exception e) {
                    FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    return;
                }
            }
            if (remoteMessage.getData().containsKey("feature_flag_location")) {
                PermissionsUtility.getInstance().setPreference(getApplicationContext(), "feature_flag_location", "true".equals(remoteMessage.getData().get("feature_flag_location")));
                try {
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_FEATURE_FLAG_LOCATION);
                    return;
                } catch (Exception e) {
                    FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    return;
                }
            }
            if (remoteMessage.getData().containsKey("battery_optimization_unrestricted")) {
                PermissionsUtility.getInstance().setPreference(getApplicationContext(), "battery_optimization_unrestricted", "true".equals(remoteMessage.getData().get("battery_optimization_unrestricted")));
                try {
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_FEATURE_FLAG_BATTERY_OPTIMIZATION_UNRESTRICTED);
                    return;
                } catch (Exception e) {
                    FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    return;
                }
            }
            if (remoteMessage.getData().containsKey("feature_flag_permission_notification")) {
                PermissionsUtility.getInstance().setPreference(getApplicationContext(), "feature_flag_permission_notification", "true".equals(remoteMessage.getData().get("feature_flag_permission_notification")));
                try {
                    HeartbeatUtil.getInstance().checkAndSendHeartbeat(NielsenMobileApp.getInstance5(), HeartbeatUtil.HeartbeatReason.PN_FEATURE_FLAG_PERMISSION_NOTIFICATION);
                    return;
                } catch (Exception e) {
                    FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    return;
                }
            }
            // Fallback for messages with none of the keys above: each remaining key other than
            // notification, title, body, link and heartbeat sends its own heartbeat named pn_ plus
            // the key, so data {title, promo, offer} sends pn_promo and pn_offer. An integrity key
            // whose value is not "true" also lands here as pn_integrity. A failed heartbeat is
            // logged and the loop continues; empty data sends none.
            Iterator<String> it = remoteMessage.getData().keySet().iterator();
            while (it.hasNext()) {
                String next = it.next();
                if (!next.equals(this.notificationKey) && !next.equals(this.titleKey) && !next.equals(this.bodyKey) && !next.equals(this.linkKey) && !next.equals(this.heartbeatKey)) {
                    try {
                        HeartbeatUtil.getInstance().checkAndSendHeartbeatWithReason(NielsenMobileApp.getInstance5(), this.pnPrefix.concat(next));
                    } catch (Exception e) {
                        FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "POST_HEARTBEAT:Exception " + e);
                    }
                }
            }
        }
        // Reached only after the exclusion array branch or the fallback loop; every other branch
        // has already returned.
        FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", this.fromPrefix + remoteMessage.getFrom());
        FcmManager.getInstance().handleMessage(remoteMessage);
    }

    /**
     * Called when Firebase issues a new registration token; the token is logged and handed to
     * TokenRegistrar, and a failure there is logged instead of thrown.
     */
    @Override
    public void onNewToken(String str) {
        try {
            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "onNewToken: " + str);
            TokenRegistrar.getInstance().setToken(str);
        } catch (Exception e) {
            FieldDiagnosticLog.debug("NMS:MeterSdkInstanceIDService", "onNewToken:Exception " + e);
        }
    }
}
