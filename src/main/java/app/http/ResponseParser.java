/*
 * Converts a response into an untyped result object.
 */
package app.http;

import F4.r_2;

public interface ResponseParser {
    Object parseResponse(r_2 httpResponse);
}
