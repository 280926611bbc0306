package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;

import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

/**
 * Cross-pod execution mutex with an epoch guard, built on Redis.
 * <ul>
 *   <li>{@code lease:{execution_id}} = {@code PX}-TTL renewable lease, value = {@code podName:epoch}</li>
 *   <li>{@code epoch:{execution_id}} = monotonic counter; it is INCRed when a lease is acquired and the new
 *       value is handed back to the caller, who can check it with {@link #isEpochCurrent} before a
 *       side-effecting write.</li>
 * </ul>
 * A background heartbeat re-PEXPIREs held leases; if the TTL expires, another pod can acquire and increment
 * the epoch, after which the old holder's epoch check fails.
 */
@Component
public class ExecutionMutex {

    private static final CustomLogger logger = CustomLogger.getLogger(ExecutionMutex.class);

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;
    private final String podName;

    // Lua: atomically claim lease (SET NX PX) and INCR epoch. Returns {1, epoch} on acquire, {0} otherwise.
    private final DefaultRedisScript<List> acquireScript;
    // Lua: re-PEXPIRE only if we still own the lease.
    private final DefaultRedisScript<Long> heartbeatScript;
    // Lua: delete lease only if we still own it.
    private final DefaultRedisScript<Long> releaseScript;

    // Leases held until released; used by the heartbeat loop.
    private final Map<String, AtomicLong> heldEpochs = new ConcurrentHashMap<>();

    private final ScheduledExecutorService heartbeatExecutor;

