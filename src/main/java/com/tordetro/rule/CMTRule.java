/*
 * Runs a rule's master ("MST") and reference ("REF") queries, pairs their rows by key, and keeps a
 * record for each key whose rows are missing on one side or fail the configured metric checks.
 * Rules that read a single source are handed to the base class unchanged. executeCrossSourceFlow
 * sets the order: reset state, run both queries concurrently, copy status onto the query objects,
 * dump raw rows, build comparison records, then fill the "RES" query and post back.
 * comparisonResults and columnSequenceJson hold one run's output and are cleared at the start of
 * each cross-source run.
 */
package com.tordetro.rule;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.PivotService;
import com.tordetro.util.io.FileUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CMTRule extends BaseRule {

    private static final CustomLogger logger = CustomLogger.getLogger(CMTRule.class);


    /**
     * Options looked up in the node's output configuration. Each one turns on the matching
     * optional record column below.
     */
    private static final String OUTPUT_MATCH_STATUS = "match_status";
    private static final String OUTPUT_MISMATCH_SUMMARY = "mismatch_summary";
    /**
     * Record keys for the two optional columns. captureColumnSequence and buildComparisonResults
     * both use these constants, so the declared sequence and the record keys stay identical.
     */
    private static final String DV_MATCH_STATUS_KEY = "dv_match_status";
    private static final String MISMATCH_SUMMARY_KEY = "mismatch_summary";

    /**
     * Exception records of the latest cross-source run, one JSONObject per key whose status is
     * neither Match nor Match within Variance. getResultsForSummary returns this array.
     */
    private JSONArray comparisonResults = new JSONArray();
    /**
     * JSON array text naming the output columns in order. It stays null until
     * captureColumnSequence runs and is copied to the RES query only when set.
     */
    private String columnSequenceJson = null;

    /**
     * Delegates to the full constructor with a null job id.
     */
    public CMTRule(ExecutorService executorService, Node rule, List<Source> sources,
                   Connector connector, String executionId, JSONObject s3PreSignedURLInfo,
                   LogFormat logFormat, TordeTroProperties tordeTroProperties,
                   DataSourceFactory dataSourceFactory, PivotService pivotService) {
        this(executorService, rule, sources, connector, executionId, s3PreSignedURLInfo,
                logFormat, tordeTroProperties, dataSourceFactory, pivotService, null);
    }

    public CMTRule(ExecutorService executorService, Node rule, List<Source> sources,
                   Connector connector, String executionId, JSONObject s3PreSignedURLInfo,
                   LogFormat logFormat, TordeTroProperties tordeTroProperties,
                   DataSourceFactory dataSourceFactory, PivotService pivotService, String jobId) {
        super(executorService, rule, sources, connector, executionId, s3PreSignedURLInfo,
                logFormat, tordeTroProperties, dataSourceFactory, pivotService, jobId);

    }

    /**
     * Same-source rules keep the base behaviour; every other rule goes through the
     * master/reference comparison.
     */
    @Override
    public void executeQueries() {
        if (isSameSourceRule()) {
            super.executeQueries();
            return;
        }

        executeCrossSourceFlow();
    }

    /**
     * Any exception thrown in this flow is caught at the end and only logged. Steps already done,
     * such as query metadata updates, stay in place, and the remaining steps are skipped.
     */
    private void executeCrossSourceFlow() {
        try {
            // Clears futures, results and records from any earlier call, so they are not mixed
            // into this run.
            resetExecutionState();

            SqlQuery masterQuery = node.getQueryFromQryType("MST");
            SqlQuery referenceQuery = node.getQueryFromQryType("REF");

            // Without both queries there is nothing to pair, so the rule runs as a plain
            // base-class rule instead.
            if (masterQuery == null || referenceQuery == null) {
                logger.warn(logFormat.getFormattedLog(),
                        "CMT rule metadata missing master/ref queries. Falling back to base execution.");
                super.executeQueries();
                return;
            }

            // Both queries are submitted before getQueryResults waits for them, so they can run at
            // the same time on the executor.
            runParallelQueries(masterQuery, referenceQuery);

            JSONObject masterResultsJson = getQueryResultsByType("MST");
            JSONObject referenceResultsJson = getQueryResultsByType("REF");

            // Result counts, status and any error message are written onto the query objects
            // before the status check. A failed query therefore still carries its error.
            updateQueryMetadata(masterResultsJson, masterQuery);
            updateQueryMetadata(referenceResultsJson, referenceQuery);

            // If either side failed, comparison, post back and the websocket message are all
            // skipped.
            if (!QueryExecutor.checkRunStatus(masterResultsJson)
                    || !QueryExecutor.checkRunStatus(referenceResultsJson)) {
                logger.error(logFormat.getFormattedLog(), "Master or reference query failed for CMT rule");
                return;
            }

            JSONArray masterResults = QueryExecutor.getRunJson(masterResultsJson);
            JSONArray referenceResults = QueryExecutor.getRunJson(referenceResultsJson);

            // Raw rows and a diagnostics file are written before comparing. This step logs its own
            // failures, so it never stops the comparison.
            dumpCrossSourceQueryResults(masterQuery, referenceQuery,
                    masterResultsJson, referenceResultsJson,
                    masterResults, referenceResults);

            // Returns the number of keys examined, while comparisonResults receives only the
            // non-matching records.
            int totalComparisons = buildComparisonResults(masterQuery, referenceQuery,
                    masterResults, referenceResults);

            // Without a RES query the comparison has still run and the node counts are set, but
            // nothing is posted back, summarised or sent.
            SqlQuery resultQuery = node.getQueryFromQryType("RES");
            if (resultQuery == null) {
                logger.warn(logFormat.getFormattedLog(),
                        "CMT rule missing results query definition – skipping post back");
                return;
            }

            // The result count is the number of exception records and the total count is the
            // number of keys compared; for example, 50 keys with 3 failures give 3 and 50. Status
            // "0" is set directly, unlike the "-1" that updateQueryMetadata treats as failure.
            resultQuery.setQryResultCnt(comparisonResults.size());
            resultQuery.setTotalCnt(totalComparisons);
            resultQuery.setQryExecStatus("0");
            if (columnSequenceJson != null) {
                resultQuery.setColumnseq(columnSequenceJson);
            }

            // The historical trace runs before post back because the new exceptions it returns are
            // passed to postBackResultsHandler together with the full record list.
            JSONArray newExceptions = handleHistoricalTrace(comparisonResults, resultQuery);

            postBackResultsHandler(comparisonResults, newExceptions, resultQuery);
            calculateAndSetSummary(comparisonResults);

            // The node JSON is dumped after post back and summary, so the file includes the counts
            // set during this run.
            dumpWebsocketMessageToS3(node.toJSON(), node.getRuleId() + "_output_metadata.json");
            sendMessageToWebsocket();
        } catch (Exception ex) {
            logger.error(logFormat.getFormattedLog(), "CMT rule execution failed", ex);
        }
    }

    /**
     * futureResults and queryResultsJsonArray are base-class fields. They are replaced with new
     * containers, so a second run never sees the first run's futures or results.
     */
    private void resetExecutionState() {
        futureResults = new ArrayList<>();
        queryResultsJsonArray = new JSONArray();
        comparisonResults = new JSONArray();
        columnSequenceJson = null;
    }

    /**
     * Null queries are skipped. getQueryResults is called once, after all submissions.
     */
    private void runParallelQueries(SqlQuery... queries) {
        for (SqlQuery query : queries) {
            if (query == null) {
                continue;
            }
            Future<JSONObject> future = submitQueryToExecute(query);
            futureResults.add(future);
        }
        getQueryResults();
    }

    /**
     * Returns the first result whose queryType equals the given type, ignoring case. When none
     * does, it returns an empty object, which callers pass to QueryExecutor unchanged.
     */
    private JSONObject getQueryResultsByType(String queryType) {
        for (Object resultObj : queryResultsJsonArray) {
            JSONObject resultJson = (JSONObject) resultObj;
            if (queryType.equalsIgnoreCase(String.valueOf(resultJson.get("queryType")))) {
                return resultJson;
            }
        }
        return new JSONObject();
    }

    /**
     * Status "-1" is the only case that copies the run error onto the query.
     */
    private void updateQueryMetadata(JSONObject queryResultsJson, SqlQuery query) {
        JSONArray runJson = QueryExecutor.getRunJson(queryResultsJson);
        query.setQryResultCnt(runJson.size());
        String status = QueryExecutor.getRunStatus(queryResultsJson);
        query.setQryExecStatus(status);
        if ("-1".equalsIgnoreCase(status)) {
            query.setQryErrorMsg(QueryExecutor.getRunError(queryResultsJson));
        }
    }

    /**
     * Builds one exception record per non-matching key and returns the number of keys examined. It
     * parses the column lists, decides which key columns pair the two sides, and records the
     * output column names. It then indexes both result sets by composite key, chooses keys by
     * compare type and evaluates each key. A record holds the optional status and summary, src_
     * and ref_ columns, and metric values with deltas, named exactly as captureColumnSequence
     * lists them.
     */
    private int buildComparisonResults(SqlQuery masterQuery,
                                       SqlQuery referenceQuery,
                                       JSONArray masterResults,
                                       JSONArray referenceResults) {

        List<String> masterKeyColumns = parseColumns(masterQuery.getKeyColumns());
        List<String> masterAdditionalCols = parseColumns(masterQuery.getAdditionalColumns());
        List<String> referenceKeyColumns = parseColumns(referenceQuery.getKeyColumns());
        List<String> referenceAdditionalCols = parseColumns(referenceQuery.getAdditionalColumns());

        // A rule without metric mappings compares keys only: every key whose rows are present on
        // both sides is a Match.
        List<Node.MetricColumn> metricMappings = node.getMetricColumns();
        if (metricMappings == null) {
            metricMappings = new ArrayList<>();
        }

        // The match columns can be a subset of the key columns (see prepareKeyMapping). The full
        // key lists are still used for missing-row checks and for output.
        KeyMappingContext keyMappingContext = prepareKeyMapping(masterKeyColumns, referenceKeyColumns);

        // Key and additional columns are merged without duplicates, so a column listed in both
        // lists is written once.
        List<String> masterColumnsToInclude = combineColumns(masterKeyColumns, masterAdditionalCols);
        List<String> referenceColumnsToInclude = combineColumns(referenceKeyColumns, referenceAdditionalCols);

        boolean includeMatchStatus = shouldIncludeOutputColumn(OUTPUT_MATCH_STATUS);
        boolean includeMismatchSummary = shouldIncludeOutputColumn(OUTPUT_MISMATCH_SUMMARY);

        // The sequence is captured before any record is built, from the same lists and flags, so
        // it names the same columns the records carry.
        captureColumnSequence(masterKeyColumns, masterAdditionalCols,
                referenceKeyColumns, referenceAdditionalCols,
                metricMappings,
                includeMatchStatus, includeMismatchSummary);

        Map<String, JSONObject> masterIndex = indexResults(masterResults,
                keyMappingContext.getMasterMatchColumns());
        Map<String, JSONObject> referenceIndex = indexResults(referenceResults,
                keyMappingContext.getReferenceMatchColumns());

        // Keys come from the two indexes' key sets, so duplicate keys on one side have already
        // collapsed to one row.
        LinkedHashSet<String> keysToProcess = determineKeysByCompareType(masterIndex, referenceIndex);
        // The total count is the number of distinct keys examined, not the number of rows fetched.
        node.setTotalCount(keysToProcess.size());

        int exceptionCount = 0;
        for (String key : keysToProcess) {
            // A lookup returns null when the key exists only on the other side, and
            // evaluateComparison then reports the row as missing.
            JSONObject masterRow = masterIndex.get(key);
            JSONObject referenceRow = referenceIndex.get(key);

            ComparisonEvaluation comparisonEvaluation = evaluateComparison(masterRow, referenceRow,
                    masterKeyColumns, referenceKeyColumns, metricMappings);
            String matchStatus = comparisonEvaluation.getMatchStatus();

            // Matches and variance-tolerated differences are dropped. Only missing and mismatched
            // keys become records and count as exceptions.
            if ("Match".equalsIgnoreCase(matchStatus) ||
                    "Match within Variance".equalsIgnoreCase(matchStatus)) {
                continue;
            }

            JSONObject record = new JSONObject();

            if (includeMatchStatus) {
                record.put(DV_MATCH_STATUS_KEY, matchStatus);
            }

            if (includeMismatchSummary) {
                record.put(MISMATCH_SUMMARY_KEY,
                        buildMismatchSummary(comparisonEvaluation.getMismatchColumns(), matchStatus));
            }

            // A missing row still writes its columns with null values, so both sides' keys appear
            // in every record.
            appendColumns(record, masterRow, masterColumnsToInclude, "src_");
            appendColumns(record, referenceRow, referenceColumnsToInclude, "ref_");
            appendMetricColumnsAndDeltas(record, masterRow, referenceRow, metricMappings);

            exceptionCount++;
            comparisonResults.add(record);
        }

        node.setExceptionCount(exceptionCount);
        return keysToProcess.size();
    }

    /**
     * Maps each composite key to its row, in result order. When two rows share a key, the later
     * row replaces the earlier one while the key keeps its first position, so only one row per key
     * is compared.
     */
    private Map<String, JSONObject> indexResults(JSONArray results, List<String> keyColumns) {
        Map<String, JSONObject> indexed = new LinkedHashMap<>();
        if (results == null) {
            return indexed;
        }

        // The running position feeds buildCompositeKey's fallbacks, which pair rows by position
        // when no match columns are in use.
        int sequence = 0;
        for (Object resultObj : results) {
            JSONObject row = (JSONObject) resultObj;
            String key = buildCompositeKey(row, keyColumns, sequence);
            indexed.put(key, row);
            sequence++;
        }
        return indexed;
    }

    /**
     * Joins the trimmed, stringified key values, each followed by "||"; for example, columns [id,
     * region] with values 7 and " EU" give "7||EU||". Because values go through String.valueOf, 7
     * and "7" give the same key, but 7.0 gives "7.0||" and does not match. A null row gives
     * "missing::n" and an empty column list gives "index::n", where n is the row position.
     */
    private String buildCompositeKey(JSONObject row, List<String> keyColumns, int fallbackIndex) {
        if (row == null) {
            return "missing::" + fallbackIndex;
        }
        if (keyColumns == null || keyColumns.isEmpty()) {
            return "index::" + fallbackIndex;
        }
        StringBuilder builder = new StringBuilder();
        for (String column : keyColumns) {
            // A blank column name adds nothing to the key. A null value adds an empty segment, so
            // later values keep their position.
            String normalizedColumn = column != null ? column.trim() : "";
            if (normalizedColumn.isEmpty()) {
                continue;
            }
            Object rawValue = row.get(getModifiedKey(normalizedColumn));
            String value = rawValue != null ? String.valueOf(rawValue).trim() : "";
            builder.append(value).append("||");
        }
        return builder.toString();
    }

    /**
     * Copies each listed column under the prefix plus its sanitized label and skips columns whose
     * label sanitizes to nothing. Values are read with the name as listed, so "[Order Date]" is
     * read under that name and written as src_Order_Date.
     */
    private void appendColumns(JSONObject target, JSONObject row, List<String> columns, String prefix) {
        if (columns == null) {
            return;
        }
        for (String column : columns) {
            if (column == null) {
                continue;
            }
            String sanitized = sanitizeColumnLabel(column);
            if (sanitized == null || sanitized.isEmpty()) {
                continue;
            }
            String key = prefix + sanitized;
            Object value = row != null ? row.get(getModifiedKey(column)) : null;
            target.put(key, value);
        }
    }

    /**
     * For each metric, writes the source value, the reference value and, for comparison types
     * other than EQL and EQN, a delta. Names come from formatPrefixedColumnName and
     * getDeltaColumnKey, the same helpers appendMetricColumnNames uses, so the keys equal the
     * captured sequence.
     */
    private void appendMetricColumnsAndDeltas(JSONObject record,
                                              JSONObject sourceRow,
                                              JSONObject referenceRow,
                                              List<Node.MetricColumn> metricColumns) {
        if (metricColumns == null) {
            return;
        }
        // The index is passed on so that a metric with no usable column names still gets its own
        // delta key.
        for (int index = 0; index < metricColumns.size(); index++) {
            Node.MetricColumn metric = metricColumns.get(index);
            if (metric == null) {
                continue;
            }
            String srcColumn = metric.getSourceColumn();
            String formattedSrcKey = formatPrefixedColumnName("src_", srcColumn);
            if (formattedSrcKey != null) {
                Object value = sourceRow != null && srcColumn != null
                        ? sourceRow.get(getModifiedKey(srcColumn))
                        : null;
                record.put(formattedSrcKey, value);
            }

            String refColumn = metric.getReferenceColumn();
            String formattedRefKey = formatPrefixedColumnName("ref_", refColumn);
            if (formattedRefKey != null) {
                Object value = referenceRow != null && refColumn != null
                        ? referenceRow.get(getModifiedKey(refColumn))
                        : null;
                record.put(formattedRefKey, value);
            }

            if (shouldIncludeDeltaColumn(metric)) {
                String deltaKey = getDeltaColumnKey(srcColumn, refColumn, index);
                Object deltaValue = calculateDeltaValue(sourceRow, referenceRow, metric);
                record.put(deltaKey, deltaValue);
            }
        }
    }

    /**
     * EQL and EQN are equality checks, so they get no delta; any other type, including a missing
     * one, does.
     */
    private boolean shouldIncludeDeltaColumn(Node.MetricColumn metric) {
        String compType = normalizeUpper(metric != null ? metric.getCompType() : null);
        return !"EQL".equals(compType) && !"EQN".equals(compType);
    }

    /**
     * Returns source minus reference, formatted by formatDeltaValue, or null when either side
     * cannot be parsed or the data type is STR. Dates are compared in epoch seconds and expressed
     * in days when the variance type is DAY. A source two days after the reference gives 172800
     * seconds, which becomes 2.0 before formatting.
     */
    private Object calculateDeltaValue(JSONObject sourceRow,
                                       JSONObject referenceRow,
                                       Node.MetricColumn metric) {
        String compType = normalizeUpper(metric != null ? metric.getCompType() : null);
        String dataType = normalizeUpper(metric != null ? metric.getSourceColumnDataType() : null);

        if ("DAT".equals(dataType)) {
            Long srcValue = parseDateEpochSeconds(sourceRow, metric.getSourceColumn());
            Long refValue = parseDateEpochSeconds(referenceRow, metric.getReferenceColumn());
            if (srcValue == null || refValue == null) {
                return null;
            }
            double rawDeltaSeconds = srcValue - refValue;
            String varianceType = normalizeUpper(metric != null ? metric.getVarianceType() : null);
            double outputDelta = "DAY".equals(varianceType) ? rawDeltaSeconds / 86400.0 : rawDeltaSeconds;
            return formatDeltaValue(outputDelta, compType);
        }

        if ("STR".equals(dataType)) {
            return null;
        }

        // Any data type other than DAT or STR, including none, is parsed as a number.
        Double srcValue = parseNumericValue(sourceRow, metric.getSourceColumn());
        Double refValue = parseNumericValue(referenceRow, metric.getReferenceColumn());
        if (srcValue == null || refValue == null) {
            return null;
        }
        double delta = srcValue - refValue;
        return formatDeltaValue(delta, compType);
    }

    /**
     * ABS returns the rounded magnitude as a long, DIF returns a signed string such as "+3" or
     * "-3" (zero gives "+0"), and any other type returns the unrounded double. For example, a
     * delta of -2.6 rounds to -3, so ABS gives 3 and DIF gives "-3".
     */
    private Object formatDeltaValue(double rawDelta, String compType) {
        long integerDelta = Math.round(rawDelta);
        if ("ABS".equals(compType)) {
            return Math.abs(integerDelta);
        }
        if ("DIF".equals(compType)) {
            return integerDelta >= 0 ? "+" + integerDelta : String.valueOf(integerDelta);
        }
        return rawDelta;
    }

    /**
     * Adds the prefix to the sanitized label after removing one more copy of the prefix if
     * present. For example, "src_src_qty" sanitizes to "src_qty", loses that prefix, and becomes
     * "src_qty" rather than "src_src_qty". Returns null when nothing is left.
     */
    private String formatPrefixedColumnName(String prefix, String columnName) {
        String sanitized = sanitizeColumnLabel(columnName);
        if (sanitized == null || sanitized.isEmpty()) {
            return null;
        }
        if (sanitized.length() >= prefix.length()
                && sanitized.regionMatches(true, 0, prefix, 0, prefix.length())) {
            sanitized = sanitized.substring(prefix.length());
        }
        if (sanitized.isEmpty()) {
            return null;
        }
        return prefix + sanitized;
    }

    /**
     * Equal labels on both sides give one name ("amount" and "AMOUNT" give "delta_amount"), and
     * different labels give both ("delta_amount_amt"). A single usable label gives "delta_" plus
     * that label, and none gives "delta_value_" plus the metric index.
     */
    private String getDeltaColumnKey(String srcColumn, String refColumn, int fallbackIndex) {
        String normalizedSrc = sanitizeColumnLabel(srcColumn);
        String normalizedRef = sanitizeColumnLabel(refColumn);
        if (normalizedSrc == null || normalizedRef == null) {
            String fallback = normalizedSrc != null ? normalizedSrc : normalizedRef;
            if (fallback != null) {
                return "delta_" + fallback;
            }
            return "delta_value_" + fallbackIndex;
        }
        if (normalizedSrc.equalsIgnoreCase(normalizedRef)) {
            return "delta_" + normalizedSrc;
        }
        return "delta_" + normalizedSrc + "_" + normalizedRef;
    }

    /**
     * Turns a column name into an output label. It trims, turns escaped quotes into quotes, drops
     * brackets, quotes and backticks, turns whitespace runs into one underscore and collapses
     * repeated underscores. It then trims edge underscores and drops one leading src_ or ref_ in
     * any case. For example, " [Order  Date] " becomes "Order_Date" and "REF_amount" becomes
     * "amount". Returns null for null, blank or fully stripped input.
     */
    private String sanitizeColumnLabel(String column) {
        if (column == null) {
            return null;
        }
        String sanitized = column.trim();
        if (sanitized.isEmpty()) {
            return null;
        }
        sanitized = sanitized.replace("\\\"", "\"");
        sanitized = sanitized.replaceAll("[\\[\\]\"`]", "");
        sanitized = sanitized.replaceAll("\\s+", "_");
        sanitized = sanitized.replaceAll("__+", "_");
        sanitized = sanitized.replaceAll("^_+", "");
        sanitized = sanitized.replaceAll("_+$", "");
        if (sanitized.length() >= 4 && sanitized.regionMatches(true, 0, "src_", 0, 4)) {
            sanitized = sanitized.substring(4);
        } else if (sanitized.length() >= 4 && sanitized.regionMatches(true, 0, "ref_", 0, 4)) {
            sanitized = sanitized.substring(4);
        }
        return sanitized.isEmpty() ? null : sanitized;
    }

    /**
     * Decides the status for one key. The source row is checked first, so a key whose rows both
     * count as missing reports "Missing in Source". With both rows present, a mismatch outside
     * variance gives "Mismatch", mismatches all within variance give "Match within Variance", and
     * no mismatch gives "Match". Every differing metric, tolerated or not, is listed in the
     * mismatch columns.
     */
    private ComparisonEvaluation evaluateComparison(JSONObject masterRow,
                                                    JSONObject referenceRow,
                                                    List<String> masterKeyColumns,
                                                    List<String> referenceKeyColumns,
                                                    List<Node.MetricColumn> metricColumns) {
        boolean missingInSource = isRowMissing(masterRow, masterKeyColumns);
        boolean missingInReference = isRowMissing(referenceRow, referenceKeyColumns);

        if (missingInSource) {
            return new ComparisonEvaluation("Missing in Source", new ArrayList<>());
        }
        if (missingInReference) {
            return new ComparisonEvaluation("Missing in Reference", new ArrayList<>());
        }

        if (metricColumns == null || metricColumns.isEmpty()) {
            return new ComparisonEvaluation("Match", new ArrayList<>());
        }

        boolean hasMismatch = false;
        boolean allWithinVariance = true;
        List<String> mismatchColumns = new ArrayList<>();

        for (Node.MetricColumn metric : metricColumns) {
            MetricComparisonResult metricResult = compareMetric(masterRow, referenceRow, metric);
            if (!metricResult.isMatch()) {
                hasMismatch = true;
                mismatchColumns.add(buildMismatchPair(metric));
                if (!metricResult.isWithinVariance()) {
                    allWithinVariance = false;
                }
            }
        }

        if (!hasMismatch) {
            return new ComparisonEvaluation("Match", mismatchColumns);
        }
        if (allWithinVariance) {
            return new ComparisonEvaluation("Match within Variance", mismatchColumns);
        }
        return new ComparisonEvaluation("Mismatch", mismatchColumns);
    }

    /**
     * A row counts as present when any one key column holds a value that is neither blank nor the
     * text "null". For example, keys [id, region] with id null and region "" make the row missing.
     * With no key columns, a non-null row is always present.
     */
    private boolean isRowMissing(JSONObject row, List<String> keyColumns) {
        if (row == null) {
            return true;
        }
        if (keyColumns == null || keyColumns.isEmpty()) {
            return false;
        }
        for (String column : keyColumns) {
            if (column == null) {
                continue;
            }
            Object rawValue = row.get(getModifiedKey(column));
            if (rawValue != null) {
                String value = String.valueOf(rawValue).trim();
                if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Values are stringified, trimmed and parsed as doubles, so numbers and numeric text parse
     * alike. Blank, "null" and unparsable values give null, and an unparsable value also logs a
     * warning.
     */
    private Double parseNumericValue(JSONObject row, String column) {
        if (row == null || column == null) {
            return null;
        }
        String normalized = column.trim();
        Object rawValue = row.get(getModifiedKey(normalized));
        if (rawValue == null) {
            return null;
        }
        String value = String.valueOf(rawValue).trim();
        if (value.isEmpty() || "null".equalsIgnoreCase(value)) {
            return null;
        }
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException ex) {
            logger.warn(logFormat.getFormattedLog(), "Unable to parse numeric metric value", ex);
            return null;
        }
    }

    /**
     * Unlike the numeric and date parsers, this keeps surrounding spaces and case, so " A" and "A"
     * differ in comparisons. Only a value that reads "null" in any case after trimming becomes
     * null.
     */
    private String parseStringValue(JSONObject row, String column) {
        if (row == null || column == null) {
            return null;
        }
        String normalized = column.trim();
        Object rawValue = row.get(getModifiedKey(normalized));
        if (rawValue == null) {
            return null;
        }
        String value = String.valueOf(rawValue);
        if ("null".equalsIgnoreCase(value.trim())) {
            return null;
        }
        return value;
    }
    /**
     * Converts a date value to epoch seconds. A number is taken as seconds unless its magnitude
     * exceeds 1,000,000,000,000, in which case it is treated as milliseconds; for example,
     * 5,000,000,000,000 becomes 5,000,000,000. Text is tried as an instant, then an offset
     * date-time, then three local date-time layouts read as UTC, then a plain date at UTC
     * midnight. The first layout that parses wins.
     */
    private Long parseDateEpochSeconds(JSONObject row, String column) {
        if (row == null || column == null) {
            return null;
        }
        String normalized = column.trim();
        Object rawValue = row.get(getModifiedKey(normalized));
        if (rawValue == null) {
            return null;
        }
        if (rawValue instanceof Number) {
            long numeric = ((Number) rawValue).longValue();
            if (Math.abs(numeric) > 1_000_000_000_000L) {
                return numeric / 1000;
            }
            return numeric;
        }

        String value = String.valueOf(rawValue).trim();
        if (value.isEmpty() || "null".equalsIgnoreCase(value)) {
            return null;
        }

        try {
            return Instant.parse(value).getEpochSecond();
        } catch (DateTimeParseException ignored) {
        }

        try {
            return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toEpochSecond();
        } catch (DateTimeParseException ignored) {
        }

        List<DateTimeFormatter> localFormatters = Arrays.asList(
                DateTimeFormatter.ISO_LOCAL_DATE_TIME,
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        );
        for (DateTimeFormatter formatter : localFormatters) {
            try {
                return LocalDateTime.parse(value, formatter).toEpochSecond(ZoneOffset.UTC);
            } catch (DateTimeParseException ignored) {
            }
        }

        DateTimeFormatter dateOnlyFormatter = DateTimeFormatter.ISO_LOCAL_DATE;
        try {
            return LocalDate.parse(value, dateOnlyFormatter).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        } catch (DateTimeParseException ignored) {
        }

        // Unparsable text yields null, which makes this metric a mismatch unless its comparison
        // type is EQN.
        logger.warn(logFormat.getFormattedLog(), "Unable to parse date metric value", value);
        return null;
    }

    /**
     * Routes a metric by its source column data type: STR goes to compareStringByType, DAT to
     * compareByType on epoch seconds, and anything else to compareByType on parsed numbers. Only
     * the source data type is read, and the reference column is parsed the same way. A null metric
     * counts as a mismatch outside variance.
     */
    private MetricComparisonResult compareMetric(JSONObject sourceRow,
                                                 JSONObject referenceRow,
                                                 Node.MetricColumn metric) {
        if (metric == null) {
            return MetricComparisonResult.mismatch(false);
        }

        String compType = normalizeUpper(metric.getCompType());
        String dataType = normalizeUpper(metric.getSourceColumnDataType());

        // Strings support only equality, so ABS, DIF or any other type on a STR metric is always a
        // mismatch outside variance.
        if ("STR".equals(dataType)) {
            if (!"EQL".equals(compType) && !"EQN".equals(compType)) {
                logger.warn(logFormat.getFormattedLog(),
                        "Unsupported comp_type for STR metric", metric.getCompType());
                return MetricComparisonResult.mismatch(false);
            }
            return compareStringByType(compType,
                    parseStringValue(sourceRow, metric.getSourceColumn()),
                    parseStringValue(referenceRow, metric.getReferenceColumn()));
        }

        if ("DAT".equals(dataType)) {
            Long srcDate = parseDateEpochSeconds(sourceRow, metric.getSourceColumn());
            Long refDate = parseDateEpochSeconds(referenceRow, metric.getReferenceColumn());
            return compareByType(compType,
                    srcDate != null ? srcDate.doubleValue() : null,
                    refDate != null ? refDate.doubleValue() : null,
                    metric);
        }

        return compareByType(compType,
                parseNumericValue(sourceRow, metric.getSourceColumn()),
                parseNumericValue(referenceRow, metric.getReferenceColumn()),
                metric);
    }

    /**
     * EQN treats a null on either side as a match, while EQL needs both values and exact equality.
     * ABS and DIF both compare the absolute difference against a limit. An exact tie matches, a
     * difference up to the limit is a mismatch within variance, and anything larger is a mismatch
     * outside it. Any other type, including none, mismatches when both values are present.
     */
    private MetricComparisonResult compareByType(String compType,
                                                 Double srcValue,
                                                 Double refValue,
                                                 Node.MetricColumn metric) {
        if ("EQN".equals(compType)) {
            if (srcValue == null || refValue == null) {
                return MetricComparisonResult.match();
            }
            boolean equal = Double.compare(srcValue, refValue) == 0;
            return equal ? MetricComparisonResult.match() : MetricComparisonResult.mismatch(false);
        }

        if (srcValue == null || refValue == null) {
            return MetricComparisonResult.mismatch(false);
        }

        if ("EQL".equals(compType)) {
            return Double.compare(srcValue, refValue) == 0
                    ? MetricComparisonResult.match()
                    : MetricComparisonResult.mismatch(false);
        }

        // A missing threshold means zero, so without one any nonzero difference is outside
        // variance.
        double diff = Math.abs(srcValue - refValue);
        double threshold = metric.getVarianceThreshold() != null
                ? metric.getVarianceThreshold().doubleValue()
                : 0.0;

        // This check comes after the null check, so an unsupported type with a missing value
        // mismatches without the warning.
        if (!"ABS".equals(compType) && !"DIF".equals(compType)) {
            logger.warn(logFormat.getFormattedLog(),
                    "Unsupported metric comparison type", metric.getCompType());
            return MetricComparisonResult.mismatch(false);
        }

        if (diff == 0) {
            return MetricComparisonResult.match();
        }

        String varianceType = normalizeUpper(metric.getVarianceType());
        double limit;
        // PCT scales the threshold by the source value. For example, source 200, reference 205 and
        // threshold 5 give a limit of 10 and a difference of 5, which is within variance. A zero
        // source gives no scale, so it matches only a zero reference.
        if ("PCT".equals(varianceType)) {
            if (Double.compare(srcValue, 0D) == 0) {
                return Double.compare(refValue, 0D) == 0
                        ? MetricComparisonResult.match()
                        : MetricComparisonResult.mismatch(false);
            }
            limit = Math.abs(srcValue) * (threshold / 100.0);
        } else if ("DAY".equals(varianceType)) {
            limit = threshold * 86400.0;
        } else if ("SEC".equals(varianceType)) {
            limit = threshold;
        } else {
            limit = threshold;
        }

        // Being within the limit still returns a mismatch. evaluateComparison reports "Match
        // within Variance" only if no metric on the row exceeds its limit.
        return diff <= limit
                ? MetricComparisonResult.mismatch(true)
                : MetricComparisonResult.mismatch(false);
    }

    /**
     * Same null rules as compareByType: EQN passes when a side is missing and EQL fails. Equality
     * is exact and case-sensitive.
     */
    private MetricComparisonResult compareStringByType(String compType, String sourceValue, String referenceValue) {
        if ("EQN".equals(compType)) {
            if (sourceValue == null || referenceValue == null) {
                return MetricComparisonResult.match();
            }
            return sourceValue.equals(referenceValue)
                    ? MetricComparisonResult.match()
                    : MetricComparisonResult.mismatch(false);
        }

        if ("EQL".equals(compType)) {
            if (sourceValue == null || referenceValue == null) {
                return MetricComparisonResult.mismatch(false);
            }
            return sourceValue.equals(referenceValue)
                    ? MetricComparisonResult.match()
                    : MetricComparisonResult.mismatch(false);
        }

        return MetricComparisonResult.mismatch(false);
    }

    /**
     * Trims and upper-cases codes so that configured values such as " abs" match "ABS". Null stays
     * null and matches no code.
     */
    private String normalizeUpper(String value) {
        return value == null ? null : value.trim().toUpperCase();
    }

    /**
     * Produces an entry such as "SRC_amount != REF_amt" for the mismatch summary. SRC_VALUE or
     * REF_VALUE is used when a label sanitizes to nothing.
     */
    private String buildMismatchPair(Node.MetricColumn metric) {
        String src = sanitizeColumnLabel(metric != null ? metric.getSourceColumn() : null);
        String ref = sanitizeColumnLabel(metric != null ? metric.getReferenceColumn() : null);
        String left = src != null ? "SRC_" + src : "SRC_VALUE";
        String right = ref != null ? "REF_" + ref : "REF_VALUE";
        return left + " != " + right;
    }

    /**
     * Missing-key statuses get fixed sentences. A mismatch lists its differing metric pairs joined
     * by ", ", for example "SRC_a != REF_a, SRC_b != REF_b". Match statuses give an empty string.
     */
    private String buildMismatchSummary(List<String> mismatchColumns, String matchStatus) {
        if ("Match".equalsIgnoreCase(matchStatus) || "Match within Variance".equalsIgnoreCase(matchStatus)) {
            return "";
        }
        if ("Missing in Reference".equalsIgnoreCase(matchStatus)) {
            return "Key missing in reference result set";
        }
        if ("Missing in Source".equalsIgnoreCase(matchStatus)) {
            return "Key missing in source result set";
        }
        if (mismatchColumns == null || mismatchColumns.isEmpty()) {
            return "";
        }
        return String.join(", ", mismatchColumns);
    }

    /**
     * Writes the master rows, the reference rows and a diagnostics object (ids, statuses, counts,
     * column settings) as JSON files under baseFilePath, named from the rule and query ids. A null
     * result array is written as "[]". Errors are logged as warnings and never propagate.
     */
    private void dumpCrossSourceQueryResults(SqlQuery masterQuery,
                                             SqlQuery referenceQuery,
                                             JSONObject masterResultsJson,
                                             JSONObject referenceResultsJson,
                                             JSONArray masterResults,
                                             JSONArray referenceResults) {
        try {
            String masterFileName = node.getRuleId() + "_" + masterQuery.getQryId() + "_master_query_results.json";
            String referenceFileName = node.getRuleId() + "_" + referenceQuery.getQryId() + "_reference_query_results.json";
            String diagnosticsFileName = node.getRuleId() + "_cross_source_diagnostics.json";

            FileUtil.writeToFile(baseFilePath + masterFileName, masterResults != null ? masterResults.toJSONString() : "[]");
            FileUtil.writeToFile(baseFilePath + referenceFileName, referenceResults != null ? referenceResults.toJSONString() : "[]");

            JSONObject diagnostics = new JSONObject();
            diagnostics.put("rule_id", node.getRuleId());
            diagnostics.put("execution_id", executionId);
            diagnostics.put("master_query_id", masterQuery.getQryId());
            diagnostics.put("reference_query_id", referenceQuery.getQryId());
            diagnostics.put("master_query_status", QueryExecutor.getRunStatus(masterResultsJson));
            diagnostics.put("reference_query_status", QueryExecutor.getRunStatus(referenceResultsJson));
            diagnostics.put("master_result_count", masterResults != null ? masterResults.size() : 0);
            diagnostics.put("reference_result_count", referenceResults != null ? referenceResults.size() : 0);
            diagnostics.put("master_key_columns", masterQuery.getKeyColumns());
            diagnostics.put("reference_key_columns", referenceQuery.getKeyColumns());
            diagnostics.put("master_additional_columns", masterQuery.getAdditionalColumns());
            diagnostics.put("reference_additional_columns", referenceQuery.getAdditionalColumns());
            diagnostics.put("master_output_file", baseFilePath + masterFileName);
            diagnostics.put("reference_output_file", baseFilePath + referenceFileName);

            FileUtil.writeToFile(baseFilePath + diagnosticsFileName, diagnostics.toJSONString());
        } catch (Exception ex) {
            logger.warn(logFormat.getFormattedLog(), "Unable to dump cross-source query results", ex);
        }
    }

    /**
     * True when the node's output configuration lists the option, ignoring case and surrounding
     * spaces. An absent or empty configuration turns both optional columns off.
     */
    private boolean shouldIncludeOutputColumn(String option) {
        List<String> outputConfiguration = node.getOutputConfiguration();
        if (outputConfiguration == null || outputConfiguration.isEmpty()) {
            return false;
        }
        for (String configured : outputConfiguration) {
            if (configured == null) {
                continue;
            }
            if (configured.trim().equalsIgnoreCase(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits comma-separated names, trims them, drops blanks and removes duplicates in first-seen
     * order; for example, "id, region,,id" gives [id, region]. Null or blank input gives an empty
     * list.
     */
    private List<String> parseColumns(String csv) {
        Set<String> values = new LinkedHashSet<>();
        if (csv == null || csv.trim().isEmpty()) {
            return new ArrayList<>(values);
        }
        String[] parts = csv.split(",");
        for (String part : parts) {
            String trimmed = part != null ? part.trim() : null;
            if (trimmed != null && !trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return new ArrayList<>(values);
    }

    /**
     * Returns the ordered union of the lists and skips null lists. The first occurrence of a name
     * decides its position.
     */
    private List<String> combineColumns(List<String>... columnLists) {
        LinkedHashSet<String> combined = new LinkedHashSet<>();
        for (List<String> columns : columnLists) {
            if (columns != null) {
                combined.addAll(columns);
            }
        }
        return new ArrayList<>(combined);
    }

    /**
     * Records the output column order as JSON text. The order is the optional status and summary
     * keys, then the src_ key and additional columns, then the ref_ ones, then each metric's src_,
     * ref_ and delta names. It uses the same lists, flags and naming helpers that
     * buildComparisonResults uses when filling records, so the names match.
     */
    private void captureColumnSequence(List<String> masterKeyColumns,
                                       List<String> masterAdditionalColumns,
                                       List<String> referenceKeyColumns,
                                       List<String> referenceAdditionalColumns,
                                       List<Node.MetricColumn> metricColumns,
                                       boolean includeMatchStatus,
                                       boolean includeMismatchSummary) {
        JSONArray sequence = new JSONArray();
        if (includeMatchStatus) {
            sequence.add(DV_MATCH_STATUS_KEY);
        }
        if (includeMismatchSummary) {
            sequence.add(MISMATCH_SUMMARY_KEY);
        }

        appendColumnNames(sequence, combineColumns(masterKeyColumns, masterAdditionalColumns), "src_");
        appendColumnNames(sequence, combineColumns(referenceKeyColumns, referenceAdditionalColumns), "ref_");
        appendMetricColumnNames(sequence, metricColumns);

        columnSequenceJson = sequence.toJSONString();
    }

    /**
     * Uses the same sanitizeColumnLabel rule as appendColumns, so a label skipped in one is
     * skipped in the other.
     */
    private void appendColumnNames(JSONArray target, List<String> columns, String prefix) {
        if (columns == null) {
            return;
        }
        for (String column : columns) {
            String sanitized = sanitizeColumnLabel(column);
            if (sanitized != null && !sanitized.isEmpty()) {
                target.add(prefix + sanitized);
            }
        }
    }

    /**
     * Mirrors appendMetricColumnsAndDeltas name by name, including the index passed to
     * getDeltaColumnKey. The sequence and the records agree only while both keep these rules.
     */
    private void appendMetricColumnNames(JSONArray target, List<Node.MetricColumn> metricColumns) {
        if (metricColumns == null) {
            return;
        }
        for (int index = 0; index < metricColumns.size(); index++) {
            Node.MetricColumn metric = metricColumns.get(index);
            if (metric == null) {
                continue;
            }
            String srcColumn = metric.getSourceColumn();
            String formattedSrc = formatPrefixedColumnName("src_", srcColumn);
            if (formattedSrc != null) {
                target.add(formattedSrc);
            }
            String refColumn = metric.getReferenceColumn();
            String formattedRef = formatPrefixedColumnName("ref_", refColumn);
            if (formattedRef != null) {
                target.add(formattedRef);
            }
            if (shouldIncludeDeltaColumn(metric)) {
                target.add(getDeltaColumnKey(srcColumn, refColumn, index));
            }
        }
    }

    /**
     * Chooses the columns that pair rows. If the master keys include src_key and the reference
     * keys include ref_key (any case, trimmed), only that pair is used. Otherwise keys pair by
     * position up to the shorter list: master [a, b, c] with reference [x, y] matches a to x and b
     * to y, and c takes no part in matching. If either list is empty, no match columns result and
     * rows pair by position.
     */
    private KeyMappingContext prepareKeyMapping(List<String> masterKeyColumns,
                                                List<String> referenceKeyColumns) {
        List<String> masterMatchColumns = new ArrayList<>();
        List<String> referenceMatchColumns = new ArrayList<>();

        String srcKey = findColumnIgnoreCase(masterKeyColumns, "src_key");
        String refKey = findColumnIgnoreCase(referenceKeyColumns, "ref_key");

        if (srcKey != null && refKey != null) {
            masterMatchColumns.add(srcKey);
            referenceMatchColumns.add(refKey);
            return new KeyMappingContext(masterMatchColumns, referenceMatchColumns);
        }

        int maxPairs = Math.min(masterKeyColumns.size(), referenceKeyColumns.size());
        for (int index = 0; index < maxPairs; index++) {
            String masterCol = masterKeyColumns.get(index);
            String referenceCol = referenceKeyColumns.get(index);
            if (masterCol == null || referenceCol == null) {
                continue;
            }
            masterMatchColumns.add(masterCol);
            referenceMatchColumns.add(referenceCol);
        }

        return new KeyMappingContext(masterMatchColumns, referenceMatchColumns);
    }

    /**
     * Returns the stored entry itself, untrimmed, or null when no entry matches.
     */
    private String findColumnIgnoreCase(List<String> columns, String target) {
        if (columns == null || target == null) {
            return null;
        }
        for (String column : columns) {
            if (column != null && column.trim().equalsIgnoreCase(target)) {
                return column;
            }
        }
        return null;
    }

    /**
     * LFT keeps master keys, RGT keeps reference keys, and INR keeps keys found on both sides, in
     * master order. Any other value, including a missing one (read as FUL), gives the union, with
     * master keys first and reference-only keys after.
     */
    private LinkedHashSet<String> determineKeysByCompareType(Map<String, JSONObject> masterIndex,
                                                             Map<String, JSONObject> referenceIndex) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        String compareType = node.getCompareType();
        String normalizedType = compareType != null ? compareType.trim().toUpperCase() : "FUL";

        switch (normalizedType) {
            case "LFT":
                keys.addAll(masterIndex.keySet());
                break;
            case "RGT":
                keys.addAll(referenceIndex.keySet());
                break;
            case "INR":
                for (String masterKey : masterIndex.keySet()) {
                    if (referenceIndex.containsKey(masterKey)) {
                        keys.add(masterKey);
                    }
                }
                break;
            default:
                keys.addAll(masterIndex.keySet());
                for (String refKey : referenceIndex.keySet()) {
                    keys.add(refKey);
                }
                break;
        }
        return keys;
    }

    /**
     * Hands this run's exception records to the base class in place of its own results.
     */
    @Override
    protected JSONArray getResultsForSummary() {
        return comparisonResults;
    }

    /**
     * Holds the status and the differing metric pairs for one key; a null list is replaced by an
     * empty one.
     */
    private static final class ComparisonEvaluation {
        private final String matchStatus;
        private final List<String> mismatchColumns;

        ComparisonEvaluation(String matchStatus, List<String> mismatchColumns) {
            this.matchStatus = matchStatus;
            this.mismatchColumns = mismatchColumns != null ? mismatchColumns : new ArrayList<>();
        }

        String getMatchStatus() {
            return matchStatus;
        }

        List<String> getMismatchColumns() {
            return mismatchColumns;
        }
    }

    /**
     * Outcome of one metric check. withinVariance matters only when match is false. match() sets
     * both to true, so a matching metric never counts against allWithinVariance.
     */
    private static final class MetricComparisonResult {
        private final boolean match;
        private final boolean withinVariance;

        MetricComparisonResult(boolean match, boolean withinVariance) {
            this.match = match;
            this.withinVariance = withinVariance;
        }

        static MetricComparisonResult match() {
            return new MetricComparisonResult(true, true);
        }

        static MetricComparisonResult matchWithinVariance() {
            return new MetricComparisonResult(true, true);
        }

        static MetricComparisonResult mismatch(boolean withinVariance) {
            return new MetricComparisonResult(false, withinVariance);
        }

        boolean isMatch() {
            return match;
        }

        boolean isWithinVariance() {
            return withinVariance;
        }
    }

    /**
     * Holds the paired match columns for the two sides. Position i in one list pairs with position
     * i in the other, and null lists become empty.
     */
    private static final class KeyMappingContext {
        private final List<String> masterMatchColumns;
        private final List<String> referenceMatchColumns;

        KeyMappingContext(List<String> masterMatchColumns,
                          List<String> referenceMatchColumns) {
            this.masterMatchColumns = masterMatchColumns != null ? masterMatchColumns : new ArrayList<>();
            this.referenceMatchColumns = referenceMatchColumns != null ? referenceMatchColumns : new ArrayList<>();
        }

        List<String> getMasterMatchColumns() {
            return masterMatchColumns;
        }

        List<String> getReferenceMatchColumns() {
            return referenceMatchColumns;
        }
    }
}
