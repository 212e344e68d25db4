package org.eclipse.paho.mqttsn.gateway.client.utils;

/**
 * The steps of a node's configuration that MeshModelServer reports.
 */
public enum ProvisionerStates {
    PROVISIONER_UNASSIGNED,
    COMPOSITION_DATA_GET_SENT,
    COMPOSITION_DATA_STATUS_RECEIVED,
    SENDING_DEFAULT_TTL_GET,
    DEFAULT_TTL_STATUS_RECEIVED,
    SENDING_APP_KEY_ADD,
    APP_KEY_STATUS_RECEIVED,
    SENDING_MODEL_APP_BIND,
    MODEL_APP_STATUS_RECEIVED,
    SENDING_NETWORK_TRANSMIT_SET,
    NETWORK_TRANSMIT_STATUS_RECEIVED
}
