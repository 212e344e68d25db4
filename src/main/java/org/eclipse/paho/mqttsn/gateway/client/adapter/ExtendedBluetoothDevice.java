/*
 * Wraps a BLE scan result with its device, advertised name, signal strength and, for mesh adverts,
 * the service data stored under the mesh proxy or provisioning UUID. For provisioning adverts the
 * constructor decodes that data into an IMEI-style digit string and a UUID, which getLogID prefers
 * over the MAC address. A timestamp set at creation and refreshed by updateTimer lets callers
 * expire devices not seen for over 20 seconds. Equality and matches both compare MAC addresses.
 */
package org.eclipse.paho.mqttsn.gateway.client.adapter;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.meshprovisioner.MeshBeacon;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

@SuppressWarnings("ALL")
public class ExtendedBluetoothDevice implements Parcelable {

    final private BluetoothDevice device;
    /**
     * Epoch milliseconds of creation or the last updateTimer call; isTimeout and updateTimer
     * access it only under timerLock.
     */
    private Long tmConnect = System.currentTimeMillis();
    private final Object timerLock = new Object();
    private final  ScanResult scanResult;
    private MeshBeacon beacon;
    private int rssi;
    private String name = "Unknown";
    /**
     * Stays null unless the scan record has service data under one of the two mesh UUIDs.
     */
    private byte[] serviceData;
    private String deviceIMEI;
    private UUID deviceUUID;

    public ExtendedBluetoothDevice(final ScanResult scanResult) {
        this.scanResult = scanResult;
        this.device = scanResult.getDevice();
        final ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord != null) {
            this.name = scanRecord.getDeviceName();
        }
        this.rssi = scanResult.getRssi();
        device.getUuids();
        tmConnect = System.currentTimeMillis();

        // Without service data, serviceData, the IMEI and the UUID all stay null.
        if (scanRecord == null || scanRecord.getServiceData() == null) return;
        // The first key that matches either mesh UUID wins and ends the loop.
        for (ParcelUuid x: scanResult.getScanRecord().getServiceData().keySet()){
            if (x.getUuid().equals(BleMeshManager.MESH_PROXY_UUID)){
                serviceData = scanResult.getScanRecord().getServiceData(x);
                break;
            }else if (x.getUuid().equals(BleMeshManager.MESH_PROVISIONING_UUID)){
                // serviceData must be set before the two convert calls, because both read it.
                serviceData = scanResult.getScanRecord().getServiceData(x);
                deviceIMEI = convertDeviceIMEI();
                deviceUUID = convertDeviceUUID();
                break;
            }
        }
    }

    /**
     * Reads the five fields in the order writeToParcel writes them; serviceData, IMEI and UUID are
     * not in the parcel, so they are null here.
     */
    protected ExtendedBluetoothDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
        name = in.readString();
        rssi = in.readInt();
        beacon = in.readParcelable(MeshBeacon.class.getClassLoader());
    }

    /**
     * Used when a mesh beacon is already parsed; service data, IMEI and UUID stay null.
     */
    public ExtendedBluetoothDevice(final ScanResult scanResult, final MeshBeacon beacon) {
        this.scanResult = scanResult;
        this.device = scanResult.getDevice();
        final ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord != null) {
            this.name = scanRecord.getDeviceName();
        }
        this.rssi = scanResult.getRssi();
        this.beacon = beacon;
    }

    /**
     * Needs at least 8 bytes. Each byte gives two characters, high nibble first, each added to
     * ASCII '0', so bytes 0x35 0x12 give "3512"; only the first 15 of the 16 characters are kept.
     */
    public String convertDeviceIMEI() {
        if (serviceData == null || serviceData.length < 8) {
            GatewayLogger.log(GatewayLogger.fromPriority(Log.WARN), "Service data cannot be null or less than 8 bytes");
            return null;
        }
        byte[] imei = new byte[16];
        for (int i = 0; i < 8; i++) {
            // The byte is sign-extended to int, but the 0xF0 mask leaves 0 to 240, so the shift
            // gives 0 to 15.
            int v0 = (serviceData[i] & 0xF0) >> 4;
            int v1 = serviceData[i] & (byte)0x0F;
            imei[i*2 + 0] = (byte) (48 + v0);
            imei[i*2 + 1] = (byte)(48 + v1);
        }
        return new String(imei, 0, 15);
    }

    /**
     * Reads the first 16 bytes big-endian, ByteBuffer's default, as the high and then the low 64
     * bits; with fewer than 18 bytes it logs a warning and returns null.
     */
    public UUID convertDeviceUUID() {
        if (serviceData != null && serviceData.length >= 18) {
            ByteBuffer bb = ByteBuffer.wrap(serviceData);
            long high = bb.getLong();
            long low = bb.getLong();
            return new UUID(high, low);
        }
        GatewayLogger.log(GatewayLogger.fromPriority(Log.WARN), "Service data cannot be null or less than 18 bytes");
        return null;
    }

    @Override
    public boolean equals(final Object o) {
        // Two wrappers with the same MAC address are equal; any other object falls back to
        // identity.
        if (o instanceof ExtendedBluetoothDevice) {
            final ExtendedBluetoothDevice d = (ExtendedBluetoothDevice) o;
            return device.getAddress().equals(d.device.getAddress());
        }
        return super.equals(o);
    }

    public String getAddress() {
        return device.getAddress();
    }

    public MeshBeacon getBeacon() {
        return beacon;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDeviceIMEI() {
        return deviceIMEI;
    }

    public UUID getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * Prefers the IMEI, then the UUID, then the MAC address.
     */
    public String getLogID() {
        if (deviceIMEI != null){
            return deviceIMEI;
        }
        if (deviceUUID != null){
            return deviceUUID.toString();
        }
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    /**
     * toSeconds truncates, so 20.9 seconds since the last update gives false and 21 seconds gives
     * true.
     */
    public boolean isTimeout() {
        synchronized (timerLock){
            return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - tmConnect) > 20;
        }
    }

    public boolean matches(final ScanResult scanResult) {
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }

    public void setDeviceIMEI(String deviceIMEI) {
        this.deviceIMEI = deviceIMEI;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    public void updateTimer() {
        synchronized (timerLock){
            tmConnect = System.currentTimeMillis();
        }
    }

    /**
     * The Parcel constructor must read these back in this exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeParcelable(scanResult, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeParcelable(beacon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtendedBluetoothDevice> CREATOR = new Creator<ExtendedBluetoothDevice>() {
        @Override
        public ExtendedBluetoothDevice createFromParcel(Parcel in) {
            return new ExtendedBluetoothDevice(in);
        }

        @Override
        public ExtendedBluetoothDevice[] newArray(int size) {
            return new ExtendedBluetoothDevice[size];
        }
    };
}
