/*
 * Builds a pivot table from a JSON array of row objects, driven by a JSON configuration.
 * generatePivotJson parses the configuration into a PivotDefinition and flattens each row into a
 * map of trimmed strings. aggregate then groups rows by index key (the group column values,
 * optionally bucketed into date windows) and by column key (the column label values), feeding
 * every metric into an AggregationBucket of MetricAccumulators. The sorted index keys are capped
 * at the record limit, and column keys are narrowed to those the kept rows use. The output is
 * assembled with one shared field-naming rule. The service holds no per-call state, and
 * isValidPivotConfig runs only the parsing step.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class PivotService {

    private static final CustomLogger logger = CustomLogger.getLogger(PivotService.class);
    /**
     * Fallback row cap, used when record_limit is missing, unparseable or not positive.
     */
    private static final int DEFAULT_RECORD_LIMIT = 75000;

    /**
     * Runs the same parsing as generatePivotJson but returns false instead of throwing; a null
     * config or one with no usable metric is invalid, while a bad record_limit is not, because
     * parseRecordLimit falls back to the default itself.
     */
    public boolean isValidPivotConfig(JSONObject pivotConfig) {
        try {
            parseDefinition(pivotConfig);
            return true;
        } catch (IllegalArgumentException ex) {
            logger.warn("Invalid pivot configuration:", ex.getMessage());
            return false;
        }
    }

    /**
     * Produces the pivot result in five steps: parse the config, convert rows, aggregate, cap and
     * narrow the keys, then emit labels, metric metadata, field names and row objects. The field
     * names in pivotResultFields and the keys in each rowData object come from the same
     * buildFieldName calls, so they match.
     */
    public JSONObject generatePivotJson(JSONArray data, JSONObject pivotConfig) {
        // A null config fails later, in parseDefinition, with IllegalArgumentException rather than
        // NullPointerException.
        Objects.requireNonNull(data, "data must not be null");
        PivotDefinition definition = parseDefinition(pivotConfig);

        List<Map<String, String>> rows = new ArrayList<>();
        // Array entries that are not JSON objects are skipped without notice.
        for (Object obj : data) {
            if (obj instanceof JSONObject jsonObj) {
                rows.add(toRowMap(jsonObj));
            }
        }

        PivotAggregation aggregation = aggregate(rows, definition);
        List<List<String>> limitedIndexKeys = limitIndexKeys(aggregation.indexKeys(), definition.recordLimit());
        // Column keys are taken only from rows that survive the cap, so rows that were cut never
        // add all-default columns.
        List<List<String>> effectiveColumnKeys = deriveColumnKeysForRows(definition, aggregation, limitedIndexKeys);

        JSONArray groupColumnsArray = new JSONArray();
        for (GroupColumn group : definition.groupColumns()) {
            groupColumnsArray.add(group.columnName());
        }

        // column_labels follows the same order as effectiveColumnKeys, so descriptor i describes
        // fields i*m to i*m+m-1 of pivotResultFields, where m is the metric count.
        JSONArray columnLabelsArray = buildColumnLabelValues(definition, effectiveColumnKeys);

        JSONArray metricsMetadata = new JSONArray();
        for (Metric metric : definition.metrics()) {
            JSONObject metricMeta = new JSONObject();
            metricMeta.put("column_name", metric.columnName());
            metricMeta.put("aggregation", metric.metricType().name());
            metricsMetadata.add(metricMeta);
        }

        List<String> pivotFieldNames = buildPivotFieldNames(definition, effectiveColumnKeys);
        JSONArray pivotResultFields = new JSONArray();
        pivotResultFields.addAll(pivotFieldNames);

        JSONArray rowData = new JSONArray();
        for (List<String> indexKey : limitedIndexKeys) {
            JSONObject rowObject = new JSONObject();
            // indexKey holds exactly one value per group column, in config order, as built by
            // resolveIndexKey.
            for (int i = 0; i < definition.groupColumns().size(); i++) {
                rowObject.put(definition.groupColumns().get(i).columnName(), indexKey.get(i));
            }

            Map<List<String>, AggregationBucket> columnMap = aggregation.table().getOrDefault(indexKey, Map.of());
            for (List<String> columnKey : effectiveColumnKeys) {
                AggregationBucket bucket = columnMap.get(columnKey);
                for (Metric metric : definition.metrics()) {
                    String fieldName = buildFieldName(definition, columnKey, metric);
                    // A row and column pair with no data gets the metric's default; with metrics
                    // sales SUM and sales MAX and no bucket, the row shows "0" and "" for that
                    // column.
                    String value = bucket != null ? bucket.formatted(metric) : metric.metricType().defaultValue();
                    rowObject.put(fieldName, value);
                }
            }
            rowData.add(rowObject);
        }

        JSONObject result = new JSONObject();
        result.put("group_columns", groupColumnsArray);
        result.put("column_labels", columnLabelsArray);
        result.put("metrics", metricsMetadata);
        result.put("pivotResultFields", pivotResultFields);
        result.put("rowData", rowData);
        return result;
    }

    /**
     * Makes a single pass over the rows, building a nested table of index key, then column key,
     * then bucket. The keys are immutable lists with content-based equality, so equal value tuples
     * share one entry. Example: rows {region:E, month:Jan, sales:5} and {region:E, month:Feb,
     * sales:3}, grouped by region with label month and metric sales SUM, give {[E]: {[Jan]: 5,
     * [Feb]: 3}}.
     */
    private PivotAggregation aggregate(List<Map<String, String>> rows, PivotDefinition definition) {
        Map<List<String>, Map<List<String>, AggregationBucket>> table = new HashMap<>();
        Set<List<String>> columnKeySet = new HashSet<>();

        for (Map<String, String> row : rows) {
            List<String> indexKey = resolveIndexKey(row, definition.groupColumns());
            List<String> columnKey = resolveColumnKey(row, definition.columnLabelHeaders());
            Map<List<String>, AggregationBucket> columnMap = table.computeIfAbsent(indexKey, k -> new HashMap<>());
            // The bucket is created even when every metric value is blank, so the pair still
            // counts as present and the row still appears.
            AggregationBucket bucket = columnMap.computeIfAbsent(columnKey, k -> new AggregationBucket());
            columnKeySet.add(columnKey);

            for (Metric metric : definition.metrics()) {
                String raw = lookupValue(row, metric.columnName());
                bucket.accumulate(metric, raw);
            }
        }

        // Sorting uses String comparison, so numeric-looking keys sort as text: "10" comes before
        // "9".
        List<List<String>> sortedIndexKeys = new ArrayList<>(table.keySet());
        sortedIndexKeys.sort(listComparator());

        List<List<String>> sortedColumnKeys = new ArrayList<>(columnKeySet);
        sortedColumnKeys.sort(listComparator());

        // With no label headers, every row's column key is the empty list, so the set is empty
        // only when there are no rows. Adding the empty key keeps one output field per metric.
        if (sortedColumnKeys.isEmpty() && definition.columnLabelHeaders().isEmpty()) {
            sortedColumnKeys.add(List.of());
        }

        return new PivotAggregation(List.copyOf(sortedIndexKeys), List.copyOf(sortedColumnKeys), table);
    }

    private PivotDefinition parseDefinition(JSONObject pivotConfig) {
        if (pivotConfig == null) {
            throw new IllegalArgumentException("pivot_config is required");
        }
        return PivotDefinition.from(pivotConfig);
    }

    /**
     * Orders field names with the column key outer and the metric inner. Example: columns
     * [Jan],[Feb] with metrics a,b give Jan_a, Jan_b, Feb_a, Feb_b (each followed by the metric
     * type).
     */
    private List<String> buildPivotFieldNames(PivotDefinition definition, List<List<String>> columnKeys) {
        List<String> fields = new ArrayList<>();
        for (List<String> columnKey : columnKeys) {
            for (Metric metric : definition.metrics()) {
                fields.add(buildFieldName(definition, columnKey, metric));
            }
        }
        return fields;
    }

    /**
     * Keeps the first N index keys in sorted order. Example: 80000 keys with limit 75000 keep the
     * first 75000, while 100 keys are returned unchanged. A non-positive limit is treated as the
     * default here too.
     */
    private static List<List<String>> limitIndexKeys(List<List<String>> indexKeys, int recordLimit) {
        if (indexKeys.isEmpty()) {
            return indexKeys;
        }
        int effectiveLimit = recordLimit <= 0 ? DEFAULT_RECORD_LIMIT : recordLimit;
        if (indexKeys.size() <= effectiveLimit) {
            return indexKeys;
        }
        List<List<String>> limited = new ArrayList<>(effectiveLimit);
        for (int i = 0; i < effectiveLimit; i++) {
            limited.add(indexKeys.get(i));
        }
        return List.copyOf(limited);
    }

    /**
     * Returns the column keys that occur under at least one kept index key. With no rows, it
     * returns one empty key when there are no label headers, so metric fields still exist, and no
     * keys at all when headers exist.
     */
    private static List<List<String>> deriveColumnKeysForRows(PivotDefinition definition,
                                                              PivotAggregation aggregation,
                                                              List<List<String>> limitedIndexKeys) {
        if (limitedIndexKeys.isEmpty()) {
            if (definition.columnLabelHeaders().isEmpty()) {
                return List.of(List.of());
            }
            return List.of();
        }

        Set<List<String>> presentKeys = new LinkedHashSet<>();
        for (List<String> indexKey : limitedIndexKeys) {
            Map<List<String>, AggregationBucket> columnMap = aggregation.table().get(indexKey);
            if (columnMap != null) {
                presentKeys.addAll(columnMap.keySet());
            }
        }

        if (presentKeys.isEmpty()) {
            if (definition.columnLabelHeaders().isEmpty()) {
                return List.of(List.of());
            }
            return List.of();
        }

        // Walks the sorted aggregation.columnKeys instead of presentKeys, because presentKeys
        // inherits HashMap iteration order and the output must stay sorted.
        List<List<String>> orderedKeys = new ArrayList<>();
        for (List<String> columnKey : aggregation.columnKeys()) {
            if (presentKeys.contains(columnKey)) {
                orderedKeys.add(columnKey);
            }
        }

        if (orderedKeys.isEmpty() && definition.columnLabelHeaders().isEmpty()) {
            orderedKeys.add(List.of());
        }

        return orderedKeys;
    }

    /**
     * Emits one object per column key, mapping each header to that key's value; it returns an
     * empty array when no column labels are configured.
     */
    private static JSONArray buildColumnLabelValues(PivotDefinition definition, List<List<String>> columnKeys) {
        JSONArray columnLabels = new JSONArray();
        if (definition.columnLabelHeaders().isEmpty()) {
            return columnLabels;
        }
        for (List<String> columnKey : columnKeys) {
            JSONObject descriptor = new JSONObject();
            for (int i = 0; i < definition.columnLabelHeaders().size(); i++) {
                String header = definition.columnLabelHeaders().get(i);
                String value = columnKey.size() > i ? columnKey.get(i) : "";
                descriptor.put(header, value);
            }
            columnLabels.add(descriptor);
        }
        return columnLabels;
    }

    /**
     * Joins the sanitized column key values, the trimmed metric column and the metric type with
     * underscores. Example: header month, key [Jan], metric sales SUM gives "Jan_sales_SUM"; with
     * no headers it gives "sales_SUM"; a blank value gives "__BLANK___sales_SUM".
     */
    private String buildFieldName(PivotDefinition definition, List<String> columnKey, Metric metric) {
        List<String> segments = new ArrayList<>();
        for (int i = 0; i < definition.columnLabelHeaders().size(); i++) {
            String value = columnKey.size() > i ? columnKey.get(i) : "";
            segments.add(sanitizeFieldSegment(value));
        }
        segments.add(sanitizeFieldSegment(metric.columnName()));
        segments.add(metric.metricType().name());
        return String.join("_", segments);
    }

    /**
     * Null or whitespace-only segments become the "__BLANK__" marker; anything else is trimmed.
     */
    private static String sanitizeFieldSegment(String segment) {
        if (segment == null) {
            return "__BLANK__";
        }
        String trimmed = segment.trim();
        return trimmed.isEmpty() ? "__BLANK__" : trimmed;
    }

    /**
     * Produces one value per group column, bucketed by date window where one is set. With no group
     * columns, every row maps to the empty list and the result is a single total row.
     */
    private static List<String> resolveIndexKey(Map<String, String> row, List<GroupColumn> groupColumns) {
        List<String> values = new ArrayList<>();
        for (GroupColumn group : groupColumns) {
            String raw = lookupValue(row, group.columnName());
            values.add(normalizeGroupValue(raw, group.aggregationType()));
        }
        return List.copyOf(values);
    }

    /**
     * Column label values are used raw, without date bucketing; missing columns contribute "".
     */
    private static List<String> resolveColumnKey(Map<String, String> row, List<String> columnLabels) {
        List<String> values = new ArrayList<>();
        for (String label : columnLabels) {
            values.add(lookupValue(row, label));
        }
        return List.copyOf(values);
    }

    /**
     * Compares element by element with String.compareTo, then puts the shorter list first. Keys
     * within one list here always have equal length, so the length tie-break does not change their
     * order.
     */
    private static Comparator<List<String>> listComparator() {
        return (left, right) -> {
            int max = Math.min(left.size(), right.size());
            for (int i = 0; i < max; i++) {
                int cmp = left.get(i).compareTo(right.get(i));
                if (cmp != 0) {
                    return cmp;
                }
            }
            return Integer.compare(left.size(), right.size());
        };
    }

    /**
     * A blank or missing value becomes "", so blank and absent group together. With no window, or
     * when the value does not parse as a date, the raw text is kept, so parsed and unparsed values
     * can sit side by side in the same column. DLY gives yyyy-MM-dd, WLY gives the ISO week-year
     * and week, MLY gives yyyy-MM, and YLY gives the year; unknown window codes keep the raw
     * value.
     */
    private static String normalizeGroupValue(String raw, String aggregationType) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        if (aggregationType == null || aggregationType.isBlank()) {
            return raw;
        }

        String window = aggregationType.trim().toUpperCase(Locale.ROOT);
        Optional<LocalDate> parsedDate = parseToLocalDate(raw);
        if (parsedDate.isEmpty()) {
            return raw;
        }

        LocalDate date = parsedDate.get();
        return switch (window) {
            case "DLY" -> date.toString();
            case "WLY" -> formatWeeklyBucket(date);
            case "MLY" -> YearMonth.from(date).toString();
            case "YLY" -> Integer.toString(date.getYear());
            default -> raw;
        };
    }

    /**
     * Uses the ISO week-based year rather than the calendar year, so late-December days that fall
     * in week 1 are labelled with the following week-year, and week numbers are zero-padded to two
     * digits.
     */
    private static String formatWeeklyBucket(LocalDate date) {
        WeekFields weekFields = WeekFields.ISO;
        int week = (int) weekFields.weekOfWeekBasedYear().getFrom(date);
        int weekYear = (int) weekFields.weekBasedYear().getFrom(date);
        return String.format(Locale.ROOT, "%d-W%02d", weekYear, week);
    }

    /**
     * Tries the ISO local date, then ISO local date-time, offset and zoned forms, then three fixed
     * patterns; the first success wins. Time and offset are dropped without conversion, keeping
     * the date as written. The slash patterns read month before day.
     */
    private static Optional<LocalDate> parseToLocalDate(String raw) {
        String value = raw.trim();
        try {
            return Optional.of(LocalDate.parse(value));
        } catch (DateTimeParseException ignored) {
            // try other formats
        }
        try {
            return Optional.of(LocalDateTime.parse(value).toLocalDate());
        } catch (DateTimeParseException ignored) {
            // try other formats
        }
        try {
            return Optional.of(OffsetDateTime.parse(value).toLocalDate());
        } catch (DateTimeParseException ignored) {
            // try other formats
        }
        try {
            return Optional.of(ZonedDateTime.parse(value).toLocalDate());
        } catch (DateTimeParseException ignored) {
            // fall through
        }
        DateTimeFormatter[] patterns = new DateTimeFormatter[] {
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
                DateTimeFormatter.ofPattern("MM/dd/yyyy"),
                DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss")
        };
        for (DateTimeFormatter pattern : patterns) {
            try {
                return Optional.of(LocalDate.parse(value, pattern));
            } catch (DateTimeParseException ignored) {
                // try next
            }
        }
        return Optional.empty();
    }

    /**
     * Converts every value to trimmed text, so numbers and nested JSON both become strings and
     * aggregation re-parses numbers later.
     */
    private static Map<String, String> toRowMap(JSONObject jsonObj) {
        Map<String, String> record = new LinkedHashMap<>();
        for (Object keyObj : jsonObj.keySet()) {
            String key = Objects.toString(keyObj, "");
            Object value = jsonObj.get(keyObj);
            // JSON null arrives as Java null and becomes an empty string, which lookupValue and
            // the accumulators treat like a missing value.
            String asString = value == null ? "" : Objects.toString(value);
            record.put(key, asString.trim());
        }
        return record;
    }

    /**
     * Tries an exact key first, then the first key that matches ignoring case; a missing column or
     * a null name yields "", the same as a blank cell.
     */
    private static String lookupValue(Map<String, String> row, String columnName) {
        if (columnName == null) {
            return "";
        }
        String exact = row.get(columnName);
        if (exact != null) {
            return exact;
        }
        String target = columnName.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : row.entrySet()) {
            if (entry.getKey().toLowerCase(Locale.ROOT).equals(target)) {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * The sorted index keys cover every group in the table; the sorted column keys cover every
     * column key seen in any row.
     */
    private record PivotAggregation(List<List<String>> indexKeys,
                                    List<List<String>> columnKeys,
                                    Map<List<String>, Map<List<String>, AggregationBucket>> table) {
    }

    /**
     * The parsed configuration; recordLimit is always positive after parsing.
     */
    private record PivotDefinition(List<GroupColumn> groupColumns,
                                   List<String> columnLabelHeaders,
                                   List<Metric> metrics,
                                   int recordLimit) {

        /**
         * Reads group_by_cols, column_label, metric_cols and record_limit. Only an empty metric
         * list is rejected; having no group columns or no labels is allowed.
         */
        static PivotDefinition from(JSONObject config) {
            if (config == null) {
                throw new IllegalArgumentException("pivot_config is required");
            }

            List<GroupColumn> groupColumns = parseGroupColumns(config.get("group_by_cols"));
            List<String> columnLabels = parseColumnLabels(config.get("column_label"));
            List<Metric> metrics = parseMetrics(config.get("metric_cols"));
            int recordLimit = parseRecordLimit(config.get("record_limit"));

            if (metrics.isEmpty()) {
                throw new IllegalArgumentException("metric_cols must contain at least one metric");
            }

            return new PivotDefinition(groupColumns, columnLabels, metrics, recordLimit);
        }

        /**
         * Accepts either an array or a single entry; each entry is an object with col_name and
         * col_agg_type or a plain name. Blank names are dropped and duplicates are kept.
         */
        private static List<GroupColumn> parseGroupColumns(Object value) {
            List<GroupColumn> columns = new ArrayList<>();
            if (value instanceof JSONArray array) {
                for (Object entry : array) {
                    addGroupColumn(columns, entry);
                }
            } else {
                addGroupColumn(columns, value);
            }
            return columns;
        }

        private static void addGroupColumn(List<GroupColumn> columns, Object entry) {
            if (entry == null) {
                return;
            }
            if (entry instanceof JSONObject groupObject) {
                String name = normalizeName(groupObject.get("col_name"));
                if (!name.isEmpty()) {
                    String agg = normalizeName(groupObject.get("col_agg_type"));
                    columns.add(new GroupColumn(name, agg));
                }
            } else {
                String name = normalizeName(entry);
                if (!name.isEmpty()) {
                    columns.add(new GroupColumn(name, ""));
                }
            }
        }

        /**
         * Takes the same shapes as group columns but reads only col_name, so no date bucketing
         * applies to labels.
         */
        private static List<String> parseColumnLabels(Object value) {
            List<String> labels = new ArrayList<>();
            if (value instanceof JSONArray array) {
                for (Object entry : array) {
                    if (entry instanceof JSONObject obj) {
                        String name = normalizeName(obj.get("col_name"));
                        if (!name.isEmpty()) {
                            labels.add(name);
                        }
                    } else {
                        String name = normalizeName(entry);
                        if (!name.isEmpty()) {
                            labels.add(name);
                        }
                    }
                }
            } else {
                String single = normalizeName(value);
                if (!single.isEmpty()) {
                    labels.add(single);
                }
            }
            return labels;
        }

        private static List<Metric> parseMetrics(Object value) {
            List<Metric> metrics = new ArrayList<>();
            if (value instanceof JSONArray array) {
                for (Object entry : array) {
                    addMetric(metrics, entry);
                }
            } else {
                addMetric(metrics, value);
            }
            return metrics;
        }

        /**
         * An object entry's col_metric_type goes through MetricType.from, so unknown types become
         * SUM; a plain name also means SUM.
         */
        private static void addMetric(List<Metric> metrics, Object entry) {
            if (entry == null) {
                return;
            }
            if (entry instanceof JSONObject metricObj) {
                String name = normalizeName(metricObj.get("col_name"));
                if (name.isEmpty()) {
                    return;
                }
                String type = normalizeName(metricObj.get("col_metric_type"));
                metrics.add(new Metric(name, MetricType.from(type)));
            } else {
                String name = normalizeName(entry);
                if (!name.isEmpty()) {
                    metrics.add(new Metric(name, MetricType.SUM));
                }
            }
        }

        /**
         * Numbers are truncated by longValue (10.9 becomes 10); strings must be whole numbers, so
         * " 500 " gives 500 while "10.5" falls back to the default. Values of zero or below also
         * fall back, and values above int range are clamped to Integer.MAX_VALUE.
         */
        private static int parseRecordLimit(Object value) {
            if (value == null) {
                return DEFAULT_RECORD_LIMIT;
            }
            try {
                long parsed;
                if (value instanceof Number number) {
                    parsed = number.longValue();
                } else {
                    parsed = Long.parseLong(Objects.toString(value).trim());
                }
                if (parsed <= 0) {
                    return DEFAULT_RECORD_LIMIT;
                }
                return (int) Math.min(Integer.MAX_VALUE, parsed);
            } catch (NumberFormatException ex) {
                logger.warn("Invalid pivot record_limit, defaulting", Objects.toString(value));
                return DEFAULT_RECORD_LIMIT;
            }
        }

        private static String normalizeName(Object value) {
            if (value == null) {
                return "";
            }
            return Objects.toString(value).trim();
        }

    }

    /**
     * An empty aggregationType means the group value is used without date bucketing.
     */
    private record GroupColumn(String columnName, String aggregationType) {
    }

    private record Metric(String columnName, MetricType metricType) {
        /**
         * Serves as the accumulator's map key inside a bucket; sales with SUM gives "sales_SUM".
         */
        String key() {
            return columnName + "_" + metricType.name();
        }
    }

    private enum MetricType {
        SUM,
        MAX,
        MIN,
        COUNT,
        AVG;

        /**
         * Matching ignores case and surrounding spaces, accepts AVERAGE as AVG, and maps blank or
         * unknown names to SUM.
         */
        static MetricType from(String name) {
            if (name == null || name.isBlank()) {
                return SUM;
            }
            String normalized = name.trim().toUpperCase(Locale.ROOT);
            return switch (normalized) {
                case "SUM" -> SUM;
                case "MAX" -> MAX;
                case "MIN" -> MIN;
                case "COUNT" -> COUNT;
                case "AVG", "AVERAGE" -> AVG;
                default -> SUM;
            };
        }

        /**
         * Used when a cell has no data; MAX and MIN give "" because no extreme value exists.
         */
        String defaultValue() {
            return switch (this) {
                case SUM, COUNT, AVG -> "0";
                case MAX, MIN -> "";
            };
        }
    }

    /**
     * Holds one accumulator per metric key for a single row and column cell.
     */
    private static final class AggregationBucket {
        private final Map<String, MetricAccumulator> metrics = new HashMap<>();

        void accumulate(Metric metric, String rawValue) {
            MetricAccumulator accumulator = metrics.computeIfAbsent(metric.key(), k -> new MetricAccumulator());
            accumulator.accumulate(metric.metricType(), rawValue);
        }

        String formatted(Metric metric) {
            MetricAccumulator accumulator = metrics.get(metric.key());
            if (accumulator == null) {
                return metric.metricType().defaultValue();
            }
            return accumulator.formatted(metric.metricType());
        }
    }

    /**
     * Each instance serves a single metric type, so only the fields belonging to that type are
     * ever filled.
     */
    private static final class MetricAccumulator {
        private BigDecimal sum;
        private BigDecimal numericMax;
        private BigDecimal numericMin;
        private String textMax;
        private String textMin;
        private long count;
        private BigDecimal averageSum;
        private long averageCount;

        /**
         * COUNT counts every non-blank value, numeric or not, so "a", "" and "3" give 2; the other
         * types ignore blank values.
         */
        void accumulate(MetricType metricType, String rawValue) {
            String value = rawValue == null ? "" : rawValue.trim();
            if (metricType == MetricType.COUNT) {
                if (!value.isEmpty()) {
                    count++;
                }
                return;
            }
            if (value.isEmpty()) {
                return;
            }
            switch (metricType) {
                case SUM -> accumulateSum(value);
                case MAX -> accumulateMax(value);
                case MIN -> accumulateMin(value);
                case AVG -> accumulateAverage(value);
            }
        }

        /**
         * MAX and MIN prefer numbers: once any numeric value is seen, text is ignored, so 5, x, 12
         * gives "12" for MAX, while x and y give "y". AVG divides to 16 significant digits with
         * DECIMAL64, so 1, 2, 2 gives 1.666666666666667.
         */
        String formatted(MetricType metricType) {
            return switch (metricType) {
                case SUM -> sum != null ? stripTrailingZeros(sum) : "0";
                case MAX -> numericMax != null ? stripTrailingZeros(numericMax) : textMax != null ? textMax : "";
                case MIN -> numericMin != null ? stripTrailingZeros(numericMin) : textMin != null ? textMin : "";
                case COUNT -> Long.toString(count);
                case AVG -> {
                    if (averageCount == 0 || averageSum == null) {
                        yield "0";
                    }
                    BigDecimal divisor = BigDecimal.valueOf(averageCount);
                    BigDecimal avg = averageSum.divide(divisor, MathContext.DECIMAL64);
                    yield stripTrailingZeros(avg);
                }
            };
        }

        /**
         * Values that are not numeric are skipped, so a cell with only text sums to "0".
         */
        private void accumulateSum(String value) {
            optionalBigDecimal(value).ifPresent(number -> sum = sum == null ? number : sum.add(number));
        }

        private void accumulateMax(String value) {
            Optional<BigDecimal> numeric = optionalBigDecimal(value);
            if (numeric.isPresent()) {
                BigDecimal current = numeric.get();
                if (numericMax == null || current.compareTo(numericMax) > 0) {
                    numericMax = current;
                }
            } else if (textMax == null || value.compareTo(textMax) > 0) {
                textMax = value;
            }
        }

        private void accumulateMin(String value) {
            Optional<BigDecimal> numeric = optionalBigDecimal(value);
            if (numeric.isPresent()) {
                BigDecimal current = numeric.get();
                if (numericMin == null || current.compareTo(numericMin) < 0) {
                    numericMin = current;
                }
            } else if (textMin == null || value.compareTo(textMin) < 0) {
                textMin = value;
            }
        }

        /**
         * Only numeric values count toward the divisor, so text cells do not pull the average
         * down.
         */
        private void accumulateAverage(String value) {
            optionalBigDecimal(value).ifPresent(number -> {
                averageSum = averageSum == null ? number : averageSum.add(number);
                averageCount++;
            });
        }

        /**
         * BigDecimal accepts forms such as "1e3" and "+5" but rejects thousands separators and
         * currency signs, which are then treated as text.
         */
        private static Optional<BigDecimal> optionalBigDecimal(String value) {
            try {
                return Optional.of(new BigDecimal(value));
            } catch (NumberFormatException ex) {
                return Optional.empty();
            }
        }

        /**
         * toPlainString keeps stripped values out of exponent form: 1.500 becomes "1.5", and 100,
         * which strips to 1E+2, still prints as "100".
         */
        private static String stripTrailingZeros(BigDecimal number) {
            return number.stripTrailingZeros().toPlainString();
        }
    }
}
