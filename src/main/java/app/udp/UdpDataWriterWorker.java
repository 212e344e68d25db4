/*
 * Session worker that sends a UDP session's pending outgoing packet to the remote host through its
 * DatagramChannel. The packet is sent in pieces no larger than the inherited byteBuffer.
 */
package app.udp;

import app.packet.PacketBase;
import net.welretia.SessionWorker;

import java.io.IOException;
import java.nio.channels.DatagramChannel;

public class UdpDataWriterWorker extends SessionWorker {
    public UdpDataWriterWorker(UdpSession udpSession) {
        super(udpSession);
    }

    @Override
    protected void doWork() throws IOException {
        UdpSession session = (UdpSession) this.session;
        if (!session.hasPendingSend()){
            return;
        }

        DatagramChannel channel = (DatagramChannel) session.getChannel();
        // One call to doWork takes one packet from the send buffer.
        PacketBase packet = session.drainSendBuffer();
        byte[] buffer = packet.getData();
        int length = packet.length;
        int capacity = byteBuffer.capacity();

        int len = length;
        //Send everything for this packet to the remote host
        while(len > 0) {
            byteBuffer.clear();

            // the data might be > buffer so we must send it chunk by chunk
            int toSend = len > capacity ? capacity : len;
            byteBuffer.put(buffer, (length - len), toSend);
            byteBuffer.flip();

            while(byteBuffer.hasRemaining()) {
                // On a DatagramChannel each write sends its bytes as one datagram, so every chunk
                // arrives as a separate datagram.
                int sent = channel.write(byteBuffer);
                len -= sent;
            }
        }
    }
}
