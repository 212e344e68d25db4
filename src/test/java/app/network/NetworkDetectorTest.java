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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkDetectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final List<String> heard = new ArrayList<>();
    private final NetworkDetector detector = new NetworkDetector();
    private final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

    @Before
    public void listen() {
        detector.setConnectListener((context, type) -> heard.add("connect " + type));
        detector.setDisconnectListener(type -> heard.add("disconnect " + type));
    }

    @Test
    public void connectivityChangesReachTheListenersOnTheMainThread() {
        detector.start(app);

        change(wifi);
        change(null);
        detector.stop(app);
        change(wifi);

        assertEquals(Arrays.asList("connect WiFi", "disconnect WiFi"), heard);
    }

    @Test
    public void aRestartedDetectorReportsTheNetworkThatStayedConnected() {
        detector.start(app);
        change(wifi);
        detector.stop(app);
        detector.start(app);
        change(wifi);

        assertEquals(Arrays.asList("connect WiFi", "connect WiFi"), heard);
    }

    private void change(NetworkInfo active) {
        shadowOf(cm).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
