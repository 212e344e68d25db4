/*
 * Single-method hook that receives one cookie object per call.
 */
package app.http;

import W4.c_2;

public interface EventInterceptor {
    void handleEvent(c_2 cookie);
}
