package com.tordetro.logger;

import org.apache.logging.log4j.LogManager;

/** The logger of the thread-pool monitors: a CustomLogger for the class. */
public class MonitorLogger extends CustomLogger {

    private MonitorLogger(Class<?> clazz) {
        super(LogManager.getLogger(clazz), null);
    }

    public static MonitorLogger getLogger(Class<?> clazz) {
        return new MonitorLogger(clazz);
    }
}
