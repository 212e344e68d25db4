package no.nordicsemi.android.meshprovisioner;

import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;

/**
 * Stand-in for the mesh library's callbacks (the library is not served): a PDU to write to the
 * node, a message sent and a message received.
 */
public interface MeshManagerCallbacks {

    void onMeshPduCreated(byte[] pdu);

    void onMeshMessageProcessed(int dst, MeshMessage meshMessage);

    void onMeshMessageReceived(int src, MeshMessage meshMessage);
}
