package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * PUBCOMP: carries only the message id of the QoS flow it belongs to.
 */
public class MqttPubComp extends MqttMessage {

    public MqttPubComp() {
        super(MQTT_PUBCOMP);
    }

    public MqttPubComp(byte[] frame) {
        super(MQTT_PUBCOMP, frame);
    }

    @Override
    public byte[] toBytes() {
        return msgIdFrame(0);
    }
}
