package nmp.util;

import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolExecutorUtil {

    public ThreadPoolExecutorUtil(){}
    private final String tag = "VPN:ThreadPoolExecutorUtil";
    private final String completedLabel = "ThreadPoolStats - " + " CompletedTaskCount: ";
    private final String poolSizeLabel = " PoolSize: ";
    private final String activeLabel  =" ActiveTotal: ";
    private final String taskCountLabel = " TaskCount: ";

    private static final ThreadPoolExecutorUtil instance = new ThreadPoolExecutorUtil();

    public static final ThreadPoolExecutorUtil getInstance(){
        return instance;
    }

    /**
     * Clears the calling thread's shared builder before writing, so any text built there earlier
     * on this thread is lost.
     */
    public String describe(ThreadPoolExecutor executor) {
        StringBuilder buffer = ThreadCache.getInstance().getBuffers().builder;
        buffer.delete(0, buffer.length());
        buffer.append(this.completedLabel);
        buffer.append(executor.getCompletedTaskCount());
        buffer.append(this.poolSizeLabel);
        buffer.append(executor.getPoolSize());

        int activeCount = executor.getActiveCount();
        // Active and task counts are appended only when they are above 1.
        if(activeCount > 1) {
            buffer.append(this.activeLabel);
            buffer.append(activeCount);
        }
        long taskCount = executor.getTaskCount();
        if(taskCount  > 1) {
            buffer.append(this.taskCountLabel);
            buffer.append(taskCount);
        }
        return buffer.toString();
    }
}
