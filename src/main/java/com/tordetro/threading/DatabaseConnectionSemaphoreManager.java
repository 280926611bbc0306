/*
 * Limits concurrent database work per source key with a fair local Semaphore per key, optionally
 * paired with a cluster-wide permit from a DistributedPermitCoordinator. A caller resolves a key
 * from connection info, calls acquire and closes the returned DatabasePermit. A per-thread count
 * makes nested acquires of one key reentrant, so only a thread's first acquire blocks and only its
 * last close gives the permits back. Semaphores, idle timestamps and coordinator settings are
 * shared across threads, while counts live in a ThreadLocal, so a close on another thread finds no
 * count and releases nothing. evictIdleSemaphores drops keys whose permits stayed free past a
 * threshold.
 */
package com.tordetro.threading;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.simple.JSONObject;

public class DatabaseConnectionSemaphoreManager {
    private static final CustomLogger logger =
            CustomLogger.getLogger(DatabaseConnectionSemaphoreManager.class);

    /**
     * Starts with one permit per key until configure replaces it; volatile so getInstance sees the
     * replacement.
     */
    private static volatile DatabaseConnectionSemaphoreManager INSTANCE =
            new DatabaseConnectionSemaphoreManager(1);
    private final int permitsPerDatabase;

    /**
     * One fair semaphore per normalized key, created lazily by getSemaphore and removed only by
     * eviction.
     */
    private final Map<String, Semaphore> semaphores = new ConcurrentHashMap<>();
    /**
     * Nesting depth per key for the current thread; an entry exists only while the thread holds
     * that key's permit.
     */
    private final ThreadLocal<Map<String, Integer>> heldPermits =
            ThreadLocal.withInitial(HashMap::new);
    /**
     * Time the eviction scan first saw each key fully free; any acquire or getSemaphore clears it,
     * restarting the idle clock.
     */
    private final Map<String, Long> idleSinceBySource = new ConcurrentHashMap<>();

    // Holder ids are this process's id plus the thread id, unique across the cluster.
    private static final String HOLDER_PREFIX = "holder-" + UUID.randomUUID() + "-";
    private static final long CLUSTER_PERMIT_RETRY_MS = 200L;
    // Set by useCoordinator. When it is enabled (Redis on), each source's first permit on a thread
    // also takes one of the source's cluster-wide permits.
    private volatile DistributedPermitCoordinator coordinator;
    /**
     * Held at least 1 by useCoordinator; leaseTtlMs is passed to the coordinator unchanged.
     */
    private volatile int clusterMaxPermits;
    private volatile int leaseTtlMs;

    /**
     * Zero or negative counts become 1, so every semaphore has at least one permit.
     */
    public DatabaseConnectionSemaphoreManager(int permitsPerDatabase) {
        this.permitsPerDatabase = Math.max(1, permitsPerDatabase);
    }

    /**
     * Permits issued by the previous instance keep a reference to it, so they still release into
     * their own semaphores.
     */
    public static synchronized DatabaseConnectionSemaphoreManager configure(int permitsPerDatabase) {
        INSTANCE = new DatabaseConnectionSemaphoreManager(permitsPerDatabase);
        return INSTANCE;
    }

    /**
     * Passing null turns the cluster step off; returns this so it can chain after configure.
     */
    public DatabaseConnectionSemaphoreManager useCoordinator(DistributedPermitCoordinator coordinator,
                                                             int clusterMaxPermits, int leaseTtlMs) {
        this.coordinator = coordinator;
        this.clusterMaxPermits = Math.max(1, clusterMaxPermits);
        this.leaseTtlMs = leaseTtlMs;
        return this;
    }

    /** The coordinator's metrics; empty while Redis coordination is off. */
    public Map<String, Object> getDistributedPermitMetrics() {
        // Read once so the null check and the calls use the same coordinator.
        DistributedPermitCoordinator current = coordinator;
        return current != null && current.isEnabled() ? current.getMetrics() : Collections.emptyMap();
    }

    public static DatabaseConnectionSemaphoreManager getInstance() {
        return INSTANCE;
    }

