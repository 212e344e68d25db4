/*
 * Protocol-level failure carrying only a message, passed to the y_2 superclass.
 */
package app.http;

import F4.y_2;

public class RequestProtocolException extends y_2 {
    public RequestProtocolException(String message) {
        super(message);
    }
}
