package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * PUBACK: carries only the message id of the QoS flow it belongs to.
 */
public class MqttPuback extends MqttMessage {

    public MqttPuback(int msgId) {
        super(MQTT_PUBACK);
        this.msgId = msgId;
    }

    public MqttPuback(byte[] frame) {
        super(MQTT_PUBACK, frame);
    }

    @Override
    public byte[] toBytes() {
        return msgIdFrame(0);
    }
}
