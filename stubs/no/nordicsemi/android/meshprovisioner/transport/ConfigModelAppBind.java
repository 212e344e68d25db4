package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's Config Model App Bind (the library is not served): element
 * address, application key index and model identifier (2 octets for a SIG model, 4 for a vendor
 * model: company identifier, then model).
 */
public class ConfigModelAppBind extends MeshMessage {

    public ConfigModelAppBind(int elementAddress, int modelId, int appKeyIndex) {
        super(0x803D, new byte[modelId > 0xFFFF ? 8 : 6]);
        putUint16(parameters, 0, elementAddress);
        putUint16(parameters, 2, appKeyIndex);
        if (modelId > 0xFFFF) {
            putUint16(parameters, 4, modelId >>> 16);
            putUint16(parameters, 6, modelId);
        } else {
            putUint16(parameters, 4, modelId);
        }
    }
}
