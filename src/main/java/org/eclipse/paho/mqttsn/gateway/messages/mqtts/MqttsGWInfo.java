package org.eclipse.paho.mqttsn.gateway.messages.mqtts;

import android.content.Context;

/**
 * GWINFO: the gateway id byte and the gateway's address, here its two-byte mesh address.
 */
public class MqttsGWInfo extends MqttsMessage {

    private int gwId;
    private int gwAddress;

    public MqttsGWInfo(Context context) {
        msgType = MqttsInterface.GWINFO;
    }

    public MqttsGWInfo(byte[] data) {
        super(data);
        gwId = data[body()] & 0xFF;
        if (messageLength >= body() + 3) {
            gwAddress = readShort(data, body() + 1);
        }
    }

    public void setGwAddress(int gwAddress) {
        this.gwAddress = gwAddress;
    }

    @Override
    public byte[] toBytes() {
        return frame(new byte[]{(byte) gwId, (byte) (gwAddress >> 8), (byte) gwAddress});
    }
}
