package org.eclipse.paho.mqttsn.gateway.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MsgQueue;

/**
 * Dispatcher for incoming BLE messages.
 *
 * The received messages are temporarily queued in here. A dedicated thread pulls the
 * queued messages and dispatches them to the corresponding handler objects (Msg Handlers)
 * responsible for theirs handling corresponding to the message client connection (stored in the inside handler map).
 */
public class BLEDispatcher implements Runnable, OnHandlerEventListener {

    // BLEdispatcher manages multiple client objects instances
    private Hashtable<BluetoothDevice, MsgHandler> handlerTable;

    // Message queue
    private MsgQueue dataQueue;

    // the thread to run dispatching
    private Thread readingThread;

    // Tells when the selector thread runs (true) or stops (false).
    private volatile boolean running;

    private static BLEDispatcher instance;

    private Context appContext;

    private OnHandlerEventListener listener;

    /**
     * Deliver message to all currently connected clients (sleeping, awake, active).
     *
     * @param ctrlMsg The message to deliver
     */
    private void deliverMessageToAll(ControlMessage ctrlMsg) {
        if (ctrlMsg.getMsgType() == 7) {
            GatewayLogger.log(2, "BLEDispatcher: Mqtts Gateway shutting down");

        }

        int count = handlerTable.size();     // number of connected clients
        for (Enumeration<MsgHandler> e = handlerTable.elements(); e.hasMoreElements(); ) {
            // When this is the last handler in the enumeration, a type 7 message is changed to
            // type 8 in place. The same instance goes to every handler. With 3 handlers, the first
            // two receive 7 and the third receives 8.
            if (count == 1 && ctrlMsg.getMsgType() == 7) {
                // the last handler receives the message with type 8
                ctrlMsg.setMsgType(8);
            }
            MsgHandler handler = e.nextElement();
            handler.handleControlMessage(ctrlMsg);
            count--;
        }

        // After the loop the type is still 7 only if the table was empty. Only then is the
        // dispatcher stopped and the listener notified.
        if (ctrlMsg.getMsgType() == 7) {
            GatewayLogger.log(2, "BLEDispatcher: Mqtts Gateway stopping");
            stopDispatch();
            if (listener != null) {
                listener.onCommandEvent(OnHandlerEventListener.ActivityEvent.SHUTDOWNSNCLIENT);

            }
        }
    }

    /**
     * Read a message from the queue and sent it to the corresponding handler.
     * If no handler is present for a device, a new one is created.
     */
    private boolean dispatch() {
        Message msg = null;
        try {
            // An interrupt is the only path that returns false, and that ends the run loop.
            msg = (Message) dataQueue.get();
        } catch (InterruptedException e) { //Happens when exception interrupts the thread
            GatewayLogger.log(4, "BLEDispatcher - interrupted.");
            return false;
        }

        // Type 3 goes to the control path, 2 to Mqtt and 1 to Mqtts. Unknown types are logged and
        // the loop goes on.
        switch (msg.getType()) {
            case 3:
                dispatchControl(msg);
                break;
            case 2:
                dispatchMqtt(msg);
                break;
            case 1:
                dispatchMqtts(msg);
                break;
            default:
                GatewayLogger
                        .log(
                                4,
                                "GWDispatcher - Message of unknown type \""
                                        + msg.getType() + "\" received.");

                break;
        }
        return true;
    }

    /**
     * Dispatch Control messages.
     *
     * Control messages are dispatched to the handler corresponding to the sender,
     * or to all handlers if no sender address is present (e.g. for advertisements, shut-down).
     */
    private void dispatchControl(Message item) {
        BluetoothDevice adr;
        MsgHandler handler;
        ControlMessage ctrMsg;

        adr = item.getDevice();
        ctrMsg = item.getControlMessage();

        if (ctrMsg == null) {
            GatewayLogger.log(4,
                    "GWDispatcher - The received Control message is null. The message cannot be processed.");
            return;
        }

        // A null device means delivery to every handler. Otherwise a device seen for the first
        // time gets a new handler.
        if (adr == null) {        // deliver msg to all
            deliverMessageToAll(ctrMsg);
        } else {				// check if handler for this address already exists

            handler = getHandler(adr);

            if (handler == null) {    // handler doesn't exist, then create a new one
                handler = new BLEClientMsgHandler(adr);
                // The handler is stored before it is initialized and registered. Registering this
                // dispatcher routes the handler's events through onCommandEvent and onStatusEvent
                // to the listener.
                putHandler(adr, handler);
                // initializes Msg Handler and passes reference to dispatcher
                handler.initialize(appContext);
                ((BLEClientMsgHandler) handler).registerListener(this);
            }
            handler.handleControlMessage(ctrMsg);
        }
    }

