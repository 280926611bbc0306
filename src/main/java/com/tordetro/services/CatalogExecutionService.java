/*
 * Runs the catalog queries described in a scan source's metadata against one data source and
 * gathers their non-empty JSON results. The "catalog" map under "queries_template" is read,
 * TBLS_META runs first on the calling thread, and then every other key except QRY_LOG is submitted
 * to the executor that the registry returns for the source id. Each query gets its own copy of
 * "connection_config", with placeholders in its template filled in and its source and execution
 * ids resolved from the connection first and the metadata second. The caller's connection config
 * is changed: source_id and src_id are written into it before any query runs.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.threading.DatabaseQueryExecutorRegistry;
import com.tordetro.util.core.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Service responsible for executing catalog queries with depth-first sequencing. */
@Service
public class CatalogExecutionService {

    private static final CustomLogger logger = CustomLogger.getLogger(CatalogExecutionService.class);

    @Autowired
    private DatabaseQueryExecutorRegistry databaseQueryExecutorRegistry;
    @Autowired
    private DataSourceFactory dataSourceFactory;

    /** Executes catalog queries with depth-first sequencing (TBLS_META first, then others in parallel). */
    public JSONArray executeCatalogQueries(JSONObject scanSourceMetadata, LogFormat logFormat,
                                           TordeTroProperties tordeTroProperties) throws Exception {
        long startTime = System.currentTimeMillis();

        // scanSourceMetadata must hold "queries_template" with a "catalog" object; if either is
        // missing, a NullPointerException follows when the keys are read.
        JSONObject queriesTemplate = (JSONObject) scanSourceMetadata.get("queries_template");
        JSONObject catalogQueries = (JSONObject) queriesTemplate.get("catalog");
        JSONObject connectionInfo = (JSONObject) scanSourceMetadata.get("connection_config");

        // The id is resolved once and written back under both key spellings, so each later
        // resolveSourceId call in buildQueryConnection finds it in the connection and returns the
        // same value.
        String sourceId = resolveSourceId(scanSourceMetadata, connectionInfo);
        if (connectionInfo != null) {
            connectionInfo.put("source_id", sourceId);
            connectionInfo.put("src_id", sourceId);
        }

        // The source id picks the pool that runs the phase 2 tasks; it falls back to "unknown"
        // when no id is present.
        ExecutorService catalogExecutor = databaseQueryExecutorRegistry.getExecutor(sourceId);
        JSONArray catalogResults = new JSONArray();

        logger.info(logFormat.getFormattedLog(), "Starting catalog execution with depth-first sequencing");

        // Phase 1: Execute TBLS_META first (blocking)
        Set<String> allKeys = catalogQueries.keySet();
        boolean hasTablesMeta = allKeys.contains("TBLS_META");

        if (hasTablesMeta) {
            logger.debug(logFormat.getFormattedLog(), "Phase 1: Executing TBLS_META (blocking)");
            // Runs synchronously before anything is submitted, so no other catalog query starts
            // until TBLS_META returns; an exception here leaves the method and phase 2 never runs.
            JSONObject tablesMetaResult = executeQuery("TBLS_META", catalogQueries.get("TBLS_META"),
                    scanSourceMetadata, connectionInfo, logFormat, tordeTroProperties);
            if (tablesMetaResult != null && !tablesMetaResult.isEmpty()) {
                catalogResults.add(tablesMetaResult);
            }
            logger.debug(logFormat.getFormattedLog(), "Phase 1 complete: TBLS_META");
        }

        // Phase 2: Execute the remaining queries in parallel
        logger.debug(logFormat.getFormattedLog(), "Phase 2: Executing columns/constraints (parallel)");
        List<Future<JSONObject>> parallelFutures = new ArrayList<>();

        // JSONObject is a HashMap, so both submission order and result order follow the hash order
        // of the keys, not their order in the template.
        for (String key : allKeys) {
            // Skip TBLS_META (handled in phase 1) and QRY_LOG
            if ("TBLS_META".equalsIgnoreCase(key) || "QRY_LOG".equalsIgnoreCase(key)) {
                continue;
            }

            Callable<JSONObject> queryTask = createQueryTask(key, catalogQueries.get(key), scanSourceMetadata,
                    connectionInfo, logFormat, tordeTroProperties);
            Future<JSONObject> future = catalogExecutor.submit(queryTask);
            parallelFutures.add(future);

            // CData sources also run the constraint query as CONS_META_FOREIGN
            if ("CONS_META".equalsIgnoreCase(key) &&
                    "true".equalsIgnoreCase(String.valueOf(scanSourceMetadata.get("is_cdata_src")))) {
                // Reuses the CONS_META template under the queryType CONS_META_FOREIGN. Because the
                // flag is compared through String.valueOf, a Boolean true and the text "TRUE" both
                // match.
                Callable<JSONObject> foreignKeyTask = createQueryTask("CONS_META_FOREIGN", catalogQueries.get(key),
                        scanSourceMetadata, connectionInfo, logFormat, tordeTroProperties);
                Future<JSONObject> fkFuture = catalogExecutor.submit(foreignKeyTask);
                parallelFutures.add(fkFuture);
            }
        }

        // Wait for parallel queries to complete
        for (Future<JSONObject> future : parallelFutures) {
            // Blocks on each future in submission order. If any task fails, the ExecutionException
            // leaves the method and later results are not collected, though tasks already
            // submitted keep running.
            JSONObject result = future.get();
            if (result != null && !result.isEmpty()) {
                catalogResults.add(result);
            }
        }

        long endTime = System.currentTimeMillis();
        // Milliseconds are converted to seconds, for example 2500 ms gives 2.5.
        float executionTime = (float) ((endTime - startTime) / 1000.0);
        logger.info(logFormat.getFormattedLog(), "Catalog execution completed in {} seconds. Results count: {}",
                executionTime, catalogResults.size());

        return catalogResults;
    }

