/*
 * Decides whether a response is a redirect and yields the target URI.
 */
package app.http;

import F4.r_2;

import i5.f_2;

import java.net.URI;

public interface RedirectStrategy {
    URI getRedirectUri(r_2 httpResponse, f_2 httpContext);

    boolean isRedirect(r_2 httpResponse, f_2 httpContext);
}
