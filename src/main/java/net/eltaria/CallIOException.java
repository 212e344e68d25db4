/*
 * Interrupted-I/O exception whose second constructor records a cause only when one is given.
 */
package net.eltaria;

import java.io.InterruptedIOException;

public class CallIOException extends InterruptedIOException {

  public CallIOException(final String message) {
    super(message);
  }

  public CallIOException(final String message, final Throwable cause) {
    super(message);
    if (null != cause) {
      initCause(cause);
    }
  }
}