    private JSONObject executeQuery(String queryType, Object queryTemplate, JSONObject scanSourceMetadata,
                                    JSONObject connectionInfo, LogFormat logFormat,
                                    TordeTroProperties tordeTroProperties) throws Exception {
        JSONObject queryConnection = buildQueryConnection(queryType, queryTemplate, scanSourceMetadata, connectionInfo);
        QueryExecutor executor = new QueryExecutor(dataSourceFactory, queryConnection, true, logFormat, tordeTroProperties);
        // Runs on whichever thread calls it: the caller's thread for TBLS_META, or a pool thread
        // when it is wrapped by createQueryTask.
        return executor.call();
    }

    private Callable<JSONObject> createQueryTask(String queryType, Object queryTemplate, JSONObject scanSourceMetadata,
                                                  JSONObject connectionInfo, LogFormat logFormat,
                                                  TordeTroProperties tordeTroProperties) {
        // The lambda captures its arguments, so the connection copy and the query text are built
        // only when the pool runs the task.
        return () -> executeQuery(queryType, queryTemplate, scanSourceMetadata, connectionInfo, logFormat,
                tordeTroProperties);
    }

    private JSONObject buildQueryConnection(String queryType, Object queryTemplate, JSONObject scanSourceMetadata,
                                            JSONObject connectionInfo) {
        JSONObject newConnection = new JSONObject();
        // A shallow copy, so the per-query keys set below stay separate between concurrent tasks
        // while nested values are shared. connectionInfo must not be null here, because putAll
        // would throw.
        newConnection.putAll(connectionInfo);

        String query = getQuery(queryTemplate.toString(), connectionInfo);

        newConnection.put("runQuery", query);
        newConnection.put("queryType", queryType);
        // A missing metadata value becomes the text "null" rather than being left out.
        newConnection.put("source_type", String.valueOf(scanSourceMetadata.get("source_type")));
        newConnection.put("is_cdata_src", String.valueOf(scanSourceMetadata.get("is_cdata_src")));
        newConnection.put("source_id", resolveSourceId(scanSourceMetadata, connectionInfo));

        String executionId = resolveExecutionId(scanSourceMetadata, connectionInfo);
        // Set under both key spellings, and only when a usable id was found.
        if (StringUtils.isNotNullOrEmpty(executionId) && !"null".equalsIgnoreCase(executionId)) {
            newConnection.put("execution_id", executionId);
            newConnection.put("executionId", executionId);
        }

        return newConnection;
    }

