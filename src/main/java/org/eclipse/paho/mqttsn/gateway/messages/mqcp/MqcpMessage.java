/*
 * Base for MQCP messages sent over MQTT. Every message starts with a 7-byte header and one flag
 * byte, and subclasses add a payload through encodeData and read it back through parseData.
 * Outgoing messages set the header, flag and topic in the first constructor. The second
 * constructor calls parseData, which runs the subclass override before that subclass's field
 * initializers and constructor body, so an initializer on a field set there would overwrite it.
 * toBytes joins header, flag and payload. The transfer helpers frame data with a timestamp, a
 * length and a PosixCkSum checksum.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.paho.mqttsn.gateway.utils.PosixCkSum;

public abstract class MqcpMessage {

	public static final int FLAG_SIZE   = 0x01;
	/**
	 * The checksum length, which is also counted inside the transfer length field.
	 */
	private static final int CRC_SIZE    = 0x04;
	public static final int HEADER_SIZE = 0x07;
	
	private static final String VERSION = "v1";
	
	/**
	 * Topic formats where %s is replaced with the device id.
	 */
	public static final String GW_MQCP_DATA_XFER_TOPIC_FMT = "/gw/"   + VERSION + "/data/%s";
	public static final String GW_MQCP_CMD_REQ_TOPIC_FMT   = "/gw/"   + VERSION + "/cmd/%s";
	public static final String GW_MQCP_RENEW_CERT_TOPIC_FMT = "/gw/"  + VERSION + "/cert/renew/%s";
	public static final String GW_MQCP_LWT_TOPIC_FMT       = "/gw/"   + VERSION + "/lwt/%s";
	
	public static final String MQCP_GW_DATA_RESP_TOPIC_FMT = "/mqcp/gw/" + VERSION + "/data/%s";
	public static final String MQCP_GW_CMD_EXE_FMT         = "/mqcp/gw/" + VERSION + "/cmd/%s";
	public static final String MQCP_GW_RENEW_RESP_TOPIC_FMT = "/pi/gw/" + VERSION + "/cert/renew/%s";
	
	public static final String MQCP_LWT_TOPIC_FMT      = "/mqcp/" + VERSION + "/lwt";	
	public static final String WEAR_MQCP_LWT_TOPIC_FMT = "/wear/" + VERSION + "/lwt/%s";
	
	/**
	 * These byte patterns identify the message kind. parseData copies the first 7 bytes into
	 * msgHeader, and subclasses compare them with Arrays.equals.
	 */
	public static final byte[] MQCP_GW_IMAGE_XFER_HEADER    = {(byte)0x8f, 0x50, (byte)0x9a, 0x20, 0x6f, 0x50, 0x5c};
	public static final byte[] MQCP_GW_COMMAND_REQ_HEADER   = {(byte)0xbd, 0x7d, 0x70, 0x06, 0x7f, (byte)0xb1};
	public static final byte[] MQCP_GW_COMMAND_EXE_HEADER   = {0x4d, 0x22, 0x6a, (byte)0xeb, 0x15, (byte)0xd2, (byte)0xd4};
	public static final byte[] MQCP_GW_RENEW_CERT_REQ_HEADER = {(byte)0xc9, (byte)0xe6, 0x3a, (byte)0xe1, 0x42, 0x72, (byte)0x9d};
	public static final byte[] MQCP_GW_RENEW_CERT_RSP_HEADER= {(byte)0xb2, 0x1a, (byte)0x94, (byte)0xbc, (byte)0xe6, (byte)0xd3, (byte)0xc3};
	public static final byte[] MQCP_LWT_HEADER              = {(byte)0xDA, (byte)0xC2, (byte)0xE0, (byte)0xF0, 0x69, 0x73, 0x77};
	
	public static final byte[] MQCP_ACK_NACK_HEADER         = {(byte)0xbd, 0x7d, 0x3d, (byte)0xbe, 0x4c, (byte)0x9e, 0x3b};
	public static final byte[] MQCP_NOT_FOUND_HEADER        = {(byte)0xc3, (byte)0x83, (byte)0xb2, (byte)0xd6, (byte)0xee, (byte)0xae, 0x06};
	
	byte[] xferData;
	
	/**
	 * dataCrcValue is computed over xferData, and rcvdCrcValue is read from the received bytes.
	 * crcMatch compares the two and stays true until a transfer payload gets as far as its
	 * checksum.
	 */
	long dataCrcValue;
	long rcvdCrcValue;
	
	String timestamp;
	boolean crcMatch = true;
	int qos;
	byte[] msgHeader;
	byte flag;
	
	String topic;
	
	public MqcpMessage(byte[] header, byte flags, int qos) {

		this.qos = qos;
		msgHeader = header;		
		flag = flags;
		
	}
	
	public MqcpMessage(byte[] data, int qos) {
		
		// Input shorter than 8 bytes leaves msgHeader null and qos 0.
		if (data.length < (MqcpMessage.HEADER_SIZE + MqcpMessage.FLAG_SIZE)) return;
		this.qos = qos;	
		parseData(data);
	}
	
	/**
	 * Returns the 8-byte ack/nack frame: the header, then 1 for true or 0 for false.
	 */
	public static byte[] ackNackPayload(boolean flag) {
		
		byte[] payload = new byte[MqcpMessage.MQCP_ACK_NACK_HEADER.length + MqcpMessage.FLAG_SIZE];

		System.arraycopy(MqcpMessage.MQCP_ACK_NACK_HEADER, 0, payload, 0, MqcpMessage.MQCP_ACK_NACK_HEADER.length);
		payload[MqcpMessage.MQCP_ACK_NACK_HEADER.length] = flag ? (byte)0x01 : (byte)0x00;

		return payload;
	}
	
	public static byte[] notFoundPayload() {
		
		byte[] payload = new byte[HEADER_SIZE + FLAG_SIZE];

		System.arraycopy(MQCP_NOT_FOUND_HEADER, 0, payload, 0, HEADER_SIZE);
		payload[HEADER_SIZE] = 0x00;

		return payload;
	}
	
	/**
	 * With no payload by default, toBytes emits only the header and flag unless a subclass
	 * overrides this.
	 */
	public byte[] encodeData () {
		
		return null;
	}

	// layout: timestamp | length (data + crc) | data | crc
	public byte[] encodeDataXferPayload() {
		
    	// The format gives 14 digits plus "UTC", which is 17 bytes, the width that
    	// parseDataXferPayload expects.
    	DateFormat df = new SimpleDateFormat("yyyy MM dd HH mm ss");
      	df.setTimeZone(TimeZone.getTimeZone("UTC"));		
      	String timestamp = df.format(new Date());
    	timestamp = timestamp.replace(" ", "");
    	timestamp += "UTC";
    	
		byte[] timestampArray = timestamp.getBytes(StandardCharsets.UTF_8);
		
		int dataLen = xferData == null ? 0 : xferData.length;
		// Size is the timestamp, plus 4 bytes reserved for the length field (counted through
		// CRC_SIZE), plus the data, plus the 4-byte checksum.
		byte[] payload = new byte[timestampArray.length + CRC_SIZE + dataLen + CRC_SIZE];
		int index;

		System.arraycopy(timestampArray, 0, payload, 0, timestampArray.length);
		index = timestampArray.length;
		
		// The length counts data plus checksum, so 10 data bytes are written as 14.
		System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(dataLen + CRC_SIZE).array(), 0, payload, index, 4);
		
		index += 4;
		
		if (dataLen > 0) {
			System.arraycopy(xferData, 0, payload, index, dataLen);
		}
		
		PosixCkSum crc = new PosixCkSum();
		if (xferData != null) {
			crc.update(xferData, 0, xferData.length);
		}
		
		dataCrcValue = crc.getValue();

		// Writes the low 4 bytes of the long checksum directly after the data.
		System.arraycopy(ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(dataCrcValue).array(), 4, payload, index + dataLen, 4);
		
		return payload;
	}

	public byte getFlag() {
		return flag;
	}

	public int getQos() {
		return qos;
	}

	public String getTopic() {
		return topic;
	}

	/**
	 * Copies the header without a length check, so callers must pass at least 7 bytes. The flag is
	 * read only when byte 8 exists.
	 */
	public void parseData(byte[] data) {
		
		msgHeader = new byte[HEADER_SIZE];

		for (int i = 0; i < HEADER_SIZE; ++i) {
			msgHeader[i] = data[i];
		}
		
		if (data.length < (HEADER_SIZE + FLAG_SIZE)) return;
		flag = data[HEADER_SIZE];		
	}

	/**
	 * Expects a 17-byte timestamp at offset 8, a signed 4-byte length at offset 25, and data plus
	 * the checksum from offset 29. If the sizes are out of range, it returns with xferData and
	 * crcMatch unchanged.
	 */
	public void parseDataXferPayload(byte[] data) {
		
		byte[] timestampData = new byte[17];
		byte[] datasize = new byte[4];
		int index = 8 + 17 + 4;
		
		if (data.length < (HEADER_SIZE + FLAG_SIZE + 17 + 4)) {
			return;
		}
		
		System.arraycopy(data, 8, timestampData, 0, 17);
		timestamp = new String(timestampData, StandardCharsets.UTF_8);
		
		System.arraycopy(data, 8 + 17, datasize, 0, 4);
		int size = new BigInteger(datasize).intValue();
		
		if (size < 0 || data.length - (HEADER_SIZE + FLAG_SIZE + 17 + 4) < size) {
			return;
		}
		
		// A length of exactly 4 means the payload holds only the checksum and no data.
		if (size < CRC_SIZE) {
			return;
		}
		
		if (size > CRC_SIZE) {
			
			xferData = new byte[size - CRC_SIZE];
			System.arraycopy(data, index, xferData, 0, xferData.length);
			index =  HEADER_SIZE + FLAG_SIZE + 17 + 4 + xferData.length;
		}
		
		byte[] crcvalue = new byte[4];
		System.arraycopy(data, index, crcvalue, 0, 4);
		
		PosixCkSum crc = new PosixCkSum();
		if (xferData != null) {
			crc.update(xferData, 0, xferData.length);
		}
		
		dataCrcValue = crc.getValue();
		// The received checksum is read as unsigned, so a high bit does not make it negative.
		rcvdCrcValue = new BigInteger(1, crcvalue).longValue();

		crcMatch = (rcvdCrcValue == dataCrcValue);
		return;
	}

	public void setFlag(final byte flags) {
		flag = flags;
	}

	/**
	 * Returns null until both topic and header are set. A message with no payload, such as a data
	 * transfer ack, gives 8 bytes.
	 */
	public byte[] toBytes() {
		
		if (topic == null || msgHeader == null) return null;
		
		byte[] payload = encodeData();
		int payloadSize = payload == null ? 0 : payload.length;
		
		byte[] data = new byte[payloadSize + HEADER_SIZE + FLAG_SIZE];
		
		System.arraycopy(msgHeader, 0, data, 0, HEADER_SIZE);
		data[HEADER_SIZE] = flag;
		
		if (payloadSize > 0) {
			System.arraycopy(payload, 0, data, HEADER_SIZE + FLAG_SIZE, payloadSize);
		}
		
		return data;
	}
}
