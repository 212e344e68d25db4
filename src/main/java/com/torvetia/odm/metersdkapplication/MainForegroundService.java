package com.torvetia.odm.metersdkapplication;

import vpn.service.VpnInterface.VpnStatus;
import app.env.EnvironmentConstants;
import eula.EulaUtil;
import events.UaidEvent;
import app.events2.UrlTruncator;
import app.events2.VpnComplianceUtil;
import app.events2.VpnStateEvent;
import app.diagnostics.FieldDiagnosticLog;
import app.login.IntentActions;
import app.login.LoginHelperFactory;
import app.login.MeterSdkWrapper;
import app.meter.MeterSdk;
import app.nms.PanelistValidationUtil;
import app.meter.ui.MeterSdkWrapperListener;
import ui.MeterUiCallback;
import usage.PayloadBuilder;
import app.util2.AndroidConstants;
import app.util2.AppConfig;
import app.util2.CrashlyticsUtil;
import app.util2.FileUtility;
import app.util2.LocaleUtils;
import app.util2.ParamStore;
import app.util2.PrefsHelper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.lifecycle.ViewModelProvider;

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;
import com.torvetia.odm.utilities.HashUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nlsn.emm.vpn.engine.EngineService;
import nlsn.emm.vpn.utils.DnsVpnConst;
import nlsn.emm.vpn.viewmodel.TunnelViewModel;

public class MainForegroundService extends Service {
    public static final String AUTHORITY_HASHED_KEY = "AUTHORITY_HASHED_KEY= ";
    public static final String AUTHORITY_SRC_PACKAGE = "AUTHORITY_SRC_PACKAGE= ";
    public static final String AUTHORITY_UAID = "AUTHORITY_UAID= ";
    public static final String DNS_VPN_NOTIFICATION_UPDATE = "com.torvetia.intent.DNS_VPN_NOTIFICATION_UPDATE";
    public static final String RESTORE_PERSISTENT_NOTIFICATION = "com.torvetia.intent.RESTORE_PERSISTENT_NOTIFICATION";
    public static final String UAID_URL = "https://%1$s.broadcastintent.example";
    public static boolean initialized;

    private final String LOG_TAG = "NMS:MainForegroundService";
    private final CrashlyticsUtil crashlyticsUtil = CrashlyticsUtil.getInstance();
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final IntentActions meterSdkWrapperIntents = IntentActions.getInstance();
    private final LocaleUtils localeUtils = LocaleUtils.getInstance();
    private final ParamStore params = ParamStore.getInstance();
    private final AppConfig names = AppConfig.getInstance();
    private final String PROMOTE_SERVICE_TO_FOREGROUND = "promoteServiceToForeground";
    private final String PACKAGE = "package";
    private final String ITAM_DENMARK_DOES_NOT_USE_FOREGROUND_SERVICE = "iTAM Denmark does not use Foreground Service";
    private final String ITAM_MODE = "itamMode, countryId: ";
    private final String OKTA_STR = ", oktaLoginHelper: ";
    /**
     * This is built during construction, before the service's base context is attached, so `this`
     * can only be used as a Context from onCreate on.
     */
    private final MeterSdkWrapper meterSdkWrapper = new MeterSdkWrapper(this, "com.torvetia.odm", EnvironmentConstants.environment, new MeterSdkWrapperListener(this, PostLoginHelperFactory.getInstance()), new MeterUiCallback(this));
    private static boolean packageBroadcastReceiverRegistered = false;
    private boolean notificationBroadcastReceiverRegistered = false;
    private boolean loadingLevelBroadcastReceiverRegistered = false;
    private boolean adIdBroadcastReceiverRegistered = false;
    private boolean dnsVpnStatusReceiverRegistered = false;
    private boolean tdcsBroadcastReceiverRegistered = false;
    /**
     * Index 0 is always the pre-login level, 1 the post-login level and 2 the post-EULA level once
     * added. The list size is used as the current level, so levels must only be appended or
     * trimmed from the end.
     */
    private final List<LoadingLevel> loadingLevelList = new ArrayList<>();
    private LoadingLevel postLoginLoadingLevel;
    private LoadingLevel postEulaLoadingLevel;

