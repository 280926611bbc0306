/*
 * Keeps one fixed-size thread pool per normalized source id, created on first request by
 * getExecutor and shared by every caller asking for that id, so database work per source is capped
 * at the configured permit count. When a pool's bounded queue is full, the overflowing task runs
 * on the submitting thread. A task that reaches a shut-down pool is rejected if the registry is
 * closed, and otherwise forwarded to a live pool for the same source. evictIdleExecutors uses a
 * second map to remember when each pool was first seen idle, and shuts down pools idle past the
 * threshold. shutdownAll sets the closed flag before shutting pools down.
 */
package com.tordetro.threading;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;

import jakarta.annotation.PreDestroy;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseQueryExecutorRegistry {
    private static final CustomLogger logger = CustomLogger.getLogger(DatabaseQueryExecutorRegistry.class);

    /**
     * Serves as both core and maximum pool size and as the base of the queue capacity; it is at
     * least 1 even when the property is zero or negative.
     */
    private final int permitsPerSource;
    private final Map<String, ThreadPoolExecutor> executorsBySourceId = new ConcurrentHashMap<>();
    /**
     * Epoch millis when evictIdleExecutors first saw a source's pool idle; the entry is dropped
     * whenever the pool is seen busy or requested again, which restarts the idle clock.
     */
    private final Map<String, Long> idleSinceBySourceId = new ConcurrentHashMap<>();
    private volatile boolean closed = false;

    public DatabaseQueryExecutorRegistry(TordeTroProperties tordeTroProperties) {
        this.permitsPerSource = Math.max(1, tordeTroProperties.getMaxDatabaseConnectionAllowed());
    }

    public ThreadPoolExecutor getExecutor(String sourceId) {
        String normalizedSourceId = normalizeSourceId(sourceId);
        // Clearing the idle mark here means a pool that was just requested is not evicted on the
        // strength of an earlier idle observation.
        idleSinceBySourceId.remove(normalizedSourceId);
        // compute is atomic per key, so racing callers for one source get the same pool; a mapped
        // pool that is already shut down is replaced by a new one instead of being returned.
        ThreadPoolExecutor executor = executorsBySourceId.compute(normalizedSourceId, (key, existingExecutor) -> {
            if (existingExecutor != null && !existingExecutor.isShutdown() && !existingExecutor.isTerminated()) {
                return existingExecutor;
            }
            return createExecutor(key);
        });
        // Once the registry is closed, no pool may outlive shutdownAll; tasks submitted to it are rejected.
        if (closed) {
            executor.shutdown();
            // The caller still receives the shut-down pool, so its submissions reach the rejection
            // handler, which throws because closed is set.
            executorsBySourceId.remove(normalizedSourceId, executor);
        }
        return executor;
    }

    /**
     * Read-only view over the live map, so it reflects later creations and evictions.
     */
    public Map<String, ThreadPoolExecutor> getAllExecutors() {
        return Collections.unmodifiableMap(executorsBySourceId);
    }

    @PreDestroy
    public void shutdownAll() {
        // Set before the loop so a getExecutor call racing with this method shuts down any pool it
        // creates.
        closed = true;
        for (ThreadPoolExecutor executor : executorsBySourceId.values()) {
            executor.shutdown();
        }
        executorsBySourceId.clear();
        idleSinceBySourceId.clear();
    }

    public int evictIdleExecutors(long idleThresholdMs) {
        // Negative thresholds become 0. Example: threshold 30000; a pool first seen idle at t=1000
        // is kept at t=20000 (19000 < 30000) and evicted at t=31000.
        long safeThresholdMs = Math.max(0L, idleThresholdMs);
        long now = System.currentTimeMillis();
        int removedCount = 0;
        for (Map.Entry<String, ThreadPoolExecutor> entry : executorsBySourceId.entrySet()) {
            String sourceId = entry.getKey();
            ThreadPoolExecutor executor = entry.getValue();
            if (executor == null) {
                idleSinceBySourceId.remove(sourceId);
                continue;
            }

            boolean isIdle = executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
            if (!isIdle) {
                idleSinceBySourceId.remove(sourceId);
                continue;
            }

            // Only the first idle observation stores now, so idle time is measured from the first
            // pass that found the pool idle.
            long idleSince = idleSinceBySourceId.computeIfAbsent(sourceId, key -> now);
            if ((now - idleSince) < safeThresholdMs) {
                continue;
            }

            // Rechecked just before removal because a task may have arrived since the first check;
            // activity here resets the clock.
            if (executor.getActiveCount() != 0 || !executor.getQueue().isEmpty()) {
                idleSinceBySourceId.remove(sourceId);
                continue;
            }

            // The conditional remove succeeds only while the map still holds this exact pool, so a
            // replacement created meanwhile by getExecutor is never shut down here.
            if (executorsBySourceId.remove(sourceId, executor)) {
                idleSinceBySourceId.remove(sourceId);
                executor.shutdown();
                removedCount++;
                logger.info("Evicted idle database query executor for source_id={} after {} ms idle",
                        sourceId, (now - idleSince));
            }
        }
        return removedCount;
    }

    private ThreadPoolExecutor createExecutor(String sourceId) {
        // Bounded queue so submits apply back-pressure instead of growing without limit.
        // Keep a minimum queue size of 10.
        int queueCapacity = Math.max(10, permitsPerSource * 10);

        // Core equals max, so the pool never grows past permitsPerSource threads; extra work waits
        // in the queue and then goes to the rejection handler.
        return new ThreadPoolExecutor(
                permitsPerSource, // corePoolSize = max concurrent DB calls per source
                permitsPerSource, // maxPoolSize  = same ceiling
                60L,              // keep-alive idle threads for 60 s
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(queueCapacity),
                newSourceThreadFactory(sourceId),
                rejectionHandler(sourceId)
        );
    }

    private RejectedExecutionHandler rejectionHandler(String sourceId) {
        return (task, executor) -> {
            // Normal back-pressure path: run on caller thread if queue is full.
            if (!executor.isShutdown()) {
                // The submitter is held for the task's duration, and the task runs alongside the
                // pool's own threads.
                task.run();
                return;
            }

            // The whole registry is closed: reject the task.
            if (closed) {
                throw new RejectedExecutionException(
                        "Database query executor registry is shut down; rejecting task for source_id=" + sourceId);
            }

            // Only this executor was shut down (e.g. evicted): resubmit to a live executor for the source.
            ThreadPoolExecutor active = getExecutor(sourceId);
            active.execute(task);
        };
    }

    private ThreadFactory newSourceThreadFactory(String sourceId) {
        // One counter per pool, so thread numbering restarts at 1 when a source gets a new pool.
        AtomicInteger counter = new AtomicInteger(0);
        return runnable -> {
            Thread thread = new Thread(runnable, "DB-Query-" + sourceId + "-" + counter.incrementAndGet());
            // Non-daemon threads keep the JVM running until their pool is shut down.
            thread.setDaemon(false);
            return thread;
        };
    }

    private String normalizeSourceId(String sourceId) {
        // Ids that StringUtils reports as null or empty share the pool keyed "unknown"; other ids
        // are trimmed, so " db1 " and "db1" share one pool.
        return StringUtils.isNullOrEmpty(sourceId) ? "unknown" : sourceId.trim();
    }
}
