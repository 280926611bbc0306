/*
 * Spring service that runs scan jobs. executeScanJob starts a job at the control plane, while
 * continueScanJobExecution takes metadata that arrives later; both end in runScan. runScan runs
 * the catalog queries, writes and uploads the catalog file and the optional query-log file, then
 * profiles all tables in parallel and waits for them. Errors from every stage are gathered into
 * one text that decides the status posted back and the tracker's outcome. The job is registered in
 * JobTracker for the duration and unregistered in a finally block.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.model.scan.LogQueryService;
import com.tordetro.model.scan.ProfileTable;
import com.tordetro.monitoring.ExecutionTracker;
import com.tordetro.properties.PollingUrls;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.smartscan.SmartScanContext;
import com.tordetro.threading.DatabaseQueryExecutorRegistry;
import com.tordetro.threading.ExecutionSequenceLogger;
import com.tordetro.threading.PrioritizedTask;
import com.tordetro.threading.TaskPriority;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.SelfSignedHttps;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Runs scan jobs: the catalog queries of queries_template.catalog, the query-log crawl (QRY_LOG),
 * then one ProfileTable per TBLS_META row on the profileExecutor. Files go under
 * ./scan_output/<execution_id>/ and are uploaded through the presigned S3 POST form; the outcome
 * is posted to return.control.to.sfn.api.
 */
@Service
public class ScanSourceService {

    private static final CustomLogger logger = CustomLogger.getLogger(ScanSourceService.class);

    @Autowired
    private TordeTroProperties tordeTroProperties;
    @Autowired
    private PollingUrls pollingUrls;
    @Autowired
    private CatalogExecutionService catalogExecutionService;
    @Autowired
    private RuleExecutionService ruleExecutionService;
    @Autowired
    private DataSourceFactory dataSourceFactory;
    @Autowired
    private DatabaseQueryExecutorRegistry databaseQueryExecutorRegistry;
    @Autowired
    private ExecutionSequenceLogger executionSequenceLogger;
    @Autowired
    private ExecutionTracker executionTracker;
    /**
     * Tables run here, while their queries go to the per-source executor taken from the registry.
     */
    @Autowired
    @Qualifier("profileExecutor")
    private Executor profileExecutor;

    /**
     * Only the value caSigned, in any case, selects the CA-verifying requestor; any other value,
     * including none, selects SelfSignedHttps.
     */
    @Value("${https.cert.type}")
    private String certType;

    /**
     * Gives the body of get.job.ids.api as JobExecutorService parses it: quoted ids separated by
     * commas, "" or empty for none. The brackets of a JSON array are dropped.
     */
    public String getScanJobs(String apiKey) {
        if (StringUtils.isNullOrEmpty(apiKey)) {
            logger.info("API Key is missing in configuration file");
            // An empty string means no jobs to run.
            return "";
        }
        Object[] headerNames = {"Authorization", "x-api-key"};
        // The key is sent twice: in Authorization with a default- prefix, and as x-api-key.
        Object[] headerValues = {"default-" + apiKey, apiKey};
        String url = pollingUrls.getGetJobIdsApi();
        String resp = "caSigned".equalsIgnoreCase(certType)
                ? TLSHttpsRequestor.executeGet(url, new Object[0], new Object[0], headerNames, headerValues, tordeTroProperties)
                : SelfSignedHttps.executeGetRequest(url, new Object[0], new Object[0], headerNames, headerValues, tordeTroProperties);
        // An empty body, or any body containing the text error, is treated as no jobs.
        if (StringUtils.isNullOrEmpty(resp) || resp.contains("error")) {
            return "";
        }
        resp = resp.trim();
        // For example ["a","b"] becomes "a","b"; an unbracketed body is returned trimmed as it is.
        return resp.startsWith("[") && resp.endsWith("]") ? resp.substring(1, resp.length() - 1).trim() : resp;
    }

