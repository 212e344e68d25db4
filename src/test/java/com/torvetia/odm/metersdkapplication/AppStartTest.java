package com.torvetia.odm.metersdkapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.util2.ParamStore;

import com.torvetia.odm.NielsenMobileMeter;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import com.torvetia.odm.utilities.HashUtil;

import emm.db.DataStoreProvider;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's start as Android runs it: the application from the manifest, the launcher screen, the
 * foreground service, its loading levels and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The host's part: Android sets http.agent, a device has its ANDROID_ID before any app
        // starts, and a bound service is created (the VPN service the meter binds).
        app = AppHost.start();
    }

    @Test
    public void startReachesTheSignInScreenWithTheForegroundServiceAndItsNotification() {
        assertTrue(app instanceof NielsenMobileApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NielsenMobileMeter.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(NielsenMobileMeter.class, launch).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainForegroundService.class.getName(), service.getComponent().getClassName());
        MainForegroundService started = Robolectric.buildService(MainForegroundService.class, service).create().startCommand(0, 1).get();

        // No panelist has signed in yet: the router opens the sign-in screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        assertNotNull(signIn.findViewById(R.id.edit_text_email));
        assertEquals(200500, shadowOf(started).getLastForegroundNotificationId());
        assertNotNull(shadowOf(started).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void serviceStartSchedulesTheHeartbeatAndSendsThePermissionCheck() {
        Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        Intent heartbeat = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PeriodicHeartBeatReceiver.class.getName(), heartbeat.getComponent().getClassName());
        assertEquals("com.torvetia.odm.ITAM_HEARTBEAT_ACTION", heartbeat.getAction());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.torvetia.PERMISSION_CHECK_ACTION".equals(i.getAction())));
    }

    @Test
    public void theHeartbeatAlarmOfARunningMeterSendsThePeriodicHeartbeatAndSetsTheNext() throws Exception {
        ParamStore.getInstance().setStringValue(app, "panelist_id", "panelist-1");
        ParamStore.getInstance().setStringValue(app, "meter_state_output_string", "fullyFunctional");
        AppHost.listForegroundServiceRunning(app);
        PeriodicHeartBeatReceiver.setNextHeartbeatAlarm(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;

        alarm.send();
        assertTrue(waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "heartbeat".equals(i.getAction()) && "periodic".equals(i.getStringExtra("reason")))));
        assertEquals(alarm, alarms.peekNextScheduledAlarm().operation);
    }

    @Test
    public void postLoginBroadcastRunsThePostLoginLevelWhichRecordsInstalledApps() throws InterruptedException {
        ServiceController<MainForegroundService> service = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        ParamStore params = ParamStore.getInstance();
        assertTrue(waitFor(() -> MainForegroundService.initialized));
        assertFalse(params.getBoolean(app, "main_foreground_service_initialized"));

        app.sendBroadcast(new Intent("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL").setPackage(app.getPackageName()));
        assertTrue(waitFor(() -> params.getBoolean(app, "main_foreground_service_initialized")));

        // Signed in, an app installed on the device is recorded for the audit
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor audit = DataStoreProvider.getStore(app).getReadableDatabase()
                .rawQuery("SELECT type FROM audit WHERE package_name = ?", new String[]{"com.example.game"})) {
            assertTrue(audit.moveToFirst());
            assertEquals("install", audit.getString(0));
        }
        service.destroy();
    }

    @Test
    public void anAdIdAnotherAppSignsIsRecordedAndAnUnsignedOneIsNot() {
        Robolectric.buildService(MainForegroundService.class).create();
        String signed = HashUtil.digest("SHA-256", "uaid-1", "com.example.sdkapp");
        for (String hash : new String[]{"forged", signed}) {
            app.sendBroadcast(new Intent("com.torvetia.app.sdk.action.UAID_GENERATED").putExtra("com.torvetia.app.sdk.UAID", "uaid-1")
                    .putExtra("com.torvetia.app.sdk.SRC_PACKAGE", "com.example.sdkapp").putExtra("com.torvetia.app.sdk.HASHED_KEY", hash));
        }
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor events = DataStoreProvider.getStore(app).getReadableDatabase()
                .rawQuery("SELECT comment FROM events WHERE event_type = 100", null)) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertTrue(events.getString(0).contains("\"source_package\":\"com.example.sdkapp\""));
        }
    }

    @Test
    public void bootStartsTheMeterOnlyForASignedInPanelist() throws InterruptedException {
        // Starts still under way from the app's own start (or an earlier test's sign-in) settle first.
        for (int quiet = 0, i = 0; quiet < 5 && i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = shadowOf(app).getNextStartedService() == null ? quiet + 1 : 0;
            shadowOf(app).clearStartedServices();
            Thread.sleep(200);
        }
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        ParamStore.getInstance().setStringValue(app, "panelist_id", "panelist-1");
        ParamStore.getInstance().setBooleanValue(app, "eula.accepted", true);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainForegroundService.class.getName(), started.getComponent().getClassName());
    }

    /** The main thread runs what was posted; background work gets up to 20 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
