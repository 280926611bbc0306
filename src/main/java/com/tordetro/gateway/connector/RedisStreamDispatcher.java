/*
 * Writes the dispatcher's shared Redis state: execution records on three lane streams, raw
 * outbound messages on stream:outbound (which OutboundStreamDrainer consumes), cancellation
 * broadcasts and markers, and per-job running markers. Enqueueing runs one Lua script that dedupes
 * by execution ID, checks the lane's high-watermark and appends, and its numeric reply is mapped
 * to an EnqueueResult. Every public method first checks isEnabled, which needs a
 * StringRedisTemplate bean and the connector protocol flag. Most methods log and swallow Redis
 * errors, but enqueueIfAbsent and lag let them reach the caller.
 */
package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

@Component
public class RedisStreamDispatcher {

    private static final CustomLogger logger = CustomLogger.getLogger(RedisStreamDispatcher.class);
    /**
     * Lifetime of the dispatch:<executionId> dedupe mark, passed to the script in milliseconds
     * (86400000); a repeat enqueue within it returns DUPLICATE.
     */
    private static final Duration DISPATCH_MARK_TTL = Duration.ofHours(24);

    // "running:" records which pod/lane/record claimed a given execution. The key is deleted by
    // clearRunning and otherwise expires after RUNNING_MARK_TTL as a safety net.
    private static final Duration RUNNING_MARK_TTL = Duration.ofHours(24);

    /**
     * Each lane has its own stream, chosen by streamKey.
     */
    public enum Lane {
        HIGH, NORMAL, LOW
    }

    /**
     * DISABLED, REJECTED_INVALID and ERROR come from checks in Java; ENQUEUED, DUPLICATE and
     * WATERMARK_REFUSED come from the script's replies of 1, 0 and -1.
     */
    public enum EnqueueResult {
        ENQUEUED,
        DUPLICATE,
        WATERMARK_REFUSED,
        DISABLED,
        ERROR,
        REJECTED_INVALID
    }

    /**
     * The same stream name that OutboundStreamDrainer reads through its consumer group.
     */
    private static final String OUTBOUND_STREAM = "stream:outbound";

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;
    /**
     * Built once in the constructor and reused for every enqueue.
     */
    private final DefaultRedisScript<Long> enqueueScript;

    public RedisStreamDispatcher(TordeTroProperties tordeTroProperties,
                                 ObjectProvider<StringRedisTemplate> redisTemplateProvider) {
        this.tordeTroProperties = tordeTroProperties;
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
        this.enqueueScript = new DefaultRedisScript<>();
        this.enqueueScript.setResultType(Long.class);
        this.enqueueScript.setScriptText(buildEnqueueScript());
    }

    public boolean isEnabled() {
        return redisTemplate != null && tordeTroProperties.isConnectorProtocolEnabled();
    }

    /**
     * Writes the raw WebSocket JSON message envelope, as a single "raw_message" field, directly to
     * the outbound results stream.
     */
    public void writeRawOutboundMessage(JSONObject envelope) {
        if (!isEnabled() || envelope == null) {
            return;
        }
        try {
            Map<String, String> outboundFields = new HashMap<>();
            // A single field holding the whole envelope, which is the shape OutboundStreamDrainer
            // parses back into JSON before forwarding.
            outboundFields.put("raw_message", envelope.toJSONString());
            redisTemplate.opsForStream().add(OUTBOUND_STREAM, outboundFields);
        } catch (Exception exception) {
            logger.warn("Failed to write raw outbound message to {}", OUTBOUND_STREAM, exception);
        }
    }

    public EnqueueResult enqueueIfAbsent(String executionId, Lane lane, String payload) {
        // Defaults kind to "job-exec" and leaves not_before at "0".
        return enqueueIfAbsent(executionId, lane, "job-exec", payload, null);
    }

