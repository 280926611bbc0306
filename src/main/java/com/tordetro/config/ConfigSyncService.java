package com.tordetro.config;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Runs once after startup and writes any missing tordetro.* keys into the primary configuration file.
 * Keys already in the file are never overwritten.
 */
@Component
public class ConfigSyncService {
    private static final CustomLogger logger = CustomLogger.getLogger(ConfigSyncService.class);

    @Value("${spring.config.additional-location:configuration.properties}")
    private String configFilePath;

    private final TordeTroProperties tordeTroProperties;

    public ConfigSyncService(TordeTroProperties tordeTroProperties) {
        this.tordeTroProperties = tordeTroProperties;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void syncDefaults() {
        // Extract the primary configuration file location, handling 'optional:file:' prefixes
        String primaryConfigLocation = configFilePath.split(",")[0].trim();
        // Only the first comma-separated location is used. For example,
        // "optional:file:./conf/,classpath:x" becomes "./conf/".
        String resolvedPath = primaryConfigLocation.replace("optional:", "").replace("file:", "");

        File configFile = new File(resolvedPath);
        // If the path is a directory, append the default filename
        if (resolvedPath.endsWith("/") || resolvedPath.endsWith("\\") || configFile.isDirectory()) {
            configFile = new File(configFile, "configuration.properties");
        }

        Properties props = new Properties();
        // If the file is missing or unreadable, props stays empty. Every key then counts as
        // missing, and all six are written.
        try (FileInputStream in = new FileInputStream(configFile)) {
            props.load(in);
        } catch (IOException e) {
            // Fallback to empty properties if file load fails. If the file doesn't exist, it is created on save.
        }

        boolean updated = false;

        // Map keys to their respective defaults and current values from TordeTroProperties
        updated |= checkAndSet(props, "tordetro.logFilePath", tordeTroProperties.getLogFilePath(), "SAWS.log");
        updated |= checkAndSet(props, "tordetro.logLevel", tordeTroProperties.getLogLevel(), "INFO");
        updated |= checkAndSet(props, "tordetro.maxDatabaseConnectionAllowed", String.valueOf(tordeTroProperties.getMaxDatabaseConnectionAllowed()), "20");
        updated |= checkAndSet(props, "tordetro.port", String.valueOf(tordeTroProperties.getPort()), "8183");
        updated |= checkAndSet(props, "tordetro.enableSslValidation", String.valueOf(tordeTroProperties.isEnableSslValidation()), "true");
        updated |= checkAndSet(props, "tordetro.rebootTime", tordeTroProperties.getRebootTime(), "13:00");

        if (updated) {
            // store rewrites the whole file from props, so comments and key order from the old
            // file are not kept.
            try (FileOutputStream out = new FileOutputStream(configFile)) {
                props.store(out, "Auto-filled missing properties with defaults");
            } catch (IOException e) {
                logger.error("Failed to save auto-filled configuration properties to file: " + configFile.getPath(), e);
            }
        }
    }

    /**
     * Returns true only when the key is absent. A key that is present, even with an empty value,
     * is left alone. A null or empty current value falls back to defaultValue.
     */
    private boolean checkAndSet(Properties props, String key, String value, String defaultValue) {
        if (!props.containsKey(key)) {
            String resolvedValue = (value == null || value.isEmpty()) ? defaultValue : value;
            props.setProperty(key, resolvedValue);
            return true;
        }
        return false;
    }
}
