/*
 * Filters a JSON array of result rows against the post-execution filter criteria configured on a
 * rule node and returns only the rows that pass. The public apply method checks the node's flag
 * and criteria, then hands each row to a FilterEvaluator that holds the criteria and one reference
 * time captured per call. The evaluator folds criteria, and the conditions inside each criteria,
 * left to right with AND or OR. Each condition finds its column by exact key or by a loose name
 * match, then compares the value as a string, number or date. The operator and field type codes
 * come from the small enums at the end.
 */
package com.tordetro.rule.filter;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.rule.Node;
import com.tordetro.util.core.StringUtils;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class PostExecutionFilterApplier {
    private static final CustomLogger logger = CustomLogger.getLogger(PostExecutionFilterApplier.class);

    /**
     * Fixed pattern tried first when parsing absolute dates; it is read in the system default
     * zone, so the same text gives different instants on hosts set to different zones.
     */
    private static final DateTimeFormatter DEFAULT_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    private PostExecutionFilterApplier() {
    }

    /**
     * Null or empty input, a node whose flag is not exactly TRUE, and missing criteria all return
     * the caller's own array unchanged rather than a copy. Otherwise a new array is returned, so
     * callers must use the return value.
     */
    public static JSONArray apply(Node node, JSONArray records, LogFormat logFormat) {
        if (node == null || records == null || records.isEmpty()) {
            return records;
        }
        // Comparing against Boolean.TRUE treats a null flag as off without unboxing it.
        if (!Boolean.TRUE.equals(node.shouldApplyPostExecFilter())) {
            return records;
        }
        List<Node.PostExecFilterCriteria> criteria = node.getPostExecFilterConfig();
        if (criteria == null || criteria.isEmpty()) {
            return records;
        }

        // Captured once so that every row is judged against the same moment; relative date
        // boundaries are computed from it.
        Instant referenceNow = Instant.now();
        FilterEvaluator evaluator = new FilterEvaluator(criteria, referenceNow);
        JSONArray filtered = new JSONArray();

        for (Object obj : records) {
            // Elements that are not JSONObject are dropped from the result, not passed through.
            if (obj instanceof JSONObject row && evaluator.matches(row)) {
                filtered.add(row);
            }
        }

        // Logs only when at least one row was removed.
        if (filtered.size() != records.size()) {
            logger.info(
                    logFormat != null ? logFormat.getFormattedLog() : "",
                    "Post execution filter retained records: ",
                    filtered.size(),
                    " of ",
                    records.size()
            );
        }

        return filtered;
    }

    /**
     * Holds the criteria list and reference time for one apply call and answers, per row, whether
     * it passes.
     */
    private static final class FilterEvaluator {
        private final List<Node.PostExecFilterCriteria> criteriaList;
        private final Instant referenceNow;

        FilterEvaluator(List<Node.PostExecFilterCriteria> criteriaList, Instant referenceNow) {
            this.criteriaList = criteriaList;
            this.referenceNow = referenceNow;
        }

        /**
         * Operators are applied strictly left to right with no precedence: criteria A, B and C
         * joined as A OR B then AND C give (A OR B) AND C. With an empty list, or when every
         * criteria is null, the row passes.
         */
        boolean matches(JSONObject row) {
            if (criteriaList == null || criteriaList.isEmpty()) {
                return true;
            }
            Boolean aggregate = null;
            // The first result seeds the aggregate, so this starting value is never actually
            // applied; a missing or unrecognised next operator falls back to AND.
            LogicalOperator pendingOperator = LogicalOperator.AND;

            for (Node.PostExecFilterCriteria criteria : criteriaList) {
                boolean criteriaResult = evaluateCriteria(row, criteria);
                if (aggregate == null) {
                    aggregate = criteriaResult;
                } else {
                    aggregate = applyLogical(aggregate, criteriaResult, pendingOperator);
                }
                // The operator stored on a criteria joins it with the one that follows
                pendingOperator = LogicalOperator.from(criteria != null ? criteria.getNextOperator() : null);
            }
            return aggregate == null || aggregate;
        }

        /**
         * Same left-to-right fold as matches, one level down, using each condition's next
         * operation to join it to the following condition. A null criteria or one with no
         * conditions counts as true, so it never removes a row under AND.
         */
        private boolean evaluateCriteria(JSONObject row, Node.PostExecFilterCriteria criteria) {
            if (criteria == null || criteria.getConditions() == null || criteria.getConditions().isEmpty()) {
                return true;
            }
            Boolean result = null;
            LogicalOperator pendingOperator = LogicalOperator.AND;
            for (Node.PostExecFilterCondition condition : criteria.getConditions()) {
                boolean conditionResult = evaluateCondition(row, condition);
                if (result == null) {
                    result = conditionResult;
                } else {
                    result = applyLogical(result, conditionResult, pendingOperator);
                }
                pendingOperator = LogicalOperator.from(condition != null ? condition.getNextOperation() : null);
            }
            return result == null || result;
        }

        /**
         * A null condition passes. The field type code decides which comparison family is used,
         * and an unknown or empty type is handled as a string.
         */
        private boolean evaluateCondition(JSONObject row, Node.PostExecFilterCondition condition) {
            if (condition == null) {
                return true;
            }
            FilterOperator operator = FilterOperator.from(condition.getOperator());
            FieldType fieldType = FieldType.from(condition.getFieldType());
            Object value = extractFieldValue(row, condition.getFieldName());

            return switch (fieldType) {
                case STRING -> evaluateStringCondition(value, operator, condition);
                case NUMBER -> evaluateNumericCondition(value, operator, condition);
                case DATE -> evaluateDateCondition(value, operator, condition);
            };
        }

        /**
         * The raw value is converted with String.valueOf and trimmed, so numbers and dates compare
         * by their text form. Operators that have no string meaning, such as GREATER_THAN or
         * BETWEEN, and unknown codes all fall to the default and pass.
         */
        private boolean evaluateStringCondition(Object rawValue, FilterOperator operator, Node.PostExecFilterCondition condition) {
            String value = rawValue != null ? String.valueOf(rawValue).trim() : null;
            return switch (operator) {
                case BLANK -> isBlank(value);
                case NOT_BLANK -> !isBlank(value);
                // EQUALS matches when both sides are blank, so an empty cell matches a condition
                // with no target; NOT_EQUALS requires a non-null value before comparing.
                case EQUALS -> equalsIgnoreCase(value, firstTarget(condition));
                case NOT_EQUALS -> value != null && !equalsIgnoreCase(value, firstTarget(condition));
                // INCLUDES and EXCLUDES are case-insensitive substring tests against the values
                // list, or against limit1 when the list is empty.
                case INCLUDES -> containsAny(value, buildTargets(condition));
                case EXCLUDES -> excludesAll(value, buildTargets(condition));
                case WILDCARD -> value != null && wildcardMatch(value, condition.getLimit1Value());
                default -> true;
            };
        }

        /**
         * A value or limit that cannot be parsed becomes null, and every comparison except BLANK
         * and NOT_BLANK is then false. Comparisons use compareTo, so 2.0 equals 2.00.
         */
        private boolean evaluateNumericCondition(Object rawValue, FilterOperator operator, Node.PostExecFilterCondition condition) {
            BigDecimal value = toBigDecimal(rawValue);
            BigDecimal limit1 = parseBigDecimal(condition.getLimit1Value());
            BigDecimal limit2 = parseBigDecimal(condition.getLimit2Value());

            return switch (operator) {
                case BLANK -> value == null;
                case NOT_BLANK -> value != null;
                case EQUALS -> value != null && limit1 != null && value.compareTo(limit1) == 0;
                case NOT_EQUALS -> value != null && limit1 != null && value.compareTo(limit1) != 0;
                case GREATER_THAN -> value != null && limit1 != null && value.compareTo(limit1) > 0;
                case GREATER_THAN_EQUAL -> value != null && limit1 != null && value.compareTo(limit1) >= 0;
                case LESS_THAN -> value != null && limit1 != null && value.compareTo(limit1) < 0;
                case LESS_THAN_EQUAL -> value != null && limit1 != null && value.compareTo(limit1) <= 0;
                // Both bounds are inclusive and order-free: limits 10 and 5 give min 5 and max 10,
                // so 5 is between and 4 is not between. NOT_BETWEEN is also false when any side is
                // missing, not true.
                case BETWEEN, NOT_BETWEEN -> {
                    if (value == null || limit1 == null || limit2 == null) {
                        yield false;
                    }
                    BigDecimal min = limit1.min(limit2);
                    BigDecimal max = limit1.max(limit2);
                    boolean between = value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
                    yield operator == FilterOperator.BETWEEN ? between : !between;
                }
                default -> true;
            };
        }

        /**
         * Each boundary is resolved per row through resolveBoundary, with dateType choosing
         * between an absolute date and a day offset from the reference time.
         */
        private boolean evaluateDateCondition(Object rawValue, FilterOperator operator, Node.PostExecFilterCondition condition) {
            Instant value = toInstant(rawValue);
            return switch (operator) {
                case BLANK -> value == null;
                case NOT_BLANK -> value != null;
                // Only EQUALS and NOT_EQUALS go through compareInstants, which drops sub-second
                // parts; the ordering operators below compare at full precision. A missing side
                // makes compareInstants return Integer.MIN_VALUE, which is never 0, so EQUALS is
                // then false.
                case EQUALS -> compareInstants(value, resolveBoundary(condition.getLimit1Value(), condition.getDateType())) == 0;
                case NOT_EQUALS -> value != null && resolveBoundary(condition.getLimit1Value(), condition.getDateType()) != null
                        && compareInstants(value, resolveBoundary(condition.getLimit1Value(), condition.getDateType())) != 0;
                case GREATER_THAN -> compareInstantsGreater(value, resolveBoundary(condition.getLimit1Value(), condition.getDateType()));
                case GREATER_THAN_EQUAL -> compareInstantsGreaterOrEqual(value, resolveBoundary(condition.getLimit1Value(), condition.getDateType()));
                case LESS_THAN -> compareInstantsLess(value, resolveBoundary(condition.getLimit1Value(), condition.getDateType()));
                case LESS_THAN_EQUAL -> compareInstantsLessOrEqual(value, resolveBoundary(condition.getLimit1Value(), condition.getDateType()));
                case BETWEEN, NOT_BETWEEN -> {
                    Instant first = resolveBoundary(condition.getLimit1Value(), condition.getDateType());
                    Instant second = resolveBoundary(condition.getLimit2Value(), condition.getDateType());
                    if (value == null || first == null || second == null) {
                        yield false;
                    }
                    // Bounds are swapped when given in reverse, and both ends are inclusive.
                    Instant start = first.isBefore(second) ? first : second;
                    Instant end = first.isBefore(second) ? second : first;
                    boolean between = !value.isBefore(start) && !value.isAfter(end);
                    yield operator == FilterOperator.BETWEEN ? between : !between;
                }
                default -> true;
            };
        }

        /**
         * Looks up the column by the trimmed name first; only when that exact key is absent does
         * it scan every key with a FieldNameSignature and return the first match in the map's
         * iteration order. A blank name or null row yields null, which then behaves as a blank
         * value.
         */
        private Object extractFieldValue(JSONObject row, String fieldName) {
            if (row == null) {
                return null;
            }
            String safeFieldName = fieldName != null ? fieldName.trim() : null;
            if (StringUtils.isNullOrEmpty(safeFieldName)) {
                return null;
            }

            if (row.containsKey(safeFieldName)) {
                return row.get(safeFieldName);
            }

            // No exact key: fall back to a loose match on the normalized column name
            FieldNameSignature signature = new FieldNameSignature(safeFieldName);
            for (Object keyObj : row.keySet()) {
                String candidate = String.valueOf(keyObj);
                if (signature.matches(candidate)) {
                    return row.get(keyObj);
                }
            }
            return null;
        }

        /**
         * Returns the configured values list itself when non-empty; otherwise a new list holding
         * limit1, or an empty list when limit1 is null or empty.
         */
        private List<String> buildTargets(Node.PostExecFilterCondition condition) {
            List<String> targets = condition.getValuesList();
            if (targets != null && !targets.isEmpty()) {
                return targets;
            }
            List<String> fallback = new ArrayList<>();
            if (!StringUtils.isNullOrEmpty(condition.getLimit1Value())) {
                fallback.add(condition.getLimit1Value());
            }
            return fallback;
        }

        /**
         * EQUALS and NOT_EQUALS use only the first target, even when several values are
         * configured.
         */
        private String firstTarget(Node.PostExecFilterCondition condition) {
            List<String> targets = buildTargets(condition);
            return targets.isEmpty() ? null : targets.get(0);
        }

        /**
         * Both sides are lowercased with Locale.ROOT, so the test is case-insensitive and
         * independent of the host locale. A null value or empty target list never matches.
         */
        private boolean containsAny(String value, List<String> targets) {
            if (value == null || targets == null || targets.isEmpty()) {
                return false;
            }
            String normalized = value.toLowerCase(Locale.ROOT);
            for (String target : targets) {
                if (target != null && normalized.contains(target.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The mirror of containsAny, except that a null value or an empty target list passes
         * instead of failing.
         */
        private boolean excludesAll(String value, List<String> targets) {
            if (targets == null || targets.isEmpty()) {
                return true;
            }
            if (value == null) {
                return true;
            }
            String normalized = value.toLowerCase(Locale.ROOT);
            for (String target : targets) {
                if (target != null && normalized.contains(target.toLowerCase(Locale.ROOT))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Two blank sides, including null against whitespace, count as equal; exactly one null
         * side does not.
         */
        private boolean equalsIgnoreCase(String left, String right) {
            if (isBlank(left) && isBlank(right)) {
                return true;
            }
            if (left == null || right == null) {
                return false;
            }
            return left.equalsIgnoreCase(right);
        }

        /**
         * Builds a case-insensitive regex where star matches any run and question mark one
         * character, quoting every other character so regex symbols are literal. For example a*b?
         * becomes (?i)\Qa\E.*\Qb\E. and String.matches requires the whole value to fit, so ab1
         * matches but xab1 does not.
         */
        private boolean wildcardMatch(String value, String pattern) {
            if (value == null || StringUtils.isNullOrEmpty(pattern)) {
                return false;
            }
            StringBuilder builder = new StringBuilder("(?i)");
            for (char ch : pattern.toCharArray()) {
                if (ch == '*') {
                    builder.append(".*");
                } else if (ch == '?') {
                    builder.append('.');
                } else {
                    builder.append(Pattern.quote(String.valueOf(ch)));
                }
            }
            return value.matches(builder.toString());
        }

        private boolean isBlank(String value) {
            return value == null || value.trim().isEmpty();
        }

        /**
         * Non-BigDecimal numbers go through their string form, so a Double 0.1 becomes exactly 0.1
         * rather than its binary expansion. Text that is empty or not a number gives null.
         */
        private BigDecimal toBigDecimal(Object rawValue) {
            if (rawValue == null) {
                return null;
            }
            if (rawValue instanceof BigDecimal bigDecimal) {
                return bigDecimal;
            }
            if (rawValue instanceof Number number) {
                return new BigDecimal(String.valueOf(number));
            }
            String text = String.valueOf(rawValue).trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        private BigDecimal parseBigDecimal(String rawValue) {
            if (StringUtils.isNullOrEmpty(rawValue)) {
                return null;
            }
            try {
                return new BigDecimal(rawValue.trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        /**
         * With dateType REL (any case) the value is a count of days, possibly fractional: 1.5
         * becomes 1.5 times 86400, which is 129600 seconds before referenceNow. Negative offsets
         * give times after the reference. Any other dateType parses the value as an absolute date.
         */
        private Instant resolveBoundary(String rawValue, String dateType) {
            if (StringUtils.isNullOrEmpty(rawValue)) {
                return null;
            }
            if ("REL".equalsIgnoreCase(dateType)) {
                // Relative boundaries are a number of days before the reference time
                Double offset = parseDouble(rawValue);
                if (offset == null) {
                    return null;
                }
                long seconds = Math.round(offset * 24 * 60 * 60);
                return referenceNow.minusSeconds(seconds);
            }
            return parseAbsoluteInstant(rawValue);
        }

        /**
         * Tries the formats in a fixed order and returns the first that parses: yyyy-MM-dd
         * HH:mm:ss in the system zone, an ISO instant ending in Z, an ISO date-time with offset,
         * an ISO date at start of day in the system zone, then an ISO local date-time with T. Text
         * that fits none gives null.
         */
        private Instant parseAbsoluteInstant(String rawValue) {
            String candidate = rawValue != null ? rawValue.trim() : null;
            if (StringUtils.isNullOrEmpty(candidate)) {
                return null;
            }
            try {
                LocalDateTime localDateTime = LocalDateTime.parse(candidate, DEFAULT_DATE_TIME);
                return localDateTime.atZone(ZoneId.systemDefault()).toInstant();
            } catch (DateTimeParseException ignored) {
            }
            try {
                return Instant.parse(candidate);
            } catch (DateTimeParseException ignored) {
            }
            try {
                OffsetDateTime offsetDateTime = OffsetDateTime.parse(candidate);
                return offsetDateTime.toInstant();
            } catch (DateTimeParseException ignored) {
            }
            try {
                LocalDate date = LocalDate.parse(candidate);
                return date.atStartOfDay(ZoneId.systemDefault()).toInstant();
            } catch (DateTimeParseException ignored) {
            }
            try {
                LocalDateTime isoLocal = LocalDateTime.parse(candidate);
                return isoLocal.atZone(ZoneId.systemDefault()).toInstant();
            } catch (DateTimeParseException ignored) {
            }
            return null;
        }

        private Double parseDouble(String value) {
            if (StringUtils.isNullOrEmpty(value)) {
                return null;
            }
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        /**
         * Numbers are read as epoch milliseconds, so 1000 means one second after the epoch, and
         * fractional parts are dropped by longValue. Strings go through the same parsing as
         * absolute boundaries.
         */
        private Instant toInstant(Object rawValue) {
            if (rawValue == null) {
                return null;
            }
            if (rawValue instanceof Instant instant) {
                return instant;
            }
            if (rawValue instanceof Date date) {
                return date.toInstant();
            }
            if (rawValue instanceof Number number) {
                long epochMillis = number.longValue();
                return Instant.ofEpochMilli(epochMillis);
            }
            String text = String.valueOf(rawValue).trim();
            if (text.isEmpty()) {
                return null;
            }
            return parseAbsoluteInstant(text);
        }

        // Compares at second precision; a missing side yields Integer.MIN_VALUE
        private int compareInstants(Instant left, Instant right) {
            if (left == null || right == null) {
                return Integer.MIN_VALUE;
            }
            Instant normalizedLeft = left.truncatedTo(ChronoUnit.SECONDS);
            Instant normalizedRight = right.truncatedTo(ChronoUnit.SECONDS);
            return normalizedLeft.compareTo(normalizedRight);
        }

        private boolean compareInstantsGreater(Instant left, Instant right) {
            return left != null && right != null && left.isAfter(right);
        }

        /**
         * Equivalent to not isBefore once both sides are non-null.
         */
        private boolean compareInstantsGreaterOrEqual(Instant left, Instant right) {
            if (left == null || right == null) {
                return false;
            }
            return left.equals(right) || left.isAfter(right);
        }

        private boolean compareInstantsLess(Instant left, Instant right) {
            return left != null && right != null && left.isBefore(right);
        }

        private boolean compareInstantsLessOrEqual(Instant left, Instant right) {
            if (left == null || right == null) {
                return false;
            }
            return left.equals(right) || left.isBefore(right);
        }

        /**
         * Any operator other than OR is treated as AND.
         */
        private boolean applyLogical(boolean left, boolean right, LogicalOperator operator) {
            if (operator == LogicalOperator.OR) {
                return left || right;
            }
            return left && right;
        }

        /**
         * Inner class so it can reuse the evaluator's normalize and collapse helpers. The target
         * name is normalized once here, and each candidate key is compared in three tiers, each
         * looser than the last.
         */
        private final class FieldNameSignature {
            private final String original;
            private final String normalized;
            private final String collapsed;

            FieldNameSignature(String fieldName) {
                this.original = fieldName;
                this.normalized = normalizeFieldName(fieldName);
                this.collapsed = collapseFieldName(normalized);
            }

            /**
             * Tier one is a case-insensitive match on the raw name, tier two on normalized names,
             * and tier three on names with every non-alphanumeric character removed. For example,
             * the target Order ID normalizes to order_id and collapses to orderid, so a key
             * OrderId or order-id matches.
             */
            boolean matches(String candidate) {
                if (StringUtils.isNullOrEmpty(candidate)) {
                    return false;
                }
                if (!StringUtils.isNullOrEmpty(original) && candidate.equalsIgnoreCase(original)) {
                    return true;
                }
                String normalizedCandidate = normalizeFieldName(candidate);
                if (!StringUtils.isNullOrEmpty(normalized) && normalized.equalsIgnoreCase(normalizedCandidate)) {
                    return true;
                }
                if (!StringUtils.isNullOrEmpty(collapsed)) {
                    String collapsedCandidate = collapseFieldName(normalizedCandidate);
                    return collapsed.equalsIgnoreCase(collapsedCandidate);
                }
                return false;
            }
        }

        /**
         * Lowercases, removes brackets, double quotes and backticks, turns whitespace runs into
         * one underscore, merges repeated underscores and strips underscores at both ends. For
         * example, [Src Order  ID] becomes src_order_id and then order_id.
         */
        private String normalizeFieldName(String value) {
            if (value == null) {
                return "";
            }

            String normalized = value.trim()
                    .toLowerCase(Locale.ROOT)
                    .replaceAll("[\\[\\]\"`]+", "")
                    .replaceAll("\\s+", "_")
                    .replaceAll("__+", "_")
                    .replaceAll("^_+", "")
                    .replaceAll("_+$", "");

            // Leading src_ and then ref_ are removed in that order, so src_ref_x becomes x while
            // ref_src_x only loses ref_ and stays src_x.
            if (normalized.startsWith("src_")) {
                normalized = normalized.substring(4);
            }
            if (normalized.startsWith("ref_")) {
                normalized = normalized.substring(4);
            }
            return normalized;
        }

        /**
         * Expects already-normalized lowercase input, since the pattern keeps only lowercase
         * letters and digits.
         */
        private String collapseFieldName(String normalizedValue) {
            if (StringUtils.isNullOrEmpty(normalizedValue)) {
                return "";
            }
            return normalizedValue.replaceAll("[^a-z0-9]", "");
        }
    }

    private enum LogicalOperator {
        AND,
        OR;

        /**
         * Only OR, case-insensitive, selects OR; null and every other text select AND.
         */
        static LogicalOperator from(String value) {
            if ("OR".equalsIgnoreCase(value)) {
                return OR;
            }
            return AND;
        }
    }

    private enum FieldType {
        STRING,
        NUMBER,
        DATE;

        /**
         * Matching ignores case and surrounding spaces; a null, empty or unrecognised code falls
         * back to STRING.
         */
        static FieldType from(String code) {
            if (StringUtils.isNullOrEmpty(code)) {
                return STRING;
            }
            String normalized = code.trim().toUpperCase(Locale.ROOT);
            if (normalized.equals("NUM") || normalized.equals("NUMBER") || normalized.equals("INT")
                    || normalized.equals("INTEGER") || normalized.equals("DEC") || normalized.equals("DECIMAL")
                    || normalized.equals("FLOAT") || normalized.equals("DOUBLE") || normalized.equals("NUMERIC")) {
                return NUMBER;
            }
            if (normalized.equals("DT") || normalized.equals("DATE") || normalized.equals("DATETIME") || normalized.equals("TIMESTAMP")) {
                return DATE;
            }
            return STRING;
        }
    }

    /**
     * Each constant carries the short code expected in a condition's operator field; UNKNOWN has
     * no code and is returned for null or unmatched input, which every evaluate method lets pass.
     */
    private enum FilterOperator {
        BETWEEN("BTW"),
        BLANK("BLK"),
        EXCLUDES("NIN"),
        INCLUDES("INC"),
        NOT_BETWEEN("NBT"),
        NOT_BLANK("NBL"),
        NOT_EQUALS("NEQ"),
        EQUALS("EQL"),
        GREATER_THAN("GTH"),
        GREATER_THAN_EQUAL("GTE"),
        LESS_THAN("LTH"),
        LESS_THAN_EQUAL("LTE"),
        WILDCARD("WCM"),
        UNKNOWN(null);

        private final String code;

        FilterOperator(String code) {
            this.code = code;
        }

        /**
         * Compares codes case-insensitively by scanning all constants; UNKNOWN is skipped by the
         * non-null check.
         */
        static FilterOperator from(String code) {
            if (code == null) {
                return UNKNOWN;
            }
            for (FilterOperator operator : values()) {
                if (operator.code != null && operator.code.equalsIgnoreCase(code)) {
                    return operator;
                }
            }
            return UNKNOWN;
        }
    }
}
