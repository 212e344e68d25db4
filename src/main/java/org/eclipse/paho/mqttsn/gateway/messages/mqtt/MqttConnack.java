package org.eclipse.paho.mqttsn.gateway.messages.mqtt;

/**
 * CONNACK: the broker's answer to CONNECT; return code 0 means accepted.
 */
public class MqttConnack extends MqttMessage {

    private final int returnCode;

    public MqttConnack(byte[] frame) {
        super(MQTT_CONNACK);
        returnCode = frame[bodyOffset(frame) + 1] & 0xFF;
    }

    public int getReturnCode() {
        return returnCode;
    }

    @Override
    public byte[] toBytes() {
        return frame(MQTT_CONNACK << 4, new byte[]{0, (byte) returnCode});
    }
}
