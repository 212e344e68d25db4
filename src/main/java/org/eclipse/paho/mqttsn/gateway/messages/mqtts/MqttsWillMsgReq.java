package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * WILLMSGREQ: asks a connecting client for its will message; no body.
 */
public class MqttsWillMsgReq extends MqttsMessage {

    public MqttsWillMsgReq() {
        msgType = MqttsInterface.WILLMSGREQ;
    }
}
