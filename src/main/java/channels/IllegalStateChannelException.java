/*
 * IllegalStateException subtype for channel code, built from a message alone.
 */
package channels;

public final class IllegalStateChannelException extends IllegalStateException {
   public IllegalStateChannelException(String message) {
      super(message);
   }
}
