package no.nordicsemi.android.meshprovisioner.transport;

import java.util.Map;

/**
 * Stand-in for the mesh library's element (the library is not served): its address and its
 * models keyed by model identifier.
 */
public class Element {

    private final int elementAddress;
    private final Map<Integer, MeshModel> meshModels;

    Element(int elementAddress, Map<Integer, MeshModel> meshModels) {
        this.elementAddress = elementAddress;
        this.meshModels = meshModels;
    }

    public int getElementAddress() {
        return elementAddress;
    }

    public Map<Integer, MeshModel> getMeshModels() {
        return meshModels;
    }
}
