package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * PINGRESP: a fixed header with no body.
 */
public class MqttPingResp extends MqttMessage {

    public MqttPingResp() {
        super(MQTT_PINGRESP);
    }

    @Override
    public byte[] toBytes() {
        return frame(MQTT_PINGRESP << 4, new byte[0]);
    }
}
