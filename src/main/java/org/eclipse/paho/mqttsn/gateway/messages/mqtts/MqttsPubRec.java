package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * PUBREC: the message id of a QoS 2 flow.
 */
public class MqttsPubRec extends MqttsMessage {

    public MqttsPubRec(byte[] data) {
        super(data);
    }
}
