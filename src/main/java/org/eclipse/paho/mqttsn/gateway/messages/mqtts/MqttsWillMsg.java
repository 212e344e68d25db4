package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * WILLMSG: the will message of a connecting client.
 */
public class MqttsWillMsg extends MqttsMessage {

    private final byte[] willMsg;

    public MqttsWillMsg(byte[] data) {
        super(data);
        willMsg = rest(data, body());
    }

    public byte[] getWillMsg() {
        return willMsg;
    }
}
