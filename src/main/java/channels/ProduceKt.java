/*
 * Starts a producer. It creates a channel, wraps it in a ProducerCoroutine bound to the context
 * D_2.e builds from the scope and the given context, starts the block on that wrapper and returns
 * the wrapper as the receive side. produce fixes SUSPEND overflow, J_2.DEFAULT start and no
 * completion callback.
 */
package channels;

import callback.BinaryCallback;
import callback.UnaryCallback;
import coroutines.CoroutineContext;
import coroutines.EmptyContext;

import kotlinx.coroutines.D_2;
import kotlinx.coroutines.H_2;
import kotlinx.coroutines.J_2;

public abstract class ProduceKt {
   public static final ReceiveChannel produce(H_2 scope, CoroutineContext context, int capacity, BinaryCallback block) {
      return startProduce(scope, context, capacity, BufferOverflow.SUSPEND, J_2.DEFAULT, null, block);
   }

   /**
    * Bit 1 of mask resets context to EmptyContext and bit 2 resets capacity to 0 before calling
    * produce; marker is never read.
    */
   public static ReceiveChannel produceWithDefaults(H_2 scope, CoroutineContext context, int capacity, BinaryCallback block, int mask, Object marker) {
      if ((mask & 1) != 0) {
         context = EmptyContext.INSTANCE;
      }

      if ((mask & 2) != 0) {
         capacity = 0;
      }

      return produce(scope, context, capacity, block);
   }

   public static final ReceiveChannel startProduce(H_2 scope, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, J_2 start, UnaryCallback onCompletion, BinaryCallback block) {
      // Mask 4 makes createChannel$default use a null undelivered-element callback and keep the
      // given capacity and policy.
      Channel2 channel = ChannelKt.createChannel$default(capacity, onBufferOverflow, null, 4, null);
      ProducerCoroutine newContext = new ProducerCoroutine(D_2.e(scope, context), channel);
      // The completion callback is registered through l0 before L0 starts the block, and only when
      // one is given.
      if (onCompletion != null) {
         newContext.l0(onCompletion);
      }

      newContext.L0(start, newContext, block);
      return newContext;
   }
}
