/*
 * Executes requests, may throw TransportException, and exposes its connection manager and
 * parameters.
 */
package app.http;

import F4.r_2;

import K4.q_2;

import Q4.b_2;

import g5.d_2;

public interface HttpClient {
    r_2 execute(q_2 requestContext) throws TransportException;

    b_2 getConnectionManager();

    d_2 getParams();
}
