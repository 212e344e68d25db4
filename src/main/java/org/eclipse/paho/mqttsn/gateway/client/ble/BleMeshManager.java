package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;

/**
 * GATT link to a mesh node through its Mesh Proxy service, or its Mesh Provisioning service when
 * it is not yet provisioned. PDUs go out on the service's Data In characteristic and come in as
 * notifications of its Data Out characteristic.
 */
public class BleMeshManager extends LoggableBleManager<BleMeshManagerCallbacks> {

    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");
    public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805F9B34FB");
    private static final UUID MESH_PROVISIONING_DATA_IN = UUID.fromString("00002ADB-0000-1000-8000-00805F9B34FB");
    private static final UUID MESH_PROVISIONING_DATA_OUT = UUID.fromString("00002ADC-0000-1000-8000-00805F9B34FB");
    private static final UUID MESH_PROXY_DATA_IN = UUID.fromString("00002ADD-0000-1000-8000-00805F9B34FB");
    private static final UUID MESH_PROXY_DATA_OUT = UUID.fromString("00002ADE-0000-1000-8000-00805F9B34FB");
    private static final int MTU = 20;

    private BluetoothGattCharacteristic dataIn;
    private BluetoothGattCharacteristic dataOut;
    private BluetoothDevice device;
    private boolean clearCacheRequired;

    public BleMeshManager(Context context) {
        super(context);
    }

    @Override
    public void connect(BluetoothDevice device) {
        this.device = device;
        super.connect(device);
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService proxy = gatt.getService(MESH_PROXY_UUID);
        if (proxy != null) {
            dataIn = proxy.getCharacteristic(MESH_PROXY_DATA_IN);
            dataOut = proxy.getCharacteristic(MESH_PROXY_DATA_OUT);
        } else {
            BluetoothGattService provisioning = gatt.getService(MESH_PROVISIONING_UUID);
            if (provisioning == null) {
                return false;
            }
            dataIn = provisioning.getCharacteristic(MESH_PROVISIONING_DATA_IN);
            dataOut = provisioning.getCharacteristic(MESH_PROVISIONING_DATA_OUT);
        }
        return dataIn != null && dataOut != null;
    }

    @Override
    protected BluetoothGattCharacteristic getNotifyCharacteristic() {
        return dataOut;
    }

    @Override
    protected void onCharacteristicNotified(BluetoothDevice device, byte[] value) {
        callbacks.onDataReceived(device, MTU, value);
    }

    /**
     * The node's services change when it is reset: the cached ones are dropped at the next
     * disconnection.
     */
    public void setClearCacheRequired() {
        clearCacheRequired = true;
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        boolean clear = clearCacheRequired;
        clearCacheRequired = false;
        return clear;
    }

    public void sendPdu(byte[] pdu) {
        if (write(dataIn, pdu)) {
            callbacks.onDataSent(device, MTU, pdu);
        }
    }
}
