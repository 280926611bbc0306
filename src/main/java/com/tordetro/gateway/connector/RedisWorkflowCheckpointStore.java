package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;

import java.time.Duration;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Last step an execution reached, as Redis keys "checkpoint:<execution id>" holding
 * "<step index>|<state>". A redelivered record finds the checkpoint of its earlier run. When Redis or
 * the connector protocol is off, writes do nothing and reads are empty.
 */
@Component
public class RedisWorkflowCheckpointStore {

    private static final CustomLogger logger = CustomLogger.getLogger(RedisWorkflowCheckpointStore.class);
    // Same window as the dispatch dedupe mark, within which a record can be redelivered.
    private static final Duration CHECKPOINT_TTL = Duration.ofHours(24);

    public record Checkpoint(int stepIdx, String state) {
    }

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;

    public RedisWorkflowCheckpointStore(TordeTroProperties tordeTroProperties,
                                        ObjectProvider<StringRedisTemplate> redisTemplateProvider) {
        this.tordeTroProperties = tordeTroProperties;
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
    }

    public boolean isEnabled() {
        return redisTemplate != null && tordeTroProperties.isConnectorProtocolEnabled();
    }

    /** Empty when there is none, when it is malformed or on a Redis error. */
    public Optional<Checkpoint> readCheckpoint(String executionId) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(executionId)) {
            return Optional.empty();
        }
        try {
            String raw = redisTemplate.opsForValue().get(key(executionId));
            if (StringUtils.isNullOrEmpty(raw)) {
                return Optional.empty();
            }
            String[] parts = raw.split("\\|", 2);
            return Optional.of(new Checkpoint(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : ""));
        } catch (Exception exception) {
            logger.warn("Failed to read workflow checkpoint for execution_id={}", executionId, exception);
            return Optional.empty();
        }
    }

    /** Best effort: a Redis error is logged and does not stop the execution. */
    public void writeCheckpoint(String executionId, int stepIdx, String state) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(executionId)) {
            return;
        }
        try {
            redisTemplate.opsForValue().set(key(executionId), stepIdx + "|" + (state == null ? "" : state),
                    CHECKPOINT_TTL);
        } catch (Exception exception) {
            logger.warn("Failed to write workflow checkpoint for execution_id={}", executionId, exception);
        }
    }

    private String key(String executionId) {
        return "checkpoint:" + executionId;
    }
}
