/*
 * Holds the validated account, workflow, execution ID and row limit for a normal scan. The compact
 * constructor rejects any non-positive ID or limit, and any execution ID that is null, blank,
 * padded with whitespace or contains NUL. from maps an execution_config object onto it, routing
 * each numeric field through positiveId.
 */
package com.tordetro.services.smartscan;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Immutable, fail-closed identity and limit contract for normal SmartScan. */
public record ScanRequest(long accountId, long workflowId, String executionId, int resultLimit) {
    public ScanRequest {
        if (accountId <= 0 || workflowId <= 0 || resultLimit <= 0
                || executionId == null || executionId.isBlank()
                || !executionId.equals(executionId.strip()) || executionId.indexOf(0) >= 0) {
            throw new IllegalArgumentException("invalid normal scan request identity or limit");
        }
    }

    public static ScanRequest from(JSONObject config) {
        if (config == null) {
            throw new IllegalArgumentException("normal scan execution_config is required");
        }
        // account_id wins when present, with tenant_id as fallback. When both are given they must
        // agree, so account_id "7" with tenant_id 8 throws a mismatch.
        Object accountRaw = config.get("account_id");
        if (accountRaw == null) {
            accountRaw = config.get("tenant_id");
        }
        long accountId = positiveId(accountRaw);
        if (config.get("tenant_id") != null && positiveId(config.get("tenant_id")) != accountId) {
            throw new IllegalArgumentException("normal scan account identity mismatch");
        }
        Object workflowRaw = config.get("workflow_id");
        // workflow_id may also arrive as a one-element array, whose single entry is used.
        if (workflowRaw instanceof JSONArray array) {
            if (array.size() != 1) {
                throw new IllegalArgumentException("normal scan requires exactly one workflow");
            }
            workflowRaw = array.get(0);
        }
        Object limitRaw = config.get("result_limit");
        // A missing limit defaults to 100000; toIntExact throws ArithmeticException for a value
        // beyond int range.
        int limit = limitRaw == null ? 100_000 : Math.toIntExact(positiveId(limitRaw));
        Object executionRaw = config.get("execution_id");
        // A non-String execution_id becomes null, which the constructor rejects.
        return new ScanRequest(accountId, positiveId(workflowRaw),
                executionRaw instanceof String raw ? raw : null, limit);
    }

    /**
     * Strings must be plain decimal digits with no sign or leading zero, so "042" and "+5" fail.
     * Digit strings beyond long range make parseLong throw. Only integral boxed types above zero
     * pass; a Double always throws.
     */
    private static long positiveId(Object raw) {
        if (raw instanceof String text && text.matches("[1-9][0-9]*")) {
            return Long.parseLong(text);
        }
        if (raw instanceof Byte || raw instanceof Short || raw instanceof Integer
                || raw instanceof Long) {
            long value = ((Number) raw).longValue();
            if (value > 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("normal scan requires a positive integer identity or limit");
    }
}
