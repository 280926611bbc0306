/*
 * Logs task, queue and thread counts for up to two thread pools each time monitor() is called. The
 * task executor's pool is always read and logged. The plain Executor's pool is logged only when
 * that Executor is itself a ThreadPoolTaskExecutor. Any pool with a non-empty queue also produces
 * a warning.
 */
package com.tordetro.config;

import com.tordetro.logger.MonitorLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ThreadMonitor {

    private static final MonitorLogger logger = MonitorLogger.getLogger(ThreadMonitor.class);

    private final ThreadPoolTaskExecutor taskExecutor;
    private final Executor executor;

    public ThreadMonitor(ThreadPoolTaskExecutor taskExecutor, Executor executor) {
        this.taskExecutor = taskExecutor;
        this.executor = executor;
    }

    public void monitor() {
        ThreadPoolExecutor taskExecutorPool = taskExecutor.getThreadPoolExecutor();
        logThreadPoolStats("TaskExecutor", taskExecutorPool);

        // Other Executor types expose no ThreadPoolExecutor, so they are skipped without any log
        // line.
        if (executor instanceof ThreadPoolTaskExecutor) {
        	ThreadPoolExecutor executorPool = ((ThreadPoolTaskExecutor) executor).getThreadPoolExecutor();
            logThreadPoolStats("Executor", executorPool);
        }
    }

    private void logThreadPoolStats(String poolName, ThreadPoolExecutor pool) {
        logger.info(poolName + " - Task Count: " + pool.getTaskCount());
        logger.info(poolName + " - Completed Task Count: " + pool.getCompletedTaskCount());
        // Each statistic is a separate live read, so the figures in one report can come from
        // slightly different moments.
        logger.info(poolName + " - Queue Size: " + pool.getQueue().size());
        logger.info(poolName + " - Queue Remaining Capacity: " + pool.getQueue().remainingCapacity());
        logger.info(poolName + " - Active Threads: " + pool.getActiveCount());
        // The warning fires for any waiting task, so a queue holding just 1 task is reported even
        // if a worker is about to take it.
        if(pool.getQueue().size() > 0) {
        	logger.warn(poolName + " - Potential stuck threads detected in the queue!");
        }
    }
}
