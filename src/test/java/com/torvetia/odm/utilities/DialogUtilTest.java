package com.torvetia.odm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.login.LoginHelperFactory;
import app.util2.ParamStore;

import eula.Eula;
import eula.EulaUtil;

import backend.MeterBackend;

import com.torvetia.odm.metersdkapplication.AppHost;
import com.torvetia.odm.metersdkapplication.EulaActivity;
import com.torvetia.odm.metersdkapplication.LandingActivity;
import com.torvetia.odm.metersdkapplication.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dialogs as the screens raise them: from a button, or from a broadcast to the screen's receiver.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DialogUtilTest {
    private Application app;
    private Activity landing;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void privacyButtonShowsThePolicyAndALinkInItOpensInTheBrowser() {
        landing.findViewById(R.id.buttonPrivacy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.privacy_title), ((TextView) dialog.findViewById(R.id.privacy_title_text)).getText().toString());
        WebView page = dialog.findViewById(R.id.privacy_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Privacy"));

        // The user taps a link in the policy: the web view asks the app's client.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.org/privacy"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/privacy"), browser.getData());

        dialog.findViewById(R.id.privacy_button).performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void retryBroadcastShowsTheRetryDialogAndRetryOpensTheSignInAgain() {
        ParamStore.getInstance().setIntValue(app, DialogUtil.getInstance().maxBadCredsTriesKey, 100);
        app.sendBroadcast(new Intent("com.torvetia.intent.DISPLAY_RETRY_DIALOG"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.retry_sign_in_message), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertNotNull(signIn);
        assertEquals(LoginHelperFactory.getInstance().getHelper().getLoginClass().getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void aSignedInPanelistSeesThePolicyTheFirstOpeningDownloaded() throws Exception {
        MeterBackend backend = new MeterBackend(0);
        backend.start();
        try {
            AppHost.useBackend(app, backend);
            ParamStore.getInstance().setStringValue(app, "panelist_id", "panelist-1");
            landing.findViewById(R.id.buttonPrivacy).performClick();
            for (int i = 0; i < 400 && ParamStore.getInstance().getString(app, "privacy.policy.path") == null; i++) {
                Thread.sleep(50);
            }
            File policy = new File(ParamStore.getInstance().getString(app, "privacy.policy.path"));
            assertTrue(policy.exists());

            landing.findViewById(R.id.buttonPrivacy).performClick();
            WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.privacy_webview);
            assertEquals(Uri.fromFile(policy).toString(), shadowOf(page).getLastLoadedUrl());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void languageDialogStoresTheEulaLanguageThePanelistPicks() throws Exception {
        ParamStore.getInstance().setStringValue(app, "panelist_id", "panelist-1");
        List<Eula> eulas = new ArrayList<>();
        for (String language : new String[]{"en", "de"}) {
            eulas.add(Eula.fromJson(new JSONObject().put("language", language).put("default", language.equals("en"))
                    .put("link", "http://127.0.0.1:8380/eula/" + language)));
        }
        // As the sign-in stored them: the EULA links of the reply and their version.
        EulaUtil.getInstance().saveEulaLinks(app, eulas);
        ParamStore.getInstance().setStringValue(app, "eula.version", "20140801");
        Activity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        eula.findViewById(R.id.languageSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && ((AlertDialog) d).getListView() != null).reduce((a, b) -> b).get();
        ListView choices = dialog.getListView();
        int german = 0;
        while (!((Eula) choices.getAdapter().getItem(german)).getLanguage().equals("de")) {
            german++;
        }
        shadowOf(dialog).clickOnItem(german);
        assertEquals("de", ParamStore.getInstance().getString(app, "eula.preferred.language"));
        assertTrue(!dialog.isShowing());
    }
}