    /**
     * Starts the job at the control plane and runs the scan when the reply carries its metadata.
     * A 504 or a time-out gives no body: the metadata then arrives later as scan-job-exec. Without
     * a connection id given, this gateway's own is sent, so that message comes back here.
     */
    public void executeScanJob(String jobId, String apiKey, String sawsWebsocketConnectionId) {
        String connectionId = sawsWebsocketConnectionId != null ? sawsWebsocketConnectionId
                : APIGatewayWebsocketClient.connectionId;
        String response = TLSHttpsRequestor.executePostScanSource(pollingUrls.getStartScanJobApi(), jobId,
                connectionId, tordeTroProperties);
        // Returns before any tracking, so nothing is registered or reported for this call.
        if (StringUtils.isNullOrEmpty(response)) {
            logger.info("No scan metadata in the start reply for JobId: " + jobId);
            return;
        }
        try {
            // runScan handles its own failures; this catch mainly covers a response body that does
            // not parse.
            runScan(getScanMetadataFromPayload(JsonUtil.parseToJsonObject(response)), apiKey);
        } catch (Exception e) {
            logger.error("Scan job failed for JobId: " + jobId, e);
        }
    }

    /**
     * Returns at once when called through the Spring proxy; the Sync variant runs on the caller's
     * thread.
     */
    @Async
    public void continueScanJobExecution(JSONObject payload, String apiKey) {
        continueScanJobExecutionSync(payload, apiKey);
    }

    public void continueScanJobExecutionSync(JSONObject payload, String apiKey) {
        try {
            runScan(getScanMetadataFromPayload(payload), apiKey);
        } catch (Exception e) {
            logger.error("Scan job execution failed", e);
        }
    }

    /** A websocket message {type, message} is read as a job-exec one is; anything else is the metadata. */
    private JSONObject getScanMetadataFromPayload(JSONObject payload) {
        // A payload lacking either key, including null, is taken as the metadata itself; runScan
        // rejects null or empty.
        if (payload == null || !payload.containsKey("message") || !payload.containsKey("type")) {
            return payload;
        }
        return ruleExecutionService.getExecutionMetadataFromPayload(payload);
    }

