package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * PINGRESP: the answer to PINGREQ; no body.
 */
public class MqttsPingResp extends MqttsMessage {

    public MqttsPingResp() {
        msgType = MqttsInterface.PINGRESP;
    }

    public MqttsPingResp(byte[] data) {
        super(data);
    }
}
