/*
 * Session worker that drains a UDP session's DatagramChannel and turns each received datagram into
 * a ClientPacket queued for the client. The packets are built from the session's current IP header
 * and UDP packet info. The inherited byteBuffer is reused for every read, and the clientWriter
 * queue is inherited as well.
 */
package app.udp;

import android.util.Log;

import app.stream4.StreamSettings;
import app.writer.ClientPacket;
import net.welretia.SessionWorker;
import net.udp.UdpPacketFactory;
import net.udp.UdpPacketInfo;
import vpn.ip.IpPacket;

import java.io.IOException;
import java.nio.channels.DatagramChannel;

public class UdpDataReaderWorker extends SessionWorker {
    private final UdpPacketFactory packetFactory;

    public UdpDataReaderWorker(UdpSession udpSession) {
        super(udpSession);
        this.packetFactory = UdpPacketFactory.getInstance();
    }

    @Override
    protected void doWork() throws IOException {
        UdpSession session = (UdpSession) this.session;
        DatagramChannel channel = (DatagramChannel) session.getChannel();
        final IpPacket clientIpHeader = session.getCurrentBuffer();
        UdpPacketInfo udpPacket = (UdpPacketInfo) session.getCurrentPacket();

        int n;
        do {
            // read UDP payload into our buffer
            byteBuffer.clear();
            // Reads at most one datagram; a result of 0 (nothing waiting) or -1 ends this pass.
            n = channel.read(byteBuffer);
            if(n <= 0)
                break;

            // build an IP packet with correct src/dst pairs for the client
            byteBuffer.limit(n);
            byteBuffer.flip();

            // The buffer's backing array is passed along with the byte count n, because the array
            // can hold stale bytes beyond n from earlier reads.
            ClientPacket clientPacket = packetFactory.buildPacket(clientIpHeader, udpPacket, byteBuffer.array(), n);            
            clientWriter.enqueue(clientPacket);
            if(StreamSettings.verboseLogging) Log.d("BRO:UdpDataReaderWorker", session.getLabel()+" Added packet for sending to client");
        }
        while ( n > 0 );
    }
}
