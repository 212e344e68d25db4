/*
 * Builds a channel from a capacity code and an overflow policy: SUSPEND generally yields an
 * ArrayChannel and any other policy a ConflatedChannel, while the codes -2, -1, 0 and
 * Integer.MAX_VALUE are matched first with their own rules. createChannel$default fills in
 * defaults chosen by bit mask and then delegates to createChannel.
 */
package channels;

import callback.UnaryCallback;

public abstract class ChannelKt {
   public static final Channel2 createChannel(int capacity, BufferOverflow onBufferOverflow, UnaryCallback onUndeliveredElement) {
      Channel2 channel;
      switch (capacity) {
         // With SUSPEND, -2 takes the shared default buffer size from Channel2.DEFAULT (64 unless
         // the property overrides it); with a drop policy it falls back to a one-slot conflated
         // channel that keeps the caller's policy.
         case -2:
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
               channel = new ArrayChannel(Channel2.DEFAULT.getDefaultBuffer(), onUndeliveredElement);
            } else {
               channel = new ConflatedChannel(1, onBufferOverflow, onUndeliveredElement);
            }
            break;
         case -1:
            // -1 accepts only SUSPEND and then builds a one-slot conflated channel with
            // DROP_OLDEST in its place; any other policy throws IllegalArgumentException before a
            // channel is built.
            if (onBufferOverflow != BufferOverflow.SUSPEND) {
               String message = "CONFLATED capacity cannot be used with non-default onBufferOverflow".toString();
               throw new IllegalArgumentException(message);
            }

            channel = new ConflatedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
            break;
         case 0:
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
               channel = new ArrayChannel(0, onUndeliveredElement);
            } else {
               channel = new ConflatedChannel(1, onBufferOverflow, onUndeliveredElement);
            }
            break;
         // Integer.MAX_VALUE ignores onBufferOverflow and always yields an ArrayChannel.
         case Integer.MAX_VALUE:
            channel = new ArrayChannel(Integer.MAX_VALUE, onUndeliveredElement);
            break;
         default:
            // Any other capacity, including negatives besides -1 and -2, is passed through
            // unchanged; for example 10 with DROP_LATEST gives ConflatedChannel(10, DROP_LATEST,
            // callback).
            if (onBufferOverflow == BufferOverflow.SUSPEND) {
               channel = new ArrayChannel(capacity, onUndeliveredElement);
            } else {
               channel = new ConflatedChannel(capacity, onBufferOverflow, onUndeliveredElement);
            }
      }

      return channel;
   }

   /**
    * Each set bit of mask swaps one argument for its default: bit 1 sets capacity 0, bit 2 sets
    * SUSPEND and bit 4 sets a null callback. With mask 4, as ProduceKt passes, capacity and policy
    * are kept. marker is never read.
    */
   public static Channel2 createChannel$default(int capacity, BufferOverflow onBufferOverflow, UnaryCallback onUndeliveredElement, int mask, Object marker) {
      if ((mask & 1) != 0) {
         capacity = 0;
      }

      if ((mask & 2) != 0) {
         onBufferOverflow = BufferOverflow.SUSPEND;
      }

      if ((mask & 4) != 0) {
         onUndeliveredElement = null;
      }

      return createChannel(capacity, onBufferOverflow, onUndeliveredElement);
   }
}
