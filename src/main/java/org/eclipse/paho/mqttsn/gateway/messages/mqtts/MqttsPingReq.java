package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * PINGREQ from a client, with its client id when it wakes up.
 */
public class MqttsPingReq extends MqttsMessage {

    public MqttsPingReq(byte[] data) {
        super(data);
    }
}
