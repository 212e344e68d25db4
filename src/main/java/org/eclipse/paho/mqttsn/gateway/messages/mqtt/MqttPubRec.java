package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * PUBREC: carries only the message id of the QoS flow it belongs to.
 */
public class MqttPubRec extends MqttMessage {

    public MqttPubRec(int msgId) {
        super(MQTT_PUBREC);
        this.msgId = msgId;
    }

    public MqttPubRec(byte[] frame) {
        super(MQTT_PUBREC, frame);
    }

    @Override
    public byte[] toBytes() {
        return msgIdFrame(0);
    }
}
