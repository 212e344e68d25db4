package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MsgQueue;

/**
 * Queues incoming messages and hands them, on one thread, to one handler per client Address. Only
 * a ClientAddress can get a new handler.
 */
public class GWDispatcher implements Runnable, OnHandlerEventListener {

    // GWdispatcher a manages multiple client objects instances
    private Hashtable<Address, MsgHandler> handlerTable;

    // Message queue
    private MsgQueue dataQueue;

    // the thread to run dispatching
    private Thread readingThread;

    // Tells when the selector thread runs (true) or stops (false).
    private volatile boolean running;

    private static GWDispatcher instance;

    private Context appContext;

    private OnHandlerEventListener listener;

    /**
     * Deliver message to all currently connected clients (sleeping, awake, active).
     *
     * @param ctrlMsg The message to deliver
     */
    private void deliverMessageToAll(ControlMessage ctrlMsg) {
        if (ctrlMsg.getMsgType() == 7) {
            GatewayLogger.log(2, "GWD Mqtts Gateway shutting down");

        }

        int count = handlerTable.size();     // number of connected clients
        for (Enumeration<MsgHandler> e = handlerTable.elements(); e.hasMoreElements(); ) {
            // The same instance goes to every handler and is changed in place. With 2 handlers,
            // the first receives type 7 and the second type 8.
            if (count == 1 && ctrlMsg.getMsgType() == 7) {
                // the last handler receives the message with type 8
                ctrlMsg.setMsgType(8);
            }
            MsgHandler handler = e.nextElement();
            handler.handleControlMessage(ctrlMsg);
            count--;
        }

        // The type is still 7 here only if the table was empty, so only then does the dispatcher
        // stop and the listener hear of it.
        if (ctrlMsg.getMsgType() == 7) {
            GatewayLogger.log(2, "GWD Mqtts Gateway stopping");
            stopDispatch();
            if (listener != null) {
                listener.onCommandEvent(ActivityEvent.SHUTDOWNSNCLIENT);

            }
        }
    }

    /**
     * Read a message from the queue and sent it to the corresponding handler.
     * If no handler is present for a TCP address, a new one is created.
     */
    private boolean dispatch() {

        Message msg = null;
        try {
            msg = (Message) dataQueue.get();
        } catch (InterruptedException e) { //Happens when exception interrupts the thread
            GatewayLogger.log(4, "GWD interrupted.");
            return false;
        }
        // Only types 3 and 2 are handled here. Anything else, type 1 included, is logged and
        // skipped.
        switch (msg.getType()) {
            case 3:
                dispatchControl(msg);
                break;
            case 2:
                dispatchMqtt(msg);
                break;
            default:
                GatewayLogger
                        .log(4, "GWD Message of unknown type \""
                                + msg.getType() + "\" received.");

                break;
        }
        return true;
    }

    /**
     * Control messages are dispatched to the handler corresponding to the sender,
     * or to all handlers if no sender address is present (e.g. for advertisements, shut-down).
     */
    private void dispatchControl(Message item) {
        Address adr;
        MsgHandler handler;
        ControlMessage ctrMsg;

        adr = item.getAddress();
        ctrMsg = item.getControlMessage();

        if (ctrMsg == null) {
            GatewayLogger.log(4,
                    "GWD The received Control message is null. The message cannot be processed.");
            return;
        }

        if (adr == null) {        // deliver msg to all
            deliverMessageToAll(ctrMsg);
        } else {				// check if handler for this address already exists

            handler = getHandler(adr);

            if (handler == null) {    // handler doesn't exist, then create a new one
                // Only a ClientAddress gets a new handler. A control message from any other
                // unknown address is dropped without a log entry.
                if (adr instanceof ClientAddress) {
                    handler = new ClientMsgHandler((ClientAddress) adr);
                    putHandler(adr, handler);
                    // initializes Msg Handler and passes reference to dispatcher
                    handler.initialize(appContext);
                    ((ClientMsgHandler) handler).registerListener(this);
                } else {
                    return;
                }
            }
            handler.handleControlMessage(ctrMsg);
        }
    }

    /**
     * Dispatch Mqtt command
     */
    private void dispatchMqtt(Message item) {
        Address adr;
        MsgHandler handler;
        MqttMessage mqtMsg;

        adr = item.getAddress();
        mqtMsg = item.getMqttMessage();


        if (mqtMsg == null) {
            GatewayLogger.log(4,
                    "GWD The received Mqtt message is null. The message cannot be processed.");
            return;
        }

        handler = getHandler(adr);
        if (handler == null) {
            // An Mqtt message with a null or non-client address and no existing handler is dropped
            // without a log entry.
            if (adr != null && adr instanceof ClientAddress) {
                handler = new ClientMsgHandler((ClientAddress) adr);
                putHandler(adr, handler);
                // initializes Msg Handler and passes reference to dispatcher
                handler.initialize(appContext);
                ((ClientMsgHandler) handler).registerListener(this);
            } else {
                return;
            }
        }
        handler.handleMqttMessage(mqtMsg);
    }

    private MsgHandler getHandler(Address adr) {
        for (Iterator<Address> it = handlerTable.keySet().iterator(); it.hasNext(); ) {
            Address a = (Address) it.next();
            // A key matches only if equal holds in both directions. The stored key is then passed
            // the incoming address through setIPaddress before its handler is returned, so every
            // lookup updates it.
            if (a.equal(adr) && adr.equal(a)) {
                a.setIPaddress(adr);
                return handlerTable.get(a);    // !!! also important to properly update addresses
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

    // GWdispatcher instance is created when needed
    public synchronized static GWDispatcher getInstance() {
        if (instance == null) {
            instance = new GWDispatcher();
        }
        return instance;
    }

    public void initialize(Context appContext) {

        this.appContext = appContext;
        // Reinitializing discards all pending messages and existing handlers.
        dataQueue = new MsgQueue();
        handlerTable = new Hashtable<Address, MsgHandler>();

        if (readingThread != null && readingThread.isAlive()) {
            readingThread.interrupt();
        }

        readingThread = new Thread(this, "GWDispatcher TCP");
        running = true;
        readingThread.start();
    }

    public void putHandler(Address adr, MsgHandler h) {
        // An existing matching handler is kept and the new one is discarded, so a client never has
        // two entries.
        if (getHandler(adr) == null) {
            handlerTable.put(adr, h);
        }
    }

    /**
     * Add message to the message queue.
     *
     * Control messages -> Add msg at beginning of the queue
     * Client messages -> Add msg at end of the queue
     */
    public void putMessage(Message item) {
        if (dataQueue != null) {
            // Type 3 goes to the head of the queue, ahead of waiting client messages. Messages put
            // before initialize are dropped.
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

    public void removeHandler(Address adr) {
        for (Iterator it = handlerTable.keySet().iterator(); it.hasNext(); ) {
            Address a = (Address) it.next();
            // Removal tests equal in one direction only, a looser match than getHandler uses. At
            // most one entry is removed.
            if (a.equal(adr)) {
                it.remove();
                break;
            }
        }
    }

    // this is the TCP dispatcher thread that dispatches tcp incoming messages
    public void run() {

        // The flag is read only between messages, so a thread blocked in the queue waits for one
        // more message or an interrupt.
        while (running) {

            boolean dispatchResponse = dispatch();  //dispatch tcp msg sent from clients
            if (!dispatchResponse) {
                break;
            }
        }
        GatewayLogger.log(2, "GWD TCP dispatcher stopped");
    }

    /**
     * Stop the dispatch thread.
     */
    public void stopDispatch() {
        running = false;
    }
}
