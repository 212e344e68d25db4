package wifi.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nano.ble.NanoBleServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wifi.callback.WifiDeviceConnectionCallback;
import wifi.callback.WifiScanResultCallback;
import wifi.model.WifiScanResult;

@RunWith(RobolectricTestRunner.class)
public class BleBaseActivityTest {
    public static class ProvisioningActivity extends BleBaseActivity {
    }

    private final List<String> events = new ArrayList<>();
    private BleBaseActivity activity;

    @Before
    public void setUp() {
        NanoBleServer.networks.clear();
        NanoBleServer.networks.add(new NanoBleServer.Network("Home", 70, "secret"));
        NanoBleServer.networks.add(new NanoBleServer.Network("Cafe", 35, "latte"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(ProvisioningActivity.class).setup().get();
        activity.startScanning(() -> events.add("device connected"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void configure(String ssid, String password) {
        activity.configureWiFi(ssid, password, new WifiDeviceConnectionCallback() {
            public void onWifiConnected() { events.add("wifi connected"); }
            public void onWifiConnectionFailed(String reason) { events.add("failed: " + reason); }
            public void onWifiConfigurationFailed() { events.add("configuration failed"); }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    @Test
    public void wrongPassphraseTimesOutAndEmptyScanReportsNoWifi() {
        configure("Home", "wrong");
        assertEquals(List.of("device connected", "failed: Connection Timeout"), events);

        NanoBleServer.networks.clear();
        activity.getWiFiList(new WifiScanResultCallback() {
            public void onWifiScanResult(WifiScanResult result) { events.add("result"); }
            public void onNoWifiFound() { events.add("no wifi"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no wifi", events.get(2));
    }

    @Test
    public void aSecondConfigurationWithAWrongPassphraseTimesOutAfterAGoodOne() {
        configure("Home", "secret");
        events.clear();

        configure("Cafe", "wrong");
        assertEquals(List.of("failed: Connection Timeout"), events);
    }
}
