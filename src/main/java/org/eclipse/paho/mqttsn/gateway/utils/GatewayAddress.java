package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

/**
 * Address of the gateway itself, keyed by its gateway id.
 */
public class GatewayAddress extends Address {

    private final String id;

    public GatewayAddress(String id, InetAddress ipAddress, int port) {
        this.id = id;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equal(Object o) {
        if (!(o instanceof GatewayAddress)) {
            return false;
        }
        GatewayAddress other = (GatewayAddress) o;
        return id == null ? other.id == null : id.equals(other.id);
    }
}
