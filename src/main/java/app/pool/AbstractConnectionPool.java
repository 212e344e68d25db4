/*
 * Base for connection pools that gives subclasses a ReentrantLock, an initially empty raw set of
 * routes and a fresh PoolLimits, all created in the constructor.
 */
package app.pool;

import logging.LogProvider;

import connimpl.PoolLimits;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractConnectionPool {
    protected final Lock lock;
    protected Set routes;
    protected PoolLimits limits;

    protected AbstractConnectionPool(){
        LogProvider.forClass(this.getClass());

        this.routes = new HashSet();
        this.limits = new PoolLimits();
        this.lock = new ReentrantLock();
    }
}
