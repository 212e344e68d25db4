package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

/**
 * Key of a message handler in the dispatcher's table: an IP address and port.
 */
public abstract class Address {

    protected InetAddress ipAddress;
    protected int port;

    /**
     * True when the other address is of the same kind and names the same peer.
     */
    public abstract boolean equal(Object o);

    /**
     * Takes the IP address and port of the other address, which may have moved.
     */
    public void setIPaddress(Address address) {
        if (address != null) {
            this.ipAddress = address.ipAddress;
            this.port = address.port;
        }
    }

    public int getPort() {
        return port;
    }
}
