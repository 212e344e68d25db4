package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * SEARCHGW: a client looks for a gateway within the given radius.
 */
public class MqttsSearchGW extends MqttsMessage {

    private final int radius;

    public MqttsSearchGW(byte[] data) {
        super(data);
        radius = data[body()] & 0xFF;
    }

    public int getRadius() {
        return radius;
    }
}
