package org.eclipse.paho.mqttsn.gateway.client.mesh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.HexFormat;

import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The mesh client side scans for proxy nodes of its own network: the network id in their
 * advertisement is k3 of the configured network key (the Mesh Profile's sample: key
 * 7dd7364c..., network id 3ecaff672f673370).
 */
@RunWith(RobolectricTestRunner.class)
public class MeshNodeControlTest {

    private static final String OWN_NETWORK_ID = "3ecaff672f673370";

    /**
     * An advertisement of a node of the Mesh Proxy service (0x1828) with its network id.
     */
    private static ScanResult proxyAdvertisement(BluetoothAdapter adapter, String address, String networkId) {
        byte[] record = HexFormat.of().parseHex("020106" + "03032818" + "0c162818" + "00" + networkId);
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60,
                SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void proxyOfOwnNetworkIsAcceptedAndOfAnotherFilteredOut() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        GWParameters.initFromConfig(context, new JSONObject().put("gatewayId", "gw-scan").put("brokerURL", "127.0.0.1")
                .put("networkKey", "7DD7364CD842AD18C17C2B820C84C3D6"));
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        // The platform scanner hands these to the scan when it starts; the scanner library filters
        // them itself (no offloaded filtering here) and delivers them in one-second batches.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(proxyAdvertisement(adapter, "00:11:22:33:44:55", OWN_NETWORK_ID));
        scanner.addScanResult(proxyAdvertisement(adapter, "00:11:22:33:44:66", "0123456789abcdef"));

        MeshClientInterface client = new MeshClientInterface();
        client.initialize(context);
        for (int i = 0; i < 100 && scanner.getScanCallbacks().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The batch is delivered on the library's own thread: wait for it, bounded, on a slow machine.
        for (int i = 0; i < 200 && !client.mMeshNodeControl.getMeshNodeTable().containsKey("00:11:22:33:44:55"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }

        assertTrue(client.mMeshNodeControl.getMeshNodeTable().containsKey("00:11:22:33:44:55"));
        assertFalse(client.mMeshNodeControl.getMeshNodeTable().containsKey("00:11:22:33:44:66"));
        client.stop();
    }
}
