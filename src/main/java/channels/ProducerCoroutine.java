/*
 * Producer that is itself the channel its consumers read from: the wrapped channel is closed with
 * the failure, or with no cause, when the producer completes.
 */
package channels;

import coroutines.CoroutineContext;

import kotlinx.coroutines.G_2;

import runtime.MeterSettings;

final class ProducerCoroutine extends DelegatingChannel implements ProducerScope {
   public ProducerCoroutine(CoroutineContext parentContext, Channel2 channel) {
      super(parentContext, channel, true, true);
   }

   @Override
   protected void J0(Throwable cause, boolean handled) {
      // The failure first closes the channel. Only when close returns false and the failure was
      // not already handled is it passed to G_2.a with this producer's context.
      if (!this.getChannel().close(cause) && !handled) {
         G_2.a(this.getContext(), cause);
      }

   }

   @Override
   public void K0(Object state) {
      // The state is cast to MeterSettings and passed to cancelChannel.
      this.cancelChannel((MeterSettings)state);
   }

   protected void cancelChannel(MeterSettings cause) {
      // The cause is never read; mask 1 closes the wrapped channel with a null cause.
      SendChannel.DefaultImpls.close$default(this.getChannel(), null, 1, null);
   }

   @Override
   public boolean isActive() {
      return super.isActive();
   }
}
