package com.tordetro.services.smartscan;

import com.tordetro.util.core.NetworkAnalysisWorkflowUtils;
import com.tordetro.util.core.StringUtils;

import org.json.simple.JSONObject;

/**
 * Flattened view of the execution-configuration properties that change how
 * SmartScan itself behaves.
 */
public final class SmartScanExecutionMode {
    /** Default queue slot when no fiber nodes are defined. */
    public static final int DEFAULT_QUEUE_SLOT_BATCH = 1;
    /** Default queue slot when fiber nodes are defined. */
    public static final int DEFAULT_QUEUE_SLOT_TARGETED = 0;

    private static final int DEFAULT_SAMPLE_LIMIT = 500;
    private static final int DEFAULT_DISTINCT_PRIORITY_LIMIT = 100;

    private final boolean scanOnly;
    private final boolean dryRun;
    private final int sampleLimit;
    private final int distinctPriorityLimit;
    private final Integer queueSlot;
    private final String attempt;

    private SmartScanExecutionMode(boolean scanOnly, boolean dryRun, int sampleLimit, int distinctPriorityLimit,
                                   Integer queueSlot, String attempt) {
        this.scanOnly = scanOnly;
        this.dryRun = dryRun;
        this.sampleLimit = sampleLimit;
        this.distinctPriorityLimit = distinctPriorityLimit;
        this.queueSlot = queueSlot;
        this.attempt = attempt;
    }

    /**
     * Parses the mode from the execution configuration payload.
     *
     * <p>Absent or unparseable limits fall back to the defaults. A {@code null}
     * payload behaves like a normal scan.</p>
     */
    public static SmartScanExecutionMode from(JSONObject executionConfig) {
        if (executionConfig == null) {
            return legacy();
        }
        boolean scanOnly = Boolean.TRUE.equals(
                NetworkAnalysisWorkflowUtils.parseBoolean(executionConfig.get("scan_only")));
        // Any present dry_run value other than false selects a dry run; when it is an object it may
        // also carry the sample and distinct-priority limits.
        JSONObject dryRunConfig = NetworkAnalysisWorkflowUtils.asJsonObject(executionConfig.get("dry_run"));
        // An explicit dry_run false selects a normal scan.
        boolean dryRun = executionConfig.get("dry_run") != null && !Boolean.FALSE.equals(
                NetworkAnalysisWorkflowUtils.parseBoolean(executionConfig.get("dry_run")));
        // Limits are read only for dry runs; zero, negative or unparseable values fall back to the
        // defaults.
        int sampleLimit = dryRun
                ? positiveOrDefault(dryRunConfig == null ? null : dryRunConfig.get("sample_limit"), DEFAULT_SAMPLE_LIMIT)
                : DEFAULT_SAMPLE_LIMIT;
        int distinctPriorityLimit = dryRun
                ? positiveOrDefault(dryRunConfig == null ? null : dryRunConfig.get("distinct_priority_limit"),
                        DEFAULT_DISTINCT_PRIORITY_LIMIT)
                : DEFAULT_DISTINCT_PRIORITY_LIMIT;
        // queue_slot is kept as given; negative values are ignored later by resolveQueueSlot.
        return new SmartScanExecutionMode(scanOnly, dryRun, sampleLimit, distinctPriorityLimit,
                NetworkAnalysisWorkflowUtils.parseInteger(executionConfig.get("queue_slot")),
                NetworkAnalysisWorkflowUtils.safeString(executionConfig.get("attempt")));
    }

    /** A normal (non-dry-run, non-scan-only) execution -- every property defaulted. */
    public static SmartScanExecutionMode legacy() {
        // attempt is "" here, so getAttempt() reports "1".
        return new SmartScanExecutionMode(false, false, DEFAULT_SAMPLE_LIMIT,
                DEFAULT_DISTINCT_PRIORITY_LIMIT, null, "");
    }

    /** True when {@code scan_only} is set. */
    public boolean isScanOnly() {
        return scanOnly;
    }

    /** True when the execution should return a dry-run preview instead of an entity scan. */
    public boolean isDryRun() {
        return dryRun;
    }

    /** True when empty templates are tolerated, which is the case for scan-only runs. */
    public boolean allowsEmptyTemplates() {
        return scanOnly;
    }

    /** False for dry runs. */
    public boolean firesResumeCallback() {
        // Scan-only runs still fire the callback; only dry runs skip it.
        return !dryRun;
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public int getDistinctPriorityLimit() {
        return distinctPriorityLimit;
    }

    /**
     * Resolves the queue slot an execution runs under: the explicit non-negative
     * {@code queue_slot} when present, otherwise the default keyed off whether
     * fiber nodes are defined.
     */
    public int resolveQueueSlot(boolean isFiberNodesDefined) {
        // An explicit 0 is honored. For example, a queue_slot of -1 falls back to 0 when fiber
        // nodes are defined and to 1 when they are not.
        if (queueSlot != null && queueSlot >= 0) {
            return queueSlot;
        }
        return isFiberNodesDefined ? DEFAULT_QUEUE_SLOT_TARGETED : DEFAULT_QUEUE_SLOT_BATCH;
    }

    /** Workflow attempt counter; {@code "1"} when absent. */
    public String getAttempt() {
        // An empty attempt string is treated as absent.
        return StringUtils.isNotNullOrEmpty(attempt) ? attempt : "1";
    }

    private static int positiveOrDefault(Object value, int defaultValue) {
        Integer parsed = NetworkAnalysisWorkflowUtils.parseInteger(value);
        return parsed != null && parsed > 0 ? parsed : defaultValue;
    }
}
