/*
 * Computes per-column aggregates over result rows, driven by a config whose cols_config array
 * holds col_name and agg_func entries. calculateSummary checks the config, then sends each entry
 * through calculateAggregation to SUM, AVG, COUNT, COUNTD, MIN or MAX. Each of these reads the
 * column from every row, trying an exact key and then a case-insensitive key. The numeric
 * functions convert values with convertToDouble and skip ones that fail. The output is one
 * col_name/value object per entry whose aggregate is non-null, in config order.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SummaryCalculator {
    private static final CustomLogger logger = CustomLogger.getLogger(SummaryCalculator.class);


    public static JSONArray calculateSummary(JSONObject summaryConfig, JSONArray results) {
        JSONArray summaryResults = new JSONArray();

        // Every skip path returns an empty array, never null.
        if (summaryConfig == null || results == null || results.isEmpty()) {
            logger.debug("Summary calculation skipped: config or results empty");
            return summaryResults;
        }

        Object colsConfigObj = summaryConfig.get("cols_config");
        if (colsConfigObj == null) {
            logger.debug("Summary calculation skipped: cols_config not found");
            return summaryResults;
        }

        // Only a JSONArray of column configs is supported
        if (!(colsConfigObj instanceof JSONArray)) {
            logger.warn("cols_config is not a JSONArray, skipping summary calculation");
            return summaryResults;
        }

        JSONArray colsConfig = (JSONArray) colsConfigObj;

        if (colsConfig.isEmpty()) {
            logger.debug("Summary calculation skipped: cols_config is empty");
            return summaryResults;
        }

        for (Object colConfigObj : colsConfig) {
            if (!(colConfigObj instanceof JSONObject)) {
                logger.warn("Invalid column config object, skipping");
                continue;
            }

            JSONObject colConfig = (JSONObject) colConfigObj;
            // These casts are outside the try in calculateAggregation, so a non-string col_name or
            // agg_func throws ClassCastException out of this method.
            String columnName = (String) colConfig.get("col_name");
            String aggFunc = (String) colConfig.get("agg_func");

            if (StringUtils.isNullOrEmpty(columnName) || StringUtils.isNullOrEmpty(aggFunc)) {
                logger.warn("Column config missing col_name or agg_func, skipping");
                continue;
            }

            // The name is upper-cased here, and the dispatch also trims it, so " sum" resolves to
            // SUM.
            Object aggregatedValue = calculateAggregation(results, columnName, aggFunc.toUpperCase());

            // A null aggregate (unsupported function, no numeric values, or a caught exception)
            // drops the column from the output. COUNT and COUNTD otherwise always produce a value.
            if (aggregatedValue != null) {
                JSONObject summaryResult = new JSONObject();
                summaryResult.put("col_name", columnName);
                summaryResult.put("value", aggregatedValue);
                summaryResults.add(summaryResult);
                logger.debug("Calculated summary: " + columnName + " = " + aggregatedValue + " (" + aggFunc + ")");
            }
        }

        return summaryResults;
    }

    /**
     * Calculates aggregation for a specific column and function
     */
    private static Object calculateAggregation(JSONArray results, String columnName, String aggFunc) {
        // Any runtime failure, such as a row that is not a JSONObject throwing ClassCastException,
        // is logged and affects only this column.
        try {
            switch (aggFunc.trim().toUpperCase()) {
                case "SUM":
                    return calculateSum(results, columnName);
                case "AVG":
                    return calculateAverage(results, columnName);
                case "COUNT":
                    return calculateCount(results, columnName);
                case "COUNTD":
                    return calculateCountDistinct(results, columnName);
                case "MIN":
                    return calculateMin(results, columnName);
                case "MAX":
                    return calculateMax(results, columnName);
                default:
                    logger.warn("Unsupported aggregation function: " + aggFunc);
                    return null;
            }
        } catch (Exception e) {
            logger.error("Error calculating aggregation for column: " + columnName + ", function: " + aggFunc, e);
            return null;
        }
    }

    /**
     * Calculate sum of values for a column
     */
    private static Double calculateSum(JSONArray results, String columnName) {
        double sum = 0.0;
        // The count tracks how many values converted, so a column with no numeric values gives
        // null instead of 0.0. Example: values 2, "3.5", "abc" and null give a sum of 5.5 from 2
        // values.
        int count = 0;

        for (Object resultObj : results) {
            JSONObject result = (JSONObject) resultObj;
            Object value = getValueIgnoreCase(result, columnName);

            if (value != null) {
                try {
                    double numValue = convertToDouble(value);
                    sum += numValue;
                    count++;
                } catch (NumberFormatException e) {
                    logger.warn("Cannot convert value to double for SUM: " + value);
                }
            }
        }

        return count > 0 ? sum : null;
    }

    /**
     * Calculate average of values for a column
     */
    private static Double calculateAverage(JSONArray results, String columnName) {
        // Reuses the sum, then counts convertible values in a second pass. Example: 2, "4" and "x"
        // give 6 / 2 = 3.0.
        Double sum = calculateSum(results, columnName);
        if (sum == null) {
            return null;
        }

        int count = 0;
        for (Object resultObj : results) {
            JSONObject result = (JSONObject) resultObj;
            Object value = getValueIgnoreCase(result, columnName);

            if (value != null) {
                try {
                    convertToDouble(value);
                    count++;
                } catch (NumberFormatException e) {
                    // Skip non-numeric values
                }
            }
        }

        // Both passes apply the same conversion test, so a non-null sum always comes with a count
        // above zero.
        return count > 0 ? sum / count : null;
    }

    /**
     * Calculate count of non-null values for a column
     */
    private static Long calculateCount(JSONArray results, String columnName) {
        // Counts every non-null value, numeric or not. A row missing the column, or holding null
        // there, adds nothing, so the result can be 0.
        long count = 0;

        for (Object resultObj : results) {
            JSONObject result = (JSONObject) resultObj;
            Object value = getValueIgnoreCase(result, columnName);

            if (value != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * Calculate count of distinct non-null values for a column
     */
    private static Long calculateCountDistinct(JSONArray results, String columnName) {
        Set<String> distinctValues = new HashSet<>();

        for (Object resultObj : results) {
            JSONObject result = (JSONObject) resultObj;
            Object value = getValueIgnoreCase(result, columnName);

            if (value != null) {
                // Convert to string for distinct comparison
                distinctValues.add(String.valueOf(value));
            }
        }

        return (long) distinctValues.size();
    }

    /**
     * Find minimum value for a column
     */
    private static Double calculateMin(JSONArray results, String columnName) {
        Double minValue = null;

        for (Object resultObj : results) {
            JSONObject result = (JSONObject) resultObj;
            Object value = getValueIgnoreCase(result, columnName);

            if (value != null) {
                try {
                    double numValue = convertToDouble(value);
                    // The first convertible value seeds the minimum, and later values are compared
                    // as doubles.
                    if (minValue == null || numValue < minValue) {
                        minValue = numValue;
                    }
                } catch (NumberFormatException e) {
                    logger.warn("Cannot convert value to double for MIN: " + value);
                }
            }
        }

        return minValue;
    }

    /**
     * Find maximum value for a column
     */
    private static Double calculateMax(JSONArray results, String columnName) {
        Double maxValue = null;

        for (Object resultObj : results) {
            JSONObject result = (JSONObject) resultObj;
            Object value = getValueIgnoreCase(result, columnName);

            if (value != null) {
                try {
                    double numValue = convertToDouble(value);
                    // Mirrors calculateMin with the comparison reversed.
                    if (maxValue == null || numValue > maxValue) {
                        maxValue = numValue;
                    }
                } catch (NumberFormatException e) {
                    logger.warn("Cannot convert value to double for MAX: " + value);
                }
            }
        }

        return maxValue;
    }

    /**
     * Gets a value from JSONObject using case-insensitive key lookup
     */
    private static Object getValueIgnoreCase(JSONObject jsonObject, String key) {
        // A key present with a null value returns null right away, without trying other casings.
        if (jsonObject == null || StringUtils.isNullOrEmpty(key)) {
            return null;
        }

        // Try exact match first
        if (jsonObject.containsKey(key)) {
            return jsonObject.get(key);
        }

        // Try case-insensitive match
        String lowerKey = key.toLowerCase();
        // When several keys differ only by case, the one returned is whichever the key set yields
        // first. A HashMap-based JSONObject does not fix that order.
        for (Object keyObj : jsonObject.keySet()) {
            String jsonKey = String.valueOf(keyObj);
            if (jsonKey.toLowerCase().equals(lowerKey)) {
                return jsonObject.get(jsonKey);
            }
        }

        return null;
    }

    /**
     * Converts value to double, handling various types
     */
    private static double convertToDouble(Object value) throws NumberFormatException {
        if (value == null) {
            throw new NumberFormatException("Value is null");
        }

        // json-simple numbers (Long, Double) convert directly. Anything else is parsed from its
        // trimmed string, so "12.5" and "1e3" work and "abc" throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        String strValue = String.valueOf(value).trim();
        if (strValue.isEmpty()) {
            throw new NumberFormatException("Empty string");
        }

        return Double.parseDouble(strValue);
    }
}
