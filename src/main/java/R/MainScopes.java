/*
 * Builds a ScopeHolder from the immediate main dispatcher, or from an empty context when no main
 * dispatcher can be obtained. Either way, the context is combined with the element returned by
 * N0_2.b.
 */
package R;

import coroutinecontext.CoroutineContext;
import coroutinecontext.EmptyCoroutineContext;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.N0_2;

public abstract class MainScopes {
   public static final ScopeHolder createScope() {
      CoroutineContext dispatcher;
      try {
         dispatcher = Dispatchers.getMain().getImmediate();
      } catch (IllegalStateException e) {
         // No main dispatcher available, fall back to an empty context
         dispatcher = EmptyCoroutineContext.INSTANCE;
      }

      return new ScopeHolder(dispatcher.plus(N0_2.b(null, 1, null)));
   }
}
