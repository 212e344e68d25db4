/*
 * Forwards send, trySend, receive, poll, close and getOnReceive unchanged to a wrapped channel,
 * adding only cancellation of its own. cancel does nothing once isCancelled reports true;
 * otherwise it supplies a cause when given null and calls C, which cancels the wrapped channel
 * before passing the same exception to z.
 */
package channels;

import coroutines.Continuation;
import coroutines.CoroutineContext;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.A0_2;
import kotlinx.coroutines.a_2;
import kotlinx.coroutines.t0_2;

import select.SelectClause;

public abstract class DelegatingChannel extends a_2 implements Channel2 {
   /**
    * Every forwarding method and both cancellation paths act on this one wrapped channel, fixed at
    * construction.
    */
   private final Channel2 delegate;

   public DelegatingChannel(CoroutineContext parentContext, Channel2 channel, boolean active, boolean initParentJob) {
      super(parentContext, active, initParentJob);
      this.delegate = channel;
   }

   @Override
   public void C(Throwable cause) {
      // A0_2.z0 turns the incoming Throwable into a CancellationException, so the wrapped channel
      // and z receive the same object.
      CancellationException cancel = A0_2.z0(this, cause, null, 1, null);
      this.delegate.cancel(cancel);
      this.z(cancel);
   }

   /**
    * Subclasses reach the wrapped channel here; ProducerCoroutine uses it to close the channel
    * when it finishes.
    */
   protected final Channel2 getChannel() {
      return this.delegate;
   }

   @Override
   public final void cancel(CancellationException cause) {
      if (!this.isCancelled()) {
         // A null cause is replaced by a t0_2 built from A0_2.p(this) and this, so C never
         // receives null from this path.
         if (cause == null) {
            cause = new t0_2(A0_2.p(this), null, this);
         }

         this.C(cause);
      }
   }

   @Override
   public SelectClause getOnReceive() {
      return this.delegate.getOnReceive();
   }

   @Override
   public Object receive(Continuation continuation) {
      return this.delegate.receive(continuation);
   }

   @Override
   public Object poll() {
      return this.delegate.poll();
   }

   @Override
   public Object send(Object element, Continuation continuation) {
      return this.delegate.send(element, continuation);
   }

   @Override
   public boolean close(Throwable cause) {
      return this.delegate.close(cause);
   }

   @Override
   public Object trySend(Object element) {
      return this.delegate.trySend(element);
   }
}
