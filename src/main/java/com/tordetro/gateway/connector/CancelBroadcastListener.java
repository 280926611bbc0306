package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.JobTracker;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.Limit;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Cross-pod cancel propagation. Polls the Redis stream {@code stream:cancel} and, for every entry
 * carrying a {@code job_id}, asks the local {@code JobTracker} to cancel that job. Pods that don't
 * run the job simply find nothing to cancel.
 *
 * <p>Only active when Redis is available, the Connector protocol is enabled and this pod has the
 * interactive or batch role.
 */
@Component
public class CancelBroadcastListener {

    private static final CustomLogger logger = CustomLogger.getLogger(CancelBroadcastListener.class);
    private static final String CANCEL_STREAM = "stream:cancel";

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;
    // Id of the last stream entry processed; the next read resumes after it.
    private volatile String lastSeenId;

    public CancelBroadcastListener(TordeTroProperties tordeTroProperties,
                                   ObjectProvider<StringRedisTemplate> redisTemplateProvider) {
        this.tordeTroProperties = tordeTroProperties;
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
    }

    public boolean isEnabled() {
        return redisTemplate != null
                && tordeTroProperties.isConnectorProtocolEnabled()
                && (tordeTroProperties.isInteractiveRole() || tordeTroProperties.isBatchRole());
    }

    @Scheduled(fixedDelayString = "${tordetro.cancelBroadcastPollIntervalMs:3000}",
            initialDelay = 5000)
    public void poll() {
        if (!isEnabled()) {
            return;
        }
        try {
            // On the first poll start at the newest existing entry so older cancels are not replayed.
            if (lastSeenId == null) {
                lastSeenId = resolveStartId();
            }

            List<MapRecord<String, Object, Object>> records = redisTemplate.opsForStream().read(
                    StreamOffset.create(CANCEL_STREAM, ReadOffset.from(lastSeenId)));
            if (records == null || records.isEmpty()) {
                return;
            }
            for (MapRecord<String, Object, Object> record : records) {
                lastSeenId = record.getId().getValue();
                Object jobId = record.getValue().get("job_id");
                if (jobId == null) {
                    continue;
                }
                boolean cancelledHere = JobTracker.cancelJob(String.valueOf(jobId));
                logger.info("CANCEL_BROADCAST_RECEIVED | job_id={} | cancelled_on_this_pod={}",
                        jobId, cancelledHere);
            }
        } catch (Exception e) {
            // Transient failures (Redis unavailable, stream missing) are logged at debug only.
            logger.debug("Cancel broadcast poll error (likely transient/empty stream).", e);
        }
    }

    /**
     * Returns the id of the latest existing stream entry, or {@code "0-0"} when the stream is empty,
     * so that only cancels arriving after this point are consumed.
     */
    private String resolveStartId() {
        List<MapRecord<String, Object, Object>> latest = redisTemplate.opsForStream()
                .reverseRange(CANCEL_STREAM,
                        Range.unbounded(),
                        Limit.limit().count(1));
        return latest == null || latest.isEmpty() ? "0-0" : latest.get(0).getId().getValue();
    }
}
