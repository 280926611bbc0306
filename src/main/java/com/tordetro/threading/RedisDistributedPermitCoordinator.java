/*
 * Limits how many holders across every pod that shares one Redis may hold a permit for each
 * database source at once. Each source has three Redis keys: a set of holder ids, one expiring
 * lease key per holder, and a hash of first-acquire times. tryAcquire, heartbeat and release each
 * run a Lua script, so every check-and-update happens atomically in Redis. Leases this instance
 * grants are also kept in memory, and one background thread uses them to renew TTLs, recover
 * lapsed leases, flag long holds and log per-window counts. When no Redis template or URL is
 * configured, every operation skips Redis entirely.
 */
package com.tordetro.threading;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;

import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

@Component
public class RedisDistributedPermitCoordinator implements DistributedPermitCoordinator {
    private static final CustomLogger logger = CustomLogger.getLogger(RedisDistributedPermitCoordinator.class);

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;
    private final ScheduledExecutorService heartbeatExecutor;
    /**
     * Leases granted to this instance, keyed by compoundKey(source, holder); the heartbeat task
     * renews exactly these, and release removes them.
     */
    private final Map<String, LeaseContext> activeLeases = new ConcurrentHashMap<>();
    /**
     * Sources seen by tryAcquire or release. Entries are only ever added, so metrics and the
     * held-duration sweep keep visiting every source seen since start.
     */
    private final Set<String> observedSources = ConcurrentHashMap.newKeySet();

    // Pass/fail/release tallies per source; the SUMMARY log line periodically emits window deltas and counters reset each window.
    private final Map<String, PermitCounters> permitCounters = new ConcurrentHashMap<>();
    private static final long PERMIT_SUMMARY_INTERVAL_MS = 60_000L;
    /**
     * Start of the current summary window; logPermitSummary reads and moves it, so the first
     * window is measured from construction.
     */
    private volatile long lastPermitSummaryMs = System.currentTimeMillis();
    /**
     * The three scripts are built once here and reused for every call; only their KEYS and ARGV
     * change.
     */
    private final DefaultRedisScript<Long> acquireScript;
    private final DefaultRedisScript<Long> releaseScript;
    private final DefaultRedisScript<Long> heartbeatScript;

    // Suppress repeated WARNs logged while a lease is actively held but its Redis key is gone (renewal keeps missing).
    private static final long LOST_LEASE_WARN_INTERVAL_MS = 60_000L;

