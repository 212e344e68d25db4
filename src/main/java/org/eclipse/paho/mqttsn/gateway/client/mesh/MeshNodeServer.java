package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.UUID;

import no.nordicsemi.android.meshprovisioner.MeshManagerApi;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import no.nordicsemi.android.meshprovisioner.utils.SecureUtils;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.GatewayControlService;
import org.eclipse.paho.mqttsn.gateway.client.adapter.ExtendedBluetoothDevice;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManagerCallbacks;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMovementCallback;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleRange;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MeshDevice;

/**
 * Serves one BLE link to a mesh node. Mesh data PDUs (type 4) from the node are handed on as
 * MESH_DATA_AVAILABLE, a lost link as ACTION_IS_DISCONNECTED. It also rates how close the finder
 * device is from its node identity and iBeacon advertisements.
 */
public class MeshNodeServer implements BleMeshManagerCallbacks, BleMovementCallback {

    private static final int MESH_DATA_PDU = 4;

    private final Context mContext;
    private final MeshNodeControl mMeshNodeControl;
    private final boolean mNetworkId;
    private final BleMeshManager mBleMeshManager;
    private final MeshManagerApi mMeshManagerApi;
    private final BleRange mBleRange;
    private ExtendedBluetoothDevice mDevice;
    private boolean mConnected;

    public MeshNodeServer(Context context, MeshNodeControl meshNodeControl, boolean networkId) {
        mContext = context;
        mMeshNodeControl = meshNodeControl;
        mNetworkId = networkId;
        mBleMeshManager = new BleMeshManager(context);
        mBleMeshManager.setGattCallbacks(this);
        mMeshManagerApi = new MeshManagerApi(context);
        mBleRange = new BleRange(this);
        for (MeshDevice d : GWParameters.getMeshDevices()) {
            mMeshManagerApi.getMeshNetwork().getNodes().add(new ProvisionedMeshNode(d.getUUID(), d.getAddress()));
        }
    }

    public ExtendedBluetoothDevice getDevice() {
        return mDevice;
    }

    public MeshManagerApi getMeshManagerApi() {
        return mMeshManagerApi;
    }

    /**
     * Free to take a device.
     */
    public boolean isReady() {
        return mDevice == null;
    }

    /**
     * Holds a device it never got connected to in time.
     */
    public boolean isUnusable() {
        return mDevice != null && !mConnected && mDevice.isTimeout();
    }

    /**
     * Takes the device and connects to it, unless the gateway has no connection to spare.
     */
    public boolean serviceMeshUUID(UUID meshUuid, ExtendedBluetoothDevice device) {
        if (!mMeshNodeControl.isConnectionAllowed()) {
            return false;
        }
        GatewayLogger.log(GatewayLogger.INFO, "MNS connecting " + device.getLogID()
                + (mNetworkId ? " (network id)" : " (" + meshUuid + ")"));
        mDevice = device;
        mMeshNodeControl.registerNodeServer(device, this);
        mMeshNodeControl.connectionAdded();
        mBleMeshManager.connect(device.getDevice());
        return true;
    }

    public void sendPdu(byte[] pdu) {
        mBleMeshManager.sendPdu(pdu);
    }

    public void disconnect() {
        mBleMeshManager.disconnect();
    }

    /**
     * The backend accepted the node: it joins the network at the given unicast address.
     */
    public void provisionAuthorized(String deviceId, int address) {
        GatewayLogger.log(GatewayLogger.INFO, "MNS provisioning authorized " + deviceId + " at " + address);
        mMeshManagerApi.getMeshNetwork().getNodes()
                .add(new ProvisionedMeshNode(MeshParserUtils.uuidFromIMEI(deviceId), address));
    }

    /**
     * The IMEI of the device that the finder looks for, or null.
     */
    public String deviceUpdate() {
        MeshDevice finder = finderDevice();
        return finder != null ? finder.getIMEI() : null;
    }

    private static MeshDevice finderDevice() {
        for (MeshDevice d : GWParameters.getMeshDevices()) {
            if (d.getFinderEnabled()) {
                return d;
            }
        }
        return null;
    }

