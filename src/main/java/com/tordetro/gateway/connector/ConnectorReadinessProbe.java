/*
 * Answers readiness questions for the Connector protocol. The Redis check opens a live connection
 * on every call, while the consumer-group flag is a stored value set from elsewhere in this
 * package.
 */
package com.tordetro.gateway.connector;

import com.tordetro.properties.TordeTroProperties;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Readiness signals for the Connector protocol: whether Redis answers a ping and whether the stream
 * consumer group has been joined.
 */
@Component
public class ConnectorReadinessProbe {

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;
    /**
     * The flag starts false and changes only through markConsumerGroupJoined. It is volatile so
     * probe threads see writes made by other threads.
     */
    private volatile boolean consumerGroupJoined = false;

    public ConnectorReadinessProbe(TordeTroProperties tordeTroProperties,
                                   ObjectProvider<StringRedisTemplate> redisTemplateProvider) {
        this.tordeTroProperties = tordeTroProperties;
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
    }

    public boolean isRedisConnected() {
        if (redisTemplate == null) {
            return false;
        }
        // Each call opens a fresh connection and closes it. Any exception, including a failed ping
        // or a missing connection factory, is reported as not connected.
        try (RedisConnection connection = redisTemplate.getConnectionFactory().getConnection()) {
            connection.ping();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isConsumerGroupJoined() {
        return consumerGroupJoined;
    }

    /**
     * Package-private, so only classes in this package can change the flag.
     */
    void markConsumerGroupJoined(boolean joined) {
        this.consumerGroupJoined = joined;
    }

    public boolean isConnectorProtocolEnabled() {
        return tordeTroProperties.isConnectorProtocolEnabled();
    }
}
