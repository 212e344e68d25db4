/*
 * Singleton SessionFactory that creates a new UdpSession each time a session is requested, passing
 * the addresses, ports, parser and thread buffers straight through. The superclass receives a log
 * tag and the number 100.
 */
package app.udp;

import nmp.util.ThreadCache.ThreadBuffers;

import net.welretia.SessionFactory;
import vpn.ip.PacketParser;

import java.net.InetAddress;

public class UdpSessionCache extends SessionFactory {
    private final static UdpSessionCache INSTANCE = new UdpSessionCache();

    /**
     * The constructor is private, so getInstance is the only way to obtain the factory.
     */
    private UdpSessionCache() {
        super("BRO:UdpSessionCache", 100);
    }

    public static UdpSessionCache getInstance() {
        return INSTANCE;
    }

    @Override
    public UdpSession createSession(long sessionId, PacketParser packetParser, InetAddress srcAddress, int srcPort, InetAddress dstAddress, int dstPort, ThreadBuffers threadBuffers) {
        return new UdpSession(sessionId, packetParser, srcAddress, srcPort, dstAddress, dstPort, threadBuffers);
    }

}
