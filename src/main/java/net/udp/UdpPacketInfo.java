package net.udp;

import app.writer.PacketInfo;

/**
 * A UDP header read from a packet: the two ports.
 */
public class UdpPacketInfo extends PacketInfo {
    private final int sourcePort;
    private final int destPort;

    public UdpPacketInfo(int sourcePort, int destPort) {
        this.sourcePort = sourcePort;
        this.destPort = destPort;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public int getDestPort() {
        return destPort;
    }
}
