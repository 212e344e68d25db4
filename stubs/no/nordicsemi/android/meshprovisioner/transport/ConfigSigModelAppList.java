package no.nordicsemi.android.meshprovisioner.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mesh library's Config SIG Model App List (the library is not served): status,
 * element address, model identifier and the bound application key indexes, two to three octets.
 */
public class ConfigSigModelAppList extends ConfigStatusMessage {

    public static final int OP_CODE = 0x804C;

    ConfigSigModelAppList(byte[] parameters) {
        super(OP_CODE, parameters);
    }

    public int getModelIdentifier() {
        return uint16(parameters, 3);
    }

    public List<Integer> getKeyIndexes() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int offset = 5; offset + 2 <= parameters.length; offset += 3) {
            indexes.add(keyIndex(parameters, offset, false));
            if (offset + 3 <= parameters.length) {
                indexes.add(keyIndex(parameters, offset, true));
            }
        }
        return indexes;
    }
}
