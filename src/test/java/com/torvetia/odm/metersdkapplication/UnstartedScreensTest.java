package com.torvetia.odm.metersdkapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Screens the manifest declares that no part of the app starts, started as Android would. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UnstartedScreensTest {

    @Test
    public void showsThePageItIsGivenSendsOutsideLinksToTheBrowserAndBackCloses() throws Exception {
        AppHost.start();
        Intent start = new Intent(Intent.ACTION_MAIN).putExtra("url", "https://panel.apps.example/help");
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        WebView page = screen.findViewById(R.id.webViewId);
        assertEquals("https://panel.apps.example/help", shadowOf(page).getLastLoadedUrl());

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.other.example/news"));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.other.example/news", browser.getDataString());

        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theLoadingScreenClosesItselfOnceShown() throws Exception {
        AppHost.start();
        Activity screen = Robolectric.buildActivity(AnrActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }
}
