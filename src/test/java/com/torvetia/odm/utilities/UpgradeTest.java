package com.torvetia.odm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.util2.EncryptUtils;
import app.util2.ParamStore;
import app.util2.TokenUtil;

import backend.MeterBackend;

import com.torvetia.odm.metersdkapplication.AppHost;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The app's upgrade as Android starts it: the package replaced broadcast to the upgrade receiver,
 * for a panelist who signed in with the previous version.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpgradeTest {
    private final ParamStore params = ParamStore.getInstance();
    private Application app;
    private MeterBackend backend;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        // The upgrade applies the config the app ships again, so the stand-in runs on the port it
        // names.
        backend = new MeterBackend(MeterBackend.DEFAULT_PORT);
        backend.start();
        params.setStringValue(app, "panelist_id", "panelist-1");
        params.setBooleanValue(app, "eula.accepted", true);
        params.setStringValue(app, "meter_version", "10.3.0");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void replacePackage() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void upgradeRenewsTheTokensAndKeepsThePanelistSignedInOnTheNewVersion() throws Exception {
        replacePackage();
        waitFor(() -> "10.4.0-UAT-11179".equals(params.getString(app, "meter_version")));
        assertNotNull(TokenUtil.getInstance().readAccessToken(app));
        assertEquals("panelist-1", params.getString(app, "panelist_id"));
    }

    @Test
    public void aServerErrorCountsOneRetryWhichThenCompletesTheUpgrade() throws Exception {
        backend.failNext("/upgrade", 503);
        replacePackage();
        waitFor(() -> params.getIntOrDefault(app, "retry_count", 0) > 0);
        assertEquals(1, params.getIntOrDefault(app, "retry_count", 0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getIntExtra("state", 0) == app.getResources().getIdentifier("upgrade_retrying", "string", app.getPackageName())));

        // The retry waits twice the retry interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitFor(() -> "10.4.0-UAT-11179".equals(params.getString(app, "meter_version")));
        assertEquals(0, params.getIntOrDefault(app, "retry_count", 0));
    }

    @Test
    public void upgradeFromTheLegacyAppCarriesItsPanelistOverAndCompletes() throws Exception {
        // The legacy app kept its settings, encrypted, in its own preferences file
        params.clearAll(app);
        app.getSharedPreferences("PrefConfig", 0).edit()
                .putString(EncryptUtils.encryptLegacy(app, "meter_version", true), EncryptUtils.encryptLegacy(app, "9.1.0", false))
                .putString(EncryptUtils.encryptLegacy(app, "panelist_id", true), EncryptUtils.encryptLegacy(app, "panelist-7", false))
                .putString(EncryptUtils.encryptLegacy(app, "countryid", true), EncryptUtils.encryptLegacy(app, "US", false))
                .putString(EncryptUtils.encryptLegacy(app, "hardware_id", true), EncryptUtils.encryptLegacy(app, "358240051111110", false))
                .commit();

        replacePackage();

        waitFor(() -> "10.4.0-UAT-11179".equals(params.getString(app, "meter_version")));
        assertEquals("panelist-7", params.getString(app, "panelist_id"));
    }

    @Test
    public void turningTheScreenOnRunsAnUpgradeNotYetDone() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(() -> "10.4.0-UAT-11179".equals(params.getString(app, "meter_version")));
        assertEquals("panelist-1", params.getString(app, "panelist_id"));
    }

    /** The main thread runs what was posted; the upgrade gets up to 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
