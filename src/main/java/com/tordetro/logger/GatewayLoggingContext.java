package com.tordetro.logger;

/** The source id of the work this thread does, for the gateway's error logs. */
public final class GatewayLoggingContext {

    private static final ThreadLocal<String> SOURCE_ID = new ThreadLocal<>();

    private GatewayLoggingContext() {
    }

    public static void setSourceId(String sourceId) {
        SOURCE_ID.set(sourceId);
    }

    public static void clear() {
        SOURCE_ID.remove();
    }

    public static String getSourceId() {
        return SOURCE_ID.get();
    }
}
