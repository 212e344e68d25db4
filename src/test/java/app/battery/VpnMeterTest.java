package app.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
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
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import app.events2.TableName;
import app.meter.MeterSdk;
import app.meter.VpnController;
import app.stream2.PacketSender;
import app.threshold.ThresholdFactory;
import app.util2.ParamStore;
import emm.db.DataStoreProvider;

import org.json.JSONObject;

/**
 * The VPN as the app starts it: the meter's start makes the VPN controller, whose backend binds the
 * service, and once the user has accepted the VPN a quiet connect establishes the interface on the
 * host's tun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunHost.class)
public class VpnMeterTest {
    private Application app;
    private LocalVpnService service;
    private VpnController vpn;

    @Before
    public void bind() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2d6a4c1b3e7d90");
        // The host's part: sockets need no protecting here, the user has accepted the VPN, and
        // Android creates the service when it is bound.
        ProtectorRegistry.getInstance().setProtector(new HostSocketProtector());
        ShadowVpnService.setPrepareResult(null);
        service = Robolectric.setupService(LocalVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVpnService.class),
                service.onBind(new Intent(app, LocalVpnService.class)));
        VpnWatchdog.setContext(app);
        // A new process: no meter started by an earlier one.
        Field listeners = MeterSdk.class.getDeclaredField("systemListeners");
        listeners.setAccessible(true);
        listeners.set(null, null);

        MeterSdk.startMediaMeter(app, null);
        vpn = MeterSdk.getVpn();
        idleUntil(vpn::isEnabled);
    }

    private void connect() throws InterruptedException {
        assertTrue(vpn.connectQuietly());
        idleUntil(this::connected);
    }

    @Test
    public void udpDatagramFromTheTunIsRelayedAndAnswered() throws Exception {
        connect();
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
            DatagramSocket tun = TunHost.appSide.socket();
            tun.setSoTimeout(30000);
            byte[] packet = udp(echo.getLocalPort(), "ping");
            tun.send(new DatagramPacket(packet, packet.length));

            DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
            tun.receive(reply);
            ByteBuffer ip = ByteBuffer.wrap(reply.getData(), 0, reply.getLength());
            assertEquals(32, reply.getLength());
            assertEquals(0x7F000001, ip.getInt(12));
            assertEquals(0x0A010A01, ip.getInt(16));
            assertEquals(echo.getLocalPort(), ip.getShort(20) & 0xFFFF);
            assertEquals(5000, ip.getShort(22) & 0xFFFF);
            assertEquals("ping", new String(reply.getData(), 28, 4));
        }
        // While the VPN is enabled its audit meters the relayed traffic; disabled, it stops
        assertSame(ThresholdFactory.getInstance(), PacketSender.factory);
        ParamStore.getInstance().setBooleanValue(app, "disable_vpn", true);
        assertSame(PacketSender.DEFAULT_HOLDER, PacketSender.factory);
    }

    @Test
    public void stalledPacketLoopMissesItsHeartbeatAndTheVpnRestarts() throws Exception {
        connect();
        // No packet comes from the tun, so the capture loop never comes round to report; each
        // pass lets a watchdog round run out.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            return !connected();
        });
    }

    @Test
    public void aHeartbeatJustAfterItsSourceLeftRaisesNoMissedHeartbeats() throws Exception {
        AtomicInteger missed = new AtomicInteger();
        VpnWatchdog watchdog = new VpnWatchdog(missed::incrementAndGet);
        VpnWatchdog.WatchdogSource writer = new VpnWatchdog.WatchdogSource() {
            @Override
            public void stop3() {
            }

            @Override
            public void checkHeartbeat() {
                watchdog.reportHeartbeat(VpnWatchdog.HeartbeatKind.VPN_SERVICE_OUTPUT);
            }

            @Override
            public Set getHeartbeats() {
                return Collections.singleton(VpnWatchdog.HeartbeatKind.VPN_SERVICE_OUTPUT);
            }
        };
        watchdog.start();
        watchdog.addSource(writer);
        watchdog.removeSource(writer);
        watchdog.reportHeartbeat(VpnWatchdog.HeartbeatKind.VPN_SERVICE_OUTPUT);
        // a few rounds run out with no source left
        for (int round = 0; round < 3; round++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        Thread.sleep(300);
        assertEquals(0, missed.get());
        watchdog.stop();
    }

    @Test
    public void withoutTheUsersConsentNoVpnIsStarted() throws Exception {
        // The system would show its consent screen: the user hasn't accepted, then declines.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertFalse(vpn.connectQuietly());
        vpn.onUserAccepted(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connected());
    }

    @Test
    public void revokedVpnIsRecordedAsAVpnEvent() throws Exception {
        connect();
        // Android revokes the VPN when the user turns on another app's.
        service.onRevoke();

        try (Cursor c = DataStoreProvider.getStore(app).getReadableDatabase().rawQuery(
                "SELECT comment FROM " + TableName.EVENTS, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("[\"onRevoke\"]", new JSONObject(c.getString(0)).getJSONObject("reasons").getJSONArray("external").toString());
        }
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
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
