/*
 * Boolean test of a response against its context.
 */
package app.http;

import F4.r_2;

import i5.f_2;

public interface ResponseAcceptor {
    boolean accepts(r_2 httpResponse, f_2 httpContext);
}
