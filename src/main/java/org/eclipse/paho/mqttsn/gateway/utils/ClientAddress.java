package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Address of an MQTT-SN client reached over IP: its client address bytes, IP address and port.
 */
public class ClientAddress extends Address {

    private final byte[] clientAddress;

    public ClientAddress(byte[] clientAddress, InetAddress ipAddress, int port) {
        this.clientAddress = clientAddress;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public byte[] getAddress() {
        return clientAddress;
    }

    @Override
    public boolean equal(Object o) {
        if (!(o instanceof ClientAddress)) {
            return false;
        }
        ClientAddress other = (ClientAddress) o;
        if (clientAddress != null || other.clientAddress != null) {
            return Arrays.equals(clientAddress, other.clientAddress);
        }
        return port == other.port && ipAddress != null && ipAddress.equals(other.ipAddress);
    }
}
