package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config SIG Model App Get (the library is not served): element
 * address and model identifier.
 */
public class ConfigSigModelAppGet extends MeshMessage {

    public ConfigSigModelAppGet(int elementAddress, short modelId) {
        super(0x804B, new byte[4]);
        putUint16(parameters, 0, elementAddress);
        putUint16(parameters, 2, modelId);
    }
}
