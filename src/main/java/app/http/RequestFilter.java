/*
 * Yes-or-no check over a request, its response and the context.
 */
package app.http;

import F4.m_2;
import F4.r_2;

import i5.f_2;

public interface RequestFilter {
    boolean accepts(m_2 httpRequest, r_2 httpResponse, f_2 httpContext);
}
