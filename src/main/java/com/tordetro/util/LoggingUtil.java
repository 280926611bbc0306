package com.tordetro.util;

import com.tordetro.logger.CustomLogger;

import org.apache.logging.log4j.Level;

public class LoggingUtil {

    /**
     * Sets the logging level from the given level name; unknown names are ignored.
     *
     * @param logLevel
     */
    public static void setLogLevel(String logLevel) {
        // Matching is exact and case-sensitive, so "debug" falls to default and nothing changes. A
        // null name throws NullPointerException.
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
            default:
                break;
        }
    }

    /**
     * Sets the defined level of logging on the {@code com.tordetro} logger.
     *
     * @param level
     */
    private static void setCurrentCategoriesLogLevel(Level level) {
        // Despite the variable name, this targets the com.tordetro logger.
        CustomLogger root = CustomLogger.getLogger("com.tordetro");
        root.setLevel(level);
    }

    public static void setLogSystemProperty(String logLevel) {
        try {
            // Null or empty defaults to info. Any case is accepted and the name is not validated.
            // For example, "WARN" becomes "warn, logfile".
            if (Util.isNullOrEmpty(logLevel)) logLevel = "info";
            System.setProperty("tordetro.log.level", logLevel.toLowerCase() + ", logfile");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
