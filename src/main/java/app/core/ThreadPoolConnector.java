/*
 * Process-wide scheduler that runs Runnables on a scheduled pool with five core threads and
 * ignores a Runnable resubmitted while an earlier submission of it is still pending.
 * scheduleRunnable records each accepted Runnable with its Future in pendingTasks under lock. The
 * pool wraps every task in DelayedTask, whose done() removes that entry once the task completes,
 * throws or is cancelled, so the Runnable can then be submitted again. Idle threads end after
 * keepAliveSeconds.
 */
package app.core;

import app.diagnostics.FieldDiagnosticLog;
import vpn.service.NamedThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadPoolConnector {

    private static final ThreadPoolConnector instance = new ThreadPoolConnector();
    private final static String threadName = "NMS:ThreadPoolConnector";

    private final int corePoolSize = 5;
    private final long keepAliveSeconds = 180;
    private final ThreadFactory threadFactory = new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runable) {
            return NamedThreadFactory.getInstance().newThread(runable, threadName);
        }
    };
    private final String delayedPrefix = "delayed for ";
    private final String msSeparator = "ms, ";
    private final String startedText = "started ";
    private final String processingLogPrefix = "processRunnableDelayed: processing has ";
    private final String alreadyInProgressLogPrefix = "processRunnableDelayed: processing is already in progress ";

    private final Object lock = new Object();
    /**
     * Keys compare by the Runnable's equals and hashCode, so only the same or an equal Runnable is
     * deduplicated.
     */
    private final Map pendingTasks = new HashMap();  // key: Runnable, value: Future
    private final ScheduledPool executor = new ScheduledPool(corePoolSize, threadFactory);

    public static ThreadPoolConnector getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        this.scheduleRunnable(runnable, 0);
    }

    public void scheduleRunnable(Runnable runnable, long delay) {
        synchronized (lock) {
            // Example: scheduleRunnable(r, 5000) followed by execute(r) within those five seconds
            // only logs "already in progress", and the zero delay of the second call is not
            // applied.
            if (pendingTasks.containsKey(runnable) == false) {
                // Submitting and recording happen inside the lock that done() also takes, so a
                // task that finishes at once cannot remove its entry before it is added.
                pendingTasks.put(runnable, delay > 0 ? executor.schedule(runnable, delay, TimeUnit.MILLISECONDS) : executor.submit(runnable));
                StringBuilder sb = new StringBuilder();
                String info;
                if (delay > 0) {
                    // For delay 200 the message reads "processRunnableDelayed: processing has
                    // delayed for 200ms, " followed by the Runnable.
                    info = sb.append(this.delayedPrefix).append(delay).append(this.msSeparator).toString();
                }
                else {
                    info = this.startedText;
                }
                sb.delete(0, sb.length());
                FieldDiagnosticLog.debug(threadName, sb.append(this.processingLogPrefix).append(info).append(runnable).toString());
            }
            else {
                FieldDiagnosticLog.debug(threadName, this.alreadyInProgressLogPrefix + runnable);
            }
        }
    }

    /**
     * Each new instance gets its own pool and pending map, separate from the one getInstance()
     * returns.
     */
    public ThreadPoolConnector() {
    }

    private class ScheduledPool extends ScheduledThreadPoolExecutor {

        ScheduledPool(int corepoolsize, ThreadFactory threadfactory) {
            super(corepoolsize, threadfactory);
            setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
            allowCoreThreadTimeOut(true);  // Allows core thread time out. under setKeepAliveTime
            // Delayed tasks still waiting at shutdown are dropped rather than run.
            setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }

        @Override
        protected RunnableScheduledFuture decorateTask(Runnable runnable, RunnableScheduledFuture task) {
            // Every task the pool queues becomes a DelayedTask, which runs the Runnable itself and
            // uses the pool's own task only for delay and ordering.
            return new DelayedTask(runnable, task);
        }
    }

    private class DelayedTask extends FutureTask implements RunnableScheduledFuture {
    	private Runnable runnable;
    	private RunnableScheduledFuture delegate;
    	
        DelayedTask(Runnable runnable, RunnableScheduledFuture future) {
            super(runnable, null);
            this.runnable = runnable;
            this.delegate = future;
        }

        public int compareDelay(Delayed o) {
            return delegate.compareTo(o);
        }

        @Override
        public int compareTo(Object o) {
            return this.compareDelay((Delayed) o);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return delegate.getDelay(unit);
        }

        @Override
        public boolean isPeriodic() {
            return false;
        }

        @Override
        protected void done() {
            // FutureTask calls this once the run ends, whether normally, by exception or by
            // cancel.
            synchronized (lock) {
                if (pendingTasks.containsKey(runnable)) {
                    pendingTasks.remove(runnable);
                }
            }
        }
    }
}
