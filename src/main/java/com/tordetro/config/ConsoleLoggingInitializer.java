package com.tordetro.config;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;

import jakarta.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.stereotype.Component;

/**
 * When running as Cloud SAWS or on Kubernetes, attaches the existing {@code Console} appender
 * of the active log4j2 configuration to the {@code com.tordetro} logger, so that logs are also
 * written to stdout.
 *
 * <p>Other appenders of the logger are left as they are. In all other modes this bean is a
 * no-op and the log4j2 configuration is left untouched.
 */
@Component
public class ConsoleLoggingInitializer {

    private static final CustomLogger logger =
            CustomLogger.getLogger(ConsoleLoggingInitializer.class);
    private static final String TORDETRO_LOGGER_NAME = "com.tordetro";
    private static final String CONSOLE_APPENDER_NAME = "Console";

    private final TordeTroProperties tordeTroProperties;

    public ConsoleLoggingInitializer(TordeTroProperties tordeTroProperties) {
        this.tordeTroProperties = tordeTroProperties;
    }

    @PostConstruct
    public void applyConsoleLogging() {
        // No-op unless running as Cloud SAWS or on Kubernetes.
        if (!tordeTroProperties.isCloudSaws() && !tordeTroProperties.isK8sSaws()) {
            return;
        }

        // The Log4j2 core context is used directly because loggers and appenders are altered at runtime.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();

        LoggerConfig loggerConfig = configuration.getLoggers().get(TORDETRO_LOGGER_NAME);
        Appender consoleAppender = configuration.getAppender(CONSOLE_APPENDER_NAME);

        // A missing logger or appender only logs a warning. Startup continues without console
        // output.
        if (loggerConfig == null || consoleAppender == null) {
            logger.warn("Unable to attach Console appender to", TORDETRO_LOGGER_NAME,
                    "- logger or appender not found in the active log4j2 configuration.");
            return;
        }

        // If Console is already attached, nothing is changed and updateLoggers is not called.
        if (!loggerConfig.getAppenders().containsKey(CONSOLE_APPENDER_NAME)) {
            // A null level and a null filter pass the appender every event the logger accepts.
            loggerConfig.addAppender(consoleAppender, null, null);
            // Running loggers pick up the changed LoggerConfig only after updateLoggers.
            context.updateLoggers();
        }

        // This is logged whether the appender was just attached or was already there.
        logger.info("Cloud SAWS or K8s detected:", TORDETRO_LOGGER_NAME, "logs are also written to stdout.");
    }
}
