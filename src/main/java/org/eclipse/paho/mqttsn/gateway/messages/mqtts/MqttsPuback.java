package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * PUBACK of a QoS 1 publish: topic id, message id and return code.
 */
public class MqttsPuback extends MqttsMessage {

    private int topicId;
    private int msgId;
    private int returnCode;

    public MqttsPuback(int topicId, int msgId, int returnCode) {
        msgType = MqttsInterface.PUBACK;
        this.topicId = topicId;
        this.msgId = msgId;
        this.returnCode = returnCode;
    }

    public MqttsPuback(byte[] data) {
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
