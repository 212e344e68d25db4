package no.nordicsemi.android.meshprovisioner.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mesh library's provisioned node (the library is not served): its device UUID,
 * unicast address and the application key indexes added to it.
 */
public class ProvisionedMeshNode {

    private final String uuid;
    private final int unicastAddress;
    private final List<Integer> addedAppKeys = new ArrayList<Integer>();

    public ProvisionedMeshNode(String uuid, int unicastAddress) {
        this.uuid = uuid;
        this.unicastAddress = unicastAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }

    public List<Integer> getAddedAppKeys() {
        return addedAppKeys;
    }
}
