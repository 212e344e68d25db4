package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

/**
 * CONNACK to a client: the return code, 0 accepted.
 */
public class MqttsConnack extends MqttsMessage {

    private final int returnCode;

    public MqttsConnack(int returnCode) {
        msgType = MqttsInterface.CONNACK;
        this.returnCode = returnCode;
    }

    @Override
    public byte[] toBytes() {
        return frame(new byte[]{(byte) returnCode});
    }
}
