package org.eclipse.paho.mqttsn.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.core.BLEClientMsgHandler;
import org.eclipse.paho.mqttsn.gateway.core.MqcpMsgHandler;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsInterface;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The gateway service takes a configuration, connects to a broker on 127.0.0.1 (an embedded
 * one, playing the backend) and hands the backend's replies on to the mesh client side.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayControlServiceTest {

    private static final String GW_ID = "gw-test-0001";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private Server broker;
    private int port;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", Integer.toString(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("websocket_port", "disabled");
        broker = new Server();
        List<AbstractInterceptHandler> handlers = Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscriptions.add(msg.getClientID() + " " + msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
        broker.startServer(new MemoryConfig(p), handlers);

        ServiceController<GatewayControlService> controller = Robolectric.buildService(GatewayControlService.class,
                new Intent(GatewayControlService.STARTGATEWAYACTION)).create().startCommand(0, 1);
        service = new Messenger(controller.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        broker.stopServer();
    }

    private JSONObject config() throws Exception {
        return new JSONObject().put("gatewayId", GW_ID).put("brokerURL", "127.0.0.1").put("brokerPort", port)
                .put("networkKey", "7DD7364CD842AD18C17C2B820C84C3D6");
    }

    /** The configuration the service broadcasts when it is asked to export it. */
    private AtomicReference<String> exportedConfig() {
        AtomicReference<String> exported = new AtomicReference<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                exported.set(intent.getStringExtra(GatewayControlService.CONFIGNOTIFICATION));
            }
        }, new IntentFilter(GatewayControlService.CONFIGNOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
        return exported;
    }

    private void send(int what, Object obj) throws Exception {
        service.send(Message.obtain(null, what, obj));
    }

    /**
     * A new process has no backend link of an earlier test (that one holds back the connect of a
     * restart until its next hourly report).
     */
    private void connectAFreshGateway() throws Exception {
        Field link = MqcpMsgHandler.class.getDeclaredField("instance");
        link.setAccessible(true);
        link.set(null, null);
        send(GatewayControlService.CMDSETCONFIG, config().toString());
        assertNotNull(await(() -> subscriptions.size() == 3 ? true : null));
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void configurationConnectsToTheBrokerAndProvisioningReplyReachesTheMeshSide() throws Exception {
        AtomicReference<Intent> authorized = new AtomicReference<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                authorized.set(intent);
            }
        }, new IntentFilter("NODE_AUTHORIZED_BY_PI"));

        send(GatewayControlService.CMDSETCONFIG, config().toString());

        Set<String> expected = Set.of(GW_ID + " /mqcp/gw/v1/data/" + GW_ID, GW_ID + " /pi/gw/v1/cert/renew/" + GW_ID,
                GW_ID + " /pi/gw/v1/provision/" + GW_ID);
        assertNotNull(await(() -> subscriptions.containsAll(expected) ? true : null));
        assertEquals(expected, subscriptions);

        MqttClient backend = new MqttClient("tcp://127.0.0.1:" + port, "backend", new MemoryPersistence());
        backend.connect();
        backend.publish("/pi/gw/v1/provision/" + GW_ID,
                "{\"result\":0,\"device_id\":\"490154203237518\",\"device_address\":5}".getBytes(), 2, false);
        backend.disconnect();

        Intent intent = await(authorized::get);
        assertNotNull(intent);
        assertEquals("490154203237518", intent.getStringExtra("EXTRA_DEVICE"));
        assertEquals(5, intent.getIntExtra("EXTRA_DATA", 0));
    }

    @Test
    public void configurationWithoutBrokerIsRefused() throws Exception {
        AtomicReference<String> exported = exportedConfig();

        JSONObject bad = config().put("gatewayId", "gw-refused");
        bad.remove("brokerURL");
        send(GatewayControlService.CMDSETCONFIG, bad.toString());
        send(GatewayControlService.CMDSETCONFIG, "not json");
        send(GatewayControlService.CMDGETGATEWAYCONFIGSSL, null);

        String config = await(exported::get);
        assertNotNull(config);
        assertNotEquals("gw-refused", new JSONObject(config).getString("gatewayId"));
        assertTrue(subscriptions.isEmpty());
    }

    @Test
    public void publishOfAMeshClientReachesTheBrokerWithItsQosAndRetainFlag() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        connectAFreshGateway();

        MqttClient live = new MqttClient("tcp://127.0.0.1:" + port, "live", new MemoryPersistence());
        live.connect();
        AtomicReference<MqttMessage> delivered = new AtomicReference<>();
        live.subscribe("meter/1/state", 2, (topic, message) -> delivered.set(message));

        // The node registers its topic (id 1, the first after the predefined ones), then publishes
        // on it with QoS 1 and retain (flags 0x30).
        Intent register = new Intent("MESH_DATA_AVAILABLE").putExtra("EXTRA_DEVICE", adapter.getRemoteDevice("00:11:22:33:44:77"))
                .putExtra("EXTRA_DATA", new byte[] {19, 0x0A, 0, 0, 0, 1, 'm', 'e', 't', 'e', 'r', '/', '1', '/', 's', 't', 'a', 't', 'e'});
        assertNotNull(await(() -> LocalBroadcastManager.getInstance(context).sendBroadcast(register) ? true : null));
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(register)
                .putExtra("EXTRA_DATA", new byte[] {9, 0x0C, 0x30, 0, 1, 0, 2, 'o', 'n'}));

        assertNotNull(await(delivered::get));
        assertEquals("on", new String(delivered.get().getPayload()));
        assertEquals(1, delivered.get().getQos());
        live.disconnect();

        MqttClient later = new MqttClient("tcp://127.0.0.1:" + port, "later", new MemoryPersistence());
        later.connect();
        AtomicReference<MqttMessage> retained = new AtomicReference<>();
        later.subscribe("meter/1/state", 2, (topic, message) -> retained.set(message));
        // Only a retained message reaches a subscriber that comes after the publish.
        assertNotNull(await(retained::get));
        assertEquals("on", new String(retained.get().getPayload()));
        later.disconnect();
    }

    @Test
    public void aQos1PublishTheLostBrokerLinkCannotTakeIsRefusedWithCongestion() throws Exception {
        connectAFreshGateway();
        List<MqttsMessage> replies = new CopyOnWriteArrayList<>();
        BLEClientMsgHandler node = new BLEClientMsgHandler(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88"));
        node.initialize(context);
        node.setClientInterface(new ClientInterface() {
            @Override
            public void initialize(Context context) {
            }

            @Override
            public void broadcastMsg(int qos, MqttsMessage mqttsMsg) {
            }

            @Override
            public void broadcastMsg(MqttsMessage mqttsMsg) {
            }

            @Override
            public void sendMsg(ClientAddress address, MqttsMessage mqttsMessage) {
            }

            @Override
            public void sendMsg(BluetoothDevice device, MqttsMessage mqttsMessage) {
                replies.add(mqttsMessage);
            }
        });
        node.handleMqttsMessage(new MqttsRegister(new byte[] {19, 0x0A, 0, 0, 0, 1, 'm', 'e', 't', 'e', 'r', '/', '1', '/', 's', 't', 'a', 't', 'e'}));
        broker.stopServer();

        // Once the gateway has seen the link go, a QoS 1 publish gets return code 1, not 0.
        MqttsPublish publish = new MqttsPublish(new byte[] {9, 0x0C, 0x20, 0, 1, 0, 2, 'o', 'n'});
        assertNotNull(await(() -> {
            node.handleMqttsMessage(publish);
            byte[] ack = replies.get(replies.size() - 1).toBytes();
            return ack[1] == MqttsInterface.PUBACK && ack[ack.length - 1] == 1 ? true : null;
        }));
    }

    @Test
    public void gatewayLogReachesTheBrokerWithItsRecord() throws Exception {
        connectAFreshGateway();

        MqttClient backend = new MqttClient("tcp://127.0.0.1:" + port, "logs", new MemoryPersistence());
        backend.connect();
        AtomicReference<MqttMessage> logged = new AtomicReference<>();
        backend.subscribe("/gw/v1/event/" + GW_ID, 0, (topic, message) -> logged.compareAndSet(null, message));
        // Logs go to the broker at the lowest level only.
        GatewayLogger.setLogLevel(GatewayLogger.VERBOSE);
        try {
            assertNotNull(await(() -> {
                GatewayLogger.log(GatewayLogger.WARN, "log for the backend");
                return logged.get();
            }));
        } finally {
            GatewayLogger.setLogLevel(GatewayLogger.INFO);
            backend.disconnect();
        }
        // The first record may be one the gateway logged itself meanwhile.
        JSONObject record = new JSONObject(new String(logged.get().getPayload()));
        assertEquals(GW_ID, record.getString("gateway_id"));
        assertFalse(record.getString("type").isEmpty());
        assertFalse(record.getString("msg").isEmpty());
    }

    @Test
    public void configurationWithPredefinedTopicsIsExportedWithThem() throws Exception {
        AtomicReference<String> exported = exportedConfig();

        send(GatewayControlService.CMDSETCONFIG, config()
                .put("predefinedTopics", new JSONObject().put("1", "/gw/v1/event/" + GW_ID)).toString());
        send(GatewayControlService.CMDGETGATEWAYCONFIGSSL, null);

        String config = await(exported::get);
        assertNotNull(config);
        assertEquals("/gw/v1/event/" + GW_ID, new JSONObject(config).getJSONObject("predefinedTopics").getString("1"));
    }
}
