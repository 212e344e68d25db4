/*
 * Joins the send and receive sides into one channel type and exposes a shared default buffer size
 * through the DEFAULT companion. That size is looked up once, when the Companion class loads, from
 * the kotlinx.coroutines.channels.defaultBuffer property via SdkState.systemProp, with 64, 1 and
 * Integer.MAX_VALUE - 1 as its other arguments.
 */
package channels;

import sdk.SdkState;

public interface Channel2 extends SendChannel, ReceiveChannel {
   Channel2.Companion DEFAULT = Channel2.Companion.instance;

   public static final class Companion {
      static final Channel2.Companion instance = new Channel2.Companion();
      private static final int defaultBuffer = SdkState.systemProp("kotlinx.coroutines.channels.defaultBuffer", 64, 1, Integer.MAX_VALUE - 1);

      private Companion() {
      }

      public final int getDefaultBuffer() {
         return defaultBuffer;
      }
   }
}
