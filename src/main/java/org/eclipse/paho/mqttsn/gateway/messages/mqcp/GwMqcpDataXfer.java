/*
 * Carries a device's data transfer on /gw/v1/data/<device>. Encoding and parsing both use the base
 * class's layout of timestamp, length, data and checksum.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

public class GwMqcpDataXfer extends MqcpMessage {

	public GwMqcpDataXfer(String device, byte flags, int qos) {
		
		super(MqcpMessage.MQCP_GW_IMAGE_XFER_HEADER, flags, qos);
		topic = String.format(GW_MQCP_DATA_XFER_TOPIC_FMT, device);
		xferData = null;
	}
	
	public GwMqcpDataXfer(String device, byte[] data, int qos) {
		
		// The base constructor calls the parseData override below, so xferData and crcMatch are
		// already filled in when the topic is set.
		super(data, qos);
		topic = String.format(GW_MQCP_DATA_XFER_TOPIC_FMT, device);
	}
	
	@Override
	public byte[] encodeData() {
		
		return encodeDataXferPayload();
	}
	
	@Override
	public void parseData(byte[] data) {
		
		parseDataXferPayload(data);
	}

	@Override
	public void setFlag(byte flags) {
		flag = flags;
	}
	
	public void setXferData(byte [] data) {
		this.xferData = data;
	}
}
