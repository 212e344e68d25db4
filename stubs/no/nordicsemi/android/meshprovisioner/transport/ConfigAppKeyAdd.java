package no.nordicsemi.android.meshprovisioner.transport;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;
import no.nordicsemi.android.meshprovisioner.NetworkKey;

/**
 * Stand-in for the mesh library's Config AppKey Add (the library is not served): the network and
 * application key indexes and the application key.
 */
public class ConfigAppKeyAdd extends MeshMessage {

    public ConfigAppKeyAdd(NetworkKey networkKey, ApplicationKey applicationKey) {
        super(0x00, new byte[19]);
        putKeyIndexes(parameters, 0, networkKey.getKeyIndex(), applicationKey.getKeyIndex());
        System.arraycopy(applicationKey.getKey(), 0, parameters, 3, 16);
    }
}
