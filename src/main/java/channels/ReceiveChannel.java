/*
 * Receiving side of a channel: receive with a continuation, non-suspending poll, a select clause
 * and cancellation.
 */
package channels;

import coroutines.Continuation;

import java.util.concurrent.CancellationException;

import select.SelectClause;

public interface ReceiveChannel {
   SelectClause getOnReceive();

   Object receive(Continuation continuation);

   void cancel(CancellationException cause);

   Object poll();
}
