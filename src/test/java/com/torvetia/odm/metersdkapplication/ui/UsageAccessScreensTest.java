package com.torvetia.odm.metersdkapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.torvetia.odm.metersdkapplication.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The usage-access screens: started with an action and an "ACTION" extra they open the settings
 * screen of what is still missing; otherwise the dialog explains usage access and its button opens
 * the usage-access settings.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UsageAccessScreensTest {
    private Application app;
    private AppOpsManager appOps;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    @Test
    public void permissionsScreenOpensTheSettingsOfWhatIsStillMissingAndCloses() {
        // The device has a usage-access settings screen
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.UsageAccessSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        Intent start = new Intent("check").putExtra("ACTION", "check");

        Activity screen = Robolectric.buildActivity(PermissionsActivity.class, start).setup().get();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settingsOpened().getAction());
        assertTrue(screen.isFinishing());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen = Robolectric.buildActivity(PermissionsActivity.class, start).setup().get();
        Intent details = settingsOpened();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), details.getData());
        assertTrue(screen.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen = Robolectric.buildActivity(PermissionsActivity.class, start).setup().get();
        assertNull(settingsOpened());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dialogNamesTheAppAndItsButtonOpensUsageAccessSettings() {
        Activity screen = Robolectric.buildActivity(UsageAccessDialog.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Meter", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Meter needs usage access"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settingsOpened().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAUsageAccessSettingsScreenTheDialogExplainsAndItsButtonCloses() {
        shadowOf(app).checkActivities(true);
        Activity screen = Robolectric.buildActivity(UsageAccessDialog.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Meter needs usage access"));
        assertFalse(screen.isFinishing());

        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fallback.isShowing());
        fallback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dialogStartedWithAnActionButNoExtrasExplainsUsageAccess() {
        Activity screen = Robolectric.buildActivity(UsageAccessDialog.class, new Intent("check")).setup().get();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Meter needs usage access"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutAUsageAccessSettingsScreenTheScreensStartedWithAnActionClose() {
        shadowOf(app).checkActivities(true);
        Intent start = new Intent("check").putExtra("ACTION", "check");

        assertTrue(Robolectric.buildActivity(UsageAccessDialog.class, start).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(PermissionsActivity.class, start).setup().get().isFinishing());
    }

    /** The next settings screen started; the app's own screens that its start opens meanwhile are skipped. */
    private Intent settingsOpened() {
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getAction() != null) {
                return next;
            }
        }
        return null;
    }
}
