/*
 * Starts a computation by wrapping a completion object through helper calls and handing it to l_2
 * together with a value built from u_2.a. Any throwable raised while starting is passed to a
 * completion object's resumeWith through resumeWithException, which then rethrows it unchanged.
 * startCoroutine sends such failures to a separate second argument. createAndStartCoroutine first
 * builds the continuation from a block and receiver, and sends failures to the same completion it
 * was given.
 */
package app.coroutines;

import O2.n_2;
import O2.o_2;
import O2.u_2;
import S2.d_2;
import callback.p_2;
import n3.l_2;

public abstract class CoroutineStartKt {
   // Resumes the continuation with a failure result, then rethrows the cause
   private static final void resumeWithException(d_2 completion, Throwable cause) {
      n_2.a_2 companion = n_2.a;
      completion.resumeWith(n_2.a(o_2.a(cause)));
      // sneakyThrow never returns normally, so the original cause escapes unwrapped, even a
      // checked exception; the throw keyword only satisfies the compiler.
      throw sneakyThrow(cause);
   }

   public static final void startCoroutine(d_2 completion, d_2 fatalCompletion) {
      try {
         d_2 intercepted = T2.b_2.c(completion);
         n_2.a_2 companion = n_2.a;
         l_2.c(intercepted, n_2.a(u_2.a), null, 2, null);
      } catch (Throwable e) {
         // Failures go to fatalCompletion, not to the completion being started, so the caller can
         // route start-up errors to their own handler.
         resumeWithException(fatalCompletion, e);
      }
   }

   public static final void createAndStartCoroutine(p_2 block, Object receiver, d_2 completion, a3.l_2 onCancellation) {
      try {
         d_2 intercepted = T2.b_2.c(T2.b_2.a(block, receiver, completion));
         n_2.a_2 companion = n_2.a;
         l_2.b(intercepted, n_2.a(u_2.a), onCancellation);
      } catch (Throwable e) {
         // Unlike startCoroutine, the completion that was passed in receives the failure itself.
         resumeWithException(completion, e);
      }
   }

   // Default-argument variant: bit 4 of the mask leaves the cancellation callback unset
   public static void createAndStartCoroutine$default(p_2 block, Object receiver, d_2 completion, a3.l_2 onCancellation, int mask, Object marker) {
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      createAndStartCoroutine(block, receiver, completion, onCancellation);
   }

   // Throws any throwable without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the throwable is thrown as is and callers need no
      // throws clause for checked types.
      throw (T) thrown;
   }
}
