package com.torvetia.odm.metersdkapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import app.util2.ParamStore;

import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.AppHost;
import com.torvetia.odm.metersdkapplication.NoNetworkActivity;
import com.torvetia.odm.metersdkapplication.R;
import com.torvetia.odm.metersdkapplication.WebAppWebViewActivity;
import com.torvetia.odm.metersdkapplication.ui.webpermissions.LocationPermissionWebActivity;
import com.torvetia.odm.metersdkapplication.ui.webpermissions.BluetoothPermissionWebActivity;
import com.torvetia.odm.reactjs.MAFCommandProcessor;
import com.torvetia.odm.reactjs.PanelUrls;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.mqttsn.gateway.GatewayControlService;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWebView;

/**
 * Finding a meter with the gateway enabled: the no-network screen opens the list of the panel's
 * meters, the meter picked there is searched for by the gateway service, and the web app first
 * asks for the permissions the search needs, one gate after the other.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FindMeterTest {
    private static final String METER = "595315500030001";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        ParamStore.getInstance().setBooleanValue(app, "gateway_is_enabled", true);
        ParamStore.getInstance().setStringValue(app, "deviceList", new JSONArray()
                .put(new JSONObject().put("deviceId", METER).put("deviceAddress", 6098)
                        .put("deviceKey", "00112233445566778899AABBCCDDEEFF").put("deviceKeyTime", 1619121803))
                .toString());
    }

    @Test
    public void noNetworkScreenOpensTheListThatRendersTheStoredMeters() {
        Activity noNetwork = Robolectric.buildActivity(NoNetworkActivity.class).setup().get();
        noNetwork.findViewById(R.id.no_network_find_meter_btn_id).performClick();
        Intent next = shadowOf(noNetwork).getNextStartedActivity();
        assertEquals(FindMeterListWebActivity.class.getName(), next.getComponent().getClassName());

        WebView page = finishLoading(Robolectric.buildActivity(FindMeterListWebActivity.class, next).setup().get());
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("renderMeterList(\"{\\\"deviceList\\\":[{\\\"deviceId\\\":\\\"" + METER + "\\\""));
    }

    @Test
    public void meterPickedOnTheListIsSearchedForByTheGatewayService() throws Exception {
        // The gateway runs, as the start leaves it for market "NO" (the host creates the bound service),
        // in this test's process rather than in an earlier test's application.
        Field adapter = GatewayAdapter.class.getDeclaredField("instance");
        adapter.setAccessible(true);
        adapter.set(null, null);
        Intent bind = new Intent(app, GatewayControlService.class).setAction(GatewayControlService.STARTGATEWAYACTION);
        GatewayControlService service = Robolectric.buildService(GatewayControlService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        GatewayAdapter.getInstance(app).prepare();

        WebView page = finishLoading(Robolectric.buildActivity(FindMeterListWebActivity.class).setup().get());
        Object bridge = shadowOf(page).getJavascriptInterface("FindMeterListWebActivity$a");
        Method request = bridge.getClass().getMethod("requestFindMeter", String.class, String.class, String.class, String.class);
        request.setAccessible(true);
        request.invoke(bridge, METER, "6098", "00112233445566778899AABBCCDDEEFF", "1619121803");
        // The web app then switches the search on for the meter picked.
        MAFCommandProcessor.getInstance().processCommand(app,
                new JSONObject().put("cmd", "setFindMeterEnabled").put("data", new JSONObject().put("value", true)));

        assertTrue(waitFor(() -> GWParameters.getMeshDevices().stream().anyMatch(d -> METER.equals(d.getIMEI()) && d.getFinderEnabled())));
        assertTrue(GatewayAdapter.findMeterActive);
    }

    @Test
    public void theFindScreenOpensWhereTheSystemAsksEachReceiverWhetherOtherAppsMayReachIt() {
        // As Android 14 does for an app that targets it
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            assertFalse(Robolectric.buildActivity(FindMeterWebActivity.class).setup().get().isFinishing());
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void theFindButtonOfThePageSwitchesTheSearchOnFromTheMainThread() throws Exception {
        ActivityController<FindMeterWebActivity> screen = Robolectric.buildActivity(FindMeterWebActivity.class,
                new Intent(app, FindMeterWebActivity.class).putExtra("deviceId", METER)).setup();
        WebView page = finishLoading(screen.get());
        Object bridge = shadowOf(page).getJavascriptInterface("FindMeterWebActivity$c");
        Method click = bridge.getClass().getMethod("findBtnClicked");
        click.setAccessible(true);
        // The page's script calls the bridge on the web view's own thread, not on the main one
        Thread script = new Thread(() -> {
            try {
                click.invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        script.start();
        script.join();
        assertEquals(0, shadowOf(page).getReloadInvocations());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertTrue(GatewayAdapter.findMeterActive);
        // Leaving the screen switches the search off again
        screen.pause();
    }

    @Test
    public void webAppCheckOpensTheLocationGateAndGrantingMovesTheChainOn() {
        Activity web = Robolectric.buildActivity(WebAppWebViewActivity.class).setup().get();
        WebView view = web.findViewById(R.id.full_webview);
        shadowOf(view).getWebViewClient().onPageFinished(view, PanelUrls.getInstance().uatAppUrl);
        Intent gate = shadowOf(web).getNextStartedActivity();
        assertEquals(LocationPermissionWebActivity.class.getName(), gate.getComponent().getClassName());

        LocationPermissionWebActivity location = Robolectric.buildActivity(LocationPermissionWebActivity.class, gate).setup().get();
        WebView page = finishLoading(location);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("locationPermNextBtn"));
        // The page's Next button asks for location; the person grants it, then background location.
        clickNext(page);
        String[] asked = shadowOf(location).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        location.onRequestPermissionsResult(2, asked, granted(asked.length));
        asked = shadowOf(location).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(asked);
        location.onRequestPermissionsResult(3, asked, granted(1));

        // Location services are on here, Bluetooth is off: the next gate is Bluetooth's.
        assertTrue(location.isFinishing());
        shadowOf(view).getWebViewClient().onPageFinished(view, PanelUrls.getInstance().uatAppUrl);
        assertEquals(BluetoothPermissionWebActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothGateStaysWhileBluetoothIsOffAndClosesOnceItIsTurnedOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothPermissionWebActivity gate = Robolectric.buildActivity(BluetoothPermissionWebActivity.class).setup().get();
        assertFalse(gate.isFinishing());

        BluetoothAdapter.getDefaultAdapter().enable();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(gate.isFinishing());
    }

    private static void clickNext(WebView page) {
        try {
            Object bridge = shadowOf(page).getJavascriptInterface("LocationPermissionWebActivity$a");
            Method next = bridge.getClass().getMethod("onLocationPermissionNextClicked");
            next.setAccessible(true);
            next.invoke(bridge);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int[] granted(int n) {
        int[] results = new int[n];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        return results;
    }

    /** The host's part: the web view reports its page loaded. */
    private static WebView finishLoading(com.torvetia.odm.metersdkapplication.FullWebViewActivity activity) {
        WebView page = activity.getWebView();
        ShadowWebView shadow = shadowOf(page);
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        return page;
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
