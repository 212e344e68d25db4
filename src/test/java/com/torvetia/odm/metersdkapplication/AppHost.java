package com.torvetia.odm.metersdkapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.gallano.TdcpConfigParser;
import app.tellebex.JsonEventSink;

import backend.MeterBackend;

import com.att.LocalVpnService;
import com.torvetia.odm.utilities.DialogUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for tests that start the app as a new process: what Android provides before the
 * application is created (http.agent, the device's ANDROID_ID, no objects of an earlier process),
 * and the VPN service the meter binds.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application start() throws ReflectiveOperationException {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Field notificator = Notificator.class.getDeclaredField("mInstance");
        notificator.setAccessible(true);
        notificator.set(null, null);
        Field retries = DialogUtil.class.getDeclaredField("retryCount");
        retries.setAccessible(true);
        retries.set(DialogUtil.getInstance(), 0);
        Application app = RuntimeEnvironment.getApplication();
        LocalVpnService vpn = Robolectric.setupService(LocalVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVpnService.class),
                vpn.onBind(new Intent(app, LocalVpnService.class)));
        return app;
    }

    /** The shipped config names the backend stand-in's default port; this points it at the one running. */
    public static void useBackend(Context context, MeterBackend backend) {
        String config = TdcpConfigParser.getInstance().readConfigFile(context, 1).replace("http://127.0.0.1:8380", backend.url());
        TdcpConfigParser.getInstance().updateOdmConfigFromData(context, "com.torvetia.odm", config, true, JsonEventSink.getInstance());
    }

    /** The system lists the meter's foreground service as running. */
    public static void listForegroundServiceRunning(Application app) {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MainForegroundService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
    }

    /** The main thread runs what was posted; background work gets up to 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
