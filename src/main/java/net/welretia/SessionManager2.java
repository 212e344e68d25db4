package net.welretia;

import app.util2.Separators;
import packet.PacketUtil;
import vpn.ip.IpPacket;
import vpn.ip.PacketParser;

/**
 * Session keys and names. A key hashes the protocol, the remote address and port, then the
 * client's, in the order SelectorManager hashes them when it opens the session, so every packet of
 * a flow finds the session its first packet made.
 */
public class SessionManager2 {
    private static final SessionManager2 INSTANCE = new SessionManager2();
    private final PacketUtil versionReader = PacketUtil.getInstance();
    private final Separators separators = Separators.getInstance();

    public static SessionManager2 getInstance() {
        return INSTANCE;
    }

    /**
     * The packet must not be dereferenced here: the IPv4 parser hands out none, so everything is
     * read from the bytes. -1 for packets that are neither TCP nor UDP.
     */
    public long computeKey(PacketParser parser, IpPacket packet, byte[] data, int length) {
        byte version = versionReader.getVersion(data);
        byte protocol = parser.getNextProtocol(version, data, packet);
        if (protocol != 6 && protocol != 17) {
            return -1L;
        }
        return parser.computeSessionKey(protocol, parser.readDestinationAddress(version, data, length),
                parser.readDestinationPort(version, data, length, packet), parser.readSourceAddress(version, data, length),
                parser.readSourcePort(version, data, length, packet));
    }

    /**
     * Protocol, client and remote of a packet, for logs.
     */
    public String buildDescriptor(PacketParser parser, IpPacket packet, byte[] data, int length) {
        byte version = versionReader.getVersion(data);
        String client = parser.formatAddress(parser.readSourceAddress(version, data, length));
        String remote = parser.formatAddress(parser.readDestinationAddress(version, data, length));
        return parser.getNextProtocol(version, data, packet) + separators.SPACE
                + buildKey(client, String.valueOf(parser.readSourcePort(version, data, length, packet)),
                remote, String.valueOf(parser.readDestinationPort(version, data, length, packet)));
    }

    public String describeKey(long key, String descriptor) {
        return descriptor + separators.SPACE + key;
    }

    public String buildKey(String sourceHost, String sourcePort, String destHost, String destPort) {
        return sourceHost + separators.COLON + sourcePort + "-" + destHost + separators.COLON + destPort;
    }

    public String buildSessionName(String protocolName, long key, String endpoints) {
        return protocolName + separators.SPACE + key + separators.SPACE + endpoints;
    }
}
