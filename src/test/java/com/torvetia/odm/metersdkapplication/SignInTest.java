package com.torvetia.odm.metersdkapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.torvetia.odm.metersdkapplication.AppHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.home.DisclaimerFragment;
import app.home.NotificationAccessFragment;
import app.home.UsageAccessFragment;

import app.login.EmailError;
import app.util2.ParamStore;

import backend.MeterBackend;

import com.torvetia.odm.NielsenMobileMeter;

import devices.DeviceItem;

import eula.Eula;
import eula.EulaUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The native sign-in from the app's start: the router opens sign-in, the credentials go by
 * broadcast to the meter engine in the foreground service, which signs in against the backend
 * stand-in; the app then moves on to the device list or the EULA, and after the EULA to the
 * permission steps. The need-help and feedback screens open from the broadcasts of any screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInTest {
    private static final String USER = "panelist@example.com";
    private Application app;
    private MeterBackend backend;
    private ServiceController<MainForegroundService> service;
    private Intent signInIntent;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        backend = new MeterBackend(0);
        backend.start();

        Robolectric.buildActivity(NielsenMobileMeter.class).setup();
        service = Robolectric.buildService(MainForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The host's part: the running-services list shows the foreground service once it runs
        AppHost.listForegroundServiceRunning(app);
        await(() -> MainForegroundService.initialized);
        AppHost.useBackend(app, backend);
        signInIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        service.destroy();
        backend.stop();
    }

    @Test
    public void startOnTheLandingScreenOpensSignIn() {
        Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.buttonStart).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEnrollmentLinkFillsTheSignInEmailWithItsAddressAlone() {
        Robolectric.buildActivity(NielsenMobileMeter.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("acmeapp://enroll?email=anna%40example.com&lang=de"))).setup();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        assertEquals("anna@example.com", ((EditText) signIn.findViewById(R.id.edit_text_email)).getText().toString());
    }

    @Test
    public void signInWithOneDeviceReachesTheServerAndMovesOnToTheEula() throws Exception {
        signIn(USER, "secret");

        assertEquals(EulaActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(ParamStore.getInstance().getString(app, "panelist_id").startsWith("P"));
        String mobileId = ParamStore.getInstance().getString(app, "mobile_id");
        assertEquals("Android " + mobileId.substring(mobileId.length() - 4), ParamStore.getInstance().getString(app, "devicelabel"));
    }

    @Test
    public void theSignedInDevicesDialogNamesItAndOkChecksTheSettingsWhichOpenTheEula() throws Exception {
        signIn(USER, "secret");
        assertEquals(EulaActivity.class.getName(), nextActivity().getComponent().getClassName());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(named).getMessage().toString().contains(ParamStore.getInstance().getString(app, "devicelabel")));

        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitSent("com.torvetia.intent.CHECK_APP_SETTING_AND_UI_HANDLING", i -> true);
        assertEquals(EulaActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aPanelistWithSeveralDevicesPicksOneOnTheDeviceList() throws Exception {
        // The panelist's tablet signed in before; this phone now finds two devices
        String tablet = new org.json.JSONObject(post("{\"username\":\"" + USER + "\",\"password\":\"x\",\"hardwareid\":\"tablet\"}"))
                .getJSONArray("devices").getJSONObject(0).getString("mobileid");
        signIn(USER, "secret");
        Intent list = nextActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.<DeviceItem>getParcelableArrayListExtra("device_names").size());

        Activity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
        ListView listView = devices.findViewById(R.id.selectable_device_list);
        shadowOf(listView).populateItems();
        listView.getChildAt(0).findViewById(R.id.row).performClick();
        devices.findViewById(R.id.done_event).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The progress screen opens and the chosen device signs in
        Intent next = nextActivity();
        while (!next.getComponent().getClassName().equals(ProgressActivity.class.getName())) {
            next = nextActivity();
        }
        awaitSent("com.torvetia.intent.ENTERED_CREDENTIALS_MOBILE", i -> tablet.equals(i.getStringExtra("mobileid")));
        await(() -> tablet.equals(ParamStore.getInstance().getString(app, "mobile_id")));
    }

    @Test
    public void anInvalidEmailShowsTheErrorAndSendsNothing() {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(R.id.edit_text_email)).setText("panelist.example.com");
        ((EditText) signIn.findViewById(R.id.edit_text_password)).setText("secret");
        signIn.findViewById(R.id.button_sign_in_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && signIn.getString(R.string.app_message_title_error).equals(shadowOf((AlertDialog) d).getMessage().toString())));
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.torvetia.intent.ENTERED_CREDENTIALS".equals(i.getAction())
                && "panelist.example.com".equals(i.getStringExtra("last_enetered_username"))));
    }

    @Test
    public void aSignInRefusedForAnUnverifiedEmailShowsThatErrorAndItsButtonOffersToRetry() throws Exception {
        backend.failNext("/init", 403);
        signIn(USER, "secret");

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.error_mail_verification_needed)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitSent("com.torvetia.intent.TYPE", i -> i.getIntExtra("type", -1) == EmailError.EMAIL_NOT_VERIFIED.getValue());
        awaitSent("com.torvetia.intent.DISPLAY_RETRY_DIALOG", i -> true);
        // A first refusal offers to try again: the shipped config allows several tries
        await(() -> app.getString(R.string.button_try_again).equals(
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
    }

    @Test
    public void aTokenReplyThatIsNoJsonEndsInTheErrorDialog() throws Exception {
        backend.failNext("/tokens", 200);
        signIn(USER, "secret");

        awaitSent("com.torvetia.intent.DISPLAY_ERROR_DIALOG", i -> true);
    }

    @Test
    public void beforeSignInThePrivacyLinkOpensThePanelsPrivacyPage() throws Exception {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        signIn.findViewById(R.id.privacy_link).performClick();

        Intent browser = null;
        for (int i = 0; i < 200 && browser == null; i++) {
            Thread.sleep(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            browser = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
        }
        assertEquals(Uri.parse(backend.url() + "/page/privacy_policy"), browser.getData());
    }

    @Test
    public void theEulaScreenClosesTheProgressScreen() {
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class).setup();
        Robolectric.buildActivity(EulaActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.get().isFinishing());
    }

    @Test
    public void aQuitWithoutExtrasClosesTheProgressScreen() {
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class).setup();
        app.sendBroadcast(new Intent("com.torvetia.intent.QUIT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.get().isFinishing());
    }

    @Test
    public void theEulaPageLoadsFromTheStoredLinkAndAcceptMovesOn() throws Exception {
        EulaActivity screen = eulaShown();
        screen.findViewById(R.id.button).performClick();

        awaitSent("com.torvetia.intent.TYPE", i -> i.getIntExtra("type", -1) == EmailError.EULA_ACCEPT.getValue());
        assertEquals(NielsenMobileMeter.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(EulaUtil.getInstance().isAccepted(app));
    }

    @Test
    public void acceptingTheFirstPageOfATwoPageEulaIsReportedAsThatPageAccepted() throws Exception {
        EulaActivity screen = twoPageEulaShown();
        screen.findViewById(R.id.button).performClick();

        awaitSent("com.torvetia.intent.TYPE", i -> i.getIntExtra("type", -1) == EmailError.EULA_ACCEPT_ONE.getValue());
        await(() -> ParamStore.getInstance().getBoolean(app, "isEulaTwoAvailable"));
    }

    @Test
    public void refusingTheSecondPageWhereThePanelAllowsItStillMetersTheDevice() throws Exception {
        ParamStore.getInstance().setBooleanValue(app, "let_device_to_be_metered_on_declining_3rd_party_eula", true);
        EulaActivity screen = twoPageEulaShown();
        screen.findViewById(R.id.button).performClick();
        pageLoaded(screen, "shown-google");

        screen.findViewById(R.id.button2).performClick();

        awaitSent("com.torvetia.intent.TYPE", i -> i.getIntExtra("type", -1) == EmailError.EULA_REFUSE_WITH_LET_DEVICE_ENABLED.getValue());
        await(() -> "rejected-google".equals(EulaUtil.getInstance().getEulaFullStatus(app)));
        assertTrue(EulaUtil.getInstance().isAccepted(app));
    }

    /** Signed in, the server's EULA has two pages; the first is shown. */
    private EulaActivity twoPageEulaShown() throws Exception {
        signIn(USER, "secret");
        Intent eula = nextActivity();
        EulaUtil.getInstance().saveEulaLinks(app, Collections.singletonList(Eula.fromJson(new org.json.JSONObject()
                .put("language", "en").put("default", true).put("link", backend.url() + "/eula/en").put("version", "20140801").put("multipage", true))));
        EulaActivity screen = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
        pageLoaded(screen, "shown");
        return screen;
    }

    /** The host's part: the WebView reports its page loaded; the screen reports it shown (a status starting so). */
    private void pageLoaded(EulaActivity screen, String status) throws InterruptedException {
        WebView page = screen.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        await(() -> String.valueOf(EulaUtil.getInstance().getEulaFullStatus(app)).startsWith(status) && screen.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void refusingTheEulaSendsTheRefusal() throws Exception {
        EulaActivity screen = eulaShown();
        screen.findViewById(R.id.button2).performClick();

        awaitSent("com.torvetia.intent.TYPE", i -> i.getIntExtra("type", -1) == EmailError.EULA_REFUSE.getValue());
        await(() -> ParamStore.getInstance().getBoolean(app, "eula.refused"));
        assertFalse(EulaUtil.getInstance().isAccepted(app));
    }

    @Test
    public void withoutEulaLinksTheEulaScreenOffersToSendTheLogWhichOpensTheFeedbackForm() throws Exception {
        Robolectric.buildActivity(EulaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitSent("com.torvetia.intent.SHOW_FEEBACK", i -> true);
        Intent next = nextActivity();
        while (next != null && !next.getComponent().getClassName().equals(FeedbackActivity.class.getName())) {
            next = nextActivity();
        }
        assertNotNull(next);
    }

    @Test
    public void afterTheEulaThePermissionsScreenStepsThroughDisclaimerUsageAndNotificationAccess() throws Exception {
        EulaActivity eula = eulaShown();
        // A fresh device: usage access is not granted yet
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        eula.findViewById(R.id.button).performClick();
        Robolectric.buildActivity(NielsenMobileMeter.class, nextActivity()).setup();
        Intent next = nextActivity();
        while (!next.getComponent().getClassName().equals(PermissionsActivity.class.getName())) {
            next = nextActivity();
        }

        ActivityController<PermissionsActivity> permissions = Robolectric.buildActivity(PermissionsActivity.class, next).setup();
        assertTrue(step(permissions) instanceof DisclaimerFragment);
        permissions.get().findViewById(R.id.btn_continue).performClick();
        assertTrue(step(permissions) instanceof UsageAccessFragment);
        // The user grants usage access in the settings and comes back
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        permissions.pause().resume();
        assertTrue(step(permissions) instanceof NotificationAccessFragment);

        permissions.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions.get()).getResultCode());
        assertTrue(permissions.get().isFinishing());
    }

    @Test
    public void needHelpOpensFromItsBroadcastAndSendOpensTheFeedbackFormWhoseSendSubmitsIt() throws Exception {
        Robolectric.buildActivity(SignInActivity.class, signInIntent).setup();
        app.sendBroadcast(new Intent("com.torvetia.intent.SHOW_NEED_HELP"));
        Intent needHelp = nextActivity();
        assertEquals(NeedHelpActivity.class.getName(), needHelp.getComponent().getClassName());

        NeedHelpActivity screen = Robolectric.buildActivity(NeedHelpActivity.class, needHelp).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.feedback2_send).performClick();
        // Each resumed screen's meter receiver takes the broadcasts: skip the other need-help starts
        Intent feedback = nextActivity();
        while (feedback != null && feedback.getComponent().getClassName().equals(NeedHelpActivity.class.getName())) {
            feedback = nextActivity();
        }
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), feedback.getStringExtra("hardware_id"));

        // Send submits the form in the form's page
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        WebView page = form.findViewById(R.id.webview);
        form.findViewById(R.id.btnSend).performClick();
        assertEquals("javascript:submitForm();", shadowOf(page).getLastEvaluatedJavascript());
    }

    private static Fragment step(ActivityController<PermissionsActivity> permissions) {
        shadowOf(Looper.getMainLooper()).idle();
        return permissions.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Signed in, the EULA screen shows the page of the link the sign-in stored. */
    private EulaActivity eulaShown() throws Exception {
        signIn(USER, "secret");
        EulaActivity screen = Robolectric.buildActivity(EulaActivity.class, nextActivity()).setup().get();
        WebView page = screen.findViewById(R.id.webView);
        assertEquals(backend.url() + "/eula/en", shadowOf(page).getLastLoadedUrl());
        // The host's part: the WebView reports the page loaded
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        await(() -> screen.findViewById(R.id.button).isEnabled());
        return screen;
    }

    private void awaitSent(String action, Predicate<Intent> extras) throws InterruptedException {
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()) && extras.test(i)));
    }

    private void signIn(String email, String password) {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.edit_text_password)).setText(password);
        signIn.findViewById(R.id.button_sign_in_ok).performClick();
    }

    /** The next screen of the app's own that it starts (not the system's permission request). */
    private Intent nextActivity() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(next == null ? 50 : 0);
        }
        return null;
    }

    /** Another device of the panelist signs in. */
    private String post(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/init").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
