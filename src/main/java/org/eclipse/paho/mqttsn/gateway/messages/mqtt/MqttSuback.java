package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * SUBACK from the broker; the gateway reads only its message id.
 */
public class MqttSuback extends MqttMessage {

    public MqttSuback(byte[] frame) {
        super(MQTT_SUBACK, frame);
    }

    @Override
    public byte[] toBytes() {
        return msgIdFrame(0);
    }
}
