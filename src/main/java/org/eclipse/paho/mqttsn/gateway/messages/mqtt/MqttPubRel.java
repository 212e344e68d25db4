package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * PUBREL: carries only the message id of the QoS flow it belongs to.
 */
public class MqttPubRel extends MqttMessage {

    public MqttPubRel() {
        super(MQTT_PUBREL);
    }

    public MqttPubRel(byte[] frame) {
        super(MQTT_PUBREL, frame);
    }

    @Override
    public byte[] toBytes() {
        return msgIdFrame(2);
    }
}
