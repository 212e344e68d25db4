/*
 * Holds one control event for the gateway: an integer event code and the id of the MQTT-SN device
 * it concerns. The int constants list the event codes, but nothing here checks that msgType is one
 * of them.
 */
package org.eclipse.paho.mqttsn.gateway.messages.control;

public class ControlMessage {
	
	private int msgType;
	private String snDeviceId;
	
	/**
	 * The event codes run from 1 to 13 with no gaps, so an unset msgType stays 0 and matches none
	 * of them.
	 */
	public static final int BROKER_CONNECTION_LOST      = 1; 
	public static final int WAITING_WILLTOPIC_TIMEOUT   = 2; 
	public static final int WAITING_WILLMSG_TIMEOUT     = 3; 
	public static final int WAITING_REGACK_TIMEOUT      = 4;
	public static final int CHECK_INACTIVITY      		= 5;
	public static final int EVENT_REPORT     		    = 6;
	public static final int SHUT_DOWN         		    = 7;
	public static final int SHUT_DOWN_LAST         		= 8;
	public static final int SN_CLIENT_LOST         		= 9;
	public static final int RELEASE_SN_CLIENT         	= 10;
	public static final int CONNECT_BROKER         		= 11;
	public static final int SN_CLIENT_MQTT_CONNECT      = 12;
	public static final int BROKER_CONNECTION_RENEW     = 13;
	
	
	public int getMsgType() {
		return msgType;
	}
	public String getSnDeviceId() {
		return snDeviceId;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public void setSnDeviceId(String snDeviceId) {
		this.snDeviceId = snDeviceId;
	}
	
}
