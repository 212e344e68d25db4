package tcpsession;

import net.welretia.SessionFactory;
import nmp.util.ThreadCache.ThreadBuffers;
import vpn.ip.PacketParser;

import java.net.InetAddress;

/**
 * Singleton factory that produces TcpSession objects for the shared session code.
 */
public class TcpSessionCache extends SessionFactory {
    private final static TcpSessionCache INSTANCE = new TcpSessionCache();

    private TcpSessionCache() {
        super("BRO:TcpSessionCache", 100);
    }

    public static TcpSessionCache getInstance() {
        return INSTANCE;
    }

    @Override
    public TcpSession createSession(long sessionId, PacketParser packetParser, InetAddress srcAddress, int srcPort, InetAddress dstAddress, int dstPort, ThreadBuffers threadBuffers) {
        return new TcpSession(sessionId, packetParser, srcAddress, srcPort, dstAddress, dstPort, threadBuffers);
    }
}
