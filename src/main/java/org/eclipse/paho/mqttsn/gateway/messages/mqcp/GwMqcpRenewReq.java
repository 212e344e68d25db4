/*
 * Builds and parses a certificate renew request whose payload is a two-byte big-endian length
 * followed by the MAC string's UTF-8 bytes. The constructor starts with the device id as the MAC,
 * and setMac(byte[]) replaces it with lowercase hex.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class GwMqcpRenewReq extends MqcpMessage {

	String mac;

	/**
	 * Each byte becomes two hex digits, so a 6-byte buffer gives a 12-character string.
	 */
	public void setMac (byte[] buf) {
		
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < buf.length; ++i) {
			str.append(String.format("%02x", buf[i]));
		}
		mac = str.toString();
	}
	
	public void setMac (String mac) {
		
		this.mac = mac;
	}
	
	public GwMqcpRenewReq(String device, byte flag, int qos) {
		
		super(MqcpMessage.MQCP_GW_RENEW_CERT_REQ_HEADER, flag, qos);
		topic = String.format(GW_MQCP_RENEW_CERT_TOPIC_FMT, device);
		setMac(device);
	}
	
	@Override
	public byte[] encodeData() {
		
		int macSize = 0;
		
		if (mac != null) {
			macSize = mac.length();
		}
		
		byte[] payload = new byte[2 + macSize];
		byte[] sizedata = new byte[4];

		// Copies bytes 2 and 3 of the big-endian int, which are its low 16 bits, as the length
		// prefix.
		System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(macSize).array(), 2, sizedata, 0, 2);
		System.arraycopy(sizedata, 0, payload, 0, 2);
		
		if (macSize > 0) {
			System.arraycopy(mac.getBytes(StandardCharsets.UTF_8), 0, payload, 2, macSize);
		}
		
		return payload;
	}
	
	@Override
	public void parseData(byte[] data) {
		
		super.parseData(data);
		
		byte[] macsize = new byte[2];
		byte[] macdata;
		
		if (data.length < 10) return;
		
		// The length prefix sits at offsets 8-9, after the 7-byte header and the flag byte, and is
		// read as unsigned. If the input is too short, mac is left as it was.
		System.arraycopy(data, 8, macsize, 0, 2);
		int size = new BigInteger(1, macsize).intValue();
		
		if (data.length < 10 + size) {
			return;
		}
		
		macdata = new byte[size];
		if (size > 0) {
			System.arraycopy(data, 10, macdata, 0, size);
			mac = new String(macdata, StandardCharsets.UTF_8);
		}
	}
}
