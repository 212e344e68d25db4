package no.nordicsemi.android.meshprovisioner.transport;

/**
 * Stand-in for the mesh library's model (the library is not served): its identifier.
 */
public class MeshModel {

    private final int modelId;

    MeshModel(int modelId) {
        this.modelId = modelId;
    }

    public int getModelId() {
        return modelId;
    }
}
