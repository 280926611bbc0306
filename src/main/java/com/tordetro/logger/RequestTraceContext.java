/*
 * Holds the request and trace ids per thread, so pooled request threads must call clear() when
 * done, or a stale id reaches the next request.
 */
package com.tordetro.logger;

/** The request and trace id of the HTTP request this thread serves. */
public final class RequestTraceContext {

    private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    private RequestTraceContext() {
    }

    public static void set(String requestId, String traceId) {
        REQUEST_ID.set(requestId);
        TRACE_ID.set(traceId);
    }

    public static void clear() {
        REQUEST_ID.remove();
        TRACE_ID.remove();
    }

    public static String getRequestId() {
        return REQUEST_ID.get();
    }

    public static String getTraceId() {
        return TRACE_ID.get();
    }
}
