package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.meshprovisioner.MeshManagerApi;
import no.nordicsemi.android.meshprovisioner.MeshManagerCallbacks;
import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.NetworkKey;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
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
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.ProvisioningStatusLiveData;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MeshDevice;

/**
 * Serves one BLE link to a mesh node. Mesh data PDUs (type 4) from the node are handed on as
 * MESH_DATA_AVAILABLE, a lost link as ACTION_IS_DISCONNECTED; other PDUs carry the mesh messages
 * of the node's configuration and finder command, which its MeshModelServer runs. A device
 * waiting for provisioning is reported to the backend. It also rates how close the finder device
 * is from its node identity and iBeacon advertisements.
 */
public class MeshNodeServer implements BleMeshManagerCallbacks, BleMovementCallback, MeshManagerCallbacks {

    private static final int MESH_DATA_PDU = 4;

    private final Context mContext;
    private final MeshNodeControl mMeshNodeControl;
    private final boolean mNetworkId;
    private final BleMeshManager mBleMeshManager;
    private final MeshManagerApi mMeshManagerApi;
    private final MeshModelServer mMeshModelServer;
    private final BleRange mBleRange;
    private final MutableLiveData<ProvisionedMeshNode> mProvisionedMeshNodeLiveData = new MutableLiveData<>();
    private final ProvisioningStatusLiveData mProvisioningState = new ProvisioningStatusLiveData();
    private ExtendedBluetoothDevice mDevice;
    private UUID mMeshUuid;
    private ProvisionedMeshNode mProvisionedMeshNode;
    private boolean mConnected;

    public MeshNodeServer(Context context, MeshNodeControl meshNodeControl, boolean networkId) {
        mContext = context;
        mMeshNodeControl = meshNodeControl;
        mNetworkId = networkId;
        mBleMeshManager = new BleMeshManager(context);
        mBleMeshManager.setGattCallbacks(this);
        mMeshManagerApi = new MeshManagerApi(context);
        mMeshManagerApi.setMeshManagerCallbacks(this);
        mBleRange = new BleRange(this);
        loadNodes();
        mMeshModelServer = new MeshModelServer(this, mMeshManagerApi);
        mMeshModelServer.setMeshNetwork(mMeshManagerApi.getMeshNetwork());
    }

    /**
     * Brings the mesh network in line with the gateway's settings: its network key and address,
     * the configured devices and those provisioned by other gateways as nodes, and the finder.
     */
    public void loadNodes() {
        MeshNetwork network = mMeshManagerApi.getMeshNetwork();
        network.getSelectedProvisioner().setProvisionerAddress(GWParameters.getMeshAddress());
        network.getNetKeys().clear();
        network.getNetKeys().add(new NetworkKey(0, MeshParserUtils.toByteArray(GWParameters.getNetworkKey())));
        for (MeshDevice d : GWParameters.getMeshDevices()) {
            addNode(d.getUUID(), d.getAddress());
        }
        for (Map.Entry<String, Integer> e : mMeshNodeControl.getProvisionedByOthers().entrySet()) {
            addNode(MeshParserUtils.uuidFromIMEI(e.getKey()), e.getValue());
        }
        MeshDevice finder = finderDevice();
        mMeshManagerApi.setFinder(finder != null ? findNode(finder.getUUID()) : null, finder != null);
    }

    private void addNode(String uuid, int address) {
        if (findNode(uuid) == null) {
            mMeshManagerApi.getMeshNetwork().getNodes().add(new ProvisionedMeshNode(uuid, address));
        }
    }

    private ProvisionedMeshNode findNode(String uuid) {
        for (ProvisionedMeshNode node : mMeshManagerApi.getMeshNetwork().getNodes()) {
            if (MeshParserUtils.uuidCompareByIMEI(node.getUuid(), uuid)) {
                return node;
            }
        }
        return null;
    }

    public ExtendedBluetoothDevice getDevice() {
        return mDevice;
    }

    public MeshManagerApi getMeshManagerApi() {
        return mMeshManagerApi;
    }

    public BleMeshManager getBleMeshManager() {
        return mBleMeshManager;
    }

    public MutableLiveData<ProvisionedMeshNode> getProvisionedMeshNodeLiveData() {
        return mProvisionedMeshNodeLiveData;
    }

    public ProvisioningStatusLiveData getProvisioningState() {
        return mProvisioningState;
    }

    /**
     * The node on this link, or null while it is not known.
     */
    public ProvisionedMeshNode getProvisionedMeshNode() {
        return mProvisionedMeshNode;
    }

    void setSelectedMeshNode(ProvisionedMeshNode node) {
        mProvisionedMeshNode = node;
    }

    public void clearExtendedMeshNode() {
        mProvisionedMeshNode = null;
        mProvisionedMeshNodeLiveData.postValue(null);
    }

    /**
     * Refreshes the node on this link; false when the node is another one.
     */
    public boolean updateNode(ProvisionedMeshNode node) {
        if (mProvisionedMeshNode == null || mProvisionedMeshNode.getUnicastAddress() != node.getUnicastAddress()) {
            return false;
        }
        mProvisionedMeshNode = node;
        mProvisionedMeshNodeLiveData.postValue(node);
        return true;
    }

