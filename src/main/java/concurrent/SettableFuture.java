package concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A future that a producer completes by hand with set().
 */
public final class SettableFuture {
    private final CompletableFuture future = new CompletableFuture();

    public Future getFuture() {
        return future;
    }

    public void set(Object value) {
        future.complete(value);
    }
}
