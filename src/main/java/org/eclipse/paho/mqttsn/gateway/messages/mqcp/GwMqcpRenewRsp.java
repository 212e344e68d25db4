/*
 * Represents the certificate renew response for a device. It is either built with an ack flag for
 * /pi/gw/v1/cert/renew/<device> or parsed from received bytes. When parsing, the base class first
 * reads the 7-byte header and the flag, then parseRenewData branches on the header. A
 * renew-response header carries a two-byte length and a JSON body with deviceCert,
 * intermediateCert and renewWindow. The not-found header marks the user invalid, and an ack/nack
 * header is only logged. Callers read the result through the getters.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

public class GwMqcpRenewRsp extends MqcpMessage {

	boolean invalidUser = false;
	byte[] clientCert = null;
	byte[] intermediateCert = null;
	boolean ack;
	String mac;
	
	public byte[] getClientCert() {
		return clientCert;
	}

	public byte[] getIntermediateCert() {
		return intermediateCert;
	}

	/**
	 * Stays -1 unless a renewWindow is parsed successfully.
	 */
	Integer renewWindow = -1;
	
	public boolean getInvalidUser() {
		return invalidUser;
	}
	
	public Integer getRenewWindow() {
		return renewWindow;
	}
	
	public GwMqcpRenewRsp(String device, boolean ack, int qos) {
		
		// The flag byte is 1 for ack and 0 for nack, since FLAG_SIZE is 1.
		super(MqcpMessage.MQCP_GW_RENEW_CERT_RSP_HEADER, 
				ack ? MqcpMessage.FLAG_SIZE : (byte)0x0, qos);
		
		topic = String.format(MQCP_GW_RENEW_RESP_TOPIC_FMT, device);
		this.ack = ack;
	}
	
	public GwMqcpRenewRsp(byte[] data, int qos) {
		
		super(data, qos);
		parseRenewData(data);
	}

	public void parseRenewData(byte[] data) {
		
		// Only flag value 1, taken from the base parse, counts as ack.
		ack = (flag == 0x01);
		if (Arrays.equals(msgHeader, MqcpMessage.MQCP_GW_RENEW_CERT_RSP_HEADER)) {
			invalidUser = false;
			if (data.length < 10) {
				GatewayLogger.log (5, "GwMqcpRenewRsp - renew response has no length");
				return;
			}
			ByteBuffer bb = ByteBuffer.allocate(2);
			bb.order(ByteOrder.BIG_ENDIAN);
			
			bb.put(data[8]);
			bb.put(data[9]);
			short length = bb.getShort(0);
			
			// The body length must match exactly. For example, bytes 8-9 of 0x01 0x2C give 300, so
			// data must be 310 bytes long.
			if (data.length != 10 + length) {
				GatewayLogger.log (5, "GwMqcpRenewRsp - renew response length mismatch: " +
						data.length + "!=" + (10 + length));
				return;
			}
			
			byte[] buffer = new byte[length];
			System.arraycopy(data, 10, buffer, 0, length);
		    try {
		    	JSONObject certJson = new JSONObject (new String(buffer, StandardCharsets.UTF_8));
		    	// The org.json getString and getInt methods throw when a key is missing or has the
		    	// wrong type. The catch below then ends parsing, and any fields already set stay
		    	// set.
		    	String cert = certJson.getString("deviceCert");
		    	if (cert != null) {
					GatewayLogger.log (2, "GwMqcpRenewRsp -  client cert: " + cert);
					clientCert = Arrays.copyOf(cert.getBytes(), cert.getBytes().length);
		    	}
		    	cert = certJson.getString("intermediateCert");
		    	if (cert != null) {
		    		GatewayLogger.log (2, "GwMqcpRenewRsp -  intermediate cert: " + cert);
		    		intermediateCert = Arrays.copyOf(cert.getBytes(), cert.getBytes().length);
		    	}
		    	Integer window = certJson.getInt("renewWindow");
		    	GatewayLogger.log (2, "GwMqcpRenewRsp -  renewWindow: " + window);
		    	renewWindow = window;
		    	
		    } catch (Exception e) {
		    	GatewayLogger.log (5, "GwMqcpRenewRsp - failed create cert json object: " + e.toString());
		    	return;
		    }
		} else if (Arrays.equals(msgHeader, MqcpMessage.MQCP_NOT_FOUND_HEADER)) {
			invalidUser = true;
			GatewayLogger.log (5, "GwMqcpRenewRsp - not found");
		} else if (Arrays.equals(msgHeader, MqcpMessage.MQCP_ACK_NACK_HEADER)) {
			GatewayLogger.log (4, "GwMqcpRenewRsp - NACK " + ack);
		} else {
			GatewayLogger.log (5, "GwMqcpRenewRsp - unknown header: " + Arrays.toString(msgHeader));
		}
	}

	public void setAck(boolean ack) {
		this.ack = ack;
		this.flag = ack ? MqcpMessage.FLAG_SIZE : (byte)0x0;
	}
}