    /**
     * @param kind   record kind written to the stream; null defaults to "job-exec".
     * @param notBeforeEpochMs  earliest availability time written to the stream; null is written as "0".
     */
    public EnqueueResult enqueueIfAbsent(String executionId, Lane lane, String kind, String payload, Long notBeforeEpochMs) {
        // Checked before isEnabled, so an empty ID yields REJECTED_INVALID even while disabled.
        if (StringUtils.isNullOrEmpty(executionId)) {
            return EnqueueResult.REJECTED_INVALID;
        }
        if (!isEnabled()) {
            return EnqueueResult.DISABLED;
        }

        String streamKey = streamKey(lane);
        String dispatchKey = "dispatch:" + executionId;
        // A value of zero or less turns off the watermark check inside the script.
        int highWatermark = tordeTroProperties.getRedisStreamHighWatermark();

        // The two keys and six arguments must stay in the order the script reads as KEYS[1..2] and
        // ARGV[1..6]; a null payload is replaced before sending.
        Long result = redisTemplate.execute(
                enqueueScript,
                Arrays.asList(dispatchKey, streamKey),
                payload == null ? "" : payload,
                String.valueOf(DISPATCH_MARK_TTL.toMillis()),
                String.valueOf(highWatermark),
                kind == null ? "job-exec" : kind,
                executionId,
                notBeforeEpochMs == null ? "0" : String.valueOf(notBeforeEpochMs)
        );

        // A null reply from execute is reported as ERROR rather than thrown.
        if (result == null) {
            return EnqueueResult.ERROR;
        }
        if (result == 1L) {
            return EnqueueResult.ENQUEUED;
        }
        if (result == 0L) {
            logger.info("Duplicate execution_id={} — already dispatched, skipping re-enqueue.", executionId);
            return EnqueueResult.DUPLICATE;
        }

        // result == -1: the per-lane stream is at/above the configured high-watermark.
        logger.warn("Lane {} at/above high-watermark ({}) — refusing enqueue for execution_id={}", lane, highWatermark, executionId);
        // Any reply other than 1 or 0 ends here and is reported as a watermark refusal.
        return EnqueueResult.WATERMARK_REFUSED;
    }

    private static final String CANCEL_STREAM = "stream:cancel";
    private static final long CANCEL_STREAM_MAXLEN = 1000L;