    public void onScanResult(ScanResult result) {
        mBleRange.onScanResult(result);
    }

    public void resetMovement() {
        mBleRange.reset();
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        mConnected = true;
        mDevice.updateTimer();
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        GatewayLogger.log(GatewayLogger.INFO, "MNS ready " + mDevice.getLogID());
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        mConnected = false;
        mMeshNodeControl.connectionRemoved();
        mMeshNodeControl.deleteNodeServer(this);
        mDevice = null;
        Intent intent = new Intent("ACTION_IS_DISCONNECTED");
        intent.putExtra("EXTRA_DEVICE", device);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onDataReceived(BluetoothDevice device, int mtu, byte[] pdu) {
        if (pdu == null || pdu.length < 2 || pdu[0] != MESH_DATA_PDU) {
            return;
        }
        if (mDevice != null) {
            mDevice.updateTimer();
        }
        Intent intent = new Intent("MESH_DATA_AVAILABLE");
        intent.putExtra("EXTRA_DATA", Arrays.copyOfRange(pdu, 1, pdu.length));
        intent.putExtra("EXTRA_DEVICE", device);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onDataSent(BluetoothDevice device, int mtu, byte[] pdu) {
    }

    @Override
    public void onMovementDetected(int percentage) {
        Intent intent = new Intent(GatewayControlService.BTNOTIFICATION);
        intent.putExtra(GatewayControlService.BTNOTIFICATIONDEVICEIDEXTRA, deviceUpdate());
        intent.putExtra(GatewayControlService.BTNOTIFICATIONMOVEMENTEXTRA, percentage);
        mContext.sendBroadcast(intent);
    }

    /**
     * A node identity advertisement (type 0x01, hash, random) of the finder device: the hash is
     * the last 8 bytes of e(IdentityKey, 0xFF x 6 || random || address).
     */
    @Override
    public boolean matchFinderNodeId(ScanResult scanResult) {
        MeshDevice finder = finderDevice();
        if (finder == null || scanResult.getScanRecord() == null) {
            return false;
        }
        byte[] data = scanResult.getScanRecord().getServiceData(new ParcelUuid(BleMeshManager.MESH_PROXY_UUID));
        if (data == null || data.length != 17 || data[0] != 0x01) {
            return false;
        }
        byte[] netKey = MeshParserUtils.toByteArray(GWParameters.getNetworkKey());
        byte[] identityKey = SecureUtils.calculateK1(netKey, SecureUtils.calculateSalt("nkik".getBytes()),
                new byte[]{'i', 'd', '1', '2', '8', 0x01});
        byte[] plain = new byte[16];
        Arrays.fill(plain, 0, 6, (byte) 0xFF);
        System.arraycopy(data, 9, plain, 6, 8);
        plain[14] = (byte) (finder.getAddress() >> 8);
        plain[15] = (byte) finder.getAddress();
        byte[] hash = Arrays.copyOfRange(SecureUtils.encrypt(plain, identityKey), 8, 16);
        return Arrays.equals(hash, Arrays.copyOfRange(data, 1, 9));
    }

    /**
     * The finder device's iBeacon: the gateway's iBeacon prefix and the IMEI's digits 8..13.
     */
    @Override
    public boolean matchFinderIBeacon(ScanResult scanResult) {
        String imei = deviceUpdate();
        if (imei == null || scanResult.getScanRecord() == null) {
            return false;
        }
        byte[] data = scanResult.getScanRecord().getManufacturerSpecificData(MeshNodeControl.I_BEACON_MANUFACTURE_ID);
        int len = MeshNodeControl.I_BEACON_MANUFACTURE_DATA.length;
        if (data == null || data.length < len + 4
                || !Arrays.equals(Arrays.copyOf(data, len), MeshNodeControl.I_BEACON_MANUFACTURE_DATA)) {
            return false;
        }
        int suffix = Integer.parseInt(imei.substring(8, 14));
        return ((data[len] & 0xFF) << 24 | (data[len + 1] & 0xFF) << 16 | (data[len + 2] & 0xFF) << 8
                | (data[len + 3] & 0xFF)) == suffix;
    }
}
