package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Redis lease manager for the {@code poll-leader} lease, which is meant to be held by at most one pod
 * at a time.
 *
 * <p>Ownership is tracked via the shared {@link StringRedisTemplate} (the {@code poll-leader} key holds
 * the owning pod's name with a TTL). Two operations:
 * <ul>
 *   <li><b>Acquire</b> — {@code SET poll-leader <pod> NX PX <lease-ttl-ms>} succeeds only when no pod
 *       currently owns the lease.</li>
 *   <li><b>Renew</b> — a Lua script atomically extends the TTL only if this pod still owns it. Non-owners
 *       get {@code 0} back, which is treated as an ownership loss.</li>
 * </ul>
 * {@link #isPollLeader()} reports the result of the latest attempt. Release on shutdown is best-effort via
 * {@link #release()} — if missed, the TTL expires the key on its own.
 */
@Component
public class PollLeaseManager {

    private static final CustomLogger logger = CustomLogger.getLogger(PollLeaseManager.class);
    private static final String POLL_LEADER_KEY = "poll-leader";

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;
    private final DefaultRedisScript<Long> renewScript;
    private final String podName;

    private volatile boolean isPollLeader = false;

    public PollLeaseManager(TordeTroProperties tordeTroProperties,
                            ObjectProvider<StringRedisTemplate> redisTemplateProvider) {
        this.tordeTroProperties = tordeTroProperties;
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
        this.podName = resolvePodName(tordeTroProperties);
        this.renewScript = new DefaultRedisScript<>();
        this.renewScript.setResultType(Long.class);
        // GET and PEXPIRE run as one script, so a pod whose lease expired and was taken by another
        // pod cannot extend the new owner's key. The script returns 1 when it extended the key and
        // 0 otherwise.
        this.renewScript.setScriptText(
                "if redis.call('GET', KEYS[1]) == ARGV[1] then "
                        + "  redis.call('PEXPIRE', KEYS[1], ARGV[2]) "
                        + "  return 1 "
                        + "end "
                        + "return 0");
    }

    public boolean isEnabled() {
        return redisTemplate != null
                && tordeTroProperties.isConnectorProtocolEnabled()
                && tordeTroProperties.isConnectorRole();
    }

    public boolean isPollLeader() {
        return isPollLeader;
    }

    /**
     * Scheduled attempt to acquire or renew the {@code poll-leader} lease. Pods that already hold it attempt
     * renewal; pods that don't attempt acquire-if-absent. Updates the in-memory leadership flag as a
     * side effect so callers can check it without an extra Redis round-trip.
     */
    @Scheduled(fixedDelayString = "${tordetro.pollLeaseRenewalIntervalMs:10000}", initialDelay = 2000)
    public void tryAcquireOrRenew() {
        // Disabled pods never report leadership, even while a lease they took earlier is still
        // live.
        if (!isEnabled()) {
            isPollLeader = false;
            return;
        }
        try {
            // If this TTL is shorter than the time between runs (default 10000 ms), the key
            // expires before renewal. The script then returns 0 and leadership is dropped.
            int ttlMs = tordeTroProperties.getPollLeaseTtlMs();
            if (isPollLeader) {
                Long renewed = redisTemplate.execute(renewScript, Arrays.asList(POLL_LEADER_KEY),
                        podName, String.valueOf(ttlMs));
                isPollLeader = renewed != null && renewed == 1L;
                if (!isPollLeader) {
                    logger.warn("Lost poll-leader lease (renewal failed) — another pod may now hold it. pod={}", podName);
                }
                // After a lost renewal, acquisition is tried only on the next scheduled run.
                return;
            }
            Boolean acquired = redisTemplate.opsForValue()
                    .setIfAbsent(POLL_LEADER_KEY, podName, Duration.ofMillis(ttlMs));
            // A null reply counts as not acquired.
            isPollLeader = Boolean.TRUE.equals(acquired);
            if (isPollLeader) {
                logger.info("Acquired poll-leader lease. pod={}", podName);
            }
        } catch (Exception exception) {
            logger.warn("poll-leader acquire/renew failed for pod={}", podName, exception);
            // Any Redis error drops leadership, so a pod that cannot reach Redis stops acting as
            // leader.
            isPollLeader = false;
        }
    }

    /**
     * Best-effort lease release on shutdown. If skipped, the TTL will reclaim the lease on its own — so
     * this only lets a new leader acquire immediately rather than waiting out the TTL.
     */
    @PreDestroy
    public void release() {
        if (!isEnabled() || !isPollLeader || redisTemplate == null) {
            return;
        }
        try {
            DefaultRedisScript<Long> releaseScript = new DefaultRedisScript<>(
                    "if redis.call('GET', KEYS[1]) == ARGV[1] then "
                            + "  return redis.call('DEL', KEYS[1]) "
                            + "end "
                            + "return 0", Long.class);
            // Deletes only a key that still names this pod; a lease already taken by another pod
            // is left alone. GET and DEL run as one script.
            redisTemplate.execute(releaseScript, Arrays.asList(POLL_LEADER_KEY), podName);
        } catch (Exception exception) {
            logger.warn("Failed to release poll-leader lease on shutdown for pod={}", podName, exception);
        }
    }

    /**
     * Without a pod name, each instance claims the lease under a fresh random name, so a restarted
     * pod counts as a different owner.
     */
    private String resolvePodName(TordeTroProperties tordeTroProperties) {
        String podName = tordeTroProperties.getPodNameFromEnv();
        return podName != null ? podName : "pod-" + UUID.randomUUID();
    }
}
