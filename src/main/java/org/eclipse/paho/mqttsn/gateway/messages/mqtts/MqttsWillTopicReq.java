package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * WILLTOPICREQ: asks a connecting client for its will topic; no body.
 */
public class MqttsWillTopicReq extends MqttsMessage {

    public MqttsWillTopicReq() {
        msgType = MqttsInterface.WILLTOPICREQ;
    }
}
