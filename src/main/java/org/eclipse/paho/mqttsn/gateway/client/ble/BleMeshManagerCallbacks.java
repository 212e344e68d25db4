/*
 * Adds callbacks for mesh PDUs received from or sent to a device, together with its MTU.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface BleMeshManagerCallbacks extends BleManagerCallbacks {


	void onDataReceived(BluetoothDevice device, int mtu, byte[] pdu);

	void onDataSent(BluetoothDevice device, int mtu, byte[] pdu);
}
