package tcpsession;

import net.welretia.SessionWorker;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Reads what the remote side sent and relays it to the client. At the end of the remote's stream
 * reading stops and the connection closes towards the client once the data is out.
 */
public class TcpDataReaderWorker extends SessionWorker {
    public TcpDataReaderWorker(TcpSession tcpSession) {
        super(tcpSession);
    }

    @Override
    protected void doWork() throws IOException {
        TcpSession session = (TcpSession) this.session;
        SocketChannel channel = (SocketChannel) session.getChannel();
        int n;
        do {
            byteBuffer.clear();
            // 0 means nothing is waiting, -1 the end of the stream
            n = channel.read(byteBuffer);
            if (n > 0) {
                session.relayReceived(byteBuffer.array(), n);
            }
        } while (n > 0);
        if (n < 0) {
            session.disableReadInterest();
            session.closeWhenSent();
        }
    }
}
