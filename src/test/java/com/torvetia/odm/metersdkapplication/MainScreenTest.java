package com.torvetia.odm.metersdkapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ResponseVisitor;
import app.events2.LockEvent;
import app.login.IntentActions;
import app.login.LoginCallback;
import app.nms.MeterVersionUtil;
import app.nms.PushNotificationsUtil;
import app.util2.ParamStore;
import app.util2.TokenRequestListener;
import app.util2.TokenUtil;

import backend.MeterBackend;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.torvetia.odm.NielsenMobileMeter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import notification2.PushNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The main screen as a signed-in panelist who accepted the EULA reaches it from the router.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainScreenTest {
    private Application app;
    private final ParamStore params = ParamStore.getInstance();

    @Before
    public void setUp() throws Exception {
        // The host's part, as in AppStartTest; a phone also has a radio with its version.
        ShadowBuild.setRadioVersion("M8996B-1.0");
        app = AppHost.start();
        // What the sign-in stored: the panelist, the device's ids and country, the app's version;
        // the EULA is accepted.
        params.setStringValue(app, "panelist_id", "panelist-1");
        params.setStringValue(app, "mobile_id", "M1");
        params.setStringValue(app, "hardware_id", "a1b2c3d4e5f60718");
        params.setStringValue(app, "x-odm-country-code", "US");
        MeterVersionUtil.getInstance().saveVersion(app, app.getPackageName());
        params.setBooleanValue(app, "eula.accepted", true);
    }

    /** The router's next screen, started as Android starts it. */
    private Activity openFromRouter(Intent launch) {
        Robolectric.buildActivity(NielsenMobileMeter.class, launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !NielsenMobileMeterActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        Activity screen = Robolectric.buildActivity(NielsenMobileMeterActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The meter's status as the engine broadcasts it. */
    private void sendStatus(LoginCallback.MeterStatus status) {
        Intent update = new Intent(IntentActions.getInstance().ACTION_UPDATE_METER_STATE).setPackage(app.getPackageName());
        app.sendBroadcast(update.putExtra("status", status.ordinal()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routerOpensHomeWhichFollowsTheMeterStatus() {
        params.setBooleanValue(app, "congrats_msg_accepted_at_initial_setup", true);
        Activity screen = openFromRouter(new Intent(app, NielsenMobileMeter.class));
        assertNotNull(screen.findViewById(R.id.home_scroll));

        sendStatus(LoginCallback.MeterStatus.INACTIVE);
        assertEquals(app.getString(R.string.show_me), text(screen, R.id.title));
        assertEquals(app.getString(R.string.please_review), text(screen, R.id.action_button));
        sendStatus(LoginCallback.MeterStatus.ACTION_NEEDED_FROM_INACTIVITY);
        assertEquals(app.getString(R.string.text_continue), text(screen, R.id.action_button));
    }

    @Test
    public void aStateThatCameWhileHomeWasHiddenIsShownWhenHomeOpens() {
        params.setBooleanValue(app, "congrats_msg_accepted_at_initial_setup", true);
        Intent launch = new Intent(app, NielsenMobileMeter.class).putExtra("target_screen", "NOTIFICATIONS_SCREEN");
        Activity screen = openFromRouter(launch);
        Intent state = new Intent(IntentActions.getInstance().ACTION_UPDATE_METER_ENGINE_STATE).setPackage(app.getPackageName());
        app.sendBroadcast(state.putExtra("state", "fullyFunctional"));
        shadowOf(Looper.getMainLooper()).idle();

        ((BottomNavigationView) screen.findViewById(R.id.meter_bottom_navigation)).setSelectedItemId(R.id.menu_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fullyFunctional", text(screen, R.id.status));
    }

    @Test
    public void aNotificationTapWithoutItsBodyStillOpensTheMainScreen() {
        params.setBooleanValue(app, "congrats_msg_accepted_at_initial_setup", true);
        Intent tap = new Intent(app, NielsenMobileMeter.class).putExtra("target_screen", "NOTIFICATIONS_SCREEN")
                .putExtra("from_notification", true);
        Activity screen = openFromRouter(tap);
        assertNotNull(screen.findViewById(R.id.meter_bottom_navigation));
    }

    @Test
    public void notificationsScreenListsTheStoredMessagesNewestFirstAndASwipeRemovesOne() {
        params.setBooleanValue(app, "congrats_msg_accepted_at_initial_setup", true);
        long now = System.currentTimeMillis();
        PushNotificationsUtil.getInstance().addNotification(app, new PushNotification(String.valueOf(now - 60000), "Older message", false));
        PushNotificationsUtil.getInstance().addNotification(app, new PushNotification(String.valueOf(now), "Newest message", false));
        Intent launch = new Intent(app, NielsenMobileMeter.class).putExtra("target_screen", "NOTIFICATIONS_SCREEN");
        Activity screen = openFromRouter(launch);

        RecyclerView list = screen.findViewById(R.id.notifications_card_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = list.getChildAt(0);
        assertEquals("Newest message", ((TextView) newest.findViewById(R.id.notice_text)).getText().toString());
        assertEquals(0, PushNotificationsUtil.getInstance().countUnread(app));

        swipeLeft(list, newest);
        assertEquals(1, list.getAdapter().getItemCount());
        List<PushNotification> stored = PushNotificationsUtil.getInstance().loadNotifications(app);
        assertEquals(1, stored.size());
        assertEquals("Older message", stored.get(0).getText());
    }

    /** A finger drawn from the row's right edge to its left, as the user swipes. */
    private static void swipeLeft(RecyclerView list, View row) {
        long start = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() - 2;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= row.getWidth() / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 16, MotionEvent.ACTION_MOVE, Math.max(x, 1), y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, 1, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void surveysPageListsTheSurveysTheServerHoldsAndShowsTheEmptyStateWithout() throws Exception {
        MeterBackend backend = new MeterBackend(0);
        backend.start();
        try {
            AppHost.useBackend(app, backend);
            params.setBooleanValue(app, "congrats_msg_accepted_at_initial_setup", true);
            params.setBooleanValue(app, "enable_survey", true);
            Activity screen = openFromRouter(new Intent(app, NielsenMobileMeter.class));
            sendStatus(LoginCallback.MeterStatus.INACTIVE);
            screen.findViewById(R.id.ll_survey_layout).performClick();
            waitFor(() -> screen.findViewById(R.id.empty_view) != null && screen.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, screen.findViewById(R.id.list_container).getVisibility());

            // The page asks again each time it opens.
            backend.addSurvey("panelist-1", "Media habits", backend.url() + "/page/media");
            ((BottomNavigationView) screen.findViewById(R.id.meter_bottom_navigation)).setSelectedItemId(R.id.menu_home);
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.ll_survey_layout).performClick();
            waitFor(() -> screen.findViewById(R.id.my_recycler_view) != null
                    && ((RecyclerView) screen.findViewById(R.id.my_recycler_view)).getChildCount() == 1);
            RecyclerView list = screen.findViewById(R.id.my_recycler_view);
            assertEquals("Media habits", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.list_container).getVisibility());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void homesContinueAfterInactivitySendsTheRecordedEventsAndThenResetsTheInactivity() throws Exception {
        MeterBackend backend = new MeterBackend(0);
        backend.start();
        try {
            AppHost.useBackend(app, backend);
            // The tokens of a signed-in panelist, fetched as the app does
            TokenUtil.getInstance().fetchAccessToken(app, new TokenRequestListener(app, new ResponseVisitor("NMS:Test", app), "com.torvetia.odm"));
            waitFor(() -> TokenUtil.getInstance().isTokenAvailable(app));
            LockEvent event = new LockEvent(7, Boolean.TRUE);
            event.action = "screen_off";
            event.writeToDb("NMS:Test", app);
            params.setBooleanValue(app, "meter_was_registered", true);
            params.setBooleanValue(app, "congrats_msg_accepted_at_initial_setup", true);
            Activity screen = openFromRouter(new Intent(app, NielsenMobileMeter.class));
            sendStatus(LoginCallback.MeterStatus.ACTION_NEEDED_FROM_INACTIVITY);

            screen.findViewById(R.id.action_button).performClick();

            waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER".equals(i.getAction())));
            assertTrue(new String(backend.uploads().values().iterator().next(), StandardCharsets.UTF_8).contains("screen_off"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void homesReviewButtonOfAnInactiveMeterAsksForTheFeedbackForm() {
        params.setBooleanValue(app, "congrats_msg_accepted_at_initial_setup", true);
        Activity screen = openFromRouter(new Intent(app, NielsenMobileMeter.class));
        sendStatus(LoginCallback.MeterStatus.INACTIVE);

        screen.findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The form opens from that broadcast as from every screen (see SignInTest)
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.torvetia.intent.SHOW_FEEBACK".equals(i.getAction())));
    }

    @Test
    public void homesRewardsOpenTheRewardsPageOfTheStoredLinkAndDoneClosesIt() throws Exception {
        params.setBooleanValue(app, "congrats_msg_accepted_at_initial_setup", true);
        params.setBooleanValue(app, "enable_rewards_url", true);
        params.setStringList(app, "rewards_links", List.of("{\"language\":\"\",\"default\":true,\"link\":\"https://rewards.example/panel\"}"));
        Activity screen = openFromRouter(new Intent(app, NielsenMobileMeter.class));
        sendStatus(LoginCallback.MeterStatus.INACTIVE);
        screen.findViewById(R.id.ll_rewards_layout).performClick();
        Intent[] rewards = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            rewards[0] = next != null && RewardsWebViewActivity.class.getName().equals(next.getComponent().getClassName()) ? next : rewards[0];
            return rewards[0] != null;
        });

        Activity page = Robolectric.buildActivity(RewardsWebViewActivity.class, rewards[0]).setup().get();
        assertEquals("https://rewards.example/panel", shadowOf((android.webkit.WebView) page.findViewById(R.id.rewards_webview)).getLastLoadedUrl());
        page.findViewById(R.id.back_button).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void onboardingAsksForTheVpnConsentThenEndsOnHome() {
        Activity screen = openFromRouter(new Intent(app, NielsenMobileMeter.class));
        screen.findViewById(R.id.accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(VpnService.prepare(screen).getComponent(), consent.intent.getComponent());
        assertTrue(params.getBoolean(app, "vpn_accepted_at_initial_setup"));
        // The battery page comes next, as the phone still optimizes the app's battery use.
        screen.findViewById(R.id.btn_required_access).performClick();
        ShadowActivity.IntentForResult exemption = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.intent.getAction());
        shadowOf(screen.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(screen).receiveResult(exemption.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(params.getBoolean(app, "congrats_msg_accepted_at_initial_setup"));
        assertNotNull(screen.findViewById(R.id.home_scroll));
    }

    /** The main thread runs what was posted; the request gets up to 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
