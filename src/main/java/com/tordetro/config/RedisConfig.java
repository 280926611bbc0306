/*
 * Builds a Lettuce connection factory and a string template on top of it, both from
 * TordeTroProperties. When Sentinel settings are configured, the factory targets the named master
 * through the parsed Sentinel node list; otherwise tordetro.redis-url is parsed into a host and
 * port for a single server. Username and password from the properties are applied in either mode,
 * and the template bean simply wraps whichever factory was built.
 */
package com.tordetro.config;

import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Spring Data Redis wiring. Supports standalone Redis and Sentinel, using TLS when
 * {@code tordetro.redis-tls-enabled=true} or, for standalone, when the URL scheme is {@code rediss}.
 */
@Configuration
public class RedisConfig {

    /**
     * Both beans exist only when tordetro.redis-url is non-blank. A whitespace-only value counts as
     * unset.
     */
    @Bean
    @ConditionalOnExpression("'${tordetro.redis-url:}'.trim().length() > 0")
    public LettuceConnectionFactory lettuceConnectionFactory(TordeTroProperties tordeTroProperties) {
        // Both branches share this builder, so TLS has to be switched on with useSsl() before
        // build() is called. The command timeout is read in milliseconds, and shutdown waits at
        // most two seconds.
        LettuceClientConfiguration.LettuceClientConfigurationBuilder clientBuilder = LettuceClientConfiguration.builder()
                .commandTimeout(Duration.ofMillis(tordeTroProperties.getRedisCommandTimeoutMs()))
                .shutdownTimeout(Duration.ofSeconds(2));

        boolean useSsl = tordeTroProperties.isRedisTlsEnabled();

        // Sentinel takes precedence, so in this branch tordetro.redis-url is never parsed, even
        // though it must still be non-blank for this bean to exist.
        if (tordeTroProperties.isRedisSentinelConfigured()) {
            RedisSentinelConfiguration sentinelConfiguration = new RedisSentinelConfiguration(
                    tordeTroProperties.getRedisSentinelMasterName(),
                    parseSentinelNodes(tordeTroProperties.getRedisSentinelNodes())
            );
            if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getRedisUsername())) {
                // Only the username is trimmed. The password is used exactly as given.
                sentinelConfiguration.setUsername(tordeTroProperties.getRedisUsername().trim());
            }
            if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getRedisPassword())) {
                // The same password authenticates against both the data nodes and the Sentinel
                // processes themselves.
                sentinelConfiguration.setPassword(RedisPassword.of(tordeTroProperties.getRedisPassword()));
                sentinelConfiguration.setSentinelPassword(RedisPassword.of(tordeTroProperties.getRedisPassword()));
            }
            // For Sentinel, TLS depends only on the flag, because the rediss scheme check below is
            // never reached.
            if (useSsl) {
                clientBuilder.useSsl();
            }
            return new LettuceConnectionFactory(sentinelConfiguration, clientBuilder.build());
        }

        // A malformed URL throws IllegalArgumentException and fails context startup. A value
        // without a scheme, such as "cache:6379", is read as a redis:// URL.
        String rawRedisUrl = tordeTroProperties.getRedisUrl().trim();
        URI redisUri = URI.create(rawRedisUrl.contains("://") ? rawRedisUrl : "redis://" + rawRedisUrl);
        String host = redisUri.getHost();
        int port = redisUri.getPort() > 0 ? redisUri.getPort() : 6379;
        RedisStandaloneConfiguration standalone = new RedisStandaloneConfiguration(host, port);
        if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getRedisUsername())) {
            standalone.setUsername(tordeTroProperties.getRedisUsername().trim());
        }
        if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getRedisPassword())) {
            standalone.setPassword(RedisPassword.of(tordeTroProperties.getRedisPassword()));
        }

        useSsl = useSsl || "rediss".equalsIgnoreCase(redisUri.getScheme());
        if (useSsl) {
            clientBuilder.useSsl();
        }

        return new LettuceConnectionFactory(standalone, clientBuilder.build());
    }

    /**
     * rawNodes must be non-null. The list is split on commas, each entry is trimmed, and empty
     * entries are dropped. The LinkedHashSet keeps first-seen order and removes duplicates, so "
     * a:26379, ,b:26379,a:26379" yields [a:26379, b:26379].
     */
    private Set<String> parseSentinelNodes(String rawNodes) {
        return Arrays.stream(rawNodes.split(","))
                .map(String::trim)
                .filter(node -> !node.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * This bean uses the same condition as the factory, so the template is created only when its
     * sole dependency exists.
     */
    @Bean
    @ConditionalOnExpression("'${tordetro.redis-url:}'.trim().length() > 0")
    public StringRedisTemplate stringRedisTemplate(LettuceConnectionFactory connectionFactory) {
        return new StringRedisTemplate(connectionFactory);
    }
}
