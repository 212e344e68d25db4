package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's vendor model message (the library is not served): a
 * three-octet opcode and its parameters.
 */
public class VendorModelMessageStatus extends MeshMessage {

    VendorModelMessageStatus(int opCode, byte[] parameters) {
        super(opCode, parameters);
    }
}
