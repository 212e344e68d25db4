package net.welretia;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A read or write of a session's channel, run on the executor.
 */
public interface IoTask {
    boolean isBusy();

    void start(ThreadPoolExecutor pool);

    void reset();
}
