/*
 * Health states sent by name as extras in the gateway's health broadcasts.
 */
package org.eclipse.paho.mqttsn.gateway;

public enum GatewayHealthStatus 
{
	UNKNOWN,
	BKCONNECT,
	BKDISCONNECT,
	BTCONNECT,
	BTDISCONNECT,
	BTSCAN_GOOD,
	BTSCAN_BAD,
	STOPPED,
	ONCHARGE,
	OFFCHARGE;
}
