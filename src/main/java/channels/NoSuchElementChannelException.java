/*
 * NoSuchElementException subtype for channel code, built from a message alone.
 */
package channels;

import java.util.NoSuchElementException;

public final class NoSuchElementChannelException extends NoSuchElementException {
   public NoSuchElementChannelException(String message) {
      super(message);
   }
}
