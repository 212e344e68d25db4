/*
 * Decides from a host, response and context whether authentication is needed, and supplies the
 * credentials.
 */
package app.http;

import F4.p_2;
import F4.r_2;

import K4.q_2;

import i5.f_2;

public interface AuthenticationHandler {
    q_2 getCredentials(p_2 httpHost, r_2 httpResponse, f_2 httpContext);

    boolean isAuthRequired(p_2 httpHost, r_2 httpResponse, f_2 httpContext);
}
