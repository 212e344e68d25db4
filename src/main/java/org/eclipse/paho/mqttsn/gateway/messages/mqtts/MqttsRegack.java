package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * REGACK from a client, or the gateway's answer to REGISTER: topic id, message id and return code.
 */
public class MqttsRegack extends MqttsMessage {

    private int topicId;
    private int msgId;
    private int returnCode;

    public MqttsRegack(int topicId, int msgId, int returnCode) {
        msgType = MqttsInterface.REGACK;
        this.topicId = topicId;
        this.msgId = msgId;
        this.returnCode = returnCode;
    }

    public MqttsRegack(byte[] data) {
        super(data);
        topicId = readShort(data, body());
        msgId = readShort(data, body() + 2);
        returnCode = data[body() + 4] & 0xFF;
    }

    @Override
    public byte[] toBytes() {
        return frame(new byte[]{(byte) (topicId >> 8), (byte) topicId, (byte) (msgId >> 8), (byte) msgId,
                (byte) returnCode});
    }
}
