package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * WILLTOPICUPD: a client replaces its will topic.
 */
public class MqttsWillTopicUpd extends MqttsMessage {

    public MqttsWillTopicUpd(byte[] data) {
        super(data);
    }
}
