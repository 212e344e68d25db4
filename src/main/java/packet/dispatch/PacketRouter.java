/*
 * Routes packets through one shared PacketRouter to three swappable delegates: a PacketListener
 * sink for incoming entries and replies, a SendHandler for outgoing packets, and a PcapSubscriber
 * for parsed-packet notifications. Each delegate starts as a do-nothing default built in the
 * constructor. setSink and setSender replace the sink and the sender, and resetSink and
 * resetSender put the defaults back. The forward methods only pass their calls on to routeTo, send
 * and notifySubscriber.
 */
package packet.dispatch;

import app.listener.EmptyCallback;
import app.timing.TimedEntry;
import app.writer.ClientPacket;
import nmp.util.ThreadCache;

public class PacketRouter {
    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final PacketRouter INSTANCE = new PacketRouter();
    public final String logMessage;
    public final String sizeMessage;
    /**
     * This field is assigned to the SendHandler-typed sender, so EmptyCallback must implement
     * SendHandler; it is the default that resetSender restores.
     */
    public final EmptyCallback defaultSink;
    public final PacketListener packetSink;
    public final PcapSubscriber noOpSubscriber;
    private PcapSubscriber subscriber;
    private SendHandler sender;
    private PacketListener sink;

    private PacketRouter() {
        this.logMessage = " Adding packet for sending to client (to VPN Interface) ";
        this.sizeMessage = this.logMessage + "size: ";
        this.defaultSink = new EmptyCallback();
        this.packetSink = new PacketListener();
        this.noOpSubscriber = new PcapSubscriber() {
            @Override
            public void onPacket(ClientPacket parsedPacket) {
            }
        };
        // The delegates are set last, after the final fields they point to exist.
        this.subscriber = this.noOpSubscriber;
        this.sender = this.defaultSink;
        this.sink = this.packetSink;
    }

    public static PacketRouter getInstance() {
        return INSTANCE;
    }

    public void route(TimedEntry timedEntry) {
        this.sink.handlePacket(timedEntry);
    }

    public void routeTo(TimedEntry origin, ClientPacket replyPacket) {
        this.sink.dispatchPacket(origin, replyPacket);
    }

    public void send(ClientPacket completePacket, ThreadCache.ThreadBuffers tb) {
        // The packet size argument is always passed as 0 on this path.
        this.sender.sendPacket(completePacket, 0, tb);
    }

    public void notifySubscriber(ClientPacket parsedPacket) {
        this.subscriber.onPacket(parsedPacket);
    }

    public void setSink(PacketListener sink) {
        this.sink = sink;
    }

    public void forward(TimedEntry entry, ClientPacket parsedPacket) {
        this.routeTo(entry, parsedPacket);
    }

    public void forwardSend(ClientPacket completePacket, ThreadCache.ThreadBuffers tb) {
        this.send(completePacket, tb);
    }

    public void forwardNotify(ClientPacket parsedPacket) {
        this.notifySubscriber(parsedPacket);
    }

    public void resetSink(PacketListener current) {
        this.sink = this.packetSink;
    }

    public void setSender(SendHandler sender) {
        this.sender = sender;
    }

    public void resetSender(SendHandler current) {
        this.sender = this.defaultSink;
    }
}