    private final PackageProcessor PRE_LOGIN_PACKAGE_PROCESSOR = new PackageProcessor();
    private final PackageProcessor POST_LOGIN_PACKAGE_PROCESSOR = new PostLoginPackageProcessor();
    /**
     * Package broadcasts go to the pre-login processor until setPostLoginLoadingLevel swaps in the
     * post-login one.
     */
    private PackageProcessor packageProcessor = PRE_LOGIN_PACKAGE_PROCESSOR;
    private final PayloadBuilder appUsageUtil = PayloadBuilder.getInstance();
    private Intent startIntent;

    @Override
    public IBinder onBind(Intent intent) {
        // This is a plain Binder with no interface, so a bind succeeds but exposes no methods.
        return new Binder();
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate() {
        try{
            super.onCreate();

            FieldDiagnosticLog.debug(LOG_TAG, "onCreate");

            crashlyticsUtil.registerTokenListener(this);

            // This keeps index 0 pointing at the new pre-login level if the service object is
            // recreated.
            loadingLevelList.clear();

            //1- create all the loading levels
            LoadingLevel preLoginLoadingLevel = new PreLoginLoadingLevel(this, meterSdkWrapper);
            postLoginLoadingLevel = new PostLoginLoadingLevel(this, meterSdkWrapper);
            postEulaLoadingLevel = new PostEulaLoadingLevel(this, meterSdkWrapper);

            //2- add the first loading level and call onCreate()
            loadingLevelList.add(preLoginLoadingLevel);
            // Only the pre-login level gets onCreate here. Later levels are started through
            // onStartCommand when they are appended.
            preLoginLoadingLevel.onCreate();

            //register package broadcast receivers
            IntentFilter packageBroadcastFilter = new IntentFilter();
            packageBroadcastFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageBroadcastFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageBroadcastFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageBroadcastFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
            // Package broadcasts carry a "package:" data URI, and without this scheme the filter
            // would match none of them.
            packageBroadcastFilter.addDataScheme(PACKAGE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the flag says whether other apps may send to the receiver. Package
                // broadcasts come from the system, so this one is exported.
                registerReceiver(packageBroadcastReceiver, packageBroadcastFilter, Context.RECEIVER_EXPORTED);
            }else {
                registerReceiver(packageBroadcastReceiver, packageBroadcastFilter);
            }
            // Each flag is set only after its registration succeeds. If onCreate throws midway,
            // onDestroy unregisters only what was actually registered.
            packageBroadcastReceiverRegistered = true;

            IntentFilter notificationIntentFilter = new IntentFilter();
            notificationIntentFilter.addAction(RESTORE_PERSISTENT_NOTIFICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationBroadcastReceiver, notificationIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            }else {
                registerReceiver(notificationBroadcastReceiver, notificationIntentFilter);
            }
            notificationBroadcastReceiverRegistered = true;

            IntentFilter vpnDnsIntentFilters = new IntentFilter();
            vpnDnsIntentFilters.addAction(DnsVpnConst.Companion.getDNS_VPN_CONNECTED());
            vpnDnsIntentFilters.addAction(DnsVpnConst.Companion.getDNS_VPN_DISCONNECTED());
            vpnDnsIntentFilters.addAction(DnsVpnConst.Companion.getDNS_VPN_HEARTBEAT_CHECK());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(onDnsVpnStatusChangeBroadcastReceiver, vpnDnsIntentFilters, Context.RECEIVER_NOT_EXPORTED);
            }else {
                registerReceiver(onDnsVpnStatusChangeBroadcastReceiver, vpnDnsIntentFilters);
            }
            dnsVpnStatusReceiverRegistered = true;

            //register loading level broadcast receivers
            IntentFilter loadingLevelBroadcastFilter = new IntentFilter();
            loadingLevelBroadcastFilter.addAction("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL");
            loadingLevelBroadcastFilter.addAction("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL");
            loadingLevelBroadcastFilter.addAction("com.torvetia.intent.POST_EULA_LOADING_LEVEL");
            loadingLevelBroadcastFilter.addAction("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL_INITIALIZED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(loadingLevelBroadcastReceiver, loadingLevelBroadcastFilter, Context.RECEIVER_NOT_EXPORTED);
            }else {
                registerReceiver(loadingLevelBroadcastReceiver, loadingLevelBroadcastFilter);
            }
            loadingLevelBroadcastReceiverRegistered = true;

            PeriodicHeartBeatReceiver.setNextHeartbeatAlarm(this);

            // setPackage limits delivery to this app's own receivers.
            sendBroadcast(new Intent("com.torvetia.PERMISSION_CHECK_ACTION").setPackage(getPackageName()));

            IntentFilter adIdBroadcastFilter = new IntentFilter();
            adIdBroadcastFilter.addAction("com.torvetia.app.sdk.action.UAID_GENERATED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // UAID_GENERATED is sent by other apps, so this receiver is exported. The hash
                // check in adIdBroadcastReceiver decides whether an intent is acted on.
                registerReceiver(adIdBroadcastReceiver, adIdBroadcastFilter, Context.RECEIVER_EXPORTED);
            }else {
                registerReceiver(adIdBroadcastReceiver, adIdBroadcastFilter);
            }
            adIdBroadcastReceiverRegistered = true;

            //register TDCS command receiver
            IntentFilter onTdcsCommandIntentFilter = new IntentFilter("com.torvetia.intent.TDCS_COMMAND_LIST");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(onTDCSCommandReceiver, onTdcsCommandIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            }else {
                registerReceiver(onTDCSCommandReceiver, onTdcsCommandIntentFilter);
            }
            tdcsBroadcastReceiverRegistered = true;

        } catch (Exception e){
            crashlyticsUtil.logError(LOG_TAG, "Exception", e);
        }
    }

