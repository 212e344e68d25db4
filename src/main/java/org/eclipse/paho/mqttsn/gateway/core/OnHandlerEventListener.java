/*
 * Declares the callbacks a dispatcher passes to its registered listener: command events such as
 * client shutdowns, and connection-state updates.
 */
package org.eclipse.paho.mqttsn.gateway.core;

/**
 * Listener for GWDispatcher and BLEDispatcher events
 *
 */
public interface OnHandlerEventListener {

    enum ActivityEvent{
        SHUTDOWNGWCLIENT,
        SHUTDOWNSNCLIENT,
    }

    enum ConnectState{
        INIT,
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        STOPPED
    }

    /**
     * Both dispatchers send SHUTDOWNSNCLIENT here after broadcasting a type-7 control message, and
     * relay events raised by their handlers.
     */
    void onCommandEvent(ActivityEvent activityEvent);

    void onStatusEvent(ConnectState connectState);


}
