package no.nordicsemi.android.meshprovisioner;

import android.content.Context;

import java.util.Arrays;

import no.nordicsemi.android.meshprovisioner.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.transport.ProxyConfigFilterStatus;

/**
 * Stand-in for the mesh library's entry point (the library is not served). It keeps one mesh
 * network per process in memory, where the library keeps it in its database, and frames messages
 * plainly: a PDU is its type (0x00 network, 0x02 proxy configuration), the source and destination
 * addresses (big-endian) and the access message (opcode and parameters). A mesh stack's network
 * and transport layers (encryption and obfuscation with the network, application and device keys,
 * segmentation, IV index, replay protection) and PB-GATT provisioning are left out. From the status
 * messages it keeps what the library would: a node's elements and models and its added
 * application keys.
 */
public class MeshManagerApi {

    private static final int NETWORK_PDU = 0x00;
    private static final int PROXY_CONFIGURATION_PDU = 0x02;
    private static final int PROXY_FILTER_STATUS = 0x03;
    private static final MeshNetwork meshNetwork = new MeshNetwork();

    private MeshManagerCallbacks callbacks;

    public MeshManagerApi(Context context) {
    }

    public void setMeshManagerCallbacks(MeshManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public MeshNetwork getMeshNetwork() {
        return meshNetwork;
    }

    public ProvisionedMeshNode getFinderNode() {
        return meshNetwork.finderNode;
    }

    public boolean getFinderEnabled() {
        return meshNetwork.finderEnabled;
    }

    public void setFinder(ProvisionedMeshNode node, boolean enabled) {
        meshNetwork.finderNode = node;
        meshNetwork.finderEnabled = enabled;
    }

    /**
     * Frames the message from the provisioner to dst and hands the PDU to the link.
     */
    public void createMeshPdu(int dst, MeshMessage meshMessage) {
        ProvisionedMeshNode node = meshNetwork.getNode(dst);
        if (node != null) {
            node.incrementSequenceNumber();
        }
        byte[] access = meshMessage.getAccessPayload();
        byte[] pdu = new byte[5 + access.length];
        int src = meshNetwork.getSelectedProvisioner().getProvisionerAddress();
        pdu[0] = NETWORK_PDU;
        pdu[1] = (byte) (src >> 8);
        pdu[2] = (byte) src;
        pdu[3] = (byte) (dst >> 8);
        pdu[4] = (byte) dst;
        System.arraycopy(access, 0, pdu, 5, access.length);
        callbacks.onMeshPduCreated(pdu);
        callbacks.onMeshMessageProcessed(dst, meshMessage);
    }

    /**
     * Takes a PDU the node sent; a status message it knows is reported to the callbacks.
     */
    public void handleNotifications(byte[] pdu) {
        if (pdu == null || pdu.length < 6) {
            return;
        }
        int src = (pdu[1] & 0xFF) << 8 | (pdu[2] & 0xFF);
        byte[] access = Arrays.copyOfRange(pdu, 5, pdu.length);
        MeshMessage message;
        if (pdu[0] == PROXY_CONFIGURATION_PDU) {
            message = access[0] == PROXY_FILTER_STATUS
                    ? new ProxyConfigFilterStatus(src, Arrays.copyOfRange(access, 1, access.length)) : null;
        } else {
            message = pdu[0] == NETWORK_PDU ? MeshMessage.parse(access) : null;
        }
        if (message == null) {
            return;
        }
        ProvisionedMeshNode node = meshNetwork.getNode(src);
        if (node != null) {
            if (message instanceof ConfigCompositionDataStatus) {
                node.setElements(((ConfigCompositionDataStatus) message).getElements(src));
            } else if (message instanceof ConfigAppKeyStatus && ((ConfigAppKeyStatus) message).isSuccessful()) {
                node.getAddedAppKeys().add(new NodeKey(((ConfigAppKeyStatus) message).getAppKeyIndex(), false));
            }
        }
        callbacks.onMeshMessageReceived(src, message);
    }
}
