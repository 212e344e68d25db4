package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * PINGREQ: a fixed header with no body.
 */
public class MqttPingReq extends MqttMessage {

    public MqttPingReq() {
        super(MQTT_PINGREQ);
    }

    @Override
    public byte[] toBytes() {
        return frame(MQTT_PINGREQ << 4, new byte[0]);
    }
}
