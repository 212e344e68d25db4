package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * PUBCOMP: the message id of a QoS 2 flow.
 */
public class MqttsPubComp extends MqttsMessage {

    public MqttsPubComp(byte[] data) {
        super(data);
    }
}
