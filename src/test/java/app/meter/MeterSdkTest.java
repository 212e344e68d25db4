package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.login.LoginCallback;
import app.login.LoginHelperFactory;
import app.login.MeterState;
import app.login.MeterUi;
import app.login.PostLoginHelperBase;
import app.util2.ParamStore;
import app.util2.TokenRegistrar;

@RunWith(RobolectricTestRunner.class)
// A plain application: these tests set up the part they test themselves, without the app's start.
@Config(application = android.app.Application.class)
public class MeterSdkTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @Test
    public void pushTokenReachesTheMessageCallbackSetLaterAndEachNewOne() {
        List<String> tokens = new ArrayList<>();
        TokenRegistrar.getInstance().registerToken("first");
        MeterSdk.setMessageCallback(new MessageListener() {
            public void onDataMessageReceived(Map<String, String> data) { }
            public void onNotificationMessageReceived(Object notification) { }
            public void onFcmTokenRefreshed(String token) { tokens.add(token); }
        });
        TokenRegistrar.getInstance().setToken("second");

        assertEquals(List.of("first", "second"), tokens);
        MeterSdk.setMessageCallback(null);
    }

    @Test
    public void businessUnitFollowsTheMarketChosenFromTheLocale() {
        assertNull(MeterSdk.getBusinessUnit(context));

        LoginHelperFactory.getInstance().selectLoginHelper(context, null);
        assertEquals("EMM", MeterSdk.getBusinessUnit(context));

        // A new market signs the panelist of the old one out
        ParamStore.getInstance().setStringValue(context, "panelist_id", "P1");
        RuntimeEnvironment.setQualifiers("da-rDK");
        LoginHelperFactory.getInstance().selectLoginHelper(context, new PostLoginHelperBase[] {new PostLoginHelperBase() {
            public void checkAppSettingsAndShowMainUI(Context c, String m, MeterUi u, LoginCallback l, MeterState s, LoginCallback.MeterStatus t, boolean f) { }
            public void showMainUI(Context c, String m, MeterUi u, MeterState s, LoginCallback.MeterStatus t, boolean b, boolean f) { }
            public void eulaUpdateReceived(Context c, String e, MeterUi u, MeterState s, LoginCallback.MeterStatus t, boolean l, boolean v) { }
            public void updateUIState(Context c, String m, MeterUi u, MeterState s, LoginCallback.MeterStatus t) { }
        }});
        assertEquals("iTAM", MeterSdk.getBusinessUnit(context));
        assertNull(ParamStore.getInstance().getString(context, "panelist_id"));
    }

    @Test
    public void logoutIsBroadcastAfterTheConfiguredInterval() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        MeterSdk.scheduleLogout(context, "com.torvetia.intent.ACTION_LOGOUT");
        assertNull(alarms.getNextScheduledAlarm());

        ParamStore.getInstance().setLongValue(context, "logout_interval", 3600000L);
        long now = System.currentTimeMillis();
        MeterSdk.scheduleLogout(context, "com.torvetia.intent.ACTION_LOGOUT");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 3600000L, alarm.getTriggerAtMs(), 1000);
        assertEquals("com.torvetia.intent.ACTION_LOGOUT", shadowOf(alarm.operation).getSavedIntent().getAction());
    }
}
