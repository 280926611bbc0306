/*
 * Writes one JSON line per job or pod lifecycle event at INFO level through a CustomLogger.
 * logEvent combines the caller's identifiers with pod details from environment variables, the
 * thread name, and request and trace ids, while the private resolvers fill gaps from environment
 * variables in a fixed order. Missing values become "unknown" or a generated id, except source_id,
 * which is left out of the line instead.
 */
package com.tordetro.logger;

import com.tordetro.util.core.StringUtils;

import java.time.Instant;
import java.util.UUID;

import org.json.simple.JSONObject;

public class JobPodLifecycleLogger {
    private final CustomLogger logger;

    private JobPodLifecycleLogger(CustomLogger logger) {
        this.logger = logger;
    }

    public static JobPodLifecycleLogger getLogger(Class<?> clazz) {
        return new JobPodLifecycleLogger(CustomLogger.getLogger(JobPodLifecycleLogger.class.getName()));
    }

    /**
     * Each call builds a fresh payload, and details is nested as an object only when it is
     * non-null and non-empty. The JSON string is passed to info as its only argument, so no {}
     * substitution happens and only the workflow context decoration is added.
     */
    public void logEvent(String eventType, String status, String jobId, String sourceId, JSONObject details) {
        JSONObject payload = new JSONObject();
        payload.put("timestamp", Instant.now().toString());
        payload.put("event_type", valueOrUnknown(eventType));
        payload.put("status", valueOrUnknown(status));
        payload.put("job_id", valueOrUnknown(jobId));
        // Unlike the other fields, source_id is left out rather than set to "unknown" when neither
        // the argument nor SOURCE_ID or SCAN_SOURCE_ID gives a value.
        String resolvedSourceId = resolveSourceId(sourceId);
        if (StringUtils.isNotNullOrEmpty(resolvedSourceId)) {
            payload.put("source_id", resolvedSourceId);
        }
        // HOSTNAME is used as the pod name, and each unset or empty variable becomes "unknown".
        payload.put("pod_name", valueOrUnknown(System.getenv("HOSTNAME")));
        payload.put("pod_namespace", valueOrUnknown(System.getenv("POD_NAMESPACE")));
        payload.put("pod_ip", valueOrUnknown(System.getenv("POD_IP")));
        payload.put("pod_role", resolvePodRole());
        payload.put("request_id", resolveRequestId());
        payload.put("trace_id", resolveTraceId());
        payload.put("thread_name", Thread.currentThread().getName());
        if (details != null && !details.isEmpty()) {
            payload.put("details", details);
        }
        logger.info(payload.toJSONString());
    }

    private String resolvePodRole() {
        String role = System.getenv("GATEWAY_ROLE");
        return StringUtils.isNotNullOrEmpty(role) ? role : "unknown";
    }

    /**
     * Precedence is the argument, then SOURCE_ID, then SCAN_SOURCE_ID; null comes back when all of
     * them are null or empty.
     */
    private String resolveSourceId(String sourceId) {
        if (StringUtils.isNotNullOrEmpty(sourceId)) {
            return sourceId;
        }
        String envSourceId = System.getenv("SOURCE_ID");
        if (StringUtils.isNotNullOrEmpty(envSourceId)) {
            return envSourceId;
        }
        String scanSourceId = System.getenv("SCAN_SOURCE_ID");
        if (StringUtils.isNotNullOrEmpty(scanSourceId)) {
            return scanSourceId;
        }
        return null;
    }

    private String valueOrUnknown(String value) {
        return StringUtils.isNotNullOrEmpty(value) ? value : "unknown";
    }

    private String resolveRequestId() {
        // First non-empty wins: request context, then TORDETRO_REQUEST_ID, X_REQUEST_ID, REQUEST_ID.
        String requestId = firstNonEmpty(
                RequestTraceContext.getRequestId(),
                System.getenv("TORDETRO_REQUEST_ID"),
                System.getenv("X_REQUEST_ID"),
                System.getenv("REQUEST_ID"));
        if (StringUtils.isNotNullOrEmpty(requestId)) {
            return requestId;
        }
        // A new random id is made on every call, so two events logged with no request id anywhere
        // get different ids of the form bg-<uuid>.
        return "bg-" + UUID.randomUUID().toString();
    }

    private String resolveTraceId() {
        String traceId = firstNonEmpty(
                RequestTraceContext.getTraceId(),
                System.getenv("TORDETRO_TRACE_ID"),
                System.getenv("TRACE_ID"),
                System.getenv("AWS_XRAY_TRACE_ID"));
        if (StringUtils.isNotNullOrEmpty(traceId)) {
            return traceId;
        }
        // Same fallback as the request id, but with a bg-trace- prefix and a fresh UUID each call.
        return "bg-trace-" + UUID.randomUUID().toString();
    }

    /**
     * Returns the first argument that is neither null nor empty, or null if none qualifies.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (StringUtils.isNotNullOrEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
