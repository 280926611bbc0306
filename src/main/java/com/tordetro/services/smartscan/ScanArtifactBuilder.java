/*
 * Assembles the JSON artifacts a SmartScan run produces: a persisted query-output document, a
 * dry-run summary or failure, and per-column metadata entries. The two-argument
 * buildScanQueryOutput lays down a base that starts in an ERROR state with MISSING_SCAN_EVIDENCE.
 * The four-argument overload stamps request identity and columns onto that base and turns it
 * COMPLETE only when every check passes. buildScanFailure reuses that path with null rows. Dry-run
 * results report sample size, distinct priorities and repeated entity keys computed from the rows.
 */
package com.tordetro.services.smartscan;

import com.tordetro.util.core.NetworkAnalysisWorkflowUtils;
import com.tordetro.util.core.StringUtils;

import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Builds the SmartScan query-output and dry-run artifacts. */
public final class ScanArtifactBuilder {
    private ScanArtifactBuilder() {
    }

    /** Builds the query-output artifact persisted after a scan. */
    public static JSONObject buildScanQueryOutput(JSONArray rows, int resultLimit) {
        int totalRows = rows == null ? 0 : rows.size();
        JSONObject artifact = new JSONObject();
        artifact.put("generated_at", Instant.now().toString());
        artifact.put("total_rows", totalRows);
        artifact.put("result_limit", resultLimit);
        // A full page counts as truncated because more rows may remain unread; with a limit of 100
        // and 100 rows this is true, with 99 it is false, and a limit of zero or less never
        // truncates.
        artifact.put("truncated", resultLimit > 0 && totalRows >= resultLimit);
        // The caller's array is stored as given, not copied, so later changes to it show in the
        // artifact.
        artifact.put("rows", rows == null ? new JSONArray() : rows);
        // The base artifact is a failure by default, so this overload alone never yields a
        // COMPLETE result.
        artifact.put("status", "ERROR");
        artifact.put("complete", false);
        artifact.put("error_code", "MISSING_SCAN_EVIDENCE");
        return artifact;
    }

    /** Build one fail-closed normal scan artifact from cursor-complete evidence. */
    public static JSONObject buildScanQueryOutput(
            JSONArray rows,
            List<JSONObject> columns,
            ScanRequest request,
            boolean exhausted) {
        // ScanRequest rejects non-positive limits, so the truncation flag here always reflects a
        // real limit.
        JSONObject artifact = buildScanQueryOutput(rows, request.resultLimit());
        artifact.put("account_id", request.accountId());
        artifact.put("workflow_id", request.workflowId());
        artifact.put("execution_id", request.executionId());
        artifact.put("columns", toJsonArray(columns));
        // The checks run in order and the first one that fails sets the code. For example, 99 rows
        // under a limit of 100 with an exhausted cursor moves on to the column and row checks.
        String errorCode = null;
        if (rows == null) {
            errorCode = "MISSING_SCAN_ROWS";
        } else if (rows.size() >= request.resultLimit()) {
            errorCode = "RESULT_LIMIT_REACHED";
        } else if (!exhausted) {
            errorCode = "INCOMPLETE_CURSOR";
        } else if (!validScanColumns(columns)) {
            errorCode = "INVALID_SCAN_COLUMNS";
        } else {
            // A single bad row marks the whole artifact INVALID_SCAN_ROW; the rows themselves stay
            // in the artifact unchanged.
            try {
                for (Object raw : rows) {
                    validateScanRow(raw);
                }
            } catch (IllegalArgumentException invalid) {
                errorCode = "INVALID_SCAN_ROW";
            }
        }
        artifact.put("status", errorCode == null ? "COMPLETE" : "ERROR");
        artifact.put("complete", errorCode == null);
        // A COMPLETE artifact carries no error_code key at all, rather than a null one.
        if (errorCode == null) {
            artifact.remove("error_code");
        } else {
            artifact.put("error_code", errorCode);
        }
        return artifact;
    }

    /** Public contract failure. It contains no dynamic exception detail. */
    public static JSONObject buildScanFailure(ScanRequest request) {
        // Null rows first produce MISSING_SCAN_ROWS, which is then overwritten, leaving status
        // ERROR, complete false and total_rows 0.
        JSONObject artifact = buildScanQueryOutput(null, null, request, false);
        artifact.put("error_code", "SCAN_EXECUTION_FAILED");
        return artifact;
    }

