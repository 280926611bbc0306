/*
 * Records in Redis which node holds a file, keyed by the normalized relative path under the
 * "file-location:" prefix, and answers lookups by walking from the path up through its parent
 * directories. Everything is a no-op or an empty result unless a StringRedisTemplate bean exists
 * and K8s mode is on. register stores the node name taken from the environment, remove deletes the
 * exact entry, and Redis failures are logged rather than thrown. The Spring-built bean also
 * publishes itself in a static field, so code outside the container can reach it through get().
 */
package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class FileLocationRegistry {

    private static final CustomLogger logger = CustomLogger.getLogger(FileLocationRegistry.class);
    private static final String KEY_PREFIX = "file-location:";
    /**
     * Set in publishStaticInstance after construction; get() returns null until then.
     */
    private static volatile FileLocationRegistry instance;

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;

    public FileLocationRegistry(TordeTroProperties tordeTroProperties, ObjectProvider<StringRedisTemplate> redisTemplateProvider) {
        this.tordeTroProperties = tordeTroProperties;
        // Null when no StringRedisTemplate bean exists, which isEnabled turns into a disabled
        // registry.
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
    }

    @PostConstruct
    private void publishStaticInstance() {
        instance = this;
    }

    public static FileLocationRegistry get() {
        return instance;
    }

    public boolean isEnabled() {
        return redisTemplate != null && tordeTroProperties.isK8sMode();
    }

    public void register(String relativePath) {
        String nodeName = tordeTroProperties.getNodeNameFromEnv();
        // The node name is read before the enabled check; a missing or empty node name means
        // nothing is stored.
        if (!isEnabled() || StringUtils.isNullOrEmpty(relativePath) || StringUtils.isNullOrEmpty(nodeName)) {
            return;
        }
        try {
            // Stored without a TTL, so the entry lasts until remove deletes it or a later register
            // overwrites it.
            redisTemplate.opsForValue().set(key(relativePath), nodeName);
        } catch (Exception exception) {
            logger.warn("Failed to register file location for path={}", relativePath, exception);
        }
    }

    // Looks up the path itself first, then each parent directory in turn, so a registered
    // directory also resolves the files below it.
    public Optional<String> lookup(String relativePath) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(relativePath)) {
            return Optional.empty();
        }
        try {
            // Example: "./a/b/c.txt/" normalizes to "a/b/c.txt", and then a/b/c.txt, a/b and a are
            // tried in turn; "/x/y" tries /x/y and /x, and then the empty string ends the loop.
            String current = normalize(relativePath);
            while (StringUtils.isNotNullOrEmpty(current)) {
                String nodeName = redisTemplate.opsForValue().get(KEY_PREFIX + current);
                if (nodeName != null) {
                    return Optional.of(nodeName);
                }
                int separatorIndex = current.lastIndexOf('/');
                if (separatorIndex < 0) {
                    break;
                }
                current = current.substring(0, separatorIndex);
            }
        } catch (Exception exception) {
            logger.warn("Failed to look up file location for path={}", relativePath, exception);
        }
        return Optional.empty();
    }

    public void remove(String relativePath) {
        if (!isEnabled() || StringUtils.isNullOrEmpty(relativePath)) {
            return;
        }
        try {
            // Only the exact key is deleted; entries for files under a removed directory stay.
            redisTemplate.delete(key(relativePath));
        } catch (Exception exception) {
            logger.warn("Failed to remove file location entry for path={}", relativePath, exception);
        }
    }

    private String key(String relativePath) {
        return KEY_PREFIX + normalize(relativePath);
    }

    private String normalize(String relativePath) {
        // Example: " .\dir\ " trims and swaps separators to "./dir/", loses its single leading
        // "./", then its trailing slashes, giving "dir".
        String normalized = relativePath.trim().replace('\\', '/');
        if (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
