package no.nordicsemi.android.meshprovisioner;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;

/**
 * Stand-in for the mesh library's network (the library is not served): the provisioned nodes,
 * kept in memory.
 */
public class MeshNetwork {

    private final List<ProvisionedMeshNode> nodes = new ArrayList<ProvisionedMeshNode>();

    public List<ProvisionedMeshNode> getNodes() {
        return nodes;
    }
}
