/*
 * Last-will message on /wear/v1/lwt/<device> with the LWT header and flag 1, either built new or
 * parsed from received bytes.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

public class WearMqcpLwt extends MqcpMessage {
	
	public WearMqcpLwt(String device, int qos) {
		super(MQCP_LWT_HEADER, (byte) 1, qos);
		topic = String.format(WEAR_MQCP_LWT_TOPIC_FMT, device);
	}
	
	public WearMqcpLwt(String device, byte[] data, int qos) {
		
		super (data, qos);
		topic = String.format(WEAR_MQCP_LWT_TOPIC_FMT, device);
	}
}
