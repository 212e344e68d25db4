package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * UNSUBACK from the broker; the gateway reads only its message id.
 */
public class MqttUnsuback extends MqttMessage {

    public MqttUnsuback(byte[] frame) {
        super(MQTT_UNSUBACK, frame);
    }

    @Override
    public byte[] toBytes() {
        return msgIdFrame(0);
    }
}
