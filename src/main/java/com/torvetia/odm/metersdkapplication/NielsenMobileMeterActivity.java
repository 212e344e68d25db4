package com.torvetia.odm.metersdkapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.VpnComplianceUtil;
import app.events2.VpnStateEvent;
import app.home.BatteryOptimizationFragment;
import app.home.CongratulationsFragment;
import app.home.HomeFragment;
import app.home.NotificationsFragment;
import app.home.OnboardingScreenFragment;
import app.home.SettingsFragment;
import app.home.SurveysFragment;
import app.home.VpnFragment;
import app.login.IntentActions;
import app.login.LoginCallback;
import app.meter.MeterSdk;
import app.meter.VpnController;
import app.nms.PushNotificationsUtil;
import app.ui2.BottomNavHelper;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;
import vpn.service.InitCallback;
import vpn.service.VpnInterface;

/**
 * The main screen shown once the panelist is signed in and has accepted the EULA. Until the
 * congratulations page is confirmed it walks the onboarding pages (VPN, battery usage,
 * congratulations); then it shows the home page and the bottom navigation's pages. The
 * "target_screen" extra picks the page to show, "state" and "status" carry the meter's.
 */
public class NielsenMobileMeterActivity extends AppCompatActivity implements HomeFragment.VpnRequestListener,
        VpnFragment.OnVpnAcceptedListener, CongratulationsFragment.SetupFinishedListener,
        BatteryOptimizationFragment.BatteryUsageListener {
    private static final String TAG = "NMS:MeterActivity";
    private static final int REQUEST_VPN = 1;
    private static VpnController.VpnStatus.VpnStatusListener vpnEventsListener;
    private static boolean vpnConnected;

    private final ParamStore params = ParamStore.getInstance();
    private final IntentActions intentActions = IntentActions.getInstance();
    private final MeterSdkActivityReceiver meterSdkActivityReceiver = new MeterSdkActivityReceiver(this, TAG);
    private final HomeFragment homeFragment = new HomeFragment();
    private final NotificationsFragment notificationsFragment = new NotificationsFragment();
    private final SettingsFragment settingsFragment = new SettingsFragment();
    private final SurveysFragment surveysFragment = new SurveysFragment();
    private final VpnFragment vpnFragment = new VpnFragment();
    private final BatteryOptimizationFragment batteryOptimizationFragment = new BatteryOptimizationFragment();
    private final CongratulationsFragment congratulationsFragment = new CongratulationsFragment();
    private BottomNavigationView bottomNavigation;
    private boolean batteryUsageAnswered;
    private VpnController.VpnStatus vpnStatus;

    /** The meter's status and state as the engine broadcasts them, and new push notifications. */
    private final BroadcastReceiver meterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FieldDiagnosticLog.debug(TAG, "onReceive: " + intent.getAction());
            if (intentActions.ACTION_UPDATE_METER_STATE.equals(intent.getAction())) {
                homeFragment.onMeterStatusChanged(toStatus(intent.getIntExtra("status", -1)), homeFragment.isResumed());
            } else if (intentActions.ACTION_UPDATE_METER_ENGINE_STATE.equals(intent.getAction())) {
                homeFragment.onMeterStateChanged(intent.getStringExtra("state"), homeFragment.isResumed());
            } else {
                updateNotificationsBadge();
                if (notificationsFragment.isResumed()) {
                    notificationsFragment.refresh();
                }
            }
        }
    };

    private final VpnController.VpnStatus.VpnStatusListener vpnObserver = status ->
            runOnUiThread(() -> homeFragment.onVpnStatusChanged(!status.isConnected(), homeFragment.isResumed()));

    /**
     * Once the VPN exists, each change of its connected state is recorded as a VPN state event; set
     * up once per process.
     */
    public static synchronized void setupVpnEvents(Context context, String tag) {
        FieldDiagnosticLog.debug(TAG, "setupVpnEvents - from: " + tag);
        if (vpnEventsListener != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        vpnEventsListener = new VpnController.VpnStatus.VpnStatusListener() {
            @Override
            public void onVpnStatusChanged(VpnController.VpnStatus status) {
                boolean nowConnected = status.isConnected();
                if (vpnConnected != nowConnected) {
                    vpnConnected = nowConnected;
                    VpnComplianceUtil.getInstance().getState().logEvent(TAG, appContext,
                            new VpnStateEvent(nowConnected, VpnInterface.VpnStatus.INTERNAL, status.getName()));
                }
            }
        };
        MeterSdk.addVpnListener(new InitCallback() {
            @Override
            public void onInit() {
                VpnController.VpnStatus status = MeterSdk.getVpnConfig();
                vpnConnected = status.isConnected();
                status.registerObserver(vpnEventsListener);
            }
        });
    }

    private static LoginCallback.MeterStatus toStatus(int ordinal) {
        LoginCallback.MeterStatus[] values = LoginCallback.MeterStatus.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : LoginCallback.MeterStatus.UNKNOWN;
    }

    private void setFragment(OnboardingScreenFragment fragment) {
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    /** The onboarding page still to confirm, or null once the congratulations page was confirmed. */
    private OnboardingScreenFragment nextOnboardingScreen() {
        if (params.getBooleanOrDefault(this, "congrats_msg_accepted_at_initial_setup", false)) {
            return null;
        }
        PermissionsUtility flags = PermissionsUtility.getInstance();
        if (flags.getBooleanFlag(this, "feature_flag_vpn") && !params.getBooleanOrDefault(this, "vpn_accepted_at_initial_setup", false)) {
            return vpnFragment;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!batteryUsageAnswered && flags.getBooleanFlag(this, "battery_optimization_unrestricted")
                && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            return batteryOptimizationFragment;
        }
        return congratulationsFragment;
    }

    private OnboardingScreenFragment screenFor(String targetScreen) {
        if (OnboardingScreenFragment.OnboardingScreen.NOTIFICATIONS_SCREEN.name().equals(targetScreen)) {
            return notificationsFragment;
        } else if (OnboardingScreenFragment.OnboardingScreen.SETTINGS_SCREEN.name().equals(targetScreen)) {
            return settingsFragment;
        } else if (OnboardingScreenFragment.OnboardingScreen.SURVEYS_SCREEN.name().equals(targetScreen)) {
            return surveysFragment;
        }
        return homeFragment;
    }

    private void showScreen(Intent intent) {
        OnboardingScreenFragment onboarding = nextOnboardingScreen();
        if (onboarding != null) {
            setFragment(onboarding);
            return;
        }
        OnboardingScreenFragment screen = screenFor(intent.getStringExtra("target_screen"));
        if (screen == notificationsFragment) {
            bottomNavigation.setSelectedItemId(R.id.menu_notifications);
        } else if (screen == settingsFragment) {
            bottomNavigation.setSelectedItemId(R.id.menu_settings);
        }
        setFragment(screen);
    }

    private boolean onNavigationItemSelected(int itemId) {
        if (nextOnboardingScreen() != null) {
            return false;
        }
        setFragment(itemId == R.id.menu_notifications ? notificationsFragment
                : itemId == R.id.menu_settings ? settingsFragment : homeFragment);
        return true;
    }

    private void updateNotificationsBadge() {
        int unread = PushNotificationsUtil.getInstance().countUnread(this);
        if (unread > 0) {
            BottomNavHelper.getInstance().addTextItem(this, bottomNavigation, R.id.menu_notifications, String.valueOf(unread));
        } else {
            BottomNavHelper.getInstance().removeExtraChild(bottomNavigation, R.id.menu_notifications);
        }
    }

    private void registerExported(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** Shows the surveys page (from the home page's survey row). */
    public void switchToFragment() {
        setFragment(surveysFragment);
    }

    /** Asks for the VPN consent, or connects at once when the user has given it before. */
    @Override
    public void onVpnRequested() {
        FieldDiagnosticLog.debug(TAG, "onVpnRequested");
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            onVpnConsent(true);
        }
    }

    private void onVpnConsent(boolean accepted) {
        VpnController vpn = MeterSdk.getVpn();
        if (vpn != null) {
            vpn.onUserAccepted(accepted);
        }
    }

    @Override
    public void onVpnAccepted() {
        params.setBooleanValue(this, "vpn_accepted_at_initial_setup", true);
        onVpnRequested();
        setFragment(nextOnboardingScreen());
    }

    @Override
    public void onBatteryUsageAllowed() {
        batteryUsageAnswered = true;
        setFragment(nextOnboardingScreen());
    }

    @Override
    public void onBatteryUsageDisallowed() {
        onBatteryUsageAllowed();
    }

    @Override
    public void onSetupFinished() {
        params.setBooleanValue(this, "congrats_msg_accepted_at_initial_setup", true);
        setupVpnEvents(this, TAG);
        setFragment(homeFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            onVpnConsent(resultCode == RESULT_OK);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FieldDiagnosticLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter);
        bottomNavigation = findViewById(R.id.meter_bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(item -> onNavigationItemSelected(item.getItemId()));

        Intent intent = getIntent();
        String state = intent.getStringExtra("state");
        homeFragment.onMeterStateChanged(state != null ? state : params.getString(this, "meter_state_output_string"), false);
        homeFragment.onMeterStatusChanged(toStatus(intent.getIntExtra("status",
                params.getIntOrDefault(this, "status", LoginCallback.MeterStatus.UNKNOWN.ordinal()))), false);

        IntentFilter filter = new IntentFilter(intentActions.ACTION_UPDATE_METER_STATE);
        filter.addAction(intentActions.ACTION_UPDATE_METER_ENGINE_STATE);
        filter.addAction("com.torvetia.intent.ACTION_UPDATE_FCM_NOTIFICATIONS");
        registerExported(meterReceiver, filter);
        MeterSdk.addVpnListener(new InitCallback() {
            @Override
            public void onInit() {
                runOnUiThread(() -> {
                    vpnStatus = MeterSdk.getVpnConfig();
                    vpnStatus.registerObserver(vpnObserver);
                    vpnObserver.onVpnStatusChanged(vpnStatus);
                });
            }
        });
        showScreen(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showScreen(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerExported(meterSdkActivityReceiver, meterSdkActivityReceiver.getIntentFilter());
        updateNotificationsBadge();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(meterSdkActivityReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(meterReceiver);
        if (vpnStatus != null) {
            vpnStatus.unregisterObserver(vpnObserver);
        }
    }
}
