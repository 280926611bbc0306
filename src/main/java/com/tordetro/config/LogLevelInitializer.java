/*
 * Sets the application log level once at startup from TordeTroProperties. It falls back to INFO
 * when no level is configured.
 */
package com.tordetro.config;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.logging.LoggingUtil;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
/**
 * Applies the configured application log level from configuration.properties.
 */
public class LogLevelInitializer {

    private static final CustomLogger logger = CustomLogger.getLogger(LogLevelInitializer.class);

    private final TordeTroProperties tordeTroProperties;

    public LogLevelInitializer(TordeTroProperties tordeTroProperties) {
        this.tordeTroProperties = tordeTroProperties;
    }

    /**
     * Spring calls this once after constructor injection, so the level is in place before the bean
     * is used.
     */
    @PostConstruct
    public void applyConfiguredLogLevel() {
        String configuredLevel = tordeTroProperties.getLogLevel();
        if (StringUtils.isNullOrEmpty(configuredLevel)) {
            configuredLevel = "INFO";
        }

        // Normalises the value so that, for example, " debug " reaches LoggingUtil.setLogLevel as
        // "DEBUG".
        configuredLevel = configuredLevel.trim().toUpperCase();
        LoggingUtil.setLogLevel(configuredLevel);
        logger.info("Applied log level from configuration.properties:", configuredLevel);
    }
}
