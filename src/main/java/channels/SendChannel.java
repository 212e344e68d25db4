/*
 * Sending side of a channel, with close and both continuation-based and immediate sends.
 */
package channels;

import coroutines.Continuation;

public interface SendChannel {
   boolean close(Throwable cause);

   Object trySend(Object element);

   Object send(Object element, Continuation continuation);

   public abstract static class DefaultImpls {
      /**
       * A non-null marker is refused with UnsupportedOperationException; otherwise bit 1 of mask
       * replaces cause with null, so close then gets no cause.
       */
      public static boolean close$default(SendChannel channel, Throwable cause, int mask, Object marker) {
         if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
         } else {
            if ((mask & 1) != 0) {
               cause = null;
            }

            return channel.close(cause);
         }
      }
   }
}