    /**
     * Names are compared after strip and lowercasing, so "Priority" and " priority" collide and
     * fail as duplicates. A null entry or a missing or blank name also fails.
     */
    private static boolean validScanColumns(List<JSONObject> columns) {
        if (columns == null || columns.isEmpty()) {
            return false;
        }
        Set<String> names = new LinkedHashSet<>();
        for (JSONObject column : columns) {
            if (column == null || !(column.get("name") instanceof String name)
                    || name.isBlank() || !names.add(name.strip().toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return names.containsAll(Set.of("entity_key", "priority"));
    }

    /**
     * The key must be a non-blank String of at most 512 chars containing no NUL (char code 0).
     */
    private static String requireEntityKey(Object raw) {
        if (!(raw instanceof String key) || key.isBlank() || key.length() > 512 || key.indexOf(0) >= 0) {
            throw new IllegalArgumentException("invalid entity_key");
        }
        return key;
    }

    /**
     * Only BigInteger and the integral boxed types count; Double, BigDecimal and numeric strings
     * give null, which makes row validation fail.
     */
    private static java.math.BigInteger asInteger(Object value) {
        if (value instanceof java.math.BigInteger big) return big;
        if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            return java.math.BigInteger.valueOf(((Number) value).longValue());
        }
        return null;
    }

    /**
     * The shape check uses containsKey, so a key present with a null value passes here. A null
     * entity_key is still rejected by requireEntityKey just below.
     */
    private static void validateScanRow(Object raw) {
        if (!(raw instanceof JSONObject row)
                || !row.containsKey("entity_key") || !row.containsKey("priority")) {
            throw new IllegalArgumentException("invalid scan row shape");
        }
        requireEntityKey(row.get("entity_key"));
        // Null values are skipped, but a present priority must be an integer of at least 1 and
        // scope_size at least 0. For example, priority 0 compares below 1 and throws, while
        // scope_size 0 passes.
        for (String column : List.of("priority", "scope_size")) {
            Object value = row.get(column);
            if (value != null && (asInteger(value) == null
                    || asInteger(value).compareTo(java.math.BigInteger.valueOf(
                            column.equals("priority") ? 1L : 0L)) < 0)) {
                throw new IllegalArgumentException("invalid scan integer");
            }
        }
        // The fingerprint is optional, but when present it must be a String.
        Object fingerprint = row.get("state_fingerprint");
        if (fingerprint != null && !(fingerprint instanceof String)) {
            throw new IllegalArgumentException("invalid scan fingerprint");
        }
    }

    /** Builds the dry-run success result. */
    public static JSONObject buildDryRunResult(JSONArray rows, List<JSONObject> columns, long durationMillis) {
        // The dry-run result has no status, complete or error_code keys; failures go through
        // buildDryRunFailure instead.
        JSONObject dryRun = new JSONObject();
        dryRun.put("generated_at", Instant.now().toString());
        dryRun.put("columns", toJsonArray(columns));
        dryRun.put("sample_rows_scanned", rows == null ? 0 : rows.size());
        dryRun.put("distinct_priorities", distinctPriorities(rows));
        dryRun.put("duplicates_in_sample", duplicateEntityKeys(rows));
        dryRun.put("duration_ms", durationMillis);
        return dryRun;
    }

    /** Builds the structured dry-run failure result. */
    public static JSONObject buildDryRunFailure(String errorMessage, long durationMillis) {
        JSONObject dryRun = new JSONObject();
        dryRun.put("generated_at", Instant.now().toString());
        // A null or empty message is replaced with a fixed fallback, so the key is always
        // non-empty.
        dryRun.put("error_message", StringUtils.isNotNullOrEmpty(errorMessage)
                ? errorMessage
                : "the dry run failed before it could return a result");
        dryRun.put("duration_ms", durationMillis);
        return dryRun;
    }

    /** Builds one column-metadata entry for a {@code columns} list. */
    public static JSONObject buildColumnMetadata(String columnName, String jdbcTypeName) {
        JSONObject column = new JSONObject();
        // Lowercasing with Locale.ROOT matches the normalization the reader applies. A null name
        // becomes an empty string, which validScanColumns would reject.
        column.put("name", columnName == null ? "" : columnName.toLowerCase(Locale.ROOT));
        column.put("jdbc_type", jdbcTypeName == null ? "" : jdbcTypeName);
        return column;
    }

    /**
     * Priorities are kept in first-seen order and compared with equals, so a null priority appears
     * once. Values of different boxed types, such as Long 1 and Integer 1, stay separate.
     */
    private static JSONArray distinctPriorities(JSONArray rows) {
        JSONArray priorities = new JSONArray();
        if (rows == null) {
            return priorities;
        }
        Set<Object> seen = new LinkedHashSet<>();
        for (Object o : rows) {
            JSONObject row = NetworkAnalysisWorkflowUtils.asJsonObject(o);
            if (row == null) {
                continue;
            }
            Object priority = row.get("priority");
            if (seen.add(priority)) {
                priorities.add(priority);
            }
        }
        return priorities;
    }

    /**
     * Counts each repeat beyond the first occurrence, so keys a, a, a, b give 2. Rows that
     * asJsonObject does not yield, and null or empty keys, are ignored.
     */
    private static int duplicateEntityKeys(JSONArray rows) {
        if (rows == null) {
            return 0;
        }
        Set<String> seen = new LinkedHashSet<>();
        int duplicates = 0;
        for (Object o : rows) {
            JSONObject row = NetworkAnalysisWorkflowUtils.asJsonObject(o);
            if (row == null) {
                continue;
            }
            String key = NetworkAnalysisWorkflowUtils.safeString(row.get("entity_key"));
            if (StringUtils.isNullOrEmpty(key)) {
                continue;
            }
            if (!seen.add(key)) {
                duplicates++;
            }
        }
        return duplicates;
    }

    private static JSONArray toJsonArray(List<JSONObject> entries) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array; entries are added by reference.
        for (JSONObject entry : entries == null ? new ArrayList<JSONObject>() : entries) {
            array.add(entry);
        }
        return array;
    }
}