    private void runScan(JSONObject metadata, String apiKey) {
        // Nothing is tracked or posted back when the metadata is missing.
        if (metadata == null || metadata.isEmpty()) {
            logger.error("Scan metadata is missing; the scan cannot start.");
            return;
        }
        // A missing key yields the text null, which is then used in logs, paths and the return
        // payload.
        String jobId = String.valueOf(metadata.get("job_id"));
        String executionId = String.valueOf(metadata.get("execution_id"));
        // Without connection_config, the source id is taken from the metadata's top level.
        JSONObject connectionInfo = (JSONObject) metadata.get("connection_config");
        LogFormat logFormat = new LogFormat("scan", executionId,
                String.valueOf(connectionInfo != null ? connectionInfo.get("source_id") : metadata.get("source_id")));
        logger.info("***************** Scan Job Execution Started {ExecutionID: " + executionId + " } - {JobId: " + jobId + "} ********************");
        JobTracker.registerJob(jobId, "SCAN");
        executionTracker.startExecution(executionId, "scan-job-exec", null);
        StringBuilder errors = new StringBuilder();
        try {
            String baseFilePath = "./scan_output/" + executionId + "/";
            // Does nothing when the folder already exists, so a rerun of the same execution reuses
            // it.
            Files.createDirectories(Paths.get(baseFilePath));
            // The catalog writes the resolved source id back into connection_config.
            JSONArray catalogResults = catalogExecutionService.executeCatalogQueries(metadata, logFormat, tordeTroProperties);
            // Read again after the catalog run rather than reusing the value from the log format.
            String sourceId = String.valueOf(connectionInfo != null ? connectionInfo.get("source_id") : metadata.get("source_id"));
            JSONObject catalogJson = new JSONObject();
            for (Object resultObj : catalogResults) {
                JSONObject result = (JSONObject) resultObj;
                String queryType = String.valueOf(result.get("queryType"));
                // A failed catalog query does not stop the scan: its error is recorded, for
                // example "TBLS_META: timeout; ", and its result is still written.
                if (!QueryExecutor.checkRunStatus(result)) {
                    errors.append(queryType).append(": ").append(QueryExecutor.getRunError(result)).append("; ");
                }
                // Keyed by query type, so a later result with the same type replaces an earlier
                // one.
                catalogJson.put(queryType, resultOnly(result));
            }
            writeAndUpload(baseFilePath + sourceId + "_catalog.json", catalogJson, metadata, logFormat);

            // A missing queries_template or catalog object throws here, after the catalog file was
            // already uploaded, and the catch records it.
            JSONObject catalogQueries = (JSONObject) ((JSONObject) metadata.get("queries_template")).get("catalog");
            if (catalogQueries.get("QRY_LOG") != null) {
                JSONObject queryLog = new LogQueryService(metadata, dataSourceFactory,
                        String.valueOf(catalogQueries.get("QRY_LOG")), logFormat, tordeTroProperties).executeQuery();
                writeAndUpload(baseFilePath + sourceId + "_queries.json", resultOnly(queryLog), metadata, logFormat);
            }
            // If TBLS_META failed, there are no inputs and no tables are profiled.
            profileTables(metadata, buildProfileInputs(catalogResults), sourceId, apiKey, logFormat);
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Scan job failed for JobId: " + jobId, e);
            // A message-less exception appends the text null.
            errors.append(e.getMessage());
        } finally {
            JobTracker.unregisterJob(jobId);
        }
        // Runs after the finally block and after any failure, so the control plane is told the
        // outcome either way.
        returnControl(metadata, jobId, executionId, errors.toString(), logFormat);
        if (errors.isEmpty()) {
            executionTracker.completeExecution(executionId);
        } else {
            // The tracker gets the same error text that was posted back.
            executionTracker.failExecution(executionId, new IllegalStateException(errors.toString()));
        }
        logger.info("***************** Scan Job Execution Completed {ExecutionID: " + executionId + " } - {JobId: " + jobId + "} ********************");
    }

    /** The query's outcome without the connection details that travel with it. */
    private JSONObject resultOnly(JSONObject result) {
        JSONObject out = new JSONObject();
        // Missing keys are copied as null, so all three always appear in the file.
        for (String key : new String[] {"queryType", "runStatus", "runError"}) {
            out.put(key, result.get(key));
        }
        out.put("results", QueryExecutor.getRunJson(result));
        return out;
    }

    private void writeAndUpload(String filePath, JSONObject json, JSONObject metadata, LogFormat logFormat) {
        // The file is written first; the upload then posts it through the presigned form held in
        // the metadata.
        FileUtil.writeJsonToFile(filePath, json);
        MultipartFileUploader.uploadFileToS3(filePath, (JSONObject) metadata.get("s3_pre_signed_post_url"), logFormat);
    }

    /**
     * One profile input per TBLS_META row, keyed by table_schem and table_name, holding its
     * COLS_META rows under cols by column name.
     */
    private Map<String, JSONObject> buildProfileInputs(JSONArray catalogResults) {
        Map<String, JSONObject> tables = new LinkedHashMap<>();
        // Only a successful TBLS_META run supplies rows.
        for (Object row : rowsOf(catalogResults, "TBLS_META")) {
            JSONObject table = new JSONObject();
            // Copies, so adding cols never alters the catalog results that were already written.
            table.putAll((JSONObject) row);
            table.put("cols", new JSONObject());
            // A later row with the same schema.table key replaces an earlier one, and a null
            // schema yields a key such as null.orders.
            tables.put(tableKey(table), table);
        }
        for (Object row : rowsOf(catalogResults, "COLS_META")) {
            JSONObject column = new JSONObject();
            column.putAll((JSONObject) row);
            // Columns whose table is not in TBLS_META are dropped.
            JSONObject table = tables.get(tableKey(column));
            if (table != null) {
                // col_name is preferred over column_name, and the chosen value is stored back as
                // col_name.
                String colName = String.valueOf(column.containsKey("col_name") ? column.get("col_name") : column.get("column_name"));
                column.put("col_name", colName);
                ((JSONObject) table.get("cols")).put(colName, column);
            }
        }
        return tables;
    }

