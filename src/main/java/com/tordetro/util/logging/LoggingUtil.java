/*
 * Changes logging verbosity in two ways. The first is at runtime, by setting a level on the logger
 * named "com.tordetro". The second is by writing the "tordetro.log.level" system property, which
 * only matters to configuration that reads it later. The two methods are independent and share no
 * state.
 */
package com.tordetro.util.logging;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;

import org.apache.logging.log4j.Level;

public class LoggingUtil {

    private static final CustomLogger logger = CustomLogger.getLogger(LoggingUtil.class);

    public static void setLogLevel(String logLevel) {

        // Only exact uppercase names match. Any other value, such as "debug" or "VERBOSE", falls
        // through and leaves the level unchanged. A null string throws NullPointerException from
        // the switch.
        switch (logLevel) {
            case "OFF":
                setCurrentCategoriesLogLevel(Level.OFF);
                break;
            case "FATAL":
                setCurrentCategoriesLogLevel(Level.FATAL);
                break;
            case "ERROR":
                setCurrentCategoriesLogLevel(Level.ERROR);
                break;
            case "WARN":
                setCurrentCategoriesLogLevel(Level.WARN);
                break;
            case "INFO":
                setCurrentCategoriesLogLevel(Level.INFO);
                break;
            case "DEBUG":
                setCurrentCategoriesLogLevel(Level.DEBUG);
                break;
            case "TRACE":
                setCurrentCategoriesLogLevel(Level.TRACE);
                break;
        }
    }

    private static void setCurrentCategoriesLogLevel(Level level) {
        // Sets the level on the package-named logger rather than on each class logger.
        CustomLogger root = CustomLogger.getLogger("com.tordetro");
        root.setLevel(level);
    }

    public static void setLogSystemProperty(String logLevel) {
        try {
            if (StringUtils.isNullOrEmpty(logLevel)) {
                logLevel = "info";
            }
            // Yields a value such as "debug, logfile": the level lowercased, then the appender
            // name. A null or empty input becomes "info, logfile".
            System.setProperty("tordetro.log.level", logLevel.toLowerCase() + ", logfile");
        } catch (Exception e) {
            logger.error("Error setting log system property", e);
        }
    }
}
