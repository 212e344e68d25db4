package org.eclipse.paho.mqttsn.gateway.client.viewmodels;

import androidx.lifecycle.LiveData;

import org.eclipse.paho.mqttsn.gateway.client.utils.ProvisionerStates;

/**
 * The latest configuration step of a node, from any thread.
 */
public class ProvisioningStatusLiveData extends LiveData<ProvisionerStates> {

    public void onMeshNodeStateUpdated(ProvisionerStates state) {
        postValue(state);
    }
}
