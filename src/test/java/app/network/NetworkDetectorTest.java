package app.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkDetectorTest {

    @Test
    public void connectivityChangesReachTheListenersOnTheMainThread() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> heard = new ArrayList<>();
        NetworkDetector detector = new NetworkDetector();
        detector.setConnectListener((context, type) -> heard.add("connect " + type));
        detector.setDisconnectListener(type -> heard.add("disconnect " + type));
        detector.start(app);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        change(app, cm, wifi);
        change(app, cm, null);
        detector.stop(app);
        change(app, cm, wifi);

        assertEquals(Arrays.asList("connect WiFi", "disconnect WiFi"), heard);
    }

    @Test
    public void aRestartedDetectorReportsTheNetworkThatStayedConnected() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> heard = new ArrayList<>();
        NetworkDetector detector = new NetworkDetector();
        detector.setConnectListener((context, type) -> heard.add("connect " + type));
        detector.setDisconnectListener(type -> heard.add("disconnect " + type));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        detector.start(app);
        change(app, cm, wifi);
        detector.stop(app);
        detector.start(app);
        change(app, cm, wifi);

        assertEquals(Arrays.asList("connect WiFi", "connect WiFi"), heard);
    }

    private static void change(Application app, ConnectivityManager cm, NetworkInfo active) {
        shadowOf(cm).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
