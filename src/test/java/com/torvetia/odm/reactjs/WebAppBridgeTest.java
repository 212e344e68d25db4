package com.torvetia.odm.reactjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.net.ConnectivityManager;

import app.util2.ParamStore;
import app.util2.PrefsHelper;

import com.torvetia.odm.NielsenMobileMeter;
import com.torvetia.odm.metersdkapplication.AppHost;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.NoNetworkActivity;
import com.torvetia.odm.metersdkapplication.PermissionCheckReceiver;
import com.torvetia.odm.metersdkapplication.SignInWebViewClientVisitor;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import backend.MeterBackend;
import nano.ble.NanoBleServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The web app of an extended market (Denmark) as the app's start opens it for sign-in, and the
 * bridge its page talks to. The host's WebView runs no JavaScript: the test calls the interfaces
 * the app registers as the page's script would, and reads the scripts the app evaluates back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "da-rDK")
public class WebAppBridgeTest {
    private static final String ANSWER = "window.NativeMessageHandler.postMessage(";
    private Application app;
    private ActivityController<WebAppWebViewActivity> activityController;
    private WebAppWebViewActivity activity;
    private WebView webView;
    private String shownScript;

    @Before
    public void setUp() throws Exception {
        // The host's part, and the device's Bluetooth permissions
        app = AppHost.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(NielsenMobileMeter.class, launch).setup();
        // No panelist yet: the router opens the extended market's sign-in, the web app
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAppWebViewActivity.class.getName(), signIn.getComponent().getClassName());
        activityController = Robolectric.buildActivity(WebAppWebViewActivity.class, signIn).setup();
        activity = activityController.get();
        webView = activity.getWebView();
        shadowOf(Looper.getMainLooper()).idle();
        // An extended market's screen sends the permission status on each resume
        shownScript = shadowOf(webView).getLastEvaluatedJavascript();
    }

    @After
    public void tearDown() {
        // Closing the screen ends the find-meter search, which is the process's
        activityController.pause().stop().destroy();
    }

    @Test
    public void signInOpensThePanelPageWithTheBridge() {
        assertEquals(PanelUrls.getInstance().rootUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Token") != null);
        assertTrue(shadowOf(webView).getJavascriptInterface("JSMessageHandler") != null);
    }

    @Test
    public void permissionStatusFollowsTheDeviceAndTheOnboardedSteps() throws Exception {
        assertEquals("off", answer().getJSONObject("data").getJSONObject("status").getJSONObject("bluetooth").getString("deviceLevel"));
        signedIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        post("\"{\"cmd\":\"getPermissionStatus\"}\"");

        JSONObject answer = answer();
        assertEquals("setPermissionStatus", answer.getString("cmd"));
        assertEquals("on", answer.getJSONObject("data").getJSONObject("status").getJSONObject("bluetooth").getString("deviceLevel"));
        assertEquals("undetermined", answer.getJSONObject("data").getJSONObject("status").getJSONObject("location").getString("appLevel"));

        // Once the page has onboarded a permission, its app level is reported
        post("{\"cmd\":\"setOnboarding\",\"data\":{\"location\":\"asked\"}}");
        assertEquals("denied", answer().getJSONObject("data").getJSONObject("status").getJSONObject("location").getString("appLevel"));
    }

    @Test
    public void onADeviceWithoutBluetoothThePermissionStatusReportsItOff() throws Exception {
        signedIn();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        post("{\"cmd\":\"setOnboarding\",\"data\":{\"location\":\"asked\"}}");

        JSONObject status = answer().getJSONObject("data").getJSONObject("status");
        assertEquals("denied", status.getJSONObject("location").getString("appLevel"));
        assertEquals("off", status.getJSONObject("bluetooth").getString("deviceLevel"));
    }

    @Test
    public void deviceUserAndIdAreStoredAndTheIdComesBackWithTheDeviceCharacteristics() throws Exception {
        signedIn();
        post("{\"cmd\":\"setDeviceUser\",\"data\":{\"username\":\"anna\",\"panelistid\":\"P7\",\"household_id\":\"H3\"}}");
        post("{\"cmd\":\"setDeviceId\",\"data\":{\"device_id\":\"D9\"}}");

        ParamStore params = ParamStore.getInstance();
        assertEquals("anna", params.getString(app, "username"));
        assertEquals("P7", params.getString(app, "panelistid"));
        assertEquals("H3", params.getString(app, "household_id"));
        post("{\"cmd\":\"getDeviceCharacteristics\"}");
        JSONObject answer = answer();
        assertEquals("setDeviceCharacteristics", answer.getString("cmd"));
        assertEquals("D9", answer.getJSONObject("data").getString("device_id"));
    }

    @Test
    public void wifiScanAndCredentialsProvisionTheMeterDevice() throws Exception {
        NanoBleServer.networks.clear();
        NanoBleServer.networks.add(new NanoBleServer.Network("Home", 70, "secret"));
        signedIn();
        post("{\"cmd\":\"enableBTScanMode\"}");
        assertEquals("setBTConnectionStatus", answer().getString("cmd"));

        post("{\"cmd\":\"startWiFiScan\"}");
        JSONObject answer = answer();
        assertEquals("setWiFiScanResults", answer.getString("cmd"));
        JSONArray networks = answer.getJSONObject("data").getJSONArray("networks");
        assertEquals(1, networks.length());
        assertEquals("Home", networks.getJSONObject(0).getString("ssid"));
        assertEquals("70", networks.getJSONObject(0).getString("signalStrength"));

        post("{\"cmd\":\"shareWifiCrendentials\",\"data\":{\"ssid\":\"Home\",\"password\":\"secret\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        answer = answer();
        assertEquals("setWiFiConnectionStatus", answer.getString("cmd"));
        assertTrue(answer.getJSONObject("data").getBoolean("value"));

        // Ending the update tells the page both links are down
        post("{\"cmd\":\"endNanoWifiPasswordUpdateProcess\"}");
        answer = answer();
        assertEquals("setBTConnectionStatus", answer.getString("cmd"));
        assertFalse(answer.getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void grantedBluetoothPermissionsStartTheSetUpServerOnce() throws Exception {
        String[] ble = {Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        shadowOf(app).denyPermissions(ble);
        signedIn();
        post("{\"cmd\":\"enableBTScanMode\"}");
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(ble);
        activity.onRequestPermissionsResult(101, ble, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("NanoBleServer").size());
        assertEquals("setBTConnectionStatus", answer().getString("cmd"));
    }

    @Test
    public void meterSoundExampleTogglesTheBeep() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        signedIn();
        post("{\"cmd\":\"meterSoundExample\"}");
        assertTrue(activity.mediaPlayer.isPlaying());
        post("{\"cmd\":\"meterSoundExample\"}");
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void bridgeInitAppliesTheAppConfigAndAnswersWithThePermissionStatus() throws Exception {
        signedIn();
        String body = new JSONObject().put("param", new JSONObject().put("heartbeat_interval", "7200000")).toString();
        String config = Base64.getEncoder().encodeToString(new JSONObject().put("body", body).toString().getBytes(StandardCharsets.UTF_8));
        post("{\"cmd\":\"setAppConfig\",\"data\":{\"app_config\":\"" + config + "\"}}");
        assertTrue(ParamStore.getInstance().getBoolean(app, "appConfigProcessed"));
        assertEquals(7200000L, ParamStore.getInstance().getLong(app, "heartbeat_interval"));
        Intent check = shadowOf(app).getBroadcastIntents().stream()
                .filter(b -> "com.torvetia.PERMISSION_CHECK_ACTION".equals(b.getAction())).findFirst().get();
        assertEquals(PermissionCheckReceiver.class.getName(), check.getComponent().getClassName());

        post("{\"cmd\":\"initBridge\"}");
        JSONObject answer = answer();
        assertEquals("bridgeInitialized", answer.getString("cmd"));
        assertEquals("10.4.0-UAT-11179", answer.getJSONObject("data").getString("app_version"));
        // The page's reply to that script is what asks for the permission status
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setPermissionStatus", answer().getString("cmd"));
    }

    @Test
    public void permissionRequestIsHandedToTheScreenAndTheUsersActionReported() throws Exception {
        signedIn();
        post("{\"cmd\":\"requestUserForPermission\",\"data\":{\"permissionName\":\"pushNotification\"}}");

        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(b -> "com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION".equals(b.getAction())));
        JSONObject answer = answer();
        assertEquals("setUserActionForPermission", answer.getString("cmd"));
        assertEquals("pushNotification", answer.getJSONObject("data").getString("permissionName"));
    }

    @Test
    public void aPreciseLocationRequestIsAnsweredWithItsStatusUnderData() throws Exception {
        signedIn();
        post("{\"cmd\":\"requestUserForPermission\",\"data\":{\"permissionName\":\"preciseLocation\"}}");

        JSONObject answer = answer();
        assertEquals("setUserActionForPermission", answer.getString("cmd"));
        assertEquals("na", answer.getJSONObject("data").getJSONObject("status").getString("appLevel"));
    }

    @Test
    public void locationRequestWithLocationOffOpensTheSettingsAndTheReturnSendsTheNewStatus() throws Exception {
        signedIn();
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        post("{\"cmd\":\"requestUserForPermission\",\"data\":{\"permissionName\":\"location\"}}");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.intent.getAction())) {
            settings = shadowOf(activity).getNextStartedActivityForResult();
        }

        // The person turns location on and comes back
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = answer();
        assertEquals("setPermissionStatus", answer.getString("cmd"));
        assertEquals("on", answer.getJSONObject("data").getJSONObject("status").getJSONObject("location").getString("deviceLevel"));
    }

    @Test
    public void aSignedInPanelistsReturnToTheWebAppSendsTheEnterForegroundHeartbeat() throws Exception {
        // The foreground service runs with a meter state, as the system lists it
        AppHost.listForegroundServiceRunning(app);
        ParamStore.getInstance().setStringValue(app, "meter_state_output_string", "fullyFunctional");
        signedIn();

        activityController.pause().resume();

        for (int i = 0; i < 200 && heartbeats() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, heartbeats());
    }

    private long heartbeats() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(b -> "heartbeat".equals(b.getAction()) && "enter_foreground".equals(b.getStringExtra("reason"))).count();
    }

    @Test
    public void findAMeterRequestStoresTheMeterAndReportsItFound() throws Exception {
        signedIn();
        post("{\"cmd\":\"requestForFindAMeter\",\"data\":{\"selectedMeterID\":\"M-12\",\"deviceKey\":\"k1\"}}");

        assertEquals("M-12", ParamStore.getInstance().getString(app, "selectedMeterID"));
        assertEquals("k1", ParamStore.getInstance().getString(app, "deviceKey"));
        JSONObject answer = answer();
        assertEquals("setFindAMeterStatus", answer.getString("cmd"));
        assertEquals("found", answer.getJSONObject("data").getString("status"));
    }

    @Test
    public void findMeterSearchPassesTheGatewaysSignalAndDetectionToThePage() throws Exception {
        signedIn();
        post("{\"cmd\":\"setFindMeterEnabled\",\"data\":{\"value\":true}}");
        assertEquals("detecting", answer().getJSONObject("data").getString("state"));

        app.sendBroadcast(new Intent("com.torvetia.mqttsn.bluetooth")
                .putExtra("com.torvetia.mqttsn.bluetooth.deviceid", "M-12").putExtra("com.torvetia.mqttsn.bluetooth.movement", 75));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", answer().getJSONObject("data").getString("signal"));

        app.sendBroadcast(new Intent("com.torvetia.mqttsn.bluetooth")
                .putExtra("com.torvetia.mqttsn.bluetooth.deviceid", "M-12").putExtra("com.torvetia.mqttsn.bluetooth.connected", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("detected", answer().getJSONObject("data").getString("state"));
    }

    @Test
    public void reachingTheAppPageSignsInAndTheLogoutPageSignsOut() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, PanelUrls.getInstance().uatAppUrl);
        assertEquals("logged_in", ParamStore.getInstance().getString(app, "app_login_state"));
        assertTrue(ParamStore.getInstance().getLong(app, "last_foreground_time_as_long") > 0);

        signedIn();
        client.onPageFinished(webView, PanelUrls.getInstance().logoutUrl);
        assertEquals("logged_out", ParamStore.getInstance().getString(app, "app_login_state"));
        assertNull(ParamStore.getInstance().getString(app, "panelist_id"));
    }

    @Test
    public void losingTheNetworkOpensTheNoNetworkScreen() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(app).clearNextStartedActivities();
        activityController.pause().resume();

        assertEquals(NoNetworkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PrefsHelper.getBoolean(app, "no_network_available", false));
    }

    @Test
    public void tokenFromThePageSignsInThroughTheEngine() throws Exception {
        // The web app's state starts the foreground service, which the system lists as running
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainForegroundService.class.getName(), service.getComponent().getClassName());
        ServiceController<MainForegroundService> foreground = Robolectric.buildService(MainForegroundService.class, service).create().startCommand(0, 1);
        AppHost.listForegroundServiceRunning(app);
        // Once the meter's start is over, its engine's config is set; then the test points it at the stand-in
        AppHost.await(() -> ParamStore.getInstance().getBooleanOrDefault(app, "main_foreground_service_initialized", false));
        // The shipped config names the stand-in's default port; this one runs on a free port.
        MeterBackend backend = new MeterBackend(0);
        backend.start();
        AppHost.useBackend(app, backend);

        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String jwt = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString("{\"email\":\"anna@example.com\"}".getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        call("Token", "setToken", "not-a-token");
        call("Token", "setToken", jwt);

        Intent credentials = null;
        for (int i = 0; i < 400 && credentials == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            credentials = shadowOf(app).getBroadcastIntents().stream()
                    .filter(b -> "com.torvetia.intent.ENTERED_CREDENTIALS".equals(b.getAction())).findFirst().orElse(null);
        }
        // Only the well-formed token reached the engine, with the e-mail it carries
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(b -> "com.torvetia.intent.ENTERED_CREDENTIALS".equals(b.getAction())).count());
        assertEquals("anna@example.com", credentials.getStringExtra("last_enetered_username"));
        assertEquals(jwt, credentials.getStringExtra("jwt_token"));
        assertEquals(app.getPackageName(), credentials.getPackage());
        // The engine signs the token's user in at the backend, which sends no password for it
        AppHost.await(() -> ParamStore.getInstance().getString(app, "panelist_id") != null);
        foreground.destroy();
        backend.stop();
    }

    @Test
    public void malformedOrIncompleteCommandsAndCommandsBeforeSignInAreIgnored() throws Exception {
        post("{\"cmd\":\"setDeviceUser\",\"data\":{\"username\":\"anna\"}}");
        assertNull(ParamStore.getInstance().getString(app, "username"));

        signedIn();
        post("{\"cmd\":");
        post("{\"cmd\":\"shareWifiCrendentials\",\"data\":{\"ssid\":\"Home\"}}");
        post("{\"cmd\":\"noSuchCommand\"}");
        post("{\"cmd\":\"setDeviceUser\",\"data\":{\"username\":\"\"}}");
        assertEquals(shownScript, shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(ParamStore.getInstance().getString(app, "username"));
    }

    @Test
    public void signInPageClientFallsBackToTheDefaultHandlingForOtherPages() {
        WebViewClientVisitor signInClient = PanelUrls.getInstance().getWebViewClientVisitor(PanelUrls.getInstance().loginServerUrl);
        String panelPage = PanelUrls.getInstance().uatAppUrl;

        assertTrue(signInClient.shouldOverrideUrlLoading(webView, panelPage));
        assertEquals(panelPage, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aLinkToAnotherDomainsPanelHostIsLeftToTheWebViewWithoutTheSignInHeaders() {
        String ownPage = shadowOf(webView).getLastLoadedUrl();

        assertFalse(WebViewClientVisitor.getInstance().shouldOverrideUrlLoading(webView, "https://panel.other.example/news"));
        assertEquals(ownPage, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void signInPageClientReloadsAFinishedLogoutPageOnlyOnce() {
        List<String> loads = new ArrayList<>();
        WebView page = new WebView(activity) {
            @Override
            public void loadUrl(String url, Map<String, String> headers) {
                loads.add(url);
            }
        };
        WebViewClientVisitor signInClient = new SignInWebViewClientVisitor();
        String logout = PanelUrls.getInstance().loginServerUrl + "/logout";
        signInClient.onPageFinished(page, PanelUrls.getInstance().loginRedirectUrl);

        signInClient.onPageFinished(page, logout);
        // The reload with the sign-in headers finishes on the same page
        signInClient.onPageFinished(page, logout);

        assertEquals(List.of(logout), loads);
    }

    private void signedIn() {
        ParamStore.getInstance().setStringValue(app, "panelist_id", "P1");
    }

    private void post(String json) throws Exception {
        call("JSMessageHandler", "postMessage", json);
    }

    /** As the page's script calls the bridge: only methods marked for JavaScript are reachable. */
    private void call(String name, String method, String argument) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        Method m = bridge.getClass().getMethod(method, String.class);
        assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
        m.setAccessible(true);
        m.invoke(bridge, argument);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the last script evaluated in the page, read from its JavaScript string. */
    private JSONObject answer() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith(ANSWER + "'") && script.endsWith("')"));
        String literal = script.substring(ANSWER.length() + 1, script.length() - 2);
        return new JSONObject(literal.replaceAll("\\\\(.)", "$1"));
    }
}
