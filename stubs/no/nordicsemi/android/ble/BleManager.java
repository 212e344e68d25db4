package no.nordicsemi.android.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the BLE library's GATT connection manager (the library is not served): a plain
 * link over BluetoothGatt. It connects, discovers the services, lets the subclass pick its
 * characteristics, turns on notifications, writes data and reports the link's events on the main
 * thread. On request it clears the device's cached services when the link drops.
 */
@SuppressLint("MissingPermission")
public abstract class BleManager<T extends BleManagerCallbacks> {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context context;
    protected T callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    public BleManager(Context context) {
        this.context = context;
    }

    public void setGattCallbacks(T callbacks) {
        this.callbacks = callbacks;
    }

    public void log(int priority, String message) {
        Log.println(priority, "BleManager", message);
    }

    /**
     * Picks the characteristics of the discovered services; false when the device lacks them.
     */
    protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    /**
     * The characteristic whose notifications carry the device's data.
     */
    protected abstract BluetoothGattCharacteristic getNotifyCharacteristic();

    protected abstract void onCharacteristicNotified(BluetoothDevice device, byte[] value);

    protected boolean shouldClearCacheWhenDisconnected() {
        return false;
    }

    public void connect(BluetoothDevice device) {
        log(Log.INFO, "Connecting to " + device.getAddress());
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    protected boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return gatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    callbacks.onDeviceConnected(g.getDevice());
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (shouldClearCacheWhenDisconnected()) {
                        try {
                            g.getClass().getMethod("refresh").invoke(g);
                        } catch (Exception e) {
                            log(Log.WARN, "Clearing the services cache failed: " + e);
                        }
                    }
                    g.close();
                    gatt = null;
                    callbacks.onDeviceDisconnected(g.getDevice());
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS || !isRequiredServiceSupported(g)) {
                    log(Log.WARN, "Required services not found");
                    g.disconnect();
                    return;
                }
                BluetoothGattCharacteristic notify = getNotifyCharacteristic();
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(descriptor);
                }
                callbacks.onDeviceReady(g.getDevice());
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            handler.post(() -> onCharacteristicNotified(g.getDevice(), value));
        }
    };
}