    public RedisDistributedPermitCoordinator(TordeTroProperties tordeTroProperties,
                                             ObjectProvider<StringRedisTemplate> redisTemplateProvider) {
        this.tordeTroProperties = tordeTroProperties;
        // The template is null when no StringRedisTemplate bean exists, which makes isEnabled
        // false for the life of this object.
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
        this.acquireScript = new DefaultRedisScript<>();
        this.acquireScript.setResultType(Long.class);
        this.acquireScript.setScriptText(buildAcquireScript());
        this.releaseScript = new DefaultRedisScript<>();
        this.releaseScript.setResultType(Long.class);
        this.releaseScript.setScriptText(buildReleaseScript());
        this.heartbeatScript = new DefaultRedisScript<>();
        this.heartbeatScript.setResultType(Long.class);
        this.heartbeatScript.setScriptText(buildHeartbeatScript());
        // A single daemon thread runs all three periodic tasks, so they never overlap one another
        // and do not keep the JVM alive.
        this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Redis-Permit-Heartbeat");
            t.setDaemon(true);
            return t;
        });
        // The renewal period is floored at 1000 ms: a configured 300 runs every 1000 ms. It should
        // stay well under the lease TTL, or leases lapse between renewals.
        heartbeatExecutor.scheduleAtFixedRate(this::heartbeatActiveLeases,
                Math.max(1000, tordeTroProperties.getRedisHeartbeatIntervalMs()),
                Math.max(1000, tordeTroProperties.getRedisHeartbeatIntervalMs()),
                TimeUnit.MILLISECONDS);
        // The held-duration sweep runs every five minutes, independent of the configured alarm
        // threshold.
        heartbeatExecutor.scheduleAtFixedRate(this::sweepHeldDurationAlarms,
                TimeUnit.MINUTES.toMillis(5), TimeUnit.MINUTES.toMillis(5), TimeUnit.MILLISECONDS);
        heartbeatExecutor.scheduleAtFixedRate(this::logPermitSummary,
                PERMIT_SUMMARY_INTERVAL_MS, PERMIT_SUMMARY_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The semaphore manager (the one ResourceMonitor reads), configured at start and joined to this
     * coordinator with the cluster-wide maximum per source and the permit lease.
     */
    @Bean
    public DatabaseConnectionSemaphoreManager databaseConnectionSemaphoreManager() {
        return DatabaseConnectionSemaphoreManager.configure(tordeTroProperties.getMaxDatabaseConnectionAllowed())
                .useCoordinator(this, tordeTroProperties.getClusterMaxDatabaseConnectionAllowed(),
                        tordeTroProperties.getRedisPermitLeaseTtlMs());
    }

    @Override
    public boolean isEnabled() {
        // Both the template and a non-empty Redis URL are required. Every public operation checks
        // this first and falls back to a local no-op result.
        return redisTemplate != null && StringUtils.isNotNullOrEmpty(tordeTroProperties.getRedisUrl());
    }

    @Override
    public boolean tryAcquire(String sourceId, String holderId, int maxPermits, int leaseTtlMs) {
        // Interface entry point; always requests a normal-priority permit, so it is subject to the
        // high-lane headroom.
        return tryAcquire(sourceId, holderId, maxPermits, leaseTtlMs, false);
    }

    // Acquires a Redis-backed permit. High-priority callers may use up to maxPermits; normal callers only up to (max - headroom) so headroom stays reserved for high-priority.
    public boolean tryAcquire(String sourceId, String holderId, int maxPermits, int leaseTtlMs, boolean highPriority) {
        if (!isEnabled()) {
            // With coordination off, every request is granted without touching Redis.
            return true;
        }
        // Headroom is clamped to 0..maxPermits-1, so at least one permit always stays open to
        // normal callers. Example: headroom 2 and max 5 gives 2, so normal callers cap at 3. Max 1
        // gives 0, and a negative headroom also gives 0.
        int reservedHigh = Math.min(Math.max(0, tordeTroProperties.getDbPermitHighLaneHeadroom()), Math.max(0, maxPermits - 1));

        String normalizedSource = normalizeSource(sourceId);
        observedSources.add(normalizedSource);
        String holdersKey = holdersKey(normalizedSource);
        String leasePrefix = leasePrefix(normalizedSource);
        String leaseKey = leasePrefix + holderId;
        String acquiredAtKey = acquiredAtKey(normalizedSource);

        // KEYS and ARGV order must match the indices buildAcquireScript reads; the script returns
        // 1 for a grant and 0 for a denial.
        Long result = redisTemplate.execute(
                acquireScript,
                Arrays.asList(holdersKey, leaseKey, leasePrefix, acquiredAtKey),
                String.valueOf(maxPermits),
                String.valueOf(leaseTtlMs),
                holderId,
                String.valueOf(reservedHigh),
                highPriority ? "1" : "0"
        );
        // A null script result counts as a denial.
        boolean acquired = result != null && result == 1L;
        if (acquired) {
            // Only granted leases are tracked for renewal; a repeat grant for the same source and
            // holder replaces the earlier context.
            activeLeases.put(compoundKey(normalizedSource, holderId), new LeaseContext(normalizedSource, holderId, leaseTtlMs, maxPermits, highPriority));
        }
        PermitCounters counters = permitCounters.computeIfAbsent(normalizedSource, k -> new PermitCounters());
        // Keeps the most recent maxPermits for the summary line; callers passing different limits
        // for one source overwrite each other.
        counters.maxPermits = maxPermits;
        (acquired ? counters.granted : counters.denied).increment();
        // The guard skips the extra SCARD call that getUsedPermits makes when debug logging is
        // off.
        if (logger.logger.isDebugEnabled()) {
            logger.debug("PERMIT_ACQUIRE | source_id={} | holder_id={} | requested_by_pod={} | granted={} | used={} | max={}",
                    normalizedSource, holderId, tordeTroProperties.getPodNameFromEnv(), acquired, getUsedPermits(normalizedSource), maxPermits);
        }
        return acquired;
    }

    // Owner-aware heartbeat: renews this holder's lease for a specific sourceId.
    public boolean heartbeat(String sourceId, String holderId, int leaseTtlMs) {
        // Unlike tryAcquire, a disabled coordinator reports false here, meaning nothing was
        // renewed.
        if (!isEnabled() || StringUtils.isNullOrEmpty(holderId)) {
            return false;
        }
        String normalizedSource = normalizeSource(sourceId);
        String holdersKey = holdersKey(normalizedSource);
        String leaseKey = leasePrefix(normalizedSource) + holderId;
        // Renews only if the holder is still in the set and its lease key still exists. It never
        // recreates a lapsed lease; that is recoverLostLease's job.
        Long result = redisTemplate.execute(
                heartbeatScript,
                Arrays.asList(holdersKey, leaseKey),
                holderId,
                String.valueOf(leaseTtlMs)
        );
        return result != null && result == 1L;
    }

    @Override
    public void release(String sourceId, String holderId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(holderId)) {
            return;
        }
        String normalizedSource = normalizeSource(sourceId);
        observedSources.add(normalizedSource);
        String holdersKey = holdersKey(normalizedSource);
        String leaseKey = leasePrefix(normalizedSource) + holderId;
        String acquiredAtKey = acquiredAtKey(normalizedSource);
        // Dropped locally before the Redis call, so the heartbeat thread stops renewing it. A
        // recovery already in flight sees the missing entry and gives the permit back.
        activeLeases.remove(compoundKey(normalizedSource, holderId));
        // The script removes unconditionally and always returns 1, so its result is not checked;
        // releasing a holder that held nothing is harmless.
        redisTemplate.execute(
                releaseScript,
                Arrays.asList(holdersKey, leaseKey, acquiredAtKey),
                holderId
        );
        // Counted on every call, including releases of holders that held nothing, so released can
        // exceed granted in a window.
        permitCounters.computeIfAbsent(normalizedSource, k -> new PermitCounters()).released.increment();
        if (logger.logger.isDebugEnabled()) {
            logger.debug("PERMIT_RELEASE | source_id={} | holder_id={} | released_by_pod={} | used={}",
                    normalizedSource, holderId, tordeTroProperties.getPodNameFromEnv(), getUsedPermits(normalizedSource));
        }
    }

    // Periodic aggregate of permit result counters per source, to follow permit churn without logging each call; counters reset so each line is a window delta.
    private void logPermitSummary() {
        if (!isEnabled()) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        // Uses the real elapsed time rather than the nominal 60 s; a delayed run or the shutdown
        // call reports a shorter or longer window.
        long windowMs = nowMs - lastPermitSummaryMs;
        lastPermitSummaryMs = nowMs;
        for (Map.Entry<String, PermitCounters> entry : permitCounters.entrySet()) {
            try {
                PermitCounters counters = entry.getValue();
                // sumThenReset drains each adder; an increment racing with it lands in this window
                // or the next, never both.
                long granted = counters.granted.sumThenReset();
                long denied = counters.denied.sumThenReset();
                long released = counters.released.sumThenReset();
                // Idle sources produce no line, so a quiet minute logs nothing.
                if (granted == 0L && denied == 0L && released == 0L) {
                    continue;
                }
                logger.info("PERMIT_SUMMARY | source_id={} | pod={} | window_ms={} | granted={} | denied={} | released={} | used={} | max={}",
                        entry.getKey(), tordeTroProperties.getPodNameFromEnv(), windowMs, granted, denied, released,
                        getUsedPermits(entry.getKey()), counters.maxPermits);
            } catch (Exception e) {
                // Caught per source so one failing Redis call does not stop the lines for the
                // other sources.
                logger.warn("Permit summary failed for source_id={}", entry.getKey(), e);
            }
        }
    }

    public int getUsedPermits(String sourceId) {
        if (!isEnabled()) {
            return 0;
        }
        String normalizedSource = normalizeSource(sourceId);
        // SCARD of the holder set. Lapsed holders are pruned only inside the acquire script, so
        // this count can include holders whose lease key has already expired.
        Long used = redisTemplate.opsForSet().size(holdersKey(normalizedSource));
        return used == null ? 0 : used.intValue();
    }

    @Override
    public Map<String, Object> getMetrics() {
        Map<String, Object> metrics = new HashMap<>();
        metrics.put("enabled", isEnabled());
        if (!isEnabled()) {
            return metrics;
        }

        // This reports the configured cluster-wide maximum (at least 1), not the maxPermits individual callers
        // pass to tryAcquire.
        int configuredMaxPerSource = Math.max(1, tordeTroProperties.getClusterMaxDatabaseConnectionAllowed());
        int totalUsed = 0;
        int sourceCount = 0;
        Map<String, Object> perSource = new HashMap<>();

        // Sources whose size lookup fails are left out of both per_source and the totals.
        for (String sourceId : observedSources) {
            try {
                Long used = redisTemplate.opsForSet().size(holdersKey(sourceId));
                int usedPermits = used == null ? 0 : used.intValue();
                totalUsed += usedPermits;
                sourceCount++;

                Map<String, Object> sourceMetrics = new HashMap<>();
                sourceMetrics.put("allowed", configuredMaxPerSource);
                sourceMetrics.put("used", usedPermits);
                // Clamped at zero: allowed 10 with 12 holders reports 0 available, not -2.
                sourceMetrics.put("available", Math.max(0, configuredMaxPerSource - usedPermits));
                perSource.put(sourceId, sourceMetrics);
            } catch (Exception e) {
                logger.warn("Failed to fetch distributed permit metrics for source_id={}", sourceId, e);
            }
        }

        // Counts only leases held by this instance, whereas total_used covers every pod.
        metrics.put("local_active_leases", activeLeases.size());
        metrics.put("source_count", sourceCount);
        metrics.put("total_used", totalUsed);
        metrics.put("configured_max_per_source", configuredMaxPerSource);
        metrics.put("per_source", perSource);
        return metrics;
    }

    // Re-asserts all active leases immediately instead of waiting for the next interval; lease keys still missing are recovered/logged.
    public void reassertActiveLeases() {
        // Runs on the caller's thread, so it can overlap the scheduled heartbeat;
        // recoverLostLease's identity checks keep that overlap consistent.
        heartbeatActiveLeases();
    }

    // Owner-aware heartbeat renewing every locally held lease; leases whose key is gone are handed to recovery.
    private void heartbeatActiveLeases() {
        if (!isEnabled() || activeLeases.isEmpty()) {
            return;
        }
        // Iterating a ConcurrentHashMap view tolerates concurrent put and remove, so leases
        // granted or released mid-loop may or may not be visited.
        for (LeaseContext lease : activeLeases.values()) {
            try {
                String holdersKey = holdersKey(lease.sourceId);
                String leaseKey = leasePrefix(lease.sourceId) + lease.holderId;
                Long result = redisTemplate.execute(
                        heartbeatScript,
                        Arrays.asList(holdersKey, leaseKey),
                        lease.holderId,
                        String.valueOf(lease.leaseTtlMs)
                );
                // Zero means the holder is gone from the set or its lease key expired; a null
                // result is handled the same way.
                if (result == null || result == 0L) {
                    recoverLostLease(lease);
                } else if (lease.lostSinceMs != 0L) {
                    // Renewal succeeded again; clear the lost marker so the next loss is warned afresh.
                    lease.lostSinceMs = 0L;
                }
            } catch (Exception e) {
                // A Redis error leaves the lease unchanged and is retried on the next tick; it is
                // not treated as a loss.
                logger.warn("Failed permit heartbeat for source_id={} holder={}", lease.sourceId, lease.holderId, e);
            }
        }
    }

    // Re-acquires a lease whose key TTL lapsed while the connection was still open. Recovers when a permit is free;
    // otherwise it stays lost and is warned periodically.
    private void recoverLostLease(LeaseContext lease) {
        String key = compoundKey(lease.sourceId, lease.holderId);
        // Skips recovery if the holder was released or re-acquired with a new context since the
        // heartbeat loop read this one.
        if (activeLeases.get(key) != lease) {
            return;
        }
        // Recomputes the same headroom as tryAcquire, so a recovered normal-priority lease is held
        // to the same reduced cap.
        int reservedHigh = Math.min(Math.max(0, tordeTroProperties.getDbPermitHighLaneHeadroom()), Math.max(0, lease.maxPermits - 1));
        String leasePrefix = leasePrefix(lease.sourceId);
        // Runs the full acquire script. Because this holder's lease key is missing, the fast path
        // is skipped and the prune loop drops the holder's own stale entry, so recovery competes
        // for a free slot like a new request.
        Long result = redisTemplate.execute(
                acquireScript,
                Arrays.asList(holdersKey(lease.sourceId), leasePrefix + lease.holderId, leasePrefix, acquiredAtKey(lease.sourceId)),
                String.valueOf(lease.maxPermits),
                String.valueOf(lease.leaseTtlMs),
                lease.holderId,
                String.valueOf(reservedHigh),
                lease.highPriority ? "1" : "0"
        );
        long now = System.currentTimeMillis();
        if (result != null && result == 1L) {
            // Checked again after the Redis call, because release may have run on another thread
            // while the script executed.
            if (activeLeases.get(key) != lease) {
                // Recovery acquired after this holder's call site released — give the permit back instead of keeping an orphan held.
                redisTemplate.execute(releaseScript, Arrays.asList(holdersKey(lease.sourceId), leasePrefix + lease.holderId, acquiredAtKey(lease.sourceId)), lease.holderId);
                return;
            }
            // lost_for_ms is 0 when the lease is recovered on the same tick the loss was detected.
            logger.warn("DB_PERMIT_LEASE_RECOVERED | source_id={} | holder_id={} | pod={} | lost_for_ms={}",
                    lease.sourceId, lease.holderId, tordeTroProperties.getPodNameFromEnv(),
                    lease.lostSinceMs == 0L ? 0L : now - lease.lostSinceMs);
            lease.lostSinceMs = 0L;
            return;
        }
        // Set only on the first failed tick, so lost_for_ms keeps growing across repeated
        // failures.
        if (lease.lostSinceMs == 0L) {
            lease.lostSinceMs = now;
        }
        // lastLostWarnMs starts at 0, so the first loss warns at once; further warnings follow at
        // most once per 60 s while the lease stays lost.
        if (now - lease.lastLostWarnMs >= LOST_LEASE_WARN_INTERVAL_MS) {
            lease.lastLostWarnMs = now;
            logger.warn("DB_PERMIT_LEASE_LOST | source_id={} | holder_id={} | pod={} | lost_for_ms={} | max={} — lease expired while the connection is still in use and the source is full; source may be over its limit until this holder can re-acquire",
                    lease.sourceId, lease.holderId, tordeTroProperties.getPodNameFromEnv(), now - lease.lostSinceMs, lease.maxPermits);
        }
    }

    // Detection only: warns for any live holder whose recorded acquisition is older than the configured threshold, without evicting it.
    private void sweepHeldDurationAlarms() {
        if (!isEnabled() || observedSources.isEmpty()) {
            return;
        }
        // The threshold is at least one minute: a configured 0 or negative value alarms at 60,000
        // ms.
        long thresholdMs = TimeUnit.MINUTES.toMillis(Math.max(1, tordeTroProperties.getDbPermitHeldDurationAlarmMinutes()));
        long nowMs = System.currentTimeMillis();
        for (String sourceId : observedSources) {
            try {
                Map<Object, Object> acquiredAt = redisTemplate.opsForHash().entries(acquiredAtKey(sourceId));
                if (acquiredAt.isEmpty()) {
                    continue;
                }
                // Hash entries for holders no longer in the set are skipped. A holder that is
                // still in the set with an expired key can still raise an alarm.
                Set<String> liveHolders = redisTemplate.opsForSet().members(holdersKey(sourceId));
                for (Map.Entry<Object, Object> entry : acquiredAt.entrySet()) {
                    String holderId = String.valueOf(entry.getKey());
                    if (liveHolders == null || !liveHolders.contains(holderId)) {
                        continue;
                    }
                    // A malformed timestamp throws, which is caught below and abandons the rest of
                    // this source for this sweep.
                    long acquiredAtMs = Long.parseLong(String.valueOf(entry.getValue()));
                    long ageMs = nowMs - acquiredAtMs;
                    if (ageMs >= thresholdMs) {
                        logger.warn("DB_PERMIT_HELD_TOO_LONG | source_id={} | holder_id={} | held_minutes={} | threshold_minutes={} — possible permit leak (or a legitimately long-running job past the alarm threshold; not evicted, informational only)",
                                sourceId, holderId, TimeUnit.MILLISECONDS.toMinutes(ageMs), tordeTroProperties.getDbPermitHeldDurationAlarmMinutes());
                    }
                }
            } catch (Exception e) {
                logger.warn("Held-duration alarm sweep failed for source_id={}", sourceId, e);
            }
        }
    }

    @PreDestroy
    public void shutdown() {
        // Stops the periodic tasks first, then runs one last summary on the calling thread, so the
        // summary cannot run twice at once.
        heartbeatExecutor.shutdownNow();
        // Final emit so a partial window isn't lost on graceful shutdown.
        logPermitSummary();
    }

    private String holdersKey(String sourceId) {
        // One source's three keys share the "dbpermits:<source>:" prefix; a holder's lease key is
        // that prefix plus ":lease:" plus the holder id.
        return "dbpermits:" + sourceId + ":holders";
    }

    private String leasePrefix(String sourceId) {
        return "dbpermits:" + sourceId + ":lease:";
    }

    // Hash of holderId -> acquired-at epoch-ms, used by the leaked-permit best-effort alarm.
    private String acquiredAtKey(String sourceId) {
        return "dbpermits:" + sourceId + ":acquired_at";
    }

    private String normalizeSource(String sourceId) {
        // Null or empty ids all share the "unknown" source; other ids are trimmed, so " a " and
        // "a" count against the same limit.
        return StringUtils.isNullOrEmpty(sourceId) ? "unknown" : sourceId.trim();
    }

    private String compoundKey(String sourceId, String holderId) {
        // Local map key only. A source id containing "|" could collide with another pair, and
        // Redis never sees this value.
        return sourceId + "|" + holderId;
    }

    /**
     * TTLs below 1000 ms are raised to 1000. A holder already in the set with a live key is just
     * renewed and granted, even if the source is now over the cap. Otherwise each set member whose
     * lease key expired is removed from the set and the time hash, and then the holder is added
     * only if the live count is below the cap. Example: max 5 and reserved 2 give normal callers a
     * cap of 3, so with 3 holders a normal call gets 0 and a high-priority one gets 1. HSETNX
     * stores Redis TIME seconds with "000" appended, which is epoch ms at whole-second precision.
     */
    private String buildAcquireScript() {
        return "local holders = KEYS[1] " +
                "local leaseKey = KEYS[2] " +
                "local leasePrefix = KEYS[3] " +
                "local acquiredAtKey = KEYS[4] " +
                "local maxPermits = tonumber(ARGV[1]) " +
                "local ttlMs = tonumber(ARGV[2]) " +
                "if ttlMs < 1000 then ttlMs = 1000 end " +
                "local holder = ARGV[3] " +
                "local reservedHigh = tonumber(ARGV[4]) or 0 " +
                "local isHighPriority = (ARGV[5] == '1') " +
                "local effectiveCap = maxPermits " +
                "if not isHighPriority then effectiveCap = maxPermits - reservedHigh end " +
                "if effectiveCap < 0 then effectiveCap = 0 end " +
                "if redis.call('SISMEMBER', holders, holder) == 1 and redis.call('EXISTS', leaseKey) == 1 then " +
                "  redis.call('PEXPIRE', leaseKey, ttlMs) " +
                "  return 1 " +
                "end " +
                "local members = redis.call('SMEMBERS', holders) " +
                "for _, m in ipairs(members) do " +
                "  local lk = leasePrefix .. m " +
                "  if redis.call('EXISTS', lk) == 0 then " +
                "    redis.call('SREM', holders, m) " +
                "    redis.call('HDEL', acquiredAtKey, m) " +
                "  end " +
                "end " +
                "if redis.call('SCARD', holders) < effectiveCap then " +
                "  redis.call('SADD', holders, holder) " +
                "  redis.call('SET', leaseKey, '1', 'PX', ttlMs) " +
                "  local t = redis.call('TIME') " +
                "  redis.call('HSETNX', acquiredAtKey, holder, t[1] .. '000') " +
                "  return 1 " +
                "end " +
                "return 0";
    }

    /**
     * Removes the holder's set entry, lease key and start time with no ownership check, so any
     * caller with the holder id can release it, and repeated calls are no-ops.
     */
    private String buildReleaseScript() {
        return "local holders = KEYS[1] " +
                "local leaseKey = KEYS[2] " +
                "local acquiredAtKey = KEYS[3] " +
                "local holder = ARGV[1] " +
                "redis.call('SREM', holders, holder) " +
                "redis.call('DEL', leaseKey) " +
                "redis.call('HDEL', acquiredAtKey, holder) " +
                "return 1";
    }

    /**
     * Same membership and key-existence test as the acquire fast path, with the same 1000 ms TTL
     * floor, but it never adds a holder or creates a key.
     */
    private String buildHeartbeatScript() {
        return "local holders = KEYS[1] " +
                "local leaseKey = KEYS[2] " +
                "local holder = ARGV[1] " +
                "local ttlMs = tonumber(ARGV[2]) " +
                "if ttlMs < 1000 then ttlMs = 1000 end " +
                "if redis.call('SISMEMBER', holders, holder) == 1 and redis.call('EXISTS', leaseKey) == 1 then " +
                "  redis.call('PEXPIRE', leaseKey, ttlMs) " +
                "  return 1 " +
                "end " +
                "return 0";
    }

    // Per-source permit result tallies; counters reset after each summary log so each line reports the delta for that window.
    private static final class PermitCounters {
        private final LongAdder granted = new LongAdder();
        private final LongAdder denied = new LongAdder();
        private final LongAdder released = new LongAdder();
        private volatile int maxPermits;
    }

    /**
     * Keeps the arguments of a granted tryAcquire so heartbeats and recovery can replay them
     * without the caller. Its identity in activeLeases tells recovery whether the lease is still
     * current.
     */
    private static final class LeaseContext {
        private final String sourceId;
        private final String holderId;
        private final int leaseTtlMs;
        private final int maxPermits;
        private final boolean highPriority;
        // Epoch-ms the lease was first observed lost; 0 while healthy. Used to report how long the lease was lost.
        private volatile long lostSinceMs;
        // Epoch-ms of the last lost-lease warning, used to rate-limit those warnings.
        private volatile long lastLostWarnMs;

        private LeaseContext(String sourceId, String holderId, int leaseTtlMs, int maxPermits, boolean highPriority) {
            this.sourceId = sourceId;
            this.holderId = holderId;
            this.leaseTtlMs = leaseTtlMs;
            this.maxPermits = maxPermits;
            this.highPriority = highPriority;
        }

    }
}
