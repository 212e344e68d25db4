/*
 * Executes one request against a host and context, returning the response.
 */
package app.http;

import F4.m_2;
import F4.p_2;
import F4.r_2;

import i5.f_2;

public interface RequestExecutor {
    r_2 execute(m_2 httpRequest, p_2 httpHost, f_2 httpContext);
}
