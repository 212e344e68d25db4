/*
 * Builds a gateway command request that carries the command-request header and a flag, published
 * on /gw/v1/cmd/<device>.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

public class GwMqcpCmdReq extends MqcpMessage {
	
	public GwMqcpCmdReq(String device, byte flags, int qos) {
		super(MqcpMessage.MQCP_GW_COMMAND_REQ_HEADER, flags, qos);
		topic = String.format(GW_MQCP_CMD_REQ_TOPIC_FMT, device); 
	}
}
