/*
 * Builds the gateway's named thread pools from TordeTroProperties so services can inject them by
 * bean name. Five Spring ThreadPoolTaskExecutors go through pool(), which clamps each size setting
 * into a range the executor accepts. Three plain ThreadPoolExecutors are built directly, and
 * Spring calls shutdownNow on each of them when the context closes. The query executor registry is
 * handed the same properties and is shut down through shutdownAll.
 */
package com.tordetro.config;

import com.tordetro.properties.TordeTroProperties;
import com.tordetro.threading.DatabaseQueryExecutorRegistry;
import com.tordetro.threading.NetworkAnalysisTaskComparator;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The thread pools that services inject by name, sized from the TordeTroProperties *Threads*
 * settings. taskExecutor is the default executor of an unnamed @Async.
 */
@Configuration
public class ExecutorConfig {

    /**
     * Clamps the raw settings: core is at least 1, max is at least core, and queue and keep-alive
     * are at least 0. For example, core 0, max 0 and queue -5 become core 1, max 1 and queue 0. A
     * queue capacity of 0 makes ThreadPoolTaskExecutor use a SynchronousQueue, so tasks are handed
     * straight to threads.
     */
    private static ThreadPoolTaskExecutor pool(String prefix, int core, int max, int queue, int keepAliveSeconds) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(prefix);
        executor.setCorePoolSize(Math.max(1, core));
        // ThreadPoolExecutor rejects a max below core, so max is raised to the clamped core.
        executor.setMaxPoolSize(Math.max(Math.max(1, core), max));
        executor.setQueueCapacity(Math.max(0, queue));
        executor.setKeepAliveSeconds(Math.max(0, keepAliveSeconds));
        // On context close the pool calls shutdownNow, so queued tasks are dropped and running
        // ones are interrupted rather than awaited.
        executor.setWaitForTasksToCompleteOnShutdown(false);
        return executor;
    }

    /**
     * Threads are named from the prefix plus a counter, such as general-1.
     */
    @Bean(name = {"taskExecutor"})
    public ThreadPoolTaskExecutor taskExecutor(TordeTroProperties p) {
        return pool("general-", p.getGeneralThreadsCorePoolSize(), p.getGeneralThreadsMaxPoolSize(),
                p.getGeneralThreadsQueueCapacity(), p.getGeneralThreadsKeepAliveSeconds());
    }

    @Bean
    public ThreadPoolTaskExecutor jobExecutor(TordeTroProperties p) {
        return pool("job-", p.getJobThreadsCorePoolSize(), p.getJobThreadsMaxPoolSize(),
                p.getJobThreadsQueueCapacity(), p.getJobThreadsKeepAliveSeconds());
    }

    @Bean
    public ThreadPoolTaskExecutor workflowExecutor(TordeTroProperties p) {
        return pool("workflow-", p.getWorkflowThreadsCorePoolSize(), p.getWorkflowThreadsMaxPoolSize(),
                p.getWorkflowThreadsQueueCapacity(), p.getWorkflowThreadsKeepAliveSeconds());
    }

    @Bean
    public ThreadPoolTaskExecutor actionExecutor(TordeTroProperties p) {
        return pool("action-", p.getActionThreadsCorePoolSize(), p.getActionThreadsMaxPoolSize(),
                p.getActionThreadsQueueCapacity(), p.getActionThreadsKeepAliveSeconds());
    }

    @Bean
    public ThreadPoolTaskExecutor websocketExecutor(TordeTroProperties p) {
        return pool("websocket-", p.getWebsocketThreadsCorePoolSize(), p.getWebsocketThreadsMaxPoolSize(),
                p.getWebsocketThreadsQueueCapacity(), p.getWebsocketThreadsKeepAliveSeconds());
    }

    /** Profile tasks are PrioritizedTasks: the queue orders them by their priority. */
    @Bean(destroyMethod = "shutdownNow")
    public ThreadPoolExecutor profileExecutor(TordeTroProperties p) {
        // The PriorityBlockingQueue is unbounded, so the pool never grows past core, and max is
        // set to core. The 60-second keep-alive has no effect because core threads do not time
        // out. The queue has no comparator, so each task that is queued must be Comparable, or the
        // offer throws ClassCastException.
        int core = Math.max(1, p.getPriorityThreadsCorePoolSize());
        return new ThreadPoolExecutor(core, core, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<>(),
                new CustomizableThreadFactory("profile-"));
    }

    @Bean(destroyMethod = "shutdownNow")
    public ThreadPoolExecutor networkAnalysisQueryExecutor(TordeTroProperties p) {
        // One thread per allowed database connection caps how many network-analysis queries run at
        // once. Waiting queries are ordered by NetworkAnalysisTaskComparator. The 11 is only the
        // queue's starting capacity, and the queue grows without bound.
        int core = Math.max(1, p.getMaxDatabaseConnectionAllowed());
        return new ThreadPoolExecutor(core, core, 60, TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(11, new NetworkAnalysisTaskComparator()),
                new CustomizableThreadFactory("na-query-"));
    }

    @Bean(destroyMethod = "shutdownNow")
    public ThreadPoolExecutor networkAnalysisUploadExecutor(TordeTroProperties p) {
        // These settings are passed without clamping, so ThreadPoolExecutor's own checks apply. It
        // throws IllegalArgumentException when core is negative, or when max is zero or below
        // core, and LinkedBlockingQueue throws when the capacity is not positive. Once the queue
        // is full and max threads are busy, the default policy throws RejectedExecutionException.
        return new ThreadPoolExecutor(p.getNetworkAnalysisUploadThreadsCorePoolSize(),
                p.getNetworkAnalysisUploadThreadsMaxPoolSize(), p.getNetworkAnalysisUploadThreadsKeepAliveSeconds(),
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(p.getNetworkAnalysisUploadThreadsQueueCapacity()),
                new CustomizableThreadFactory("na-upload-"));
    }

    @Bean(destroyMethod = "shutdownAll")
    public DatabaseQueryExecutorRegistry databaseQueryExecutorRegistry(TordeTroProperties p) {
        return new DatabaseQueryExecutorRegistry(p);
    }
}
