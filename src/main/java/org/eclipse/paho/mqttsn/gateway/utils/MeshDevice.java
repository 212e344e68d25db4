/*
 * Holds one mesh node's identity: a 15-character IMEI, a unicast address from 0 to 0x7FFF, a
 * 16-byte device key, and a UUID derived from the IMEI by `MeshParserUtils`.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;

public class MeshDevice {

	private String imei;
	private String uuid;
	private byte[] deviceKey;
	private long deviceKeyTime;
	private boolean finderEnabled;
	private int address = 0;

	/**
	 * Invalid values throw `IllegalArgumentException`. A null `imei` or `devKey` fails with
	 * `NullPointerException` at its length check.
	 */
	public MeshDevice(String imei, int devaddress, byte[] devKey, long keyTime, boolean enableByFinder) {
		if (imei.length() != 15) {
			throw new IllegalArgumentException("IMEI is invalid " + imei);
		}
		if (devaddress < 0 || devaddress > 0x7FFF) {
			throw new IllegalArgumentException("address is invalid " + devaddress);
		}
		if (devKey.length != 16) {
			throw new IllegalArgumentException("key is invalid " + devKey);
		}
		this.imei = imei;
		uuid = MeshParserUtils.uuidFromIMEI(imei);
		this.address = devaddress;
		this.deviceKey = devKey;
		this.deviceKeyTime = keyTime;
		this.finderEnabled = enableByFinder;
	}

	public int getAddress() {
		return address;
	}

	/**
	 * Returns the stored array itself, which is the array the constructor received.
	 */
	public byte[] getDeviceKey() {
		return deviceKey;
	}

	public long getDeviceKeyTime() {
		return deviceKeyTime;
	}

	public boolean getFinderEnabled() {
		return finderEnabled;
	}

	public String getIMEI() {
		return imei;
	}

	public String getUUID() {
		return uuid;
	}
}
