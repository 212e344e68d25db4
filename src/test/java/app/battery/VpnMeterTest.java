package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.att.LocalVpnService;
import com.att.TunHost;

import network.monitor.HostSocketProtector;
import network.monitor.ProtectorRegistry;
import vpn.service.VpnWatchdog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import app.util2.ParamStore;

/**
 * The VPN as the meter starts it: its backend binds the service, and once the user has accepted
 * the VPN a quiet connect establishes the interface on the host's tun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunHost.class)
public class VpnMeterTest {
    private Application app;
    private VpnMeter meter;

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2d6a4c1b3e7d90");
        // The host's part: sockets need no protecting here, the user has accepted the VPN, and
        // Android creates the service when it is bound.
        ProtectorRegistry.getInstance().setProtector(new HostSocketProtector());
        ShadowVpnService.setPrepareResult(null);
        LocalVpnService service = Robolectric.setupService(LocalVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVpnService.class),
                service.onBind(new Intent(app, LocalVpnService.class)));
        VpnWatchdog.setContext(app);

        meter = new VpnMeter(app, LocalVpnService.class);
        idleUntil(meter::isVpnEnabled);
        assertTrue(meter.connectVpnIfAllowed());
        idleUntil(this::connected);
    }

    @Test
    public void udpDatagramFromTheTunIsRelayedAndAnswered() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                    echo.receive(packet);
                    echo.send(packet);
                } catch (Exception ignored) {
                    // closed at the end of the test
                }
            });
            server.start();
            TunHost.appSide.write(ByteBuffer.wrap(udp(echo.getLocalPort(), "ping")));

            ByteBuffer reply = ByteBuffer.allocate(1500);
            TunHost.appSide.read(reply);
            assertEquals(32, reply.position());
            assertEquals("127.0.0.1:" + echo.getLocalPort() + " -> 10.1.10.1:5000 ping",
                    InetAddress.getByAddress(new byte[]{reply.get(12), reply.get(13), reply.get(14), reply.get(15)}).getHostAddress()
                            + ":" + (reply.getShort(20) & 0xFFFF) + " -> "
                            + InetAddress.getByAddress(new byte[]{reply.get(16), reply.get(17), reply.get(18), reply.get(19)}).getHostAddress()
                            + ":" + (reply.getShort(22) & 0xFFFF) + " " + new String(reply.array(), 28, 4));
        }
    }

    @Test
    public void stalledPacketLoopMissesItsHeartbeatAndTheVpnRestarts() throws Exception {
        // No packet comes from the tun, so the capture loop never comes round to report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idleUntil(() -> !connected());
    }

    private boolean connected() {
        return ParamStore.getInstance().getBooleanOrDefault(app, "vpn_status_connected", false);
    }

    private static byte[] udp(int port, String payload) {
        return ByteBuffer.allocate(28 + payload.length()).put((byte) 0x45).put((byte) 0).putShort((short) (28 + payload.length()))
                .putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0).put(new byte[]{10, 1, 10, 1}).put(new byte[]{127, 0, 0, 1})
                .putShort((short) 5000).putShort((short) port).putShort((short) (8 + payload.length())).putShort((short) 0)
                .put(payload.getBytes()).array();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
