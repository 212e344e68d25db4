package app.packet;

import app.writer.ClientPacket;

import nmp.util.ListCache;

/**
 * Pool of the packet objects the capture loop fills from the VPN interface.
 */
public class PacketCache extends ListCache<ClientPacket> {

    public PacketCache() {
        super("ARO:PacketCache", 1000);
    }

    @Override
    protected ClientPacket create(Object arg) {
        return new ClientPacket();
    }

    public synchronized ClientPacket obtainPacket(Object arg) {
        return acquire(arg);
    }
}