    @Override
    public void onDestroy() {
        try{
            FieldDiagnosticLog.debug(LOG_TAG, "onDestroy");

            // This is cleared first, so it reads false even if a later unregister throws.
            initialized = false;

            //unregister package broadcast receiver
            if(packageBroadcastReceiverRegistered){
                unregisterReceiver(packageBroadcastReceiver);
                packageBroadcastReceiverRegistered = false;
            }

            if(notificationBroadcastReceiverRegistered){
                unregisterReceiver(notificationBroadcastReceiver);
                notificationBroadcastReceiverRegistered = false;
            }

            if(loadingLevelBroadcastReceiverRegistered){
                unregisterReceiver(loadingLevelBroadcastReceiver);
                loadingLevelBroadcastReceiverRegistered = false;
            }

            if(adIdBroadcastReceiverRegistered){
                unregisterReceiver(adIdBroadcastReceiver);
                adIdBroadcastReceiverRegistered = false;
            }

            if(dnsVpnStatusReceiverRegistered){
                unregisterReceiver(onDnsVpnStatusChangeBroadcastReceiver);
                dnsVpnStatusReceiverRegistered = false;
            }

            if(tdcsBroadcastReceiverRegistered){
                unregisterReceiver(onTDCSCommandReceiver);
                tdcsBroadcastReceiverRegistered = false;
            }

            //clean up all the loading levels
            final int loadingLevelListSize = loadingLevelList.size();
            // Every level still in the list is destroyed, including ones appended after onCreate.
            for (int i=0; i < loadingLevelListSize;i++) {
                loadingLevelList.get(i).onDestroy();
            }

            stopForeground(true);

            super.onDestroy();
        } catch (Exception e){
            crashlyticsUtil.logError(LOG_TAG, "Exception", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FieldDiagnosticLog.debug(LOG_TAG, "onStartCommand: ");

        if ( itamMode() ) {
            FieldDiagnosticLog.debug(LOG_TAG, ITAM_DENMARK_DOES_NOT_USE_FOREGROUND_SERVICE);
        }
        else {
            // If this branch is skipped, the service keeps running without a persistent
            // notification.
            promoteServiceToForeground();
        }
        //need to save the intent to pass it to the post-login loading level
        startIntent = intent;

        //only the first loading level gets the start command here
        loadingLevelList.get(0).onStartCommand(intent);
        return START_STICKY;
    }

    // -------------------------------------------------------------------------------------------------------------------
    // Private helper methods
    // -------------------------------------------------------------------------------------------------------------------

    private boolean isSystemRequest(Intent intent) {
        // The intent must be non-null.
        return VpnService.SERVICE_INTERFACE.equals(intent.getAction());
    }

    private boolean itamMode(){
        // A missing market code comes back as null, and TextUtils.isEmpty treats it like an empty
        // string.
        final String countryId = params.getStringOrDefault(this.getApplicationContext(), "x-odm-country-code", null);
        LoginHelperFactory loginHelperFactory = LoginHelperFactory.getInstance();
        boolean oktaLoginHelper = (loginHelperFactory.getHelper() == loginHelperFactory.defaultHelper) ? true : false;
        FieldDiagnosticLog.debug(LOG_TAG, ITAM_MODE + countryId + OKTA_STR + oktaLoginHelper);

        // iTAM mode for the Okta login helper, or for a country code the locale utils accept
        return (!oktaLoginHelper && (TextUtils.isEmpty(countryId) || !localeUtils.isExtendedCountry(countryId))) ? false : true;
    }
    //reset compliance flag every vpn tunnel state changed
    private void resetCompliance(final Context context) {
       ParamStore.getInstance().setBooleanValue(context, "compliance", false);
    }

    private boolean setPostLoginLoadingLevel(){
        // This only acts when exactly the pre-login level is present, so repeated POST_LOGIN
        // broadcasts never add a second copy. It returns true only when the level was added.
        if(loadingLevelList.size()==1){
            if(postLoginLoadingLevel!=null) {
                loadingLevelList.add(postLoginLoadingLevel);
                packageProcessor = POST_LOGIN_PACKAGE_PROCESSOR;
                postLoginLoadingLevel.onStartCommand(startIntent);
                return true;
            } else{
                FieldDiagnosticLog.logException(LOG_TAG, "Exception", new Exception());
            }
        }
        return false;
    }

    /**
     * This BroadcastReceiver receives the commands that control the loading levels
     */
    private final BroadcastReceiver loadingLevelBroadcastReceiver = new BroadcastReceiver() {
        private final String TAG = "NMS:MainForegroundService:LoadingLevelBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                FieldDiagnosticLog.debug(TAG, "onReceive - intent: " + intent);

                if(intent == null) {
                    return;
                }

                final String action = intent.getAction();
                FieldDiagnosticLog.debug(TAG, "onReceive - action: " + action);
                if ("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL".equals(action)) {
                    ParamStore.getInstance().setBooleanValue(context, "SigningIn", false);
                    // This trims back to the pre-login level alone without calling onDestroy on
                    // the removed levels.
                    while(loadingLevelList.size() > 1){
                        loadingLevelList.remove(loadingLevelList.size() - 1);
                    }
                }
                else if("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL".equals(action)){
                    setPostLoginLoadingLevel();
                }
                else if("com.torvetia.intent.POST_EULA_LOADING_LEVEL".equals(action)){
                    // This adds post-EULA at most once. If post-login was never added, post-EULA
                    // lands at index 1 and a later POST_LOGIN broadcast adds nothing because the
                    // size is no longer 1.
                    if(loadingLevelList.size() < 3) {
                        if( postEulaLoadingLevel != null )
                            loadingLevelList.add(postEulaLoadingLevel);
                        else
                            FieldDiagnosticLog.logException(LOG_TAG, "Exception", new Exception());
                    }
                }
                else if("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL_INITIALIZED".equals(action)) {
                    // The empty default keeps compareTo from failing when no market was chosen.
                    String countryId = PrefsHelper.getString2(context, "user_selected_market", "");

                    // The gateway starts only when it is enabled and the selected market is "NO".
                    if(params.getBooleanOrDefault(context, "gateway_is_enabled", false)) {
                        if( countryId.compareTo("NO") == 0 ) {
                            PanelTools.getInstance().getGatewayConfig(context);
                            GatewayAdapter gatewayAdapter = GatewayAdapter.getInstance(context);
                            gatewayAdapter.prepare();
                            gatewayAdapter.start();
                        }
                    }

                    // Showing the EULA needs the post-login level, so it is started here rather
                    // than waiting for POST_LOGIN.
                    if( EulaUtil.getInstance().shouldShowEula(context) ) {
                        setPostLoginLoadingLevel();
                    }
                }
            } catch (Exception e){
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    };

    private final BroadcastReceiver notificationBroadcastReceiver = new BroadcastReceiver() {
        private final String TAG = "NMS:NotificationBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                FieldDiagnosticLog.debug(TAG, "onReceive - intent: " + intent);

                //Start up check
                if (itamMode()) {
                    FieldDiagnosticLog.debug(LOG_TAG, ITAM_DENMARK_DOES_NOT_USE_FOREGROUND_SERVICE);
                }
                else {
                    // The persistent notification uses the same id, so this re-posts it in place.
                    promoteServiceToForeground();
                }
            } catch (Exception e){
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    };

    public void promoteServiceToForeground() {
        FieldDiagnosticLog.debug(LOG_TAG, PROMOTE_SERVICE_TO_FOREGROUND);
        final Notification persistentNotification = Notificator.getInstance(getApplicationContext()).getPersistentNotification(meterSdkWrapper.getMeterState(LOG_TAG));
        //promote service to foreground
        try {
            // A fixed id makes repeated calls replace one notification. From API 31
            // startForeground can throw when the app is in the background, so a failure is logged
            // instead of crashing the service.
            startForeground(200500, persistentNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception e) {
            crashlyticsUtil.logError(LOG_TAG, "Exception", e);
        }
    }

    private final BroadcastReceiver packageBroadcastReceiver = new BroadcastReceiver() {
        private final String TAG = "NMS:PackageBroadcastReceiver";
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                FieldDiagnosticLog.debug(TAG, "onReceive - intent: " + intent);

                packageProcessor.process(getApplicationContext(), intent);
            } catch (Exception e) {
                crashlyticsUtil.logError(TAG, "Exception", e);
            }
        }
    };

    private final BroadcastReceiver onDnsVpnStatusChangeBroadcastReceiver = new BroadcastReceiver() {
        private final String TAG = "NMS:onDnsVpnStatusChangeBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                FieldDiagnosticLog.debug(TAG, "onReceive - intent: " + intent);

                if (intent == null)
                    return ;

                final String action = intent.getAction();
                if (Objects.equals(action, DnsVpnConst.Companion.getDNS_VPN_CONNECTED())) {
                    FieldDiagnosticLog.info(TAG, "onReceive: DNS VPN CONNECTED");

                    // The compliance flag is cleared on every tunnel change, whether it went up or
                    // down.
                    resetCompliance(context);
                    // The internal DNS tunnel is up, so the VPN is no longer treated as external.
                    VpnComplianceUtil.getInstance().getState().external = false;
                    FileUtility.putBooleanPref(NielsenMobileApp.getInstance(), "dns_vpn_status", Boolean.TRUE);
                    Notificator.getInstance(context).notifyDNSVpnConnected();

                    final VpnStateEvent evt = new VpnStateEvent(true, VpnStatus.INTERNAL, MeterSdk.getVpnConfig().getName());
                    VpnComplianceUtil.getInstance().getState().logEvent(LOG_TAG, context, evt);

                } else if (Objects.equals(action, DnsVpnConst.Companion.getDNS_VPN_DISCONNECTED())) {
                    FieldDiagnosticLog.info(TAG, "onReceive: DNS VPN DISCONNECTED");

                    final UsageEvents.Event vpnStatusEvent = new UsageEvents.Event();
                    final long now = System.currentTimeMillis();
                    // A null result means no event is logged, but compliance and the stored status
                    // are still reset below.
                    final String foregroundPackageName = appUsageUtil.buildPayload(context, now, vpnStatusEvent);

                    if (foregroundPackageName != null) {
                        // A disconnect made from Settings or from this app is logged with false.
                        // Any other foreground app is logged with true and its package name.
                        if (foregroundPackageName.equals("com.android.settings") || foregroundPackageName.equals(context.getPackageName())) {
                            final VpnStateEvent evt = new VpnStateEvent(false, new VpnStatus(false, foregroundPackageName), MeterSdk.getVpnConfig().getName());
                            VpnComplianceUtil.getInstance().getState().logEvent(LOG_TAG, context, evt);
                        } else {
                            final VpnStateEvent evt = new VpnStateEvent(false, new VpnStatus(true, foregroundPackageName), MeterSdk.getVpnConfig().getName());
                            VpnComplianceUtil.getInstance().getState().logEvent(LOG_TAG, context, evt);
                        }
                    }

                    resetCompliance(context);
                    FileUtility.putBooleanPref(NielsenMobileApp.getInstance(), "dns_vpn_status", Boolean.FALSE);

                    // The disconnect notification is skipped while the VPN is marked external or
                    // the panelist is invalid.
                    if (!VpnComplianceUtil.getInstance().getState().external && !PanelistValidationUtil.getInstance().isPanelistInvalid(getApplicationContext(), LOG_TAG))
                        Notificator.getInstance(context).notifyDNSVpnDisconnected();

                } else if (Objects.equals(action, DnsVpnConst.Companion.getDNS_VPN_HEARTBEAT_CHECK())) {
                    // The heartbeat only acts when vpn_type is "DNSVPN". A missing pref defaults
                    // to "LegacyVPN" and returns.
                    if (!FileUtility.getStringPref(context, "vpn_type", "LegacyVPN")
                            .equals("DNSVPN")) return;

                    FieldDiagnosticLog.info(TAG, "onReceive: DNS VPN Heartbeat Check Action");

                    final ViewModelProvider provider = new ViewModelProvider(NielsenMobileApp.getInstance());
                    final TunnelViewModel tunnelViewModel = provider.get(TunnelViewModel.class);
                    final boolean isDnsVPNActive = EngineService.INSTANCE.getTunnelStatus().getActive();
                    final boolean isExternal = VpnComplianceUtil.getInstance().getState().external;

                    FieldDiagnosticLog.info(TAG, "onReceive: DNS - isDnsVPNActive " + isDnsVPNActive + " IS EXTERNAL " + isExternal);

                    // The tunnel is turned back on only if it is down and no external VPN is
                    // marked. For example, active=false with external=true leaves it off.
                    if (!isDnsVPNActive && !isExternal)
                        tunnelViewModel.turnOn(true);
                }

            } catch (Exception e) {
                crashlyticsUtil.logError(LOG_TAG, "Exception", e);
            }
        }
    };

    private final BroadcastReceiver onTDCSCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FieldDiagnosticLog.debug(LOG_TAG, "onTDCSCommandReceiver");
            String action = intent.getAction();

            // Whitespace-only actions are rejected the same as null.
            if(action == null || action.trim().isEmpty()){
                FieldDiagnosticLog.debug(LOG_TAG, "Received null/empty action!");
                return;
            }

            if(action.equals("com.torvetia.intent.TDCS_COMMAND_LIST")){
                FieldDiagnosticLog.debug(LOG_TAG, "Received tdcs command list");
                String tdcsList = intent.getStringExtra("TDCS_COMMAND_LIST");
                FieldDiagnosticLog.debug(LOG_TAG, "tdcsList: " + tdcsList);
                // A list of commands without the extra is ignored.
                if(tdcsList != null) {
                    meterSdkWrapper.onFcmTokenRefreshed(tdcsList);
                }
            } else{
                FieldDiagnosticLog.debug(LOG_TAG, "Received invalid action: " + action);
            }
        }
    };

    final BroadcastReceiver adIdBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuilder sb = new StringBuilder();
            String uaid = intent.getStringExtra("com.torvetia.app.sdk.UAID");
            String src_package = intent.getStringExtra("com.torvetia.app.sdk.SRC_PACKAGE");
            String hash = intent.getStringExtra("com.torvetia.app.sdk.HASHED_KEY");

            // Nothing is logged or stored unless the UAID, source package and hash match.
            if ( HashUtil.getInstance().isHashMatch(uaid, src_package, hash) ) {
                // Log the matched UAID authority
                sb.append(AUTHORITY_UAID).append(uaid).append(", ");
                sb.append(AUTHORITY_SRC_PACKAGE).append(src_package).append(", ");
                sb.append(AUTHORITY_HASHED_KEY).append(hash);
                FieldDiagnosticLog.debug(LOG_TAG, sb.toString());

                // UrlTruncator
                UrlTruncator urlTruncator = new UrlTruncator();
                urlTruncator.note = "other";
                urlTruncator.url = UrlTruncator.truncateUrl(String.format(UAID_URL, uaid), true);
                urlTruncator.label = "text/html";

                // Record UAID Log:
                long nowTimestamp = System.currentTimeMillis();
                UaidEvent event = new UaidEvent(100, nowTimestamp);
                // The builder is cleared and reused, so this logs only "package_name".
                sb.delete(0, sb.length());
                FieldDiagnosticLog.debug(LOG_TAG, sb.append("package_name").toString());
                event.sourcePackage = src_package;
                event.ownPackage = getPackageName();
                event.urlInfo = urlTruncator;
                event.writeToDb(LOG_TAG, context);
            }
        }
    };
}
