package no.nordicsemi.android.meshprovisioner;

import android.content.Context;

/**
 * Stand-in for the mesh library's entry point (the library is not served): it holds the mesh
 * network in memory.
 */
public class MeshManagerApi {

    private final MeshNetwork meshNetwork = new MeshNetwork();

    public MeshManagerApi(Context context) {
    }

    public MeshNetwork getMeshNetwork() {
        return meshNetwork;
    }
}
