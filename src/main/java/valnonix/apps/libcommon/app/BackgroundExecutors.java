/*
 * Builds three fixed-size thread pools with bounded queues for network, file and low-priority
 * work, and exposes the shared AsyncTask pool. Each pool has equal core and maximum sizes chosen
 * from the processor count and lets idle threads exit after 10 seconds. When a pool's queue is
 * full, it either drops the task or runs it on the calling thread. Threads come from
 * NamedThreadFactory, which numbers them per pool and sets their priority relative to normal.
 */
package valnonix.apps.libcommon.app;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackgroundExecutors {
    /**
     * Read once at class load; with 2 processors the pools get 2 network, 1 file and 1
     * low-priority thread, and with 4 or more they get 2 each.
     */
    private final static int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * Queue capacities bound how many tasks wait in each pool: 32 for network, 128 for file and 32
     * for low priority; anything beyond that goes to the pool's reject handler.
     */
    private final static BlockingQueue<Runnable> networkQueue = new LinkedBlockingQueue<>(32);
    private final static BlockingQueue<Runnable> fileQueue = new LinkedBlockingQueue<>(128);
    private final static BlockingQueue<Runnable> lowPrioQueue = new LinkedBlockingQueue<>(32);
    private final static ThreadFactory networkThreadFactory = new NamedThreadFactory("networkAccess");
    private final static ThreadFactory fileThreadFactory = new NamedThreadFactory("fileAccess");
    /**
     * An offset of -1 gives these threads priority 4, one below normal.
     */
    private final static ThreadFactory lowPrioThreadFactory = new NamedThreadFactory("lowPrioDiscarding", -1);

    // Shared AsyncTask thread pool
    public final static Executor asyncTaskExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

    // Network access; tasks that don't fit in the queue are discarded
    public final static Executor networkExecutor = newBoundedExecutor(
            cpuCount >= 2 ? 2 : 1, networkQueue, networkThreadFactory, new ThreadPoolExecutor.DiscardPolicy());

    // File access; when the queue is full the caller runs the task itself
    public final static Executor fileExecutor = newBoundedExecutor(
            cpuCount >= 4 ? 2 : 1, fileQueue, fileThreadFactory, new ThreadPoolExecutor.CallerRunsPolicy());

    // Low priority tasks; tasks that don't fit in the queue are discarded
    public final static Executor lowPrioExecutor = newBoundedExecutor(
            cpuCount < 4 ? 1 : 2 , lowPrioQueue, lowPrioThreadFactory, new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Core and maximum sizes are equal, so the pool never grows past maxThreads; once all threads
     * are busy, tasks queue, and when the queue is also full the reject handler runs.
     */
    private static Executor newBoundedExecutor(
            int maxThreads, BlockingQueue<Runnable> queue, ThreadFactory threadFactory, RejectedExecutionHandler rejectHandler) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, 10, TimeUnit.SECONDS, queue, threadFactory, rejectHandler);
        // Lets even core threads exit after the 10-second idle time, so an unused pool holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);

        return executor;
    }

    static final class NamedThreadFactory implements ThreadFactory {
        private final ThreadGroup threadGroup;
        private final String namePrefix;
        private final AtomicInteger threadCounter;
        private final int priority;

        public NamedThreadFactory(String pool) {
            this(pool, 0);
        }

        public NamedThreadFactory(String pool, int priority) {
            SecurityManager s = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, otherwise the group
            // of the thread that creates the factory.
            threadGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = pool + "-pool-thread-";
            threadCounter = new AtomicInteger(1);
            this.priority = priority;
        }

        @Override
        public final Thread newThread(Runnable r) {
            // Names are the prefix plus a counter starting at 1, such as
            // networkAccess-pool-thread-1; a stack size of 0 leaves the size to the runtime.
            Thread t = new Thread(threadGroup, r, namePrefix + threadCounter.getAndIncrement(), 0);

            // Set explicitly so new threads never inherit daemon status from the creating thread.
            t.setDaemon(false);

            // Priority is an offset from normal priority, never below 1
            t.setPriority(Math.max(1, Thread.NORM_PRIORITY + priority));
            return t;
        }
    }
}
