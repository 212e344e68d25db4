/*
 * Creates non-daemon threads at normal priority, named prefix-pool-N-thread-M, where N counts
 * factories and M counts threads within one factory. A shared instance uses the prefix "app".
 */
package vpn.service;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final ThreadGroup group;
    private final String namePrefix;
    /**
     * Static fields initialise in textual order, so POOL_NUMBER exists first and this instance
     * takes pool 1; its first thread is named "app-pool-1-thread-1".
     */
    private static final NamedThreadFactory instance = new NamedThreadFactory("app");

    public static NamedThreadFactory getInstance() {
        return instance;
    }

    /** An unstarted thread with the given name. */
    public Thread newThread(Runnable runnable, String name) {
        return new Thread(runnable, name);
    }

    public NamedThreadFactory(String name) {
        SecurityManager s = System.getSecurityManager();
        this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        this.namePrefix = name + "-pool-" + POOL_NUMBER.getAndIncrement() + "-thread-";
    }

    // java.util.concurrent.ThreadFactory
    public Thread newThread(Runnable runnable) {
        // A stack size of 0 lets the runtime choose. Priority 5 is Thread.NORM_PRIORITY, so
        // threads never inherit the caller's daemon flag or priority.
        Thread t = new Thread(this.group, runnable, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (t.getPriority() != 5) {
            t.setPriority(5);
        }
        return t;
    }
}
