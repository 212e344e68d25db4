package com.torvetia.odm.reactjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.util2.ParamStore;

import com.att.LocalVpnService;
import com.torvetia.odm.NielsenMobileMeter;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import nano.ble.NanoBleServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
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
    private WebAppWebViewActivity activity;
    private WebView webView;
    private String shownScript;

    @Before
    public void setUp() {
        // The host's part: the device's ANDROID_ID and its Bluetooth permissions
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(NielsenMobileMeter.class, launch).setup();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(WebAppWebViewActivity.class, signIn).setup().get();
        webView = activity.getWebView();
        shadowOf(Looper.getMainLooper()).idle();
        // An extended market's screen sends the permission status on each resume
        shownScript = shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void signInOpensThePanelPageWithTheBridge() {
        assertEquals(PanelUrls.getInstance().rootUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("Token") != null);
        assertTrue(shadowOf(webView).getJavascriptInterface("JSMessageHandler") != null);
    }

    @Test
    public void permissionStatusIsAnsweredThroughTheNativeHandler() throws Exception {
        assertEquals("off", answer().getJSONObject("data").getJSONObject("status").getJSONObject("bluetooth").getString("deviceLevel"));
        signedIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        post("\"{\"cmd\":\"getPermissionStatus\"}\"");

        JSONObject answer = answer();
        assertEquals("setPermissionStatus", answer.getString("cmd"));
        assertEquals("on", answer.getJSONObject("data").getJSONObject("status").getJSONObject("bluetooth").getString("deviceLevel"));
    }

    @Test
    public void deviceUserIsStored() throws Exception {
        signedIn();
        post("{\"cmd\":\"setDeviceUser\",\"data\":{\"username\":\"anna\",\"panelistid\":\"P7\",\"household_id\":\"H3\"}}");

        ParamStore params = ParamStore.getInstance();
        assertEquals("anna", params.getString(app, "username"));
        assertEquals("P7", params.getString(app, "panelistid"));
        assertEquals("H3", params.getString(app, "household_id"));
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
    public void tokenFromThePageSignsInThroughTheEngine() throws Exception {
        // The web app's state starts the foreground service; Android binds the VPN service it
        // asks for and lists it as running
        LocalVpnService vpn = Robolectric.setupService(LocalVpnService.class);
        ComponentName vpnName = new ComponentName(app, LocalVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(vpnName, vpn.onBind(new Intent().setComponent(vpnName)));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainForegroundService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MainForegroundService.class, service).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = service.getComponent();
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));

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
