package no.nordicsemi.android.meshprovisioner;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;

/**
 * Stand-in for the mesh library's network (the library is not served), kept in memory: the
 * provisioned nodes, the network and application keys, the provisioner and the node the finder
 * looks for. A new network holds one application key made of random bytes.
 */
public class MeshNetwork {

    private final List<ProvisionedMeshNode> nodes = new ArrayList<ProvisionedMeshNode>();
    private final List<NetworkKey> netKeys = new ArrayList<NetworkKey>();
    private final List<ApplicationKey> appKeys = new ArrayList<ApplicationKey>();
    private final Provisioner provisioner = new Provisioner();
    ProvisionedMeshNode finderNode;
    boolean finderEnabled;

    MeshNetwork() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        appKeys.add(new ApplicationKey(0, key));
    }

    public List<ProvisionedMeshNode> getNodes() {
        return nodes;
    }

    public ProvisionedMeshNode getNode(int unicastAddress) {
        for (ProvisionedMeshNode node : nodes) {
            if (node.getUnicastAddress() == unicastAddress) {
                return node;
            }
        }
        return null;
    }

    public List<NetworkKey> getNetKeys() {
        return netKeys;
    }

    public List<ApplicationKey> getAppKeys() {
        return appKeys;
    }

    public Provisioner getSelectedProvisioner() {
        return provisioner;
    }
}
