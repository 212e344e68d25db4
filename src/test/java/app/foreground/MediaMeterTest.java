package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;

import app.events2.AppIdentityFactory;
import app.events2.TableName;
import app.meter.MeterSdk;
import app.tellebex.MediaAppConfigurations;
import app.util2.ParamStore;
import com.att.LocalVpnService;
import emm.db.DataStoreProvider;
import nielsen.metersdk.meters.media.session.MeterNotificationListenerService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Media measurement as the post-login level starts it (MeterSdk.setMediaConfig with the media app
 * configurations, then startMediaMeter) and as the notification listener feeds it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMeterTest {
    private static final String PLAYER = "com.example.player";
    private static final String OTHER = "com.example.other";
    private Application app;

    @Before
    public void startMediaMeter() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3c9e1a7b5d2f4608");
        // A new process: no apps audited yet
        AppIdentityFactory.getInstance().getIdentities().clear();
        install(PLAYER, "2.1");
        install(OTHER, "1.0");
        ParamStore.getInstance().setStringList(app, "media_app_array", Collections.singletonList("{\"package_name\":\"" + PLAYER + "\","
                + "\"name\":\"Player\",\"versions\":[\"2.1\"],\"version_codes\":[21],\"media_validator\":{\"name\":\"default\"},"
                + "\"advert_detector\":{\"name\":\"none\",\"advert_uris\":[],\"normal_content_uris\":[]},"
                + "\"metadata\":{\"name\":\"title\",\"end_on_media_change_without_title\":false,"
                + "\"end_on_episode_changed_and_was_not_null_before\":true},\"audio\":{\"name\":\"none\"},"
                + "\"traffic\":{\"name\":\"none\",\"traffic_analysis\":false,\"include_get_uris\":false,\"send_get_uris\":false},"
                + "\"audio_duration_id\":0,\"picture_in_picture\":false}"));
        MeterSdk.setMediaConfig(MediaAppConfigurations.getInstance());
        // The host's part: the meter's start binds the VPN service, which this host doesn't run
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, LocalVpnService.class));
        MeterSdk.startMediaMeter(app, null);
    }

    private void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void postLoginLevelInstallsTheMediaConfiguration() {
        assertSame(MediaAppConfigurations.getInstance(), MeterSdk.getMediaConfig());
        assertTrue(MeterSdk.isMediaMeterRunning());
        assertEquals("Player", MeterSdk.getMediaConfigOrThrow().getConfiguration(PLAYER).name);
        assertEquals("default", MeterSdk.getMediaConfigOrThrow().getConfiguration(OTHER).name);
    }

    @Test
    public void connectedListenerRecordsAMediaSessionPlayAndIgnoresAnUnknownApp() {
        MediaController player = session(PLAYER);
        MediaController other = session(OTHER);
        MeterNotificationListenerService service = Robolectric.setupService(MeterNotificationListenerService.class);
        service.onListenerConnected();
        playFor2Ms();
        PlaybackState stopped = new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 1f).build();
        shadowOf(player).executeOnPlaybackStateChanged(stopped);
        shadowOf(other).executeOnPlaybackStateChanged(stopped);
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor c = DataStoreProvider.getStore(app).getReadableDatabase().rawQuery("SELECT package_name, name, artist_name,"
                + " duration, event_type FROM " + TableName.MEDIA_MEASUREMENT, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(PLAYER, c.getString(0));
            assertEquals("Episode 1", c.getString(1));
            assertEquals("Someone", c.getString(2));
            assertNotEquals(0, c.getLong(3));
            assertEquals(106, c.getInt(4));
        }
    }

    @Test
    public void aPlayStartedAgainAfterStopKeepsWhatPlaysAndBothLeaveInTheEventLog() throws Exception {
        MediaController player = session(PLAYER);
        MeterNotificationListenerService service = Robolectric.setupService(MeterNotificationListenerService.class);
        service.onListenerConnected();
        PlaybackState stopped = new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 1f).build();
        playFor2Ms();
        shadowOf(player).executeOnPlaybackStateChanged(stopped);
        shadowOf(player).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(Looper.getMainLooper()).idle();
        playFor2Ms();
        shadowOf(player).executeOnPlaybackStateChanged(stopped);
        shadowOf(Looper.getMainLooper()).idle();

        File log = DataStoreProvider.getStore(app).exportEntries(new JSONObject(), PLAYER);
        JSONArray events = new JSONObject(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)).getJSONArray("events");
        int plays = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject play = events.getJSONObject(i).getJSONObject("event").optJSONObject(TableName.MEDIA_MEASUREMENT);
            if (play != null) {
                assertEquals("Episode 1", play.getString("name"));
                assertEquals("Someone", play.getString("artist_name"));
                plays++;
            }
        }
        assertEquals(2, plays);
    }

    private static void playFor2Ms() {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() < start + 2) {
            Thread.onSpinWait();
        }
    }

    /** A playing media session of the app, active in the session manager. */
    private MediaController session(String packageName) {
        MediaController controller = new MediaController(app, new MediaSession(app, packageName).getSessionToken());
        shadowOf(controller).setPackageName(packageName);
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Episode 1")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Someone").build());
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        return controller;
    }
}
