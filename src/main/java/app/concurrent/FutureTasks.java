package app.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs background steps and chains them on futures; a failed step fails every step after it.
 */
public abstract class FutureTasks {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Completes once every future has completed; its get() rethrows the first failure.
     */
    public static Future allOf(Future... futures) {
        return executor.submit(() -> {
            for (Future future : futures) {
                future.get();
            }
            return null;
        });
    }

    public static Future thenCall(Future future, Callable callable) {
        return executor.submit(() -> {
            future.get();
            return callable.call();
        });
    }

    public static Future chain(Future future, ChainFunction function) {
        return executor.submit(() -> function.call(future.get()));
    }

    /**
     * Hands the finished future itself to the function, failed or not, on a thread of the given
     * priority.
     */
    public static Future chainWith(Future future, ChainFunction function, int priority) {
        FutureTask task = new FutureTask(() -> {
            try {
                future.get();
            } catch (ExecutionException e) {
                // the function sees the failure through the future
            }
            return function.call(future);
        });
        Thread thread = new Thread(task, "FutureTasks.chainWith");
        thread.setPriority(priority);
        thread.start();
        return task;
    }
}
