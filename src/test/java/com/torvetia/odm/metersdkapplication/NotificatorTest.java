package com.torvetia.odm.metersdkapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import app.login.MeterState;
import app.util2.FileUtility;
import app.util2.ParamStore;
import app.util2.PrefsHelper;

import eula.EulaUtil;


import nlsn.emm.vpn.engine.EngineService;
import nlsn.emm.vpn.utils.DnsVpnConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The reminders and the persistent notification, as the screens, the receivers and the foreground
 * service ask the Notificator for them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificatorTest {
    private Application app;
    private NotificationManager notifications;
    private final ParamStore params = ParamStore.getInstance();

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void leavingTheSignInScreenPostsTheSignInReminderOnTheComplianceChannel() {
        Robolectric.buildActivity(SignInActivity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        Notification reminder = shadowOf(notifications).getNotification(200500);
        assertEquals(app.getString(R.string.compliance_channel_id), reminder.getChannelId());
        assertEquals(text(R.string.sign_in_notification_message), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void noSignInReminderForASignedInPanelistOrWhenTheServerTurnedItOff() {
        params.setStringValue(app, "panelist_id", "panelist-1");
        Robolectric.buildActivity(SignInActivity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(200500));

        params.setStringValue(app, "panelist_id", "");
        params.setBooleanValue(app, "sign_in_notification_enabled", false);
        // The change of that setting shows the meter's own state again; that is not the reminder
        notifications.cancelAll();
        Robolectric.buildActivity(SignInActivity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(200500));
    }

    @Test
    public void thePermissionCheckWithBluetoothOffPostsTheBluetoothNotificationOnItsOwnId() {
        // A gateway household ("NO") whose location is allowed and on, with Bluetooth off
        params.setBooleanValue(app, "gateway_is_enabled", true);
        PrefsHelper.putString2(app, "user_selected_market", "NO");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        app.sendBroadcast(new Intent("com.torvetia.NOTIFICATION_PERMISSIONS_SHOW_ACTION").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        Notification bluetoothOff = shadowOf(notifications).getNotification(Notificator.BT_OFF_NOTIFICATION_ID);
        assertEquals(text(R.string.blue_tooth_off_title), bluetoothOff.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(shadowOf(notifications).getNotification(Notificator.LOCATION_OFF_NOTIFICATION_ID));
    }

    @Test
    public void theForegroundServiceOfAnActiveMeterShowsTheActiveNotification() {
        // EULA accepted; the panel asks for neither usage access nor notification access
        params.setBooleanValue(app, "eula.accepted", true);
        params.setBooleanValue(app, "feature_flag_app_usage", false);
        params.setBooleanValue(app, "feature_flag_permission_notification", false);

        MainForegroundService service = Robolectric.buildService(MainForegroundService.class).create().startCommand(0, 1).get();

        Notification active = shadowOf(service).getLastForegroundNotification();
        assertEquals(text(R.string.persistent_notification_active_title), active.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.compliance_channel_id), active.getChannelId());
    }

    @Test
    public void theDnsVpnCheckTurnsADownTunnelBackOnAndTheServiceStoresItConnected() {
        FileUtility.putStringPref(app, "vpn_type", "DNSVPN");
        EngineService.INSTANCE.setTunnelStatus(new EngineService.TunnelStatus(false));
        Robolectric.buildService(MainForegroundService.class).create();

        app.sendBroadcast(new Intent(DnsVpnConst.Companion.getDNS_VPN_HEARTBEAT_CHECK()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(EngineService.INSTANCE.getTunnelStatus().getActive());
        assertTrue(FileUtility.getBooleanPref(app, "dns_vpn_status", false));
    }

    @Test
    public void unlockingTheDeviceOnceTheResetIntervalIsOverTurnsTheDnsVpnOnAgain() {
        FileUtility.putStringPref(app, "vpn_type", "DNSVPN");
        EngineService.INSTANCE.setTunnelStatus(new EngineService.TunnelStatus(false));
        params.setStringValue(app, "panelist_id", "panelist-1");
        params.setBooleanValue(app, "eula.accepted", true);
        params.setIntValue(app, "meter_state", MeterState.ODM_METER_STATE_FULLY_FUNCTIONAL.getCode());
        params.setBooleanValue(app, "app_reset_vpn_enable", true);
        params.setLongValue(app, "appResetVPNLastAttempt", 1L);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(EngineService.INSTANCE.getTunnelStatus().getActive());
        assertTrue(params.getLong(app, "appResetVPNLastAttempt") > 1L);
    }

    private String text(int id) {
        return EulaUtil.getInstance().getEulaCharSequence(app, id).toString();
    }
}
