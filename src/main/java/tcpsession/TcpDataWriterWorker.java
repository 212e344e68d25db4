package tcpsession;

import app.packet.PacketBase;
import net.welretia.SessionWorker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Writes what the client sent to the remote side, all of it on each run.
 */
public class TcpDataWriterWorker extends SessionWorker {
    public TcpDataWriterWorker(TcpSession tcpSession) {
        super(tcpSession);
    }

    @Override
    protected void doWork() throws IOException {
        if (!session.hasPendingSend()) {
            return;
        }
        SocketChannel channel = (SocketChannel) session.getChannel();
        PacketBase packet = session.drainSendBuffer();
        ByteBuffer data = ByteBuffer.wrap(packet.getData(), 0, packet.length);
        while (data.hasRemaining()) {
            channel.write(data);
        }
    }
}
