package no.nordicsemi.android.meshprovisioner.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.meshprovisioner.NodeKey;

/**
 * Stand-in for the mesh library's provisioned node (the library is not served): its device UUID,
 * unicast address, the network keys (the primary one, from provisioning) and application keys
 * added to it, its elements, and the count of messages sent to it.
 */
public class ProvisionedMeshNode {

    private final String uuid;
    private final int unicastAddress;
    private final List<NodeKey> addedNetKeys = new ArrayList<NodeKey>(Collections.singletonList(new NodeKey(0, false)));
    private List<NodeKey> addedAppKeys = new ArrayList<NodeKey>();
    private Map<Integer, Element> elements = Collections.emptyMap();
    private int sequenceNumber;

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

    public List<NodeKey> getAddedNetKeys() {
        return addedNetKeys;
    }

    public List<NodeKey> getAddedAppKeys() {
        return addedAppKeys;
    }

    public void setAddedAppKeys(List<NodeKey> addedAppKeys) {
        this.addedAppKeys = addedAppKeys;
    }

    public Map<Integer, Element> getElements() {
        return elements;
    }

    public void setElements(Map<Integer, Element> elements) {
        this.elements = elements;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void incrementSequenceNumber() {
        sequenceNumber++;
    }
}