    public Semaphore getSemaphore(String sourceKey) {
        // A null or empty key shares the "unknown" semaphore.
        String normalizedSourceKey = StringUtils.isNullOrEmpty(sourceKey) ? "unknown" : sourceKey;
        idleSinceBySource.remove(normalizedSourceKey);
        return semaphores.computeIfAbsent(normalizedSourceKey, key -> new Semaphore(permitsPerDatabase, true));
    }

    public DatabasePermit acquire(JSONObject connectionInfo) throws InterruptedException {
        String sourceKey = resolveSourceKey(connectionInfo);
        return acquire(sourceKey);
    }

    public DatabasePermit acquire(String sourceKey) throws InterruptedException {
        String normalizedSourceKey = StringUtils.isNullOrEmpty(sourceKey) ? "unknown" : sourceKey;
        idleSinceBySource.remove(normalizedSourceKey);
        Map<String, Integer> permitsBySource = heldPermits.get();
        Integer heldCount = permitsBySource.get(normalizedSourceKey);

        // A thread already holding this key only bumps its depth, so with one permit it does not
        // block on itself; depth 1 becomes 2 and needs two closes.
        if (heldCount != null && heldCount != 0) {
            permitsBySource.put(normalizedSourceKey, heldCount + 1);
        } else {
            // Blocks until a permit frees, then until a cluster-wide one does; on interrupt the
            // count map is left unchanged and the local permit is given back.
            Semaphore semaphore = getSemaphore(normalizedSourceKey);
            // Local permit first, then cluster; release undoes them in reverse order.
            semaphore.acquire();
            try {
                acquireClusterPermit(normalizedSourceKey);
            } catch (InterruptedException e) {
                semaphore.release();
                throw e;
            }
            // The count is recorded only after both permits are held.
            permitsBySource.put(normalizedSourceKey, 1);
        }

        // Each call returns a new permit object, and each must be closed for the depth to unwind.
        return new DatabasePermit(this, normalizedSourceKey);
    }

    /**
     * For example {"sourceId":" 42 "} yields "42"; null input or no usable id yields "unknown".
     */
    public String resolveSourceKey(JSONObject connectionInfo) {
        if (connectionInfo == null) {
            logger.warn("Database semaphore acquire called with null connectionInfo; using unknown source key");
            return "unknown";
        }

        // Keys are tried in this order, so source_id wins over the others.
        String sourceId = firstNonEmpty(connectionInfo, "source_id", "sourceId", "src_id");

        if (StringUtils.isNotNullOrEmpty(sourceId)) {
            return sourceId.trim();
        }

        logger.warn("Database semaphore acquire missing source_id; using unknown source key");
        return "unknown";
    }

    /**
     * Skips null values, blank text and the text "null" in any case;
     * {"source_id":"null","src_id":7} returns "7".
     */
    private String firstNonEmpty(JSONObject connectionInfo, String... keys) {
        for (String key : keys) {
            Object value = connectionInfo.get(key);
            if (value == null) continue;
            String text = String.valueOf(value).trim();
            if (StringUtils.isNotNullOrEmpty(text) && !"null".equalsIgnoreCase(text)) {
                return text;
            }
        }
        return null;
    }

    // A Redis error lets the local permit stand alone rather than fail the query.
    private void acquireClusterPermit(String sourceKey) throws InterruptedException {
        DistributedPermitCoordinator current = coordinator;
        if (current == null || !current.isEnabled()) {
            return;
        }
        try {
            // Retries every 200 ms with no upper bound while the coordinator refuses; an interrupt
            // during the sleep escapes as InterruptedException, not RuntimeException, so acquire
            // gives back the local permit.
            while (!current.tryAcquire(sourceKey, holderId(), clusterMaxPermits, leaseTtlMs)) {
                Thread.sleep(CLUSTER_PERMIT_RETRY_MS);
            }
        } catch (RuntimeException e) {
            logger.warn("Cluster-wide permit unavailable for source_id={}; using the local permit only", sourceKey, e);
        }
    }

    private void releaseClusterPermit(String sourceKey) {
        DistributedPermitCoordinator current = coordinator;
        if (current == null || !current.isEnabled()) {
            return;
        }
        try {
            // A failure is only logged; release still frees the local permit afterwards.
            current.release(sourceKey, holderId());
        } catch (RuntimeException e) {
            logger.warn("Failed to release cluster-wide permit for source_id={}", sourceKey, e);
        }
    }

