package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import app.events2.LockEvent;
import app.gallano.ReportRecord;
import app.meter.MeterSdk;
import app.meter.MeterStatus;
import app.tellebex.AckQueue;
import app.tellebex.ServiceLocator;
import app.util2.FileUtility;
import app.util2.ParamStore;
import app.util2.TokenUtil;

import backend.MeterBackend;

import com.torvetia.odm.NielsenMobileMeter;
import com.torvetia.odm.metersdkapplication.AppHost;
import com.torvetia.odm.metersdkapplication.MainForegroundService;

import eula.Eula;
import eula.EulaUtil;

import nielsen.metersdk.fdl.FDLSendService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The meter engine as the foreground service builds it, with the app's screens listener, against
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterSdkWrapperTest {
    private static final String KEY = "com.torvetia.odm";
    private Context context;
    private MeterBackend backend;
    private MeterSdkWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        context = AppHost.start();
        // As the app's start does: the market of the device's locale is chosen (none stored yet)
        LoginHelperFactory.getInstance().selectLoginHelper(context, null);
        backend = new MeterBackend(0);
        backend.start();
        // The engine as the foreground service holds it, with the app's screens listener
        Field held = MainForegroundService.class.getDeclaredField("meterSdkWrapper");
        held.setAccessible(true);
        wrapper = (MeterSdkWrapper) held.get(Robolectric.buildService(MainForegroundService.class).get());
        wrapper.initialize(json -> { }, "EMM", "US");
        wrapper.onStart(context);
        AppHost.useBackend(context, backend);
    }

    @After
    public void tearDown() {
        wrapper.onDestroy();
        // The posting of event logs is the process's; a new process starts without it
        MeterSdk.stopLogUploads(context);
        backend.stop();
    }

    @Test
    public void anEmptyPasswordIsRefusedWithTheRetryDialog() {
        sendCredentials("panelist@example.com", "");

        await(() -> shadowOf((Application) context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.torvetia.intent.DISPLAY_RETRY_DIALOG".equals(i.getAction())));
        assertNull(ParamStore.getInstance().getString(context, "panelist_id"));
    }

    @Test
    public void aRegCommandMakesTheMeterFullyFunctionalAndItsAckReachesTheServer() throws Exception {
        signIn("panelist@example.com", "secret");
        ParamStore.getInstance().setBooleanValue(context, "eula.accepted", true);
        startMeter();

        wrapper.onFcmTokenRefreshed("{\"tdcp\":{\"cmd\":{\"reg\":{\"id\":9001,\"text\":\"\"}}}}");

        await(() -> postOf("regAck") != null);
        assertEquals(9001, postOf("regAck").getInt("id"));
        assertEquals("0", postOf("regAck").getString("status_code"));
        assertEquals(MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL, MeterState.fromCode(ParamStore.getInstance().getInt(context, "meter_state")));
    }

    @Test
    public void aFullyFunctionalMeterSendsAHeartbeatEachInterval() throws Exception {
        signIn("panelist@example.com", "secret");
        ParamStore.getInstance().setLongValue(context, "heartbeat_interval", 60000L);
        registeredMeter();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        await(() -> !backend.heartbeats().isEmpty());
        assertEquals("periodic", backend.heartbeats().get(0).getJSONObject("tdcp").getJSONObject("cmd")
                .getJSONObject("heartbeat").getString("reason"));
    }

    @Test
    public void aHeartbeatRefusedForItsTokenIsPostedAgainWithANewToken() {
        signIn("panelist@example.com", "secret");
        registeredMeter();
        TokenUtil.getInstance().saveAccessToken(context, "revoked", System.currentTimeMillis() + 3600000L);

        context.sendBroadcast(new Intent("heartbeat").putExtra("reason", "app_launch"));

        await(() -> !backend.heartbeats().isEmpty());
        assertNotEquals("revoked", TokenUtil.getInstance().readAccessToken(context));
    }

    @Test
    public void aRegisteredMeterPostsItsRecordedEventsAndDeletesTheLogOnceTaken() {
        signIn("panelist@example.com", "secret");
        LockEvent event = new LockEvent(7, Boolean.TRUE);
        event.action = "screen_off";
        event.writeToDb("NMS:Test", context);

        registeredMeter();

        await(() -> !backend.uploads().isEmpty());
        String name = backend.uploads().keySet().iterator().next();
        assertTrue(name.startsWith(FileUtility.getDeviceAndroidId(context) + "_"));
        assertTrue(new String(backend.uploads().get(name), StandardCharsets.UTF_8).contains("screen_off"));
        await(() -> FileUtility.getInstance().getFirstChimeraFile(context) == null);
    }

    @Test
    public void anEventLogTheServerFailsIsKept() {
        signIn("panelist@example.com", "secret");
        new LockEvent(7, Boolean.TRUE).writeToDb("NMS:Test", context);
        backend.failNext("/eventlog", 500);

        registeredMeter();

        await(() -> MeterStatus.getInstance().getLogPostFailedCount(context) == 1);
        assertNotNull(FileUtility.getInstance().getFirstChimeraFile(context));
        assertTrue(backend.uploads().isEmpty());
    }

    @Test
    public void setParamStoresItsValuesLinksAndEulaLinks() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();

        // Plain values come first in the command's slots, link lists after them
        wrapper.onFcmTokenRefreshed("{\"tdcp\":{\"cmd\":{\"setParam\":[{\"id\":\"7\",\"heartbeat_interval\":\"3600000\","
                + "\"rewards_links\":[{\"language\":\"\",\"default\":true,\"link\":\"" + backend.url() + "/page/new_rewards\"}],"
                + "\"eula_links\":[{\"language\":\"de\",\"default\":true,\"link\":\"" + backend.url() + "/eula/de\",\"version\":\"20190614\"}]}]}}}");

        await(() -> postOf("setParam") != null);
        ParamStore params = ParamStore.getInstance();
        assertEquals(3600000L, params.getLong(context, "heartbeat_interval"));
        assertEquals(backend.url() + "/page/new_rewards", app.links.LinkUtils.getInstance().selectLinkForCurrentLocale(context, "rewards_links", false));
        assertEquals(backend.url() + "/eula/de", EulaUtil.getInstance().loadEulaLinks(context).get(0).getLink());
        assertEquals("1", postOf("setParam").getString("status_code"));
    }

    @Test
    public void aMeterCommandTurnsTheMeterOffAndIsAcked() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();

        wrapper.onFcmTokenRefreshed(command("meter", "{\"id\":11,\"text\":\"0\"}"));

        await(() -> postOf("meter") != null);
        assertEquals(MeterState.ODM_METER_STATE_METER_OFF, meterState());
    }

    @Test
    public void aGoSilentCommandMakesTheMeterSilentAndIsAcked() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();

        wrapper.onFcmTokenRefreshed(command("goSilent", "{\"id\":12,\"mode\":\"1\"}"));

        await(() -> postOf("goSilent") != null);
        assertEquals(MeterState.ODM_METER_STATE_SILENT, meterState());
    }

    @Test
    public void anUnregCommandUnregistersTheMeterAndIsAcked() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();

        wrapper.onFcmTokenRefreshed(command("unreg", "{\"id\":13}"));

        await(() -> postOf("unreg") != null);
        await(() -> meterState() == MeterState.ODM_METER_STATE_UNREGISTER);
    }

    @Test
    public void aConfigCommandFetchesTheConfigAndAcksIt() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();

        wrapper.onFcmTokenRefreshed(command("config", "{\"id\":14}"));

        await(() -> postOf("configAck") != null);
        assertEquals(14, postOf("configAck").getInt("id"));
    }

    @Test
    public void aGetFdlCommandIsAckedAndTheDiagnosticLogUploaded() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();

        wrapper.onFcmTokenRefreshed(command("getFdl", "{\"id\":15}"));

        await(() -> postOf("getFdlAck") != null);
        Intent upload = shadowOf((Application) context).getAllStartedServices().stream()
                .filter(i -> FDLSendService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        Robolectric.buildService(FDLSendService.class, upload).create().startCommand(0, 1);
        await(() -> backend.uploads().keySet().stream().anyMatch(name -> name.endsWith("_FDL_get.zip")));
    }

    @Test
    public void aGetEventLogCommandPostsTheRecordedEventsAndIsAcked() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();
        LockEvent event = new LockEvent(7, Boolean.TRUE);
        event.action = "screen_on";
        event.writeToDb("NMS:Test", context);

        wrapper.onFcmTokenRefreshed(command("getEventLog", "{\"id\":16}"));

        await(() -> postOf("getEventLogAck") != null);
        await(() -> backend.uploads().values().stream().anyMatch(log -> new String(log, StandardCharsets.UTF_8).contains("screen_on")));
    }

    @Test
    public void aResetCommandUnregistersTheMeterAsResetAndIsAcked() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();

        wrapper.onFcmTokenRefreshed(command("reset", "{\"id\":17}"));

        await(() -> postOf("reset") != null);
        await(() -> meterState() == MeterState.ODM_METER_STATE_UNREGISTER);
        assertTrue(ParamStore.getInstance().getBoolean(context, "meter_was_reset"));

        // The app opened again after the reset asks the server for its country
        ParamStore.getInstance().setStringValue(context, "x-odm-country-code", "ZZ");
        Robolectric.buildActivity(NielsenMobileMeter.class).setup();
        await(() -> !"ZZ".equals(ParamStore.getInstance().getString(context, "x-odm-country-code")));
    }

    @Test
    public void aPendingCommandsMarkerMakesTheMeterFetchItsQueuedCommands() throws Exception {
        signIn("panelist@example.com", "secret");
        registeredMeter();
        backend.queueCommand(ParamStore.getInstance().getString(context, "mobile_id"), "status", new JSONObject().put("id", 18));

        wrapper.onFcmTokenRefreshed("{\"tdcp\":{\"cmd\":{\"pendingCommands\":1}}}");

        await(() -> postOf("status") != null && postOf("status").optInt("id") == 18);
    }

    @Test
    public void anAckTheServerFailsIsQueued() throws Exception {
        signIn("panelist@example.com", "secret");
        ParamStore.getInstance().setBooleanValue(context, "eula.accepted", true);
        startMeter();
        backend.failNext("/tdcp", 500);

        // An unregistered meter only acks a command other than reg
        wrapper.onFcmTokenRefreshed("{\"tdcp\":{\"cmd\":{\"status\":{\"id\":42}}}}");

        await(() -> !AckQueue.getInstance().getAcks(context).isEmpty());
        JSONObject ack = new JSONObject(AckQueue.getInstance().getAcks(context).get(0));
        assertEquals("status", ack.getString("cmd"));
        assertEquals(42, ack.getInt("id"));
        assertTrue(backend.commandPosts().isEmpty());
    }

    @Test
    public void resetPasswordOpensTheForgotPasswordLink() {
        context.sendBroadcast(new Intent("com.torvetia.intent.TYPE").putExtra("type", EmailError.RESET_PASSWORD.getCode()));

        await(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(backend.url() + "/page/forgot_password", opened.getDataString());
    }

    @Test
    public void enrollOpensTheEnrollmentLink() {
        context.sendBroadcast(new Intent("com.torvetia.intent.TYPE").putExtra("type", EmailError.ENROLL.getCode()));

        await(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
        assertEquals(backend.url() + "/page/enrollment", shadowOf((Application) context).getNextStartedActivity().getDataString());
    }

    @Test
    public void anInitReplyWhoseFirstEulaCannotBeFetchedIsTakenWithTheEulaAfterIt() throws Exception {
        JSONArray eulas = new JSONArray()
                .put(new JSONObject().put("language", "de").put("default", false).put("link", backend.url() + "/missing/de").put("version", "20140801"))
                .put(new JSONObject().put("language", "en").put("default", true).put("link", backend.url() + "/eula/en").put("version", "20140801"));
        Bundle[] ack = new Bundle[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ack[0] = (Bundle) msg.obj;
            }
        };

        assertTrue(ServiceLocator.getInstance().getDispatcher().sendReport(context, new ReportRecord("panelist@example.com", "secret", null, null, handler, 0, 200),
                new JSONObject().put("panelistid", "P7").put("eula_links", eulas).toString()));
        shadowOf(Looper.getMainLooper()).idle();
        List<Eula> stored = ack[0].getParcelableArrayList("eula_links");
        assertEquals(backend.url() + "/eula/en", stored.get(0).getLink());
    }

    @Test
    public void belowAndroid13TheEngineTakesTheAppsOwnBroadcastsUnderTheAppsSignaturePermission() throws Exception {
        Field held = MeterSdkWrapper.class.getDeclaredField("meterReceiver");
        held.setAccessible(true);
        BroadcastReceiver receiver = (BroadcastReceiver) held.get(wrapper);
        context.unregisterReceiver(receiver);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            wrapper.onStart(context);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        String permission = shadowOf((Application) context).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver == receiver).findFirst().get().broadcastPermission;
        assertNotNull(permission);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, context.getPackageManager().getPermissionInfo(permission, 0).getProtection());
        context.sendBroadcast(new Intent("com.torvetia.intent.TYPE").putExtra("type", EmailError.ENROLL.getCode()));
        await(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
    }

    @Test
    public void theNoDataConnectionDialogsOkOpensTheNetworkSettings() {
        // As the OK of the dialog shown for a sign-in without a data connection does
        context.sendBroadcast(new Intent("com.torvetia.intent.TYPE").putExtra("type", EmailError.NO_DATA_CONNECTION.getCode()));

        await(() -> shadowOf((Application) context).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf((Application) context).getNextStartedActivity().getAction());
    }

    private void sendCredentials(String username, String password) {
        context.sendBroadcast(new Intent("com.torvetia.intent.ENTERED_CREDENTIALS")
                .putExtra("last_enetered_username", username)
                .putExtra("last_entered_password", password));
    }

    private void signIn(String username, String password) {
        sendCredentials(username, password);
        await(() -> ParamStore.getInstance().getString(context, "mobile_id") != null);
    }

    /**
     * As the post-login level does: the state machine is made and the meter started; its start-up
     * message comes 2 s later.
     */
    private void startMeter() {
        wrapper.onCreate();
        wrapper.startMeter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void registeredMeter() {
        ParamStore.getInstance().setBooleanValue(context, "eula.accepted", true);
        ParamStore.getInstance().setIntValue(context, "meter_state", MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL.getCode());
        startMeter();
    }

    private static String command(String name, String body) {
        return "{\"tdcp\":{\"cmd\":{\"" + name + "\":" + body + "}}}";
    }

    private MeterState meterState() {
        return MeterState.fromCode(ParamStore.getInstance().getInt(context, "meter_state"));
    }

    private JSONObject postOf(String command) {
        List<JSONObject> posts = backend.commandPosts();
        for (JSONObject post : posts) {
            if (post.has(command)) {
                return post.optJSONObject(command);
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
