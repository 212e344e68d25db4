package net.eltaria;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class CancelableCall implements Q4.g_2, O4.a_2, Closeable {

  private final AtomicBoolean closedFlag;
  private final Q4.l_2 executor;
  private F4.h_2 delegate;
  private volatile boolean graceful;
  private volatile TimeUnit timeUnit;
  private volatile long timeout;
  private volatile Object payload;

  public CancelableCall(
    final E4.a_2 context, final Q4.l_2 pool, final F4.h_2 delegate) {
    super();
    this.executor = pool;
    this.delegate = delegate;
    this.closedFlag = new AtomicBoolean(false);
  }

  private void release(final boolean reusable) {
    // Only the first of b(), close() or i() gets past this flag; later calls return without
    // effect.
    if (!this.closedFlag.compareAndSet(false, true)) return;
    // Shares the delegate lock with i(), so release and shutdown never overlap.
    synchronized (this.delegate) {
      if (reusable) {
        // Reusable path hands the delegate back with the stored payload and keep time.
        this.executor.k(this.delegate, this.payload, this.timeout, this.timeUnit);
      } else {
        // this path closes the delegate and hands it back whether or not close() succeeds
        try {
          this.delegate.close();
        } catch (final IOException ex) {
          // the delegate is handed back below either way
        } finally {
          // Runs even when close() throws, always with a null payload and zero timeout.
          this.executor.k(this.delegate, null, 0L, TimeUnit.MILLISECONDS);
        }
      }
    }
  }

  @Override
  public void b() {
    // The graceful flag chooses between the reusable and closing paths.
    this.release(this.graceful);
  }

  @Override
  public boolean cancel() {
    this.closedFlag.get();
    // always ends in a NullPointerException
    throw null;
  }

  @Override
  public void close() {
    this.release(false);
  }

  @Override
  public void i() {
    if (!this.closedFlag.compareAndSet(false, true)) return;
    synchronized (this.delegate) {
      // this path shuts down the delegate and hands it back whether or not shutdown() succeeds
      try {
        this.delegate.shutdown();
      } catch (final IOException ex) {
        // the delegate is handed back below either way
      } finally {
        this.executor.k(this.delegate, null, 0L, TimeUnit.MILLISECONDS);
      }
    }
  }
}
