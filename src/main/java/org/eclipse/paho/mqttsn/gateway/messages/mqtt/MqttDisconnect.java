package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * DISCONNECT: a fixed header with no body.
 */
public class MqttDisconnect extends MqttMessage {

    public MqttDisconnect() {
        super(MQTT_DISCONNECT);
    }

    @Override
    public byte[] toBytes() {
        return frame(MQTT_DISCONNECT << 4, new byte[0]);
    }
}
