/*
 * Builds a handler object for each given HTTP request.
 */
package app.http;

import F4.m_2;

import G4.b_2;

public interface RequestHandlerFactory {
    b_2 createHandler(m_2 httpRequest);
}