    /**
     * Dispatch Mqtt command
     */
    private void dispatchMqtt(Message item) {
        BluetoothDevice adr;
        MsgHandler handler;
        MqttMessage mqtMsg;

        adr = item.getDevice();
        mqtMsg = item.getMqttMessage();

        if (mqtMsg == null) {
            GatewayLogger.log(4,
                    "GWDispatcher - The received Mqtt message is null. The message cannot be processed.");
            return;
        }

        handler = getHandler(adr);
        if (handler == null) {
            handler = new BLEClientMsgHandler(adr);
            putHandler(adr, handler);
            // initializes Msg Handler and passes reference to dispatcher
            handler.initialize(appContext);
            ((BLEClientMsgHandler) handler).registerListener(this);
        }
        handler.handleMqttMessage(mqtMsg);
    }

    /**
     * Dispatch Mqtts messages
     */
    private void dispatchMqtts(Message item) {
        BluetoothDevice adr;
        MsgHandler handler;
        MqttsMessage mqttsMsg;

        adr = item.getDevice();
        mqttsMsg = item.getMqttsMessage();

        if (mqttsMsg == null) {
            GatewayLogger.log(4,
                    "GWDispatcher - The received Mqtts message is null. The message cannot be processed.");
            return;
        }

        handler = getHandler(adr);

        if (handler == null) {
            handler = new BLEClientMsgHandler(adr);
            putHandler(adr, handler);
            handler.initialize(appContext);
            ((BLEClientMsgHandler) handler).registerListener(this);

        }
        // The client interface is set again on every Mqtts message that carries one, so the
        // handler keeps the latest.
        if (handler instanceof BLEClientMsgHandler && item.getClientInterface() != null) {
            // Sets clientInterface in clientHandler instance
            ((BLEClientMsgHandler) handler).setClientInterface(item.getClientInterface());
        }

        handler.handleMqttsMessage(mqttsMsg);

    }

    /**
     * Get handler from Handler table.
     *
     * @param adr Bluetooth device
     * @return handler (BLEClientMsgHandler) corresponding to that device
     */
    private MsgHandler getHandler(BluetoothDevice adr) {
        // Keys are compared with equals in a linear scan, and the first match wins.
        for (Iterator<BluetoothDevice> it = handlerTable.keySet().iterator(); it.hasNext(); ) {
            BluetoothDevice d = it.next();
            if (d.equals(adr)) {
                return handlerTable.get(d);
            }
        }
        return null;
    }

    /**
     * Notifies listener with command event
     */
    @Override
    public void onCommandEvent(ActivityEvent activityEvent) {
        listener.onCommandEvent(activityEvent);
    }

    @Override
    public void onStatusEvent(ConnectState connectState) {
        listener.onStatusEvent(connectState);
    }

    // Dispatcher instance is created when needed
    public synchronized static BLEDispatcher getInstance() {
        // One shared instance, created on first use. The method is synchronized so concurrent
        // first calls get the same object.
        if (instance == null) {
            instance = new BLEDispatcher();
        }
        return instance;
    }

    public void initialize(Context appContext) {

        this.appContext=appContext;
        // Reinitializing replaces the queue and the table, so pending messages and all existing
        // handlers are discarded.
        dataQueue = new MsgQueue();
        handlerTable = new Hashtable<BluetoothDevice, MsgHandler>();

        // An old thread blocked on the previous queue is interrupted so it leaves its loop. The
        // new thread reads only the new queue.
        if (readingThread != null && readingThread.isAlive()) {
            readingThread.interrupt();
        }

        readingThread = new Thread(this, "GWDispatcher BLE");
        running = true;
        readingThread.start();
    }

    public void putHandler(BluetoothDevice adr, MsgHandler h) {
        // An existing handler for the same device is replaced.
        handlerTable.put(adr, h);
    }

    /**
     * Add message to the message queue.
     *
     *  Control messages -> Add msg at beginning of the queue
     *  Client messages -> Add msg at end of the queue
     */
    public void putMessage(Message item) {
        if (dataQueue != null) {
            // Type 3 goes to the head of the queue so it overtakes client messages already
            // waiting. Others keep arrival order. Messages put before initialize are dropped
            // because no queue exists yet.
            if (item.getType() == 3) {
                dataQueue.addFirst(item);
            } else {
                dataQueue.addLast(item);
            }
        }
    }

    public void registerListener(OnHandlerEventListener listener) {
        this.listener = listener;
    }

    public void removeHandler(BluetoothDevice adr) {
        // At most one entry is removed, and the removed handler is not told.
        for (Iterator<BluetoothDevice> it = handlerTable.keySet().iterator(); it.hasNext(); ) {
            BluetoothDevice d = it.next();
            if (d.equals(adr)) {
                it.remove();
                break;
            }
        }
    }

    // this is the BLE dispatcher thread that dispatches BLE incoming messages
    public void run() {

        // The flag is read only between messages. After stopDispatch, a thread blocked in the
        // queue keeps waiting until one more message arrives or it is interrupted.
        while (running) {

            boolean dispatchResponse = dispatch();  //dispatch BLE msg sent from clients
            if (!dispatchResponse) {
                break;
            }
        }
        GatewayLogger.log(2, "BLEdispatcher: BLE dispatcher stopped");
    }

    /**
     * Stop the dispatch thread.
     */
    public void stopDispatch() {
        running = false;
    }
}
