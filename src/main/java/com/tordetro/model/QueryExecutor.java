package com.tordetro.model;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.dataSource.DataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.GatewayLoggingContext;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.json.JsonUtil;

import java.sql.PreparedStatement;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Runs the config's runQuery on its source and hands back the same config with runJson
 * ({results, resultCount, errors, keysOrder}), runResult, runStatus ("0" done, "-1" failed) and,
 * on failure, runError. call() never throws and always disconnects.
 */
public class QueryExecutor implements Callable<JSONObject> {
    private static final CustomLogger logger = CustomLogger.getLogger(QueryExecutor.class);

    private final DataSourceFactory dataSourceFactory;
    private final JSONObject config;
    private final boolean isCataloging;
    private final LogFormat logFormat;
    private final TordeTroProperties tordeTroProperties;

    public QueryExecutor(DataSourceFactory dataSourceFactory, JSONObject config, boolean isCataloging,
                         LogFormat logFormat, TordeTroProperties tordeTroProperties) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = config;
        this.isCataloging = isCataloging;
        this.logFormat = logFormat != null ? logFormat : new LogFormat();
        this.tordeTroProperties = tordeTroProperties;
    }

    @Override
    public JSONObject call() {
        String sourceType = text(config.get("source_type") != null ? config.get("source_type") : config.get("src_type"));
        String queryType = text(config.get("queryType"));
        String query = text(config.get("runQuery"));
        // Analytics rows keep their column labels' case, and keysOrder carries the column types.
        boolean isAnalyticsQuery = "true".equalsIgnoreCase(text(config.get("is_analytics_query")));
        DataSource dataSource = null;
        GatewayLoggingContext.setSourceId(text(config.get("source_id")));
        try {
            dataSource = dataSourceFactory.getDataSource(sourceType, config, isCataloging, logFormat);
            if (dataSource == null) {
                throw new IllegalArgumentException("Unsupported source type: " + sourceType);
            }
            dataSource.connect();
            JsonUtil jsonUtil = new JsonUtil();
            if (isCataloging && dataSource instanceof CDataDataSource) {
                // CData drivers answer catalog queries from their metadata, not from SQL.
                jsonUtil.updateRunResultOrRunJson(config, dataSource.executeCatalog(queryType), false, isAnalyticsQuery);
            } else {
                try (PreparedStatement statement = dataSource.connection.prepareStatement(query)) {
                    Integer timeoutSec = resolveTimeoutSec(sourceType);
                    if (timeoutSec != null && timeoutSec > 0) {
                        statement.setQueryTimeout(timeoutSec);
                    }
                    // A statement without a result set (DML, DDL) reports its update count.
                    if (statement.execute()) {
                        jsonUtil.updateRunResultOrRunJson(config, statement.getResultSet(), false, isAnalyticsQuery);
                    } else {
                        jsonUtil.updateJsonWithResult(config, statement.getUpdateCount());
                    }
                }
            }
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Query failed | queryType=", queryType, " | sourceType=", sourceType, e);
            config.put("runStatus", "-1");
            config.put("runError", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (dataSource != null) {
                dataSource.disconnect();
            }
            GatewayLoggingContext.clear();
        }
        return config;
    }

    /**
     * timeout_sec, else query_timeout; for Athena without either, the configured Athena timeout.
     */
    private Integer resolveTimeoutSec(String sourceType) {
        for (Object value : new Object[]{config.get("timeout_sec"), config.get("query_timeout")}) {
            if (value != null && NumberUtils.isDigits(value.toString().trim())) {
                return Integer.valueOf(value.toString().trim());
            }
        }
        if (RefDBType.isAmazonS3(sourceType) && tordeTroProperties != null) {
            return NumberUtils.toInt(tordeTroProperties.getAthenaQueryTimeoutSeconds(null));
        }
        return null;
    }

    private static String text(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    public static boolean checkRunStatus(JSONObject queryResult) {
        return "0".equals(getRunStatus(queryResult));
    }

    /**
     * "-1" for a missing result; otherwise runStatus as text, never null.
     */
    public static String getRunStatus(JSONObject queryResult) {
        return queryResult == null ? "-1" : String.valueOf(queryResult.get("runStatus"));
    }

    public static String getRunError(JSONObject queryResult) {
        return queryResult == null ? null : text(queryResult.get("runError"));
    }

    /**
     * The result rows, or an empty array. runJson may be the object or its JSON text.
     */
    public static JSONArray getRunJson(JSONObject queryResult) {
        Object results = runJsonObject(queryResult).get("results");
        return results instanceof JSONArray ? (JSONArray) results : new JSONArray();
    }

    /**
     * The column labels in result order, as JSON array text; null when there is none.
     */
    public static String getKeyOrders(JSONObject queryResult) {
        Object keysOrder = runJsonObject(queryResult).get("keysOrder");
        return keysOrder != null ? JSONValue.toJSONString(keysOrder) : null;
    }

    /**
     * runResult: the update count of a statement, or the row count of a query; null when absent.
     */
    public static Integer getRowsAffected(JSONObject queryResult) {
        Object runResult = queryResult == null ? null : queryResult.get("runResult");
        return runResult instanceof Number ? ((Number) runResult).intValue() : null;
    }

    private static JSONObject runJsonObject(JSONObject queryResult) {
        Object runJson = queryResult == null ? null : queryResult.get("runJson");
        if (runJson instanceof JSONObject) {
            return (JSONObject) runJson;
        }
        Object parsed = runJson != null ? JSONValue.parse(runJson.toString()) : null;
        return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
    }
}
