/*
 * Lets BleRange test scan results against a target node or iBeacon and receive proximity
 * percentages.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public interface BleMovementCallback {
    void onMovementDetected(int percentage);
    boolean matchFinderNodeId(ScanResult scanResult);
    boolean matchFinderIBeacon(ScanResult scanResult);
}
