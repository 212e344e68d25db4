package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * PUBREL: the message id of a QoS 2 flow.
 */
public class MqttsPubRel extends MqttsMessage {

    public MqttsPubRel(byte[] data) {
        super(data);
    }
}