    /**
     * Publishes a cancellation for the given job onto the broadcast stream (stream:cancel), then
     * trims that stream to about CANCEL_STREAM_MAXLEN entries.
     */
    public void broadcastCancel(String jobId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(jobId)) {
            return;
        }
        try {
            // Redis assigns the entry ID, and the entry carries only a job_id field.
            redisTemplate.opsForStream().add(CANCEL_STREAM, Map.of("job_id", jobId));
            // Trimming is approximate (MAXLEN ~), so the stream can hold somewhat more than 1000
            // entries; the oldest cancellations are dropped first.
            redisTemplate.opsForStream().trim(CANCEL_STREAM, CANCEL_STREAM_MAXLEN, true);
        } catch (Exception exception) {
            logger.warn("Failed to broadcast cancellation for job_id={}", jobId, exception);
        }
    }

    private static final Duration CANCELLED_MARK_TTL = Duration.ofHours(24);

    /**
     * Durable "this jobID has been cancelled" marker, which expires after CANCELLED_MARK_TTL.
     */
    public void markCancelled(String jobId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(jobId)) {
            return;
        }
        try {
            // isCancelled checks only that the key exists; calling this again resets the 24-hour
            // expiry.
            redisTemplate.opsForValue().set(cancelledKey(jobId), "1", CANCELLED_MARK_TTL);
        } catch (Exception exception) {
            logger.warn("Failed to mark job_id={} as cancelled", jobId, exception);
        }
    }

    /**
     * Whether markCancelled() has recorded a cancellation for this jobID. Returns false on a Redis
     * error, rather than treating the job as cancelled over a transient failure.
     */
    public boolean isCancelled(String jobId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(jobId)) {
            return false;
        }
        try {
            // hasKey's Boolean may be null, and Boolean.TRUE.equals turns that into false.
            return Boolean.TRUE.equals(redisTemplate.hasKey(cancelledKey(jobId)));
        } catch (Exception exception) {
            logger.warn("Failed to check cancellation marker for job_id={}", jobId, exception);
            return false;
        }
    }

    public void markRunning(String jobId, String podName, Lane lane, String recordId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(jobId) || StringUtils.isNullOrEmpty(podName)) {
            return;
        }
        try {
            // The value is "pod|LANE|recordId", the layout getRunningInfo splits; lane must be
            // non-null because lane.name() is called on it.
            redisTemplate.opsForValue().set(
                    runningKey(jobId),
                    podName + "|" + lane.name() + "|" + recordId,
                    RUNNING_MARK_TTL
            );
        } catch (Exception exception) {
            logger.warn("Failed to mark job_id={} as running on pod={}", jobId, podName, exception);
        }
    }

    public void clearRunning(String jobId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(jobId)) {
            return;
        }
        try {
            // Deletes whatever marker exists, whichever pod wrote it.
            redisTemplate.delete(runningKey(jobId));
        } catch (Exception exception) {
            logger.warn("Failed to clear running marker for job_id={}", jobId, exception);
        }
    }

    public static final class RunningInfo {
        public final String podName;
        public final Lane lane;
        public final String recordId;

        private RunningInfo(String podName, Lane lane, String recordId) {
            this.podName = podName;
            this.lane = lane;
            this.recordId = recordId;
        }
    }

    public Optional<RunningInfo> getRunningInfo(String jobId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(jobId)) {
            return Optional.empty();
        }
        try {
            String raw = redisTemplate.opsForValue().get(runningKey(jobId));
            if (StringUtils.isNullOrEmpty(raw)) {
                return Optional.empty();
            }
            // The limit of 3 keeps any further '|' inside recordId; for example,
            // "pod-a|NORMAL|5-0" gives pod-a, NORMAL and 5-0.
            String[] parts = raw.split("\\|", 3);
            if (parts.length != 3) {
                logger.warn("Malformed running marker for job_id={}: {}", jobId, raw);
                return Optional.empty();
            }
            // An unknown lane name makes Lane.valueOf throw, and the catch below turns that into
            // an empty result.
            return Optional.of(new RunningInfo(parts[0], Lane.valueOf(parts[1]), parts[2]));
        } catch (Exception exception) {
            logger.warn("Failed to read running marker for job_id={}", jobId, exception);
            return Optional.empty();
        }
    }

    public void forceAcknowledge(Lane lane, String recordId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(recordId)) {
            return;
        }
        try {
            // Acknowledges on the lane stream's "cg-dispatch" group without checking which
            // consumer holds the record, which removes it from that group's pending list.
            redisTemplate.opsForStream().acknowledge(streamKey(lane), "cg-dispatch", recordId);
        } catch (Exception exception) {
            logger.warn("Failed to force-acknowledge lane={} record_id={}", lane, recordId, exception);
        }
    }

    private String runningKey(String jobId) {
        return "running:" + jobId;
    }

    private String cancelledKey(String jobId) {
        return "cancelled:" + jobId;
    }

    /**
     * Reports XLEN, the number of entries still in the lane stream whether acknowledged or not;
     * returns 0 when disabled or when size returns null.
     */
    public long lag(Lane lane) {
        if (!isEnabled()) {
            return 0;
        }
        Long len = redisTemplate.opsForStream().size(streamKey(lane));
        return len == null ? 0 : len;
    }

    private String streamKey(Lane lane) {
        // Exhaustive over Lane, so a new Lane constant will not compile without a case here; a
        // null lane throws.
        return switch (lane) {
            case HIGH -> "stream:high";
            case NORMAL -> "stream:normal";
            case LOW -> "stream:low";
        };
    }

    // Atomic: dedupe (SET NX) + high-watermark check + XADD in one step, so a retried enqueue can
    // never add the same execution_id twice while the dispatch mark lives, and no lane is added to
    // at/above the watermark. Returns 1 = enqueued, 0 = duplicate already in flight, -1 = lane at or
    // over the watermark.
    private String buildEnqueueScript() {
        // SET NX returns nil, which Lua sees as false, when the mark already exists, so duplicates
        // stop before the stream is touched. On a watermark refusal the fresh mark is deleted, so
        // a later retry can still enqueue. Example: with a watermark of 500, an XLEN of 500 gives
        // -1, while an XLEN of 499 appends under an ID that Redis chooses ('*'). After a
        // successful XADD the mark stays until its TTL runs out.
        return """
                local dispatchKey = KEYS[1]
                local streamKey = KEYS[2]
                local payload = ARGV[1]
                local dispatchTtlMs = tonumber(ARGV[2])
                local highWatermark = tonumber(ARGV[3])
                local kind = ARGV[4]
                local executionId = ARGV[5]
                local notBefore = ARGV[6]

                if redis.call('SET', dispatchKey, '1', 'NX', 'PX', dispatchTtlMs) == false then
                  return 0
                end

                if highWatermark > 0 and redis.call('XLEN', streamKey) >= highWatermark then
                  redis.call('DEL', dispatchKey)
                  return -1
                end

                redis.call('XADD', streamKey, '*', 'payload', payload, 'kind', kind, 'execution_id', executionId, 'not_before', notBefore)
                return 1
                """;
    }
}