    /**
     * A link taken for a device advertising its network id.
     */
    public boolean isNetworkID() {
        return mNetworkId;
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
        mMeshUuid = meshUuid;
        mProvisionedMeshNode = identifyNode(device);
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
        addNode(MeshParserUtils.uuidFromIMEI(deviceId), address);
    }

    /**
     * Takes a changed device list; returns the IMEI of the device that the finder looks for, or
     * null.
     */
    public String deviceUpdate() {
        loadNodes();
        return finderIMEI();
    }

    private static String finderIMEI() {
        MeshDevice finder = finderDevice();
        return finder != null ? finder.getIMEI() : null;
    }

    /**
     * The node of a device: by its IMEI when it advertises one, else by its node identity.
     */
    private ProvisionedMeshNode identifyNode(ExtendedBluetoothDevice device) {
        if (device.getDeviceIMEI() != null) {
            return findNode(MeshParserUtils.uuidFromIMEI(device.getDeviceIMEI()));
        }
        for (ProvisionedMeshNode node : mMeshManagerApi.getMeshNetwork().getNodes()) {
            if (matchNodeIdentity(device.getScanResult(), node.getUnicastAddress())) {
                return node;
            }
        }
        return null;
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

    /**
     * A device waiting for provisioning is reported to the backend, which authorizes or denies it.
     * A node whose application key binding is not known is verified (and configured if need be)
     * before the finder command.
     */
    @Override
    public void onDeviceReady(BluetoothDevice device) {
        GatewayLogger.log(GatewayLogger.INFO, "MNS ready " + mDevice.getLogID());
        if (BleMeshManager.MESH_PROVISIONING_UUID.equals(mMeshUuid)) {
            GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress()).sendProvisioningRequestToPi(mDevice.getDeviceIMEI());
            return;
        }
        mMeshModelServer.setSetupProvisionedNode(mProvisionedMeshNode != null
                && mProvisionedMeshNode.getAddedAppKeys().isEmpty());
        mMeshModelServer.onDeviceReady();
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        mConnected = false;
        mMeshModelServer.onDeviceDisconnected();
        mMeshNodeControl.connectionRemoved();
        mMeshNodeControl.deleteNodeServer(this);
        mDevice = null;
        Intent intent = new Intent("ACTION_IS_DISCONNECTED");
        intent.putExtra("EXTRA_DEVICE", device);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onDataReceived(BluetoothDevice device, int mtu, byte[] pdu) {
        if (pdu == null || pdu.length < 2) {
            return;
        }
        if (pdu[0] != MESH_DATA_PDU) {
            mMeshManagerApi.handleNotifications(pdu);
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
    public void onMeshPduCreated(byte[] pdu) {
        sendPdu(pdu);
    }

    @Override
    public void onMeshMessageProcessed(int dst, MeshMessage meshMessage) {
        mMeshModelServer.onMeshMessageProcessed(dst, meshMessage);
    }

    @Override
    public void onMeshMessageReceived(int src, MeshMessage meshMessage) {
        mMeshModelServer.onMeshMessageReceived(src, meshMessage);
    }

    @Override
    public void onMovementDetected(int percentage) {
        Intent intent = new Intent(GatewayControlService.BTNOTIFICATION);
        intent.putExtra(GatewayControlService.BTNOTIFICATIONDEVICEIDEXTRA, finderIMEI());
        intent.putExtra(GatewayControlService.BTNOTIFICATIONMOVEMENTEXTRA, percentage);
        mContext.sendBroadcast(intent);
    }

    /**
     * The finder's node acknowledged the finder command.
     */
    public void sendFinderConnected(boolean connected) {
        Intent intent = new Intent(GatewayControlService.BTNOTIFICATION);
        intent.putExtra(GatewayControlService.BTNOTIFICATIONDEVICEIDEXTRA, finderIMEI());
        intent.putExtra(GatewayControlService.BTNOTIFICATIONCONNECTEDEXTRA, connected);
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean matchFinderNodeId(ScanResult scanResult) {
        MeshDevice finder = finderDevice();
        return finder != null && matchNodeIdentity(scanResult, finder.getAddress());
    }

    /**
     * A node identity advertisement (type 0x01, hash, random) of the node at the address: the
     * hash is the last 8 bytes of e(IdentityKey, 0xFF x 6 || random || address).
     */
    private static boolean matchNodeIdentity(ScanResult scanResult, int address) {
        if (scanResult.getScanRecord() == null) {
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
        plain[14] = (byte) (address >> 8);
        plain[15] = (byte) address;
        byte[] hash = Arrays.copyOfRange(SecureUtils.encrypt(plain, identityKey), 8, 16);
        return Arrays.equals(hash, Arrays.copyOfRange(data, 1, 9));
    }

    /**
     * The finder device's iBeacon: the gateway's iBeacon prefix and the IMEI's digits 8..13.
     */
    @Override
    public boolean matchFinderIBeacon(ScanResult scanResult) {
        String imei = finderIMEI();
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
