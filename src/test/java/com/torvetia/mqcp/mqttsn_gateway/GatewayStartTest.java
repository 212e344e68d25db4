package com.torvetia.mqcp.mqttsn_gateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.util2.ParamStore;
import app.util2.PrefsHelper;

import com.att.LocalVpnService;
import com.torvetia.odm.metersdkapplication.MainForegroundService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.mqttsn.gateway.GatewayControlService;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The app's start brings the gateway up for market "NO" when the server enabled it: the foreground
 * service's pre-login level starts and binds the gateway service and hands it the stored
 * configuration.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GatewayStartTest {

    @Test
    public void startForMarketNoWithTheGatewayEnabledStartsTheGatewayServiceWithItsConfiguration() throws Exception {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Application app = RuntimeEnvironment.getApplication();
        // A start is a new process: no gateway adapter is left from an earlier test's application.
        Field adapter = GatewayAdapter.class.getDeclaredField("instance");
        adapter.setAccessible(true);
        adapter.set(null, null);
        // The host's part: the services the app binds are created as Android would.
        LocalVpnService vpn = Robolectric.setupService(LocalVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVpnService.class),
                vpn.onBind(new Intent(app, LocalVpnService.class)));
        Intent bind = new Intent(app, GatewayControlService.class).setAction(GatewayControlService.STARTGATEWAYACTION);
        GatewayControlService gateway = Robolectric.buildService(GatewayControlService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), gateway.onBind(bind));
        PrefsHelper.putString2(app, "user_selected_market", "NO");
        ParamStore.getInstance().setBooleanValue(app, "gateway_is_enabled", true);
        // Kept from an earlier fetch; no broker listens on port 1.
        ParamStore.getInstance().setStringValue(app, "gatewayConfig", new JSONObject().put("gatewayId", "gw-start")
                .put("brokerURL", "127.0.0.1").put("brokerPort", 1).put("networkKey", "7DD7364CD842AD18C17C2B820C84C3D6").toString());

        Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);

        List<String> started = new ArrayList<>();
        assertTrue(waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                started.add(i.getComponent().getClassName() + " " + i.getAction());
            }
            return started.contains(GatewayControlService.class.getName() + " " + GatewayControlService.STARTGATEWAYACTION);
        }));
        assertTrue(waitFor(() -> "gw-start".equals(GWParameters.getGwId())));
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