    private static String tableKey(JSONObject row) {
        return row.get("table_schem") + "." + row.get("table_name");
    }

    private JSONArray rowsOf(JSONArray catalogResults, String queryType) {
        for (Object resultObj : catalogResults) {
            JSONObject result = (JSONObject) resultObj;
            // The first successful result of that type, matched case-insensitively; a failed one
            // is skipped.
            if (queryType.equalsIgnoreCase(String.valueOf(result.get("queryType"))) && QueryExecutor.checkRunStatus(result)) {
                return QueryExecutor.getRunJson(result);
            }
        }
        return new JSONArray();
    }

    /**
     * Each table runs on the profileExecutor; its queries go to the source's query executor, so a
     * table waiting on its queries never holds the threads they need. Blocks until all are done.
     */
    private void profileTables(JSONObject metadata, Map<String, JSONObject> tables, String sourceId, String apiKey,
                               LogFormat logFormat) throws InterruptedException {
        // One executor per source id, shared by all tables of this scan.
        ExecutorService queryExecutor = databaseQueryExecutorRegistry.getExecutor(sourceId);
        SmartScanContext smartScanContext = new SmartScanContext(metadata);
        AtomicInteger remainingTableCount = new AtomicInteger(tables.size());
        // With zero tables the latch starts at zero and the await returns at once.
        CountDownLatch done = new CountDownLatch(tables.size());
        // StringBuffer because the profiling tasks append from several threads.
        StringBuffer failures = new StringBuffer();
        logger.info(logFormat.getFormattedLog(), "Profiling tables : ", tables.size());
        for (Map.Entry<String, JSONObject> table : tables.entrySet()) {
            profileExecutor.execute(new PrioritizedTask(() -> {
                try {
                    new ProfileTable(metadata, dataSourceFactory, table.getValue(), queryExecutor, tables.size(),
                            remainingTableCount, pollingUrls.getPostUpdateSerializationLibForS3Api(), logFormat,
                            apiKey != null ? apiKey : tordeTroProperties.getApiKey(), tordeTroProperties,
                            executionSequenceLogger, smartScanContext).run();
                } catch (Exception e) {
                    logger.error(logFormat.getFormattedLog(), "Profiling failed for table : " + table.getKey(), e);
                    failures.append(table.getKey()).append(": ").append(e.getMessage()).append("; ");
                } finally {
                    // Counted down in finally, so a failing table still releases the wait.
                    done.countDown();
                }
            }, TaskPriority.HIGH, "TABLE:" + table.getKey()));
        }
        // Blocks the scan's thread; an interrupt propagates to runScan, which records it as an
        // error.
        done.await();
        if (failures.length() > 0) {
            // All table failures are raised together once every table has finished.
            throw new IllegalStateException("Profiling failed for " + failures);
        }
    }

    /** Tells the control plane the scan is over, with the errors met, if any. */
    private void returnControl(JSONObject metadata, String jobId, String executionId, String errors,
                               LogFormat logFormat) {
        JSONObject payload = new JSONObject();
        payload.put("job_id", jobId);
        payload.put("execution_id", executionId);
        // task_token from the metadata is sent under taskToken.
        payload.put("taskToken", metadata.get("task_token"));
        // On success error_message is an empty string rather than absent.
        payload.put("status", errors.isEmpty() ? "SUCCESS" : "FAILED");
        payload.put("error_message", errors);
        TLSHttpsRequestor.executePost(pollingUrls.getReturnControlToSfnApi(), payload.toJSONString(), tordeTroProperties, logFormat);
    }
}
