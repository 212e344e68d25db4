/*
 * Singleton of IP protocol numbers: isTransportProtocol asks the parser for the packet's
 * next-protocol byte and accepts only tcp and udp, returning false for icmp and icmpv6.
 */
package packet;

import vpn.ip.IpPacket;
import vpn.ip.PacketParser;

public class ProtocolTypes {
    private static final ProtocolTypes instance = new ProtocolTypes();
    public final short icmp = 1, tcp = 6, udp = 17, icmpv6 = 58;

    public static ProtocolTypes getInstance() {
        return instance;
    }

    public boolean isTransportProtocol(byte version, PacketParser parser,
                                       byte[] buffer, IpPacket packet) {
        byte next = parser.getNextProtocol(version, buffer, packet);
        return next == tcp || next == udp;
    }
}