    public ExecutionMutex(
            TordeTroProperties tordeTroProperties,
            ObjectProvider<StringRedisTemplate> redisTemplateProvider
    ) {
        this.tordeTroProperties = tordeTroProperties;
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
        // Fall back to a generated name when no pod name is configured.
        this.podName = tordeTroProperties.getPodNameFromEnv() != null
                ? tordeTroProperties.getPodNameFromEnv()
                : "pod-" + UUID.randomUUID();

        this.acquireScript = new DefaultRedisScript<>();
        this.acquireScript.setResultType(List.class);
        this.acquireScript.setScriptText(buildAcquireScript());

        this.heartbeatScript = new DefaultRedisScript<>();
        this.heartbeatScript.setResultType(Long.class);
        this.heartbeatScript.setScriptText(
                "local ttlMs = tonumber(ARGV[2]) "
                + "if ttlMs < 1000 then ttlMs = 1000 end "
                + "if redis.call('GET', KEYS[1]) == ARGV[1] then "
                + "  redis.call('PEXPIRE', KEYS[1], ttlMs) "
                + "return 1 end "
                + "return 0"
        );

        this.releaseScript = new DefaultRedisScript<>();
        this.releaseScript.setResultType(Long.class);
        this.releaseScript.setScriptText(
                "if redis.call('GET', KEYS[1]) == ARGV[1] then "
                + "  redis.call('DEL', KEYS[1]) "
                + "return 1 end "
                + "return 0"
        );

        this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Execution-Mutex-Heartbeat");
            t.setDaemon(true);
            return t;
        });
        this.heartbeatExecutor.scheduleAtFixedRate(
                this::heartbeatAll,
                tordeTroProperties.getExecutionMutexHeartbeatIntervalMs(),
                tordeTroProperties.getExecutionMutexHeartbeatIntervalMs(),
                TimeUnit.MILLISECONDS
        );
    }

    public boolean isEnabled() {
        return redisTemplate != null && tordeTroProperties.isConnectorProtocolEnabled();
    }

    /**
     * Attempts to claim the execution lease. Returns the monotonic epoch on success, or
     * {@code Optional.empty()} if the mutex is disabled, the id is empty or the lease is already held.
     * Callers <b>must</b> fail closed — never proceed with a side-effecting write when this returns empty.
     */
    public Optional<Long> tryAcquire(String executionId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(executionId)) {
            return Optional.empty();
        }
        String leaseKey = "lease:" + executionId;
        String epochKey = "epoch:" + executionId;
        int ttlMs = tordeTroProperties.getExecutionMutexTtlMs();

        List<Object> result = redisTemplate.execute(
                acquireScript,
                Arrays.asList(leaseKey, epochKey),
                podName,
                String.valueOf(ttlMs)
        );
        if (result == null || result.isEmpty() || Long.parseLong(String.valueOf(result.get(0))) != 1L) {
            return Optional.empty();
        }
        // Script returns [1, epoch]
        long epoch = Long.parseLong(String.valueOf(result.get(1)));
        heldEpochs.put(executionId, new AtomicLong(epoch));
        return Optional.of(epoch);
    }

    /**
     * Call before a side-effecting write. Returns {@code true} when the epoch is current, {@code false} if a
     * newer owner has claimed the lease (abort the write). Always {@code true} when the mutex is disabled.
     */
    public boolean isEpochCurrent(String executionId, long acquiredEpoch) {
        if (!isEnabled()) {
            return true;
        }
        String currentEpochStr = redisTemplate.opsForValue().get("epoch:" + executionId);
        if (currentEpochStr == null) {
            return false;
        }
        try {
            return Long.parseLong(currentEpochStr) == acquiredEpoch;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Call this when the execution finishes (success or failure). Releases the lease if this pod owns it. */
    public void release(String executionId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(executionId)) {
            return;
        }
        AtomicLong epoch = heldEpochs.remove(executionId);
        if (epoch == null) {
            return;
        }
        redisTemplate.execute(
                releaseScript,
                Arrays.asList("lease:" + executionId),
                leaseValue(epoch.get())
        );
    }

    private String leaseValue(long epoch) {
        return podName + ":" + epoch;
    }

    /**
     * Heartbeat: re-PEXPIRE every lease we hold. Runs on a background thread every
     * {@code tordetro.executionMutexHeartbeatIntervalMs}.
     */
    private void heartbeatAll() {
        if (!isEnabled() || heldEpochs.isEmpty()) {
            return;
        }
        int ttlMs = tordeTroProperties.getExecutionMutexTtlMs();
        for (Map.Entry<String, AtomicLong> held : heldEpochs.entrySet()) {
            String executionId = held.getKey();
            try {
                Long renewed = redisTemplate.execute(
                        heartbeatScript,
                        Arrays.asList("lease:" + executionId),
                        leaseValue(held.getValue().get()),
                        String.valueOf(ttlMs)
                );
                if (renewed == null || renewed == 0L) {
                    // Lease expired or reclaimed by another pod — stop tracking it.
                    heldEpochs.remove(executionId, held.getValue());
                    logger.warn(
                            "Execution mutex heartbeat failed (lease lost) execution_id={} pod={}",
                            executionId, podName
                    );
                }
            } catch (Exception e) {
                // Redis failure: keep the lease tracked and retry on the next heartbeat.
                logger.warn("Execution mutex heartbeat error execution_id={}", executionId, e);
            }
        }
    }

    @PreDestroy
    public void shutdown() {
        heartbeatExecutor.shutdownNow();
    }

    /**
     * Re-assert all currently-held leases immediately. Called by
     * {@link com.tordetro.gateway.connector.FailoverLeaseReassertion} when Redis connectivity recovers.
     */
    public void reassertHeldLeases() {
        heartbeatAll();
    }

    private String buildAcquireScript() {
        // Returns {1, epoch} on success; {0} otherwise. The epoch is only incremented when the lease is free.
        return "local ttlMs = tonumber(ARGV[2]) "
                + "if ttlMs < 1000 then ttlMs = 1000 end "
                + "if redis.call('EXISTS', KEYS[1]) == 1 then return {0} end "
                + "local epoch = redis.call('INCR', KEYS[2]) "
                + "local ok = redis.call('SET', KEYS[1], ARGV[1] .. ':' .. epoch, 'NX', 'PX', ttlMs) "
                + "if ok then "
                + "  return {1, epoch} "
                + "end "
                + "return {0}";
    }
}
