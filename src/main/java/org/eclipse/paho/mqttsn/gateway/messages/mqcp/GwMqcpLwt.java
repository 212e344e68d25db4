/*
 * Builds the gateway last-will message, with the LWT header and flag 1, on /gw/v1/lwt/<device>.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

public class GwMqcpLwt extends MqcpMessage {
	
	public GwMqcpLwt(String device, int qos) {
		super(MqcpMessage.MQCP_LWT_HEADER, (byte) 1, qos);
		topic = String.format(GW_MQCP_LWT_TOPIC_FMT, device); 
	}

}
