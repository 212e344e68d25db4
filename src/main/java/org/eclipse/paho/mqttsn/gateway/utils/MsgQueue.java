package org.eclipse.paho.mqttsn.gateway.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Thread-safe queue of the dispatchers. get() waits until an item is there.
 */
public class MsgQueue {

    private final LinkedBlockingDeque<Object> queue = new LinkedBlockingDeque<Object>();

    public void addFirst(Object o) {
        queue.addFirst(o);
    }

    public void addLast(Object o) {
        queue.addLast(o);
    }

    public Object get() throws InterruptedException {
        return queue.takeFirst();
    }
}
