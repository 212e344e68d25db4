package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * WILLMSGUPD: a client replaces its will message.
 */
public class MqttsWillMsgUpd extends MqttsMessage {

    public MqttsWillMsgUpd(byte[] data) {
        super(data);
    }
}
