/*
 * Acknowledges a data transfer on /mqcp/gw/v1/data/<device> using the ack/nack header, with flag 1
 * for ack and 0 for nack. When received bytes are parsed, setAck turns the flag back into the ack
 * boolean.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

public class MqcpGwDataXferAck extends MqcpMessage {
	
	String mac;
	boolean ack;
	
	public MqcpGwDataXferAck(String device, boolean ack, int qos) {
		
		super(MqcpMessage.MQCP_ACK_NACK_HEADER,  ack ? MqcpMessage.FLAG_SIZE : (byte)0x0, qos);
		topic = String.format(MQCP_GW_DATA_RESP_TOPIC_FMT, device);
		this.ack = ack;
	}
	
	public MqcpGwDataXferAck(byte[] data, int qos) {
		
		super(data, qos);
	}

	public boolean getAck() {
		return ack;
	}
	
	public void setAck(boolean ack) {
		this.ack = ack;
		this.flag = ack ? MqcpMessage.FLAG_SIZE : (byte)0x0;
	}
	
	@Override
	public void parseData(byte[] data) {
		
		super.parseData(data);
		setAck(flag == 0x01);
	}
}