    private static String holderId() {
        // The same holder id covers every key taken on this thread; the coordinator is also given
        // the key.
        return HOLDER_PREFIX + Thread.currentThread().getId();
    }

    private void release(String sourceKey) {
        Map<String, Integer> permitsBySource = heldPermits.get();
        Integer heldCount = permitsBySource.get(sourceKey);
        // No count means a repeated release or a release from another thread; nothing is freed.
        if (heldCount == null) return;

        // Last level: drop the count, then give back the cluster permit before the local one.
        if (heldCount <= 1) {
            permitsBySource.remove(sourceKey);
            releaseClusterPermit(sourceKey);
            // Eviction requires all permits free, so this key's semaphore is still present while
            // this thread held one.
            getSemaphore(sourceKey).release();
        } else {
            permitsBySource.put(sourceKey, heldCount - 1);
        }

        // Drops the empty map so pooled threads do not keep it.
        if (permitsBySource.isEmpty()) {
            heldPermits.remove();
        }
    }

    public Map<String, Map<String, Object>> getConnectionMetrics() {
        Map<String, Map<String, Object>> metrics = new HashMap<>();

        for (Map.Entry<String, Semaphore> entry : semaphores.entrySet()) {
            String sourceId = entry.getKey();
            Semaphore semaphore = entry.getValue();

            int maxConnections = this.permitsPerDatabase;
            int availablePermits = semaphore.availablePermits();
            // With 4 permits and 1 available, used is 3 and utilization 75.0.
            int usedConnections = maxConnections - availablePermits;
            double utilizationPercent = maxConnections > 0 ?
                    ((double) usedConnections / maxConnections) * 100.0 : 0.0;

            Map<String, Object> sourceMetrics = new HashMap<>();
            sourceMetrics.put("source_id", sourceId);
            sourceMetrics.put("max_connections", maxConnections);
            sourceMetrics.put("available_connections", availablePermits);
            sourceMetrics.put("used_connections", usedConnections);
            // Rounds to two decimals, e.g. 33.3333 becomes 33.33.
            sourceMetrics.put("utilization_percent", Math.round(utilizationPercent * 100.0) / 100.0);

            metrics.put(sourceId, sourceMetrics);
        }

        return metrics;
    }

    public int evictIdleSemaphores(long idleThresholdMs) {
        // A negative threshold acts as 0, which evicts a free key on the first scan that sees it,
        // since now minus idleSince is 0.
        long safeThresholdMs = Math.max(0L, idleThresholdMs);
        long now = System.currentTimeMillis();
        int removedCount = 0;

        for (Map.Entry<String, Semaphore> entry : semaphores.entrySet()) {
            String sourceId = entry.getKey();
            Semaphore semaphore = entry.getValue();
            if (semaphore == null) {
                idleSinceBySource.remove(sourceId);
                continue;
            }

            // A key in use restarts its idle clock, so idleness must be continuous across scans.
            if (semaphore.availablePermits() < permitsPerDatabase) {
                idleSinceBySource.remove(sourceId);
                continue;
            }

            // With a 60000 ms threshold, the first free scan records now and a scan 60 s later
            // evicts.
            long idleSince = idleSinceBySource.computeIfAbsent(sourceId, key -> now);
            if ((now - idleSince) < safeThresholdMs) {
                continue;
            }

            // Rechecks availability and removes only this exact semaphore instance, so one created
            // concurrently for the key is kept.
            if (semaphore.availablePermits() == permitsPerDatabase && semaphores.remove(sourceId, semaphore)) {
                idleSinceBySource.remove(sourceId);
                removedCount++;
                logger.info("Evicted idle database semaphore for source_id={} after {} ms idle", sourceId, now - idleSince);
            }
        }

        return removedCount;
    }

    /**
     * Meant for try-with-resources so release happens on every exit path.
     */
    public static final class DatabasePermit implements AutoCloseable {
        private final DatabaseConnectionSemaphoreManager manager;
        private final String sourceKey;
        private boolean released;

        private DatabasePermit(DatabaseConnectionSemaphoreManager manager, String sourceKey) {
            this.manager = manager;
            this.sourceKey = sourceKey;
        }

        @Override
        public void close() {
            // A second close does nothing, so one permit object lowers the depth at most once.
            if (!released) {
                manager.release(sourceKey);
                released = true;
            }
        }
    }
}
