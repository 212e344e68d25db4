package com.torvetia.meter.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.torvetia.odm.metersdkapplication.AppHost.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import app.events2.LockEvent;
import app.login.MeterState;
import app.util2.FileUtility;
import app.util2.ParamStore;
import app.util2.PermissionsUtility;

import backend.MeterBackend;

import com.torvetia.odm.metersdkapplication.AppHost;
import com.torvetia.odm.metersdkapplication.MainForegroundService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Push messages as the push service delivers them: an intent to the service the manifest declares
 * for the messaging event, with a signed-in panelist's meter running against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushMessagesTest {
    private final ParamStore params = ParamStore.getInstance();
    private Application app;
    private MeterBackend backend;
    private ServiceController<MainForegroundService> meter;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        backend = new MeterBackend(0);
        backend.start();

        // The foreground service runs, and the system lists it as running
        meter = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1);
        AppHost.listForegroundServiceRunning(app);

        // Once the meter has its shipped config and listens, that config names this stand-in's port
        await(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.torvetia.intent.ENTERED_CREDENTIALS")));
        AppHost.useBackend(app, backend);

        // A panelist signs in, has accepted the EULA, and the meter is registered
        app.sendBroadcast(new Intent("com.torvetia.intent.ENTERED_CREDENTIALS").setPackage(app.getPackageName())
                .putExtra("last_enetered_username", "panelist@example.com").putExtra("last_entered_password", "secret"));
        await(() -> params.getString(app, "mobile_id") != null);
        params.setBooleanValue(app, "eula.accepted", true);
        params.setIntValue(app, "meter_state", MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL.getCode());
        app.sendBroadcast(new Intent("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL").setPackage(app.getPackageName()));
        await(() -> params.getBoolean(app, "main_foreground_service_initialized"));
    }

    @After
    public void tearDown() {
        meter.destroy();
        backend.stop();
    }

    @Test
    public void aMessageAskingForAHeartbeatMakesTheHeartbeatReachTheServer() throws Exception {
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("post_heartbeat", "true"));

        await(() -> heartbeatWith("pn_heartbeat"));
    }

    @Test
    public void anEventLogMessageUploadsTheRecordedEventsUnderTheMetersKey() throws Exception {
        // Event logs go up once the server has registered the meter
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("reg", "true"));
        await(() -> params.getBoolean(app, "meter_was_registered"));
        LockEvent event = new LockEvent(7, Boolean.TRUE);
        event.action = "screen_off";
        event.writeToDb("NMS:Test", app);

        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("post_event_logs", "true"));

        await(() -> backend.uploads().values().stream().map(log -> new String(log, StandardCharsets.UTF_8))
                .anyMatch(log -> log.contains("screen_off") && log.contains("\"package_name\":\"com.torvetia.odm\"")));
        await(() -> heartbeatWith("pn_event_logs"));
    }

    @Test
    public void aCheckForCommandsMessageFetchesWhatTheServerQueuedForTheDevice() throws Exception {
        backend.queueCommand(params.getString(app, "mobile_id"), "status", new JSONObject().put("id", 5));

        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("check_for_cmd", "true"));

        await(() -> backend.commandPosts().stream().anyMatch(post -> post.has("status") && post.toString().contains("\"id\":5")));
        await(() -> heartbeatWith("pn_check_for_cmd"));
    }

    @Test
    public void aForcedLogoutSignsThePanelistOut() throws Exception {
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("force_logout", "true"));

        await(() -> params.getString(app, "panelist_id") == null);
    }

    @Test
    public void aFeatureFlagMessageStoresTheFlagAndReportsIt() throws Exception {
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("feature_flag_vpn", "false"));

        assertFalse(PermissionsUtility.getInstance().getBooleanFlag(app, "feature_flag_vpn"));
        await(() -> heartbeatWith("pn_feature_flag_vpn"));
    }

    @Test
    public void aDnsVpnMessageSwitchesTheMeterToTheDnsVpnAndConnectsIt() throws Exception {
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("dns_vpn_meter", "true"));

        assertEquals("DNSVPN", FileUtility.getStringPref(app, "vpn_type", "LegacyVPN"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.torvetia.intent.VPN_CONNECT".equals(i.getAction())));
        await(() -> heartbeatWith("pn_dns_switch"));
    }

    @Test
    public void aBrowserListForTheDnsVpnIsStoredAndReported() throws Exception {
        FileUtility.putStringPref(app, "vpn_type", "DNSVPN");

        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("browser_array", "[{\"value\":\"org.example.browser\"}]"));

        assertEquals(Collections.singletonList("org.example.browser"), params.getStringList(app, "browser_array"));
        await(() -> heartbeatWith("pn_truebrowser_dns"));
    }

    @Test
    public void aDnsVpnExclusionListIsStoredAndReported() throws Exception {
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("vpn_exclusion_array_dns_vpn", "[{\"value\":\"org.example.bank\"}]"));

        assertEquals(Collections.singletonList("org.example.bank"), params.getStringList(app, "vpn_exclusion_array_dns_vpn"));
        await(() -> heartbeatWith("pn_vpn_exclusion_array_dns"));
    }

    @Test
    public void aMessageSendingAllAppsThroughTheDnsVpnIsStoredAndReported() throws Exception {
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("all_packages_through_dns_vpn", "true"));

        assertEquals("true", params.getString(app, "all_packages_through_dns_vpn"));
        await(() -> heartbeatWith("pn_allpackages_dns"));
    }

    @Test
    public void aNotificationMessagePostsItsNotification() {
        push(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Survey").putExtra("gcm.notification.body", "A new survey is waiting"));
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Survey", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new survey is waiting", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewTokenIsReportedToTheServer() throws Exception {
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));

        await(() -> backend.commandPosts().stream()
                .anyMatch(post -> post.has("setOdmParam") && post.toString().contains("\"fcm_token_report\":\"token-2\"")));
    }

    @Test
    public void aMessageWithAnUnknownKeyOnlyReportsTheKeyInAHeartbeat() throws Exception {
        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("colour", "blue"));

        await(() -> heartbeatWith("pn_colour"));
        // No command comes of it: the only command post is the token report of the meter's start
        assertTrue(backend.commandPosts().stream().allMatch(post -> post.has("setOdmParam")));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0));
    }

    @Test
    public void anIntegrityRequestThatCantBeServedStoresItsError() {
        // A device with Play services, whose integrity service can't be reached
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        push(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("integrity", "true"));

        assertTrue(params.getString(app, "play_integrity_request_error").contains("can't be reached"));
    }

    /** As the push service does: messages and new tokens go to the service declared for the messaging event. */
    private void push(Intent message) {
        ResolveInfo target = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(MeterSdkInstanceIDService.class.getName(), target.serviceInfo.name);
        Robolectric.buildService(MeterSdkInstanceIDService.class, message).create().startCommand(0, 1).destroy();
    }

    private boolean heartbeatWith(String reason) {
        return backend.heartbeats().stream().anyMatch(heartbeat -> heartbeat.toString().contains("\"reason\":\"" + reason + "\""));
    }
}
