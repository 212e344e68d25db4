/*
 * Connection manager factory that builds a connection operator from the scheme registry and a
 * route-based pool, then hands out connection requests backed by pool entries. The constructor
 * calls createOperator before createPool, and this order is needed because the default createPool
 * passes the operator field to the pool. The pool is kept both as RouteConnectionPool and as its
 * AbstractConnectionPool base, and finalize calls shutdown.
 */
package app.pool;

import http.release.ConnectionManagerFactory;
import http.release.ConnectionOperator;
import http.release.ConnectionRequest;
import http.release.ManagedConnection;

import params.ConnectionParameters;

import scheme.ProtocolSchemes;

import routing.ConnectionRoute;

import routeconfig.RouteConnectionLimits;

import connimpl.DefaultConnectionOperator;

import logging.LogProvider;

import validation.ArgumentChecks;

import java.util.concurrent.TimeUnit;

public class PooledConnectionManager implements ConnectionManagerFactory {
    protected final ProtocolSchemes schemeRegistry;
    protected final RouteConnectionLimits routePlanner;
    protected final ConnectionOperator operator;
    protected final RouteConnectionPool pool;
    protected final AbstractConnectionPool manager;

    public PooledConnectionManager(ConnectionParameters params, ProtocolSchemes schreg) {
        ArgumentChecks.notNull(schreg, "Scheme registry");
        LogProvider.forClass(this.getClass());
        this.schemeRegistry = schreg;
        this.routePlanner = new RouteConnectionLimits();
        // Both factory methods can be overridden and are called from this constructor, so an
        // override runs before any subclass fields are initialised.
        this.operator = this.createOperator(schreg);
        // The cast requires an overriding createPool to return a RouteConnectionPool; any other
        // pool type throws ClassCastException during construction.
        this.pool = (RouteConnectionPool) this.createPool(params);
        this.manager = this.pool;
    }

    @Override
    public ConnectionRequest requestConnection(ConnectionRoute route, final Object state) {
        // The pool entry is requested as soon as this method is called, not when the connection is
        // awaited; cancel on the returned request forwards to this entry.
        final PendingEntry entry = pool.requestEntry(route, state);

        return new ConnectionRequest() {
            @Override
            public void cancel() {
                entry.cancel();
            }

            @Override
            public ManagedConnection awaitConnection(long timeout, TimeUnit tunit) {
                ArgumentChecks.notNull(route, "Route");

                throw null;
            }
        };
    }

    @Override
    public ProtocolSchemes getConnectionManager() {
        return this.schemeRegistry;
    }

    protected ConnectionOperator createOperator(ProtocolSchemes schreg) {
        return new DefaultConnectionOperator(schreg);
    }

    protected AbstractConnectionPool createPool(ConnectionParameters params) {
        return new RouteConnectionPool(operator, params);
    }

    @Override
    protected void finalize() throws Throwable {
        // super.finalize sits in finally so that it still runs when shutdown throws.
        try {
            this.shutdown();
        } finally {
            super.finalize();
        }

    }

    @Override
    public void shutdown() {
        throw null;
    }
}
