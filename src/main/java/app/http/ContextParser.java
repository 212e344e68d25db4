/*
 * Turns an HTTP context object into an untyped parsed result.
 */
package app.http;

import i5.f_2;

public interface ContextParser {
    Object parseContext(f_2 httpContext);
}
