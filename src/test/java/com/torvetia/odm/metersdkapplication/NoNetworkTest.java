package com.torvetia.odm.metersdkapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.odm.NielsenMobileMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** An extended market's web app, from the app's start, when the device goes offline. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "da-rDK")
public class NoNetworkTest {

    @Test
    public void offlineTheWebAppShowsTheNoNetworkScreen() throws Exception {
        Application app = AppHost.start();
        Robolectric.buildActivity(NielsenMobileMeter.class).setup();
        Intent webApp = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAppWebViewActivity.class.getName(), webApp.getComponent().getClassName());
        ActivityController<WebAppWebViewActivity> screen = Robolectric.buildActivity(WebAppWebViewActivity.class, webApp).setup();
        // The host's part: Android hands a new receiver the connectivity state it is in (online),
        // then the network goes away and Android says so
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen.get()).clearNextStartedActivities();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        Intent noNetwork = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(NoNetworkActivity.class.getName(), noNetwork.getComponent().getClassName());
        screen.pause().stop().destroy();

        // Its link and its close button are labelled; close leaves the screen
        NoNetworkActivity offline = Robolectric.buildActivity(NoNetworkActivity.class, noNetwork).setup().get();
        assertEquals(app.getString(R.string.privacy_title), ((TextView) offline.findViewById(R.id.no_network_find_meter_id)).getText().toString());
        Button close = offline.findViewById(R.id.no_network_btn_id);
        assertEquals(app.getString(R.string.button_close), close.getText().toString());
        close.performClick();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void onlineTheWebAppIsNotStartedAgainAndItComesBackWhenTheNetworkReturns() throws Exception {
        Application app = AppHost.start();
        Robolectric.buildActivity(NielsenMobileMeter.class).setup();
        Intent webApp = shadowOf(app).getNextStartedActivity();
        ActivityController<WebAppWebViewActivity> screen = Robolectric.buildActivity(WebAppWebViewActivity.class, webApp).setup();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The host's part: Android hands a new receiver the connectivity state it is in (online)
        shadowOf(screen.get()).clearNextStartedActivities();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started = shadowOf(screen.get()).getNextStartedActivity(); started != null; started = shadowOf(screen.get()).getNextStartedActivity()) {
            assertNotEquals(WebAppWebViewActivity.class.getName(), started.getComponent().getClassName());
        }

        // Offline, the no-network screen covers the web app; when the network returns the web app comes back
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NoNetworkActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebAppWebViewActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
