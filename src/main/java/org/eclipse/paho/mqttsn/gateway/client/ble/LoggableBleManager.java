/*
 * Sends the BLE manager's log output to the gateway logger, lowering INFO messages to DEBUG and
 * passing every other priority through unchanged.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.content.Context;
import android.util.Log;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public abstract class LoggableBleManager<T extends BleManagerCallbacks> extends BleManager<T> {

    /**
     * The constructor is package-private, so only classes in this package can subclass this
     * directly.
     */
    LoggableBleManager(final Context context) {
        super(context);
    }

    @Override
    public void log(final int priority, final String message) {
        GatewayLogger.log(GatewayLogger.fromPriority(priority == Log.INFO ? Log.DEBUG : priority), message);
    }
}
