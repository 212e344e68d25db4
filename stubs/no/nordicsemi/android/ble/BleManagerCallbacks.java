package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the BLE library's connection callbacks (the library is not served): the events
 * the stand-in BleManager reports.
 */
public interface BleManagerCallbacks {

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceReady(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);
}
