package vpn.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.stream2.PacketSender;
import app.tcp.state2.ClosedState;
import app.timing.TimedEntry;
import app.writer.ClientPacket;
import net.welretia.Session;
import net.welretia.SessionManager;
import net.welretia.SessionManager2;
import network.monitor.HostSocketProtector;
import network.monitor.ProtectorRegistry;
import nmp.util.ThreadCache;
import oblanix.Ipv4Protocol;
import packet.TcpPacket;
import tcppacket.PacketFactory;
import vpn.service.UsageThresholdListener;
import vpn.service.VpnWatchdog;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine driven as the VPN service drives it: client packets go in as tun bytes through the
 * dispatcher's listener, replies come out through its sink, and the remote side is a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NioDataServiceTest {
    private static final byte[] CLIENT = {10, 1, 10, 1};
    private static final byte[] LOCALHOST = {127, 0, 0, 1};
    private static final int SYN = 0x02, RST = 0x04, FIN = 0x01, PSH = 0x08, ACK = 0x10;

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final ThreadCache.ThreadBuffers buffers = ThreadCache.getInstance().getBuffers();
    private ThreadPoolExecutor executor;
    private SessionManager engine;
    private NioDataService service;

    @Before
    public void startEngine() throws Exception {
        ProtectorRegistry.getInstance().setProtector(new HostSocketProtector());
        PacketDispatcher.getInstance().setSink(new EmptyPacketHandler() {
            @Override
            public void handlePacket(ClientPacket packet) {
                replies.add(Arrays.copyOf(packet.getData(), packet.length));
            }
        });
        executor = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        engine = new SessionManager(executor);
        service = new NioDataService(engine);
        service.setSocketService(new VpnWatchdog(() -> { }));
        new Thread(service, "LVS:DataService").start();
    }

    @After
    public void stopEngine() {
        PacketSender.factory = PacketSender.DEFAULT_HOLDER;
        service.stop2();
        PacketDispatcher.getInstance().resetSink(null);
        executor.shutdownNow();
    }

    @Test
    public void tcpConnectionIsRelayedAndClosedByTheClient() throws Exception {
        CountDownLatch remoteClosed = new CountDownLatch(1);
        try (ServerSocket server = tcpEcho(remoteClosed)) {
            int port = server.getLocalPort();
            byte[] syn = tcp(port, 1000, 0, SYN, "");
            send(syn);
            TcpPacket synAck = PacketFactory.getInstance().parse(next(), 40, 20);
            assertTrue(synAck.isSyn() && synAck.hasData());
            assertEquals(1001, synAck.getAckNumber());
            long isn = synAck.getSeqNumber();

            send(tcp(port, 1001, isn + 1, ACK, ""));
            send(tcp(port, 1001, isn + 1, PSH | ACK, "hello"));
            assertEquals(1006, segment(next()).getAckNumber());
            byte[] echoed = next();
            assertEquals(isn + 1, segment(echoed).getSeqNumber());
            assertEquals("hello", new String(echoed, 40, echoed.length - 40));

            send(tcp(port, 1006, isn + 6, FIN | ACK, ""));
            assertEquals(1007, segment(next()).getAckNumber());
            TcpPacket fin = segment(next());
            assertTrue(fin.isAckRequired());
            assertEquals(isn + 6, fin.getSeqNumber());

            send(tcp(port, 1007, isn + 7, ACK, ""));
            Session session = engine.findSession(SessionManager2.getInstance().computeKey(Ipv4Protocol.getInstance(), null, syn, syn.length), "");
            await(() -> session.getState() == ClosedState.getInstance());
            assertFalse(session.getChannel().isOpen());
            assertTrue(remoteClosed.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void meterCountsEachSessionsBytesAndHearsItClose() throws Exception {
        AtomicLong bytes = new AtomicLong();
        List<TimedEntry> metered = new CopyOnWriteArrayList<>();
        List<TimedEntry> closed = new CopyOnWriteArrayList<>();
        PacketSender.factory = new UsageThresholdListener() {
            @Override
            public void addUsage(TimedEntry entry, long payload, ThreadCache.ThreadBuffers tb) {
                metered.add(entry);
                bytes.addAndGet(payload);
            }

            @Override
            public void closeSession(TimedEntry entry) {
                closed.add(entry);
            }
        };
        try (DatagramSocket echo = udpEcho()) {
            send(udp(echo.getLocalPort(), "one"));
            next();
            send(udp(echo.getLocalPort(), "three"));
            next();
            service.stop2();

            assertEquals(28 + 3 + 28 + 5, bytes.get());
            assertSame(metered.get(0), metered.get(1));
            assertEquals(Arrays.asList(metered.get(0)), closed);
        }
    }

    @Test
    public void resetForAnUnknownConnectionClosesTheSessionItOpens() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByAddress(LOCALHOST))) {
            byte[] rst = tcp(server.getLocalPort(), 1, 0, RST, "");
            send(rst);

            long key = SessionManager2.getInstance().computeKey(Ipv4Protocol.getInstance(), null, rst, rst.length);
            await(() -> engine.findSession(key, "") != null);
            Session session = engine.findSession(key, "");
            await(() -> session.getState() == ClosedState.getInstance());
            assertFalse(session.getChannel().isOpen());
            assertNull(replies.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    /** In as the tun hands a packet over. */
    private void send(byte[] packet) {
        ClientPacket client = new ClientPacket();
        client.setPacketData(packet, packet.length, "test", null);
        PacketDispatcher.getInstance().forwardToListener(client, buffers);
    }

    private byte[] next() throws InterruptedException {
        byte[] reply = replies.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply);
        return reply;
    }

    private static TcpPacket segment(byte[] packet) {
        return PacketFactory.getInstance().parse(packet, packet.length, 20);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** IPv4 from 10.1.10.1 to 127.0.0.1; the engine checks no checksum of the client's. */
    private static byte[] ipv4(int protocol, ByteBuffer segment) {
        byte[] transport = segment.array();
        return ByteBuffer.allocate(20 + transport.length).put((byte) 0x45).put((byte) 0).putShort((short) (20 + transport.length))
                .putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0).put(CLIENT).put(LOCALHOST).put(transport).array();
    }

    private static byte[] udp(int port, String payload) {
        return ipv4(17, ByteBuffer.allocate(8 + payload.length()).putShort((short) 5000).putShort((short) port)
                .putShort((short) (8 + payload.length())).putShort((short) 0).put(payload.getBytes()));
    }

    private static byte[] tcp(int port, long seq, long ack, int flags, String payload) {
        return ipv4(6, ByteBuffer.allocate(20 + payload.length()).putShort((short) 40000).putShort((short) port)
                .putInt((int) seq).putInt((int) ack).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0)
                .put(payload.getBytes()));
    }

    private static DatagramSocket udpEcho() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByAddress(LOCALHOST));
        daemon(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            while (!socket.isClosed()) {
                socket.receive(packet);
                socket.send(packet);
                packet.setLength(1500);
            }
        });
        return socket;
    }

    private static ServerSocket tcpEcho(CountDownLatch closed) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByAddress(LOCALHOST));
        daemon(() -> {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                byte[] buffer = new byte[1500];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    socket.getOutputStream().write(buffer, 0, n);
                }
            }
            closed.countDown();
        });
        return server;
    }

    private interface Body {
        void run() throws Exception;
    }

    private static void daemon(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception ignored) {
                // the socket was closed at the end of the test
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