    /**
     * Looks in the connection for execution_id, then executionId, then does the same in the
     * metadata. Blank or "null" text moves on to the next object, not to the other key in the same
     * object. For example, a connection with {execution_id:" "} and metadata with
     * {execution_id:"42"} gives "42".
     */
    private String resolveExecutionId(JSONObject scanSourceMetadata, JSONObject connectionInfo) {
        if (connectionInfo != null) {
            Object executionId = connectionInfo.get("execution_id");
            if (executionId == null) {
                executionId = connectionInfo.get("executionId");
            }
            if (executionId != null) {
                String text = String.valueOf(executionId).trim();
                if (StringUtils.isNotNullOrEmpty(text) && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }

        if (scanSourceMetadata != null) {
            Object executionId = scanSourceMetadata.get("execution_id");
            if (executionId == null) {
                executionId = scanSourceMetadata.get("executionId");
            }
            if (executionId != null) {
                String text = String.valueOf(executionId).trim();
                if (StringUtils.isNotNullOrEmpty(text) && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same lookup order as resolveExecutionId, with source_id and src_id as the keys. It
     * returns "unknown" instead of null, so callers always get a non-null id.
     */
    private String resolveSourceId(JSONObject scanSourceMetadata, JSONObject connectionInfo) {
        if (connectionInfo != null) {
            Object sourceId = connectionInfo.get("source_id");
            if (sourceId == null) {
                sourceId = connectionInfo.get("src_id");
            }
            if (sourceId != null) {
                String text = String.valueOf(sourceId).trim();
                if (StringUtils.isNotNullOrEmpty(text) && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }

        if (scanSourceMetadata != null) {
            Object sourceId = scanSourceMetadata.get("source_id");
            if (sourceId == null) {
                sourceId = scanSourceMetadata.get("src_id");
            }
            if (sourceId != null) {
                String text = String.valueOf(sourceId).trim();
                if (StringUtils.isNotNullOrEmpty(text) && !"null".equalsIgnoreCase(text)) {
                    return text;
                }
            }
        }

        return "unknown";
    }

    private String getQuery(String templateQuery, JSONObject connectionInfo) {
        // Becomes 1 only when is_schemas_specified is Boolean true, and stays 0 when the key is
        // absent or false.
        int isAllSchemasIncluded = 0;

        try {
            if (connectionInfo.get("is_schemas_specified") != null) {
                // A non-Boolean value such as the string "true" raises a ClassCastException, which
                // the catch logs, and the flag stays 0.
                boolean isSchemasSpecified = (Boolean) connectionInfo.get("is_schemas_specified");
                isAllSchemasIncluded = isSchemasSpecified ? 1 : 0;
            }
        } catch (Exception e) {
            logger.error("Error determining schema specification", e);
        }

        // Only CRLF pairs are turned into spaces; bare line feeds stay. A null or empty template
        // becomes "", and the later steps leave it unchanged.
        String query = StringUtils.isNotNullOrEmpty(templateQuery) ? templateQuery.replaceAll("\r\n", " ") : "";
        query = StringUtils.isNotNullOrEmpty(query) && query.contains("$SCHEMA_NAMES$") ?
                query.replace("$SCHEMA_NAMES$", connectionInfo.get("schema_names").toString()) : query;
        query = StringUtils.isNotNullOrEmpty(query) ?
                query.replace("$IS_ALL_SCHEMAS_INCLUDED$", String.valueOf(isAllSchemasIncluded)) : "";

        if (StringUtils.isNotNullOrEmpty(query) && query.contains("$DATABASE_NAME$")) {
            // A missing db_name replaces the placeholder with an empty string instead of failing.
            String dbName = connectionInfo.get("db_name") != null ? connectionInfo.get("db_name").toString() : "";
            query = query.replace("$DATABASE_NAME$", dbName);
        }

        return query;
    }

}
