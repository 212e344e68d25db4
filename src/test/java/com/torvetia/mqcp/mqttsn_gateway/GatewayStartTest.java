package com.torvetia.mqcp.mqttsn_gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.meter.MeterSdk;
import app.util2.MeterJsonUtility;
import app.util2.ParamStore;

import backend.MeterBackend;

import com.torvetia.meter.fcm.MeterSdkInstanceIDService;
import com.torvetia.odm.metersdkapplication.AppHost;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.mqttsn.gateway.GatewayControlService;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Market "NO" with the gateway enabled by the server: the app's start brings the gateway up with
 * the configuration it fetches from the server, the meter list the web app asks for reaches the
 * gateway the same way ("ACTION_SET_CONFIG"); an expiring client certificate is renewed, a push
 * brings the gateway's foreground service back, and the gateway's health reports go into the
 * heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "nb-rNO")
public class GatewayStartTest {
    // No mobile id is stored: the device goes by its hardware id.
    private static final String MOBILE_ID = "a1b2c3d4e5f60718";
    private static final String METER = "595315500030077";
    private final ParamStore params = ParamStore.getInstance();
    private Application app;
    private MeterBackend backend;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        backend = new MeterBackend(0);
        backend.start();
        // Signed in earlier, with the server's links (the stand-in's port) and the gateway enabled.
        params.setStringValue(app, "panelist_id", "P1");
        AppHost.useBackend(app, backend);
        params.setBooleanValue(app, "gateway_is_enabled", true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startFetchesTheGatewayConfigurationAndTheMeterListAndHandsThemToTheGateway() throws Exception {
        bindGatewayService();
        backend.addMeter(MOBILE_ID, METER);

        Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);

        awaitGatewayService(GatewayControlService.STARTGATEWAYACTION);
        AppHost.await(() -> ("GW-" + MOBILE_ID).equals(GWParameters.getGwId()));
        assertEquals("GW-" + MOBILE_ID, params.getString(app, "gatewayId"));

        // The panel web app asks for the household's meters.
        WebView page = Robolectric.buildActivity(WebAppWebViewActivity.class).setup().get().getWebView();
        Object bridge = shadowOf(page).getJavascriptInterface("JSMessageHandler");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, "{\"cmd\":\"getDeviceList\"}");

        AppHost.await(() -> GWParameters.getMeshDevices().stream().anyMatch(d -> METER.equals(d.getIMEI())));
        assertEquals(METER, new JSONArray(params.getString(app, "deviceList")).getJSONObject(0).getString("deviceId"));
    }

    @Test
    public void certificateNearItsExpiryIsRenewedWhenAScreenComesToTheForeground() throws Exception {
        params.setStringValue(app, "certificate_expiration_date", LocalDate.now().plusDays(2).toString());

        Robolectric.buildActivity(WebAppWebViewActivity.class).setup();

        String renewed = LocalDate.now().plusDays(90).toString();
        AppHost.await(() -> renewed.equals(params.getString(app, "certificate_expiration_date")));
    }

    @Test
    public void pushForTheForegroundServiceStartsTheRunningGatewayServiceAgain() throws Exception {
        bindGatewayService();
        GatewayAdapter.getInstance(app).prepare();
        shadowOf(app).clearStartedServices();

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("isForegroundService", "true");
        Robolectric.buildService(MeterSdkInstanceIDService.class, push).create().startCommand(0, 1).destroy();

        awaitGatewayService(GatewayControlService.STARTGATEWAYACTION);
    }

    @Test
    public void gatewayHealthReportIsKeptForTheHeartbeat() throws Exception {
        // The meter runs (post-login level) in a new process: no listeners of an earlier one. The
        // gateway service itself isn't needed to hear its reports.
        Field listeners = MeterSdk.class.getDeclaredField("systemListeners");
        listeners.setAccessible(true);
        listeners.set(null, null);
        params.setBooleanValue(app, "gateway_is_enabled", false);
        ServiceController<MainForegroundService> meter = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL").setPackage(app.getPackageName()));
        AppHost.await(() -> params.getBoolean(app, "main_foreground_service_initialized"));

        // The gateway reports that the phone is charging.
        app.sendBroadcast(new Intent("com.torvetia.mqttsn.health").putExtra("com.torvetia.mqttsn.healthstatus", "ONCHARGE"));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject data = new JSONObject();
        MeterJsonUtility.getInstance().addHeartbeatData(data, app, "EMM", false, "pn_heartbeat");
        JSONObject heartbeat = data.getJSONObject("heartbeat");
        assertEquals("ONCHARGE", heartbeat.getString("gwHealthStatus"));
        assertTrue(heartbeat.has("gwHealthGoodTimestamp"));
        assertFalse(heartbeat.has("gwHealthBadTimestamp"));
        meter.destroy();
    }

    /** A new process has no gateway adapter of an earlier test; the host creates the service the app binds. */
    private void bindGatewayService() throws ReflectiveOperationException {
        Field adapter = GatewayAdapter.class.getDeclaredField("instance");
        adapter.setAccessible(true);
        adapter.set(null, null);
        Intent bind = new Intent(app, GatewayControlService.class).setAction(GatewayControlService.STARTGATEWAYACTION);
        GatewayControlService gateway = Robolectric.buildService(GatewayControlService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), gateway.onBind(bind));
    }

    private void awaitGatewayService(String action) throws InterruptedException {
        List<String> started = new ArrayList<>();
        AppHost.await(() -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                started.add(i.getComponent().getClassName() + " " + i.getAction());
            }
            return started.contains(GatewayControlService.class.getName() + " " + action);
        });
    }
}
