package vpn.capture;

import app.writer.ClientPacket;

import nmp.util.ThreadCache;

/**
 * Process-wide singleton that routes packets to one active sink, listener and subscriber. Each
 * starts as a default that does nothing.
 */
public class PacketDispatcher {

    private static final PacketDispatcher instance = new PacketDispatcher();
    public final NoopPacketListener noopListener = new NoopPacketListener();
    public final EmptyPacketHandler emptySink = new EmptyPacketHandler();
    public final PcapSubscriber subscriber = new PcapSubscriber() {
        @Override
        public void onPacket(ClientPacket packet) {
        }
    };
    private PacketListener activeListener = noopListener;
    private PcapSubscriber activeSubscriber = subscriber;
    private EmptyPacketHandler activeSink = emptySink;

    private PacketDispatcher() {
    }

    public static PacketDispatcher getInstance() {
        return instance;
    }

    public void notifySink(ClientPacket packet) {
        activeSink.handlePacket(packet);
    }

    public void notifyListener(ClientPacket packet, ThreadCache.ThreadBuffers buffers) {
        activeListener.deliver(packet, 0, buffers);
    }

    public void notifySubscriber(ClientPacket packet) {
        activeSubscriber.onPacket(packet);
    }

    public void setSink(EmptyPacketHandler sink) {
        this.activeSink = sink;
    }

    public void setListener(PacketListener listener) {
        this.activeListener = listener;
    }

    public void forwardToSink(ClientPacket packet) {
        notifySink(packet);
    }

    public void forwardToListener(ClientPacket packet, ThreadCache.ThreadBuffers buffers) {
        notifyListener(packet, buffers);
    }

    /**
     * Queues a packet for the client: it goes to the active sink.
     */
    public void enqueue(ClientPacket packet) {
        notifySink(packet);
    }

    public void forwardToSubscriber(ClientPacket packet) {
        notifySubscriber(packet);
    }

    /**
     * The argument is ignored: the sink goes back to emptySink whatever was set.
     */
    public void resetSink(EmptyPacketHandler sink) {
        activeSink = emptySink;
    }

    /**
     * The argument is ignored: the listener goes back to noopListener, so packets dispatched after
     * this are dropped.
     */
    public void resetListener(PacketListener listener) {
        activeListener = noopListener;
    }
}
