/*
 * Runs one network-analysis request from start to finish. It validates the JSON payload, then
 * finds fiber node ids with an identification query or takes them from execution_config. After
 * that it either publishes scan-only artifacts or sends each node's KPI templates as tasks to the
 * shared query pool. Each template result file goes to the upload pool and is recorded by slot
 * index in NodeTracker; once a node's slots are filled, onAllTemplatesResolved uploads a manifest
 * and hands the summary to NodeTracker.completeNode. executeWorkflow waits for all submitted node
 * futures, fills a response JSON and, when the mode calls for it, posts it to the resume endpoint
 * through a retrier. JobTracker registration keyed by execution id and attempt rejects duplicates,
 * and every JDBC query holds a per-source permit from DatabaseConnectionSemaphoreManager between
 * acquire and close.
 */
package com.tordetro.services;

import com.tordetro.dataSource.DataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.services.smartscan.ResumeCallbackRetrier;
import com.tordetro.services.smartscan.ScanArtifactBuilder;
import com.tordetro.services.smartscan.ScanJdbcReader;
import com.tordetro.services.smartscan.ScanRequest;
import com.tordetro.services.smartscan.SmartScanExecutionMode;
import com.tordetro.threading.NetworkAnalysisJobDispatchContext;
import com.tordetro.threading.NetworkAnalysisTaskPriority;
import com.tordetro.threading.NetworkAnalysisUploadTask;
import com.tordetro.util.core.NetworkAnalysisWorkflowUtils;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Entry point for the proactive_analysis execution pipeline.
 *
 * The method orchestrates the following sequential steps:
 *
 * 1. Initialize logging, timing boundaries, and the job id.
 * 2. Validate the request sections and construct the execution_id.
 * 3. Execute identification_step and derive fiber node identifiers (or read
 *    fiber_nodes from execution config when bypass_master_query or
 *    is_fiber_nodes_defined is true).
 * 4. Upload master_nodes_list.json to S3.
 * 5. Upload scan_query_output.json to S3.
 * 6. Process nodes concurrently:
 *      - each node enqueues its queries onto the dedicated
 *        networkAnalysisQueryExecutor thread pool;
 *      - each completed result is handed to networkAnalysisUploadExecutor
 *        and uploaded to S3; the local file is deleted unless local copies
 *        are retained;
 *      - once every template is resolved, a manifest is written and the
 *        node summary is finalized.
 * 7. Resume the Step Functions task and publish final execution metadata.
 */
@Service
public class NetworkAnalysisWorkflowExecutionService {

    private static final CustomLogger logger =
            CustomLogger.getLogger(NetworkAnalysisWorkflowExecutionService.class);

    /**
     * Request timeout for the local HTTP call in invokePythonApi only; the cloud path posts
     * through TLSHttpsRequestor and does not use this value.
     */
    private static final Duration PYTHON_SERVICE_TIMEOUT = Duration.ofSeconds(120);
    /**
     * The %s receives the URL-encoded command id, so a command id such as 'kpi 1' becomes the path
     * /commands/kpi+1/execute on the loopback host.
     */
    private static final String PYTHON_COMMAND_ENDPOINT_TEMPLATE = "/commands/%s/execute";
    /**
     * Maximum characters kept from a whitespace-collapsed query in QUERY_START and QUERY_FAILED
     * logs; longer queries are cut and suffixed with '...'.
     */
    private static final int QUERY_LOG_TRUNCATE_LENGTH = 100;
    /**
     * Formats QUERY_START, QUERY_END and QUERY_FAILED timestamps in the JVM's default zone, with
     * milliseconds and the zone name appended.
     */
    private static final java.time.format.DateTimeFormatter QUERY_TIME_FORMATTER =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z")
                    .withZone(java.time.ZoneId.systemDefault());
    /**
     * Row cap used when execution_config.result_limit is missing or not a positive integer. It
     * bounds identification reads, JDBC output files and the trimming of REST array results.
     */
    private static final int DEFAULT_RESULT_LIMIT = 100000;
    /**
     * Statement timeout in seconds when timeout_sec is missing or not positive. It also sets the
     * elapsed-time budget checked after a normal scan: 900 s becomes 900000 ms.
     */
    private static final int DEFAULT_TIMEOUT_SEC = 900;

    /** SFN status: discovery and scan uploads succeeded. */
    private static final String SCAN_DATA_UPLOADED_STATUS = "SCAN_DATA_UPLOADED";
    /** SFN status: scan discovery finished but required scan uploads failed. */
    private static final String SCAN_UPLOAD_FAILED_STATUS = "SCAN_UPLOAD_FAILED";
    /** SFN status: full workflow artifacts uploaded successfully. */
    private static final String SAWS_DATA_UPLOADED_STATUS = "SAWS_DATA_UPLOADED";
    /** SFN status: the full workflow failed before its artifacts were all uploaded. */
    private static final String SAWS_UPLOAD_FAILED_STATUS = "SAWS_UPLOAD_FAILED";

    /**
     * One retrier per service instance, shared by concurrent workflows. resumeSfnTask passes it
     * the POST as an action and a failure logger, and gets back the number of attempts made.
     */
    private final ResumeCallbackRetrier resumeCallbackRetrier = new ResumeCallbackRetrier();

    /** Loads runtime/global service configuration. */
    @Autowired
    private TordeTroProperties tordeTroProperties;

    /** Supplies the SFN resume endpoint template. */
    @Autowired
    private PollingUrls pollingUrls;

    /**
     * Buffers each node's template results by slot index and invokes onAllTemplatesResolved once
     * the node's registered count of results has arrived. It also supplies the node's completion
     * future.
     */
    @Autowired
    private NodeTracker nodeTracker;

    /**
     * Shared pool for the query tasks of every job. Each task carries its job's dispatch context,
     * which holds the tier and queue slot chosen in executeWorkflow.
     */
    @Autowired
    @Qualifier("networkAnalysisQueryExecutor")
    private java.util.concurrent.ThreadPoolExecutor networkAnalysisQueryExecutor;

    /**
     * Separate pool for S3 uploads. Query workers queue an upload and return at once instead of
     * waiting on S3. It also runs the per-node manifest upload.
     */
    @Autowired
    @Qualifier("networkAnalysisUploadExecutor")
    private java.util.concurrent.ThreadPoolExecutor networkAnalysisUploadExecutor;

    /** Captures fiber node ids and any identification query rows. */
    private record IdentificationStepDiscoveryResult(
            List<String> fiberNodeIds,
            JSONArray rows,
            Map<String, JSONObject> detailsByFiberNodeId,
            List<JSONObject> columns,
            long durationMillis,
            boolean exhausted
    ) {
        /**
         * Result for runs that skip the identification query: only the configured ids, with no
         * rows, no column metadata, no per-node details, zero duration and exhausted false.
         */
        static IdentificationStepDiscoveryResult bypassed(List<String> fiberNodeIds) {
            return new IdentificationStepDiscoveryResult(
                    fiberNodeIds, new JSONArray(), new LinkedHashMap<>(),
                    new ArrayList<>(), 0, false);
        }
    }

    /** Obtains JDBC datasource adapters by normalized source type. */
    private final DataSourceFactory dataSourceFactory = new DataSourceFactory();

    /** Shared HTTP client for internal Python service command execution. */
    private final HttpClient pythonCommandHttpClient = HttpClient.newBuilder().build();

    /**
     * Executes the complete proactive_analysis workflow lifecycle described by
     * the class-level documentation.
     *
     * @param inputConfigJson root configuration payload supplied by the workflow request
     * @param logFormat helper used to populate all structured log prefixes
     */
    public void executeWorkflow(JSONObject inputConfigJson, LogFormat logFormat) {
        // Delegates with the default action name; the three-argument overload would also choose
        // that name for a null or empty action.
        executeWorkflow(inputConfigJson, logFormat, "execute-network-analysis-workflow");
    }

    /**
     * Executes the complete proactive_analysis workflow lifecycle described by
     * the class-level documentation.
     *
     * @param inputConfigJson root configuration payload supplied by the workflow request
     * @param logFormat helper used to populate all structured log prefixes
     * @param requestAction request action name propagated to callback and response
     */
    public void executeWorkflow(JSONObject inputConfigJson, LogFormat logFormat, String requestAction) {
        // Read before the try, so a SmartScanExecutionMode exists even when parsing later throws;
        // the catch block and the resume decision after the finally both consult it. A null root
        // payload gives a null config here.
        JSONObject inputConfig = inputConfigJson == null ? null : NetworkAnalysisWorkflowUtils.asJsonObject(inputConfigJson.get("execution_config"));
        Instant startedOn = Instant.now();
        // A blank or null requestAction falls back to the default name, which is echoed in the
        // response, the callback output and the summary log.
        String action = StringUtils.isNotNullOrEmpty(requestAction)
                ? requestAction
                : "execute-network-analysis-workflow";
        JSONObject executionConfig = null;

        // The response starts as 'failed'. Only the duplicate, scan-only and collection success
        // paths overwrite the status, so an exception leaves 'failed' together with error_message.
        JSONObject workflowResponse = new JSONObject();
        workflowResponse.put("action", action);
        workflowResponse.put("status", "failed");
        workflowResponse.put("started_on", startedOn.toString());

        // These stay null until resolved. The finally block acts on jobId, workflowId and
        // executionId only when they are non-null, and the early-return paths null them to opt out
        // of that cleanup.
        String jobId = null;
        String accountId = null;
        String workflowId = null;
        String executionId = null;
        // Tracks whether this request is asking for discovery-only and how many sample
        // rows should be kept when the request is a dry run.
        SmartScanExecutionMode smartScanMode = SmartScanExecutionMode.from(inputConfig);
        JSONObject s3Config = null;
        JSONObject callbackMetadata = null;
        ScanRequest scanRequest = null;

        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Starting network_analysis workflow execution.",
                "action=", action,
                "started_on=", startedOn.toString());
        // Only the top-level keys are logged: the payload carries connection
        // properties and upload credentials.
        logger.debug(logFormat != null ? logFormat.getFormattedLog() : "",
                "executeWorkflow | raw_input_config_keys={}",
                inputConfigJson == null ? "null" : String.valueOf(inputConfigJson.keySet()));

        try {
            // Early, best-effort parsing so a failure before the full validation still has
            // an execution id and artifact kind to report.
            executionConfig = NetworkAnalysisWorkflowUtils.asJsonObject(inputConfigJson.get("execution_config"));
            s3Config = NetworkAnalysisWorkflowUtils.asJsonObject(inputConfigJson.get("s3_config"));
            callbackMetadata = NetworkAnalysisWorkflowUtils.asJsonObject(inputConfigJson.get("callback_metadata"));
            // A dry run resolves its ids now, because the catch can only publish
            // dry_run_result.json when both are non-null. A missing execution_id gets 'exec-' plus
            // a random UUID, and a missing workflow id becomes 'dry-run'.
            if (smartScanMode.isDryRun()) {
                executionId = executionConfig == null
                        ? ""
                        : NetworkAnalysisWorkflowUtils.safeString(executionConfig.get("execution_id"));
                if (StringUtils.isNullOrEmpty(executionId)) {
                    executionId = "exec-" + java.util.UUID.randomUUID();
                }
                workflowId = executionConfig == null
                        ? ""
                        : resolveWorkflowId(executionConfig, resolveAccountId(executionConfig));
                if (StringUtils.isNullOrEmpty(workflowId)) {
                    workflowId = "dry-run";
                }
            }

            // Falls back to parsing a job id out of the execution id. When neither source gives
            // one, resolveJobId throws into the catch while jobId is still null, so nothing is
            // unregistered.
            jobId = resolveJobId(null, executionConfig, null);

            JSONArray connections = NetworkAnalysisWorkflowUtils.asJsonArray(inputConfigJson.get("connections"));
            JSONObject identificationStep = NetworkAnalysisWorkflowUtils.asJsonObject(inputConfigJson.get("identification_step"));
            JSONObject collectionStep = NetworkAnalysisWorkflowUtils.asJsonObject(inputConfigJson.get("collection_step"));
            s3Config = NetworkAnalysisWorkflowUtils.asJsonObject(inputConfigJson.get("s3_config"));
            callbackMetadata = NetworkAnalysisWorkflowUtils.asJsonObject(inputConfigJson.get("callback_metadata"));
            // The mode is derived again from the execution_config object, and validation below
            // depends on it, for example to reject a dry run without scan_only:true.
            smartScanMode = SmartScanExecutionMode.from(executionConfig);

            // Throws on the first missing or malformed section, before the job is registered with
            // JobTracker.
            validateRequiredSections(inputConfigJson, executionConfig, identificationStep, collectionStep, s3Config, smartScanMode);
            // A full scan parses its scan request up front so a failure can still
            // publish a scan failure artifact.
            if (smartScanMode.isScanOnly() && !smartScanMode.isDryRun()) {
                scanRequest = ScanRequest.from(executionConfig);
            }
            // A non-empty execution_id gives the same value as the dry-run lookup above. When it
            // is missing, 'exec-' plus System.currentTimeMillis() replaces any UUID-based id
            // chosen earlier.
            executionId = NetworkAnalysisWorkflowUtils.safeString(executionConfig.get("execution_id"));
            if (StringUtils.isNullOrEmpty(executionId)) {
                executionId = "exec-" + System.currentTimeMillis();
            }

            // The attempt joins the key so a per-run retry is not mistaken for a
            // duplicate: one run's re-entries still share one key.
            String dedupeKey = executionId + "#" + smartScanMode.getAttempt();
            // A job with this dedupe key is already running, so accepting this one
            // would do the same work twice.
            if (!JobTracker.registerJobIfAbsent(jobId, "WORKFLOW", dedupeKey)) {
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "Duplicate network_analysis job rejected; an identical attempt is already running.",
                        "job_id=", jobId, "dedupe_key=", dedupeKey);
                // Returning from inside the try still runs the finally block, but the resume step
                // after it is skipped, so a rejected duplicate never signals the pipeline.
                workflowResponse.put("status", "rejected_duplicate");
                workflowResponse.put("execution_id", executionId);
                workflowResponse.put("dedupe_key", dedupeKey);
                workflowResponse.put("ended_on", Instant.now().toString());
                // Null the id so the finally block does not unregister the running job's entry.
                jobId = null;
                logWorkflowCompletionSummary(action, workflowResponse, startedOn, logFormat);
                return;
            }

            // The account id prefers account_id over tenant_id, and the workflow id falls back to
            // it. The workflow id and execution id name the local
            // proactive_analysis/{workflowId}/{executionId} directory.
            accountId = resolveAccountId(executionConfig);
            workflowId = resolveWorkflowId(executionConfig, accountId);

            // For example, an absent result_limit gives 100000, and a timeout_sec of 0 or -3 gives
            // 900. A null KPI_query_templates array is tolerated here and logged as zero
            // templates.
            int resultLimit = resolveRequestedResultLimit(executionConfig);
            int timeoutSec = resolvePositiveInt(executionConfig.get("timeout_sec"), DEFAULT_TIMEOUT_SEC);
            JSONArray templates = NetworkAnalysisWorkflowUtils.asJsonArray(collectionStep.get("KPI_query_templates"));

            logger.debug(logFormat != null ? logFormat.getFormattedLog() : "",
                    "executeWorkflow | resolved config | job_id={} | execution_id={} | account_id={} | workflow_id={} | result_limit={} | timeout_sec={} | template_count={} | connections_count={}",
                    jobId, executionId, accountId, workflowId, resultLimit, timeoutSec,
                    templates == null ? 0 : templates.size(),
                    connections == null ? 0 : connections.size());

            // The hydration plan decides per node which templates run. Its countFor and includes
            // answers feed both the progress totals and the choice of which templates are
            // submitted.
            com.tordetro.services.smartscan.NodeHydrationPlan hydrationPlan =
                    com.tordetro.services.smartscan.NodeHydrationPlan.from(inputConfigJson.get("node_hydration_plan"));

            // Discovery throws for an empty identification query, an unsupported source type, a
            // failed query, a bypass without configured nodes, or a normal scan over its time
            // budget; each case lands in the catch below.
            IdentificationStepDiscoveryResult discoveryResult = discoverFiberNodeIds(
                    executionConfig,
                    identificationStep,
                    connections,
                    timeoutSec,
                    resultLimit,
                    logFormat,
                    smartScanMode
            );
            List<String> fiberNodeIds = discoveryResult.fiberNodeIds();
            JSONArray identificationStepRows = discoveryResult.rows();
            Map<String, JSONObject> detailsByFiberNodeId = discoveryResult.detailsByFiberNodeId();

            // Once nodes are identified, a discovery-only request writes its scan files
            // and stops; the collection_step work is skipped.
            if (smartScanMode.isScanOnly()) {
                // True only when the artifacts this mode needs were uploaded, and for a full scan
                // also marked complete. The flag sets both the response status and the SFN status.
                boolean artifactsPublished = writeScanOnlyArtifacts(s3Config, workflowId, executionId,
                        discoveryResult, resultLimit, smartScanMode, logFormat, callbackMetadata, scanRequest);

                workflowResponse.put("status", artifactsPublished ? "success" : "failure");
                workflowResponse.put("execution_id", executionId);
                workflowResponse.put("scan_only", true);
                workflowResponse.put("total_nodes", fiberNodeIds != null ? fiberNodeIds.size() : 0);
                workflowResponse.put("total_collection_actions", 0);
                workflowResponse.put("processed_collection_actions", 0);
                workflowResponse.put("failed_collection_actions", 0);
                workflowResponse.put("node_results", new JSONArray());
                workflowResponse.put("ended_on", Instant.now().toString());
                // Release the job entry and local directory here; nulling the ids keeps
                // the finally block from doing it a second time.
                if (jobId != null) {
                    JobTracker.unregisterJob(jobId);
                    jobId = null;
                }
                deleteLocalExecutionDirectoryIfNotRetained(workflowId, executionId, logFormat);
                workflowId = null;

                // Scan-only runs resume here with SCAN_DATA_UPLOADED or SCAN_UPLOAD_FAILED, then
                // return, so the resume at the end of the method is not sent a second time.
                if (smartScanMode.firesResumeCallback()) {
                    resumeSfnTask(inputConfigJson, executionConfig, workflowResponse, logFormat,
                            artifactsPublished ? SCAN_DATA_UPLOADED_STATUS : SCAN_UPLOAD_FAILED_STATUS);
                }

                logWorkflowCompletionSummary(action, workflowResponse, startedOn, logFormat);
                return;
            }

            // Both uploads log and swallow their own errors, so a failed master list or scan
            // output upload does not stop collection. scan_query_output.json is skipped when there
            // are no identification rows, as with bypassed discovery.
            uploadMasterNodeList(s3Config, workflowId, executionId, fiberNodeIds, logFormat);
            uploadScanQueryOutput(s3Config, workflowId, executionId, identificationStepRows, logFormat);

            int totalNodes = fiberNodeIds != null ? fiberNodeIds.size() : 0;
            int totalActions = countPlannedActions(fiberNodeIds, templates, hydrationPlan);
            // The tier, and the queue slot the smart-scan mode resolves for it, travel with every
            // query task of this job through jobCtx.
            NetworkAnalysisTaskPriority tier = classifyJobTier(executionConfig);
            // The smart-scan mode resolves the queue slot for this job's tier.
            NetworkAnalysisJobDispatchContext jobCtx = new NetworkAnalysisJobDispatchContext(
                    executionId, jobId, tier, smartScanMode.resolveQueueSlot(
                    tier == NetworkAnalysisTaskPriority.FIBER_NODES_DEFINED));
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "Starting concurrent collection_step processing.",
                    "total_nodes=", String.valueOf(totalNodes),
                    "total_collection_actions=", String.valueOf(totalActions),
                    "job_tier=", tier.name(),
                    "max_database_connection_allowed=", String.valueOf(tordeTroProperties.getMaxDatabaseConnectionAllowed()));

            // The context reports the BATCH executions this job was placed ahead of; the list is
            // only logged here.
            if (!jobCtx.getPreemptedBatchExecutionIds().isEmpty()) {
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "FIBER_NODES_DEFINED job arrived while BATCH job(s) are still in flight - "
                                + "this job's queries will be dispatched ahead of their queued/running "
                                + "work in the shared network analysis query pool.",
                        "execution_id=", executionId, "job_id=", jobId,
                        "preempted_batch_execution_ids=",
                        String.join(",", jobCtx.getPreemptedBatchExecutionIds()));
            }

            // First progress snapshot, taken against the planned total computed above.
            logJobQueryProgress(jobCtx, logFormat, "job_started", totalActions);

            // Marks the job finished even if processing throws.
            JSONArray nodeSummaries;
            try {
                nodeSummaries = processNodesConcurrently(
                        jobCtx, executionId, fiberNodeIds, templates, connections, executionConfig,
                        workflowId, s3Config, timeoutSec, resultLimit, logFormat,
                        detailsByFiberNodeId, hydrationPlan);

                // Runs only after every submitted node future has finished, because
                // processNodesConcurrently joins them all before returning.
                logJobQueryProgress(jobCtx, logFormat, "job_completed", totalActions);
                logJobCancellationSummary(jobCtx, logFormat);
            } finally {
                jobCtx.markJobFinished();
            }

            // 'success' means the node fan-out finished. Per-template failures show only in
            // failed_collection_actions and in each node's partial_success status, and
            // processed_nodes can be below total_nodes if cancellation stopped submission.
            workflowResponse.put("status", "success");
            workflowResponse.put("execution_id", executionId);
            workflowResponse.put("total_nodes", totalNodes);
            workflowResponse.put("processed_nodes", nodeSummaries.size());
            workflowResponse.put("node_results", nodeSummaries);
            workflowResponse.put("total_collection_actions", totalActions);
            // The sums come from the finished node summaries; for example, summaries with
            // processed_actions 3 and 2 give 5.
            workflowResponse.put("processed_collection_actions", sumCollectionActionCount(nodeSummaries, "processed_actions"));
            workflowResponse.put("failed_collection_actions", sumCollectionActionCount(nodeSummaries, "failed_actions"));
            workflowResponse.put("ended_on", Instant.now().toString());

        } catch (Exception ex) {
            // Every exception from validation, discovery, artifact writing or node processing ends
            // here; the response keeps status 'failed' and records the message.
            logger.errorWithTrace(ex, logFormat != null ? logFormat.getFormattedLog() : "",
                    "network_analysis workflow execution failed.");
            workflowResponse.put("error_message", ex.getMessage());
            workflowResponse.put("ended_on", Instant.now().toString());

            // Write the artifact kind known at the time of failure.
            if (scanRequest != null && s3Config != null) {
                // Uses the workflow and execution ids parsed into ScanRequest rather than the
                // local variables, since the failure may come before those are resolved.
                // scanRequest is non-null only for a full scan that is not a dry run.
                uploadJsonArtifact(s3Config,
                        Long.toString(scanRequest.workflowId()), scanRequest.executionId(),
                        "scan_query_output.json", ScanArtifactBuilder.buildScanFailure(scanRequest),
                        logFormat);
            }
            // A dry run that does not fire the resume callback still needs a result
            // artifact, so a failure publishes a dry-run failure result. Limited to a
            // resolved workflow/execution identity and enough configuration to upload.
            boolean isUnresumedDryRun = smartScanMode != null
                    && smartScanMode.isDryRun()
                    && !smartScanMode.firesResumeCallback();
            if (isUnresumedDryRun && s3Config != null && workflowId != null && executionId != null) {
                // The duration runs from startedOn to now, so a failure 2500 ms into the request
                // reports 2500.
                long failureDurationMs = Duration.between(startedOn, Instant.now()).toMillis();
                JSONObject dryRunFailure = ScanArtifactBuilder.buildDryRunFailure(ex.getMessage(), failureDurationMs);
                if (callbackMetadata != null && !callbackMetadata.isEmpty()) {
                    dryRunFailure.put("callback_metadata", callbackMetadata);
                }
                boolean failureArtifactPublished = uploadJsonArtifact(
                        s3Config, workflowId, executionId, "dry_run_result.json", dryRunFailure, logFormat);
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "Published dry-run failure artifact so the resume path still fires.",
                        "execution_id=", executionId, "published=", String.valueOf(failureArtifactPublished));
            }
        } finally {
            // The duplicate and scan-only paths null jobId beforehand, so a running job's entry is
            // not removed twice or by the wrong request.
            if (jobId != null) {
                JobTracker.unregisterJob(jobId);
            }
            // Both ids are needed to locate proactive_analysis/{workflowId}/{executionId}; the
            // directory is kept when retainLocalCopy() is true.
            if (workflowId != null && executionId != null) {
                deleteLocalExecutionDirectoryIfNotRetained(workflowId, executionId, logFormat);
            }
        }

        // A mode that does not fire the resume callback skips it; every other path
        // resumes, including failures, so the pipeline is not left waiting.
        if (smartScanMode != null && !smartScanMode.firesResumeCallback()) {
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "Skipping SFN resume for a dry-run request that failed before completion.");
        } else {
            // A scan-only run that gets here has failed with an exception, since its success path
            // returned earlier, so it reports SCAN_UPLOAD_FAILED. Otherwise the response status
            // picks SAWS_DATA_UPLOADED or SAWS_UPLOAD_FAILED.
            String resumeStatus = (smartScanMode != null && smartScanMode.isScanOnly())
                    ? SCAN_UPLOAD_FAILED_STATUS
                    : "success".equals(workflowResponse.get("status")) ? SAWS_DATA_UPLOADED_STATUS : SAWS_UPLOAD_FAILED_STATUS;
            // A failed request also resumes, carrying the 'failed' response, so the waiting task
            // is released. resumeSfnTask records its own errors in the response instead of
            // throwing.
            resumeSfnTask(inputConfigJson, executionConfig, workflowResponse, logFormat, resumeStatus);
        }
        logWorkflowCompletionSummary(action, workflowResponse, startedOn, logFormat);
    }

    /**
     * Emits the final workflow summary once response finalization is complete.
     * Dynamic values are made null-safe by safeString(...).
     */
    private void logWorkflowCompletionSummary(String action, JSONObject workflowResponse, Instant startedOn, LogFormat logFormat) {
        // Takes its own end time, so duration_ms covers everything including the resume callback
        // and can differ slightly from the response's ended_on.
        Instant endedOn = Instant.now();
        long durationMs = Duration.between(startedOn, endedOn).toMillis();
        // Arguments alternate key and value after the log prefix and message, for example
        // 'status=' then 'success'. getIntValue turns missing counts into 0.
        List<Object> logArgs = new ArrayList<>();
        logArgs.add(logFormat != null ? logFormat.getFormattedLog() : "");
        logArgs.add("Completed network_analysis workflow execution.");
        appendSummarySegment(logArgs, "action=", action);
        appendSummarySegment(logArgs, "started_on=", startedOn.toString());
        appendSummarySegment(logArgs, "ended_on=", endedOn.toString());
        appendSummarySegment(logArgs, "status=", NetworkAnalysisWorkflowUtils.safeString(workflowResponse.get("status")));
        appendSummarySegment(logArgs, "duration_ms=", String.valueOf(durationMs));
        appendSummarySegment(logArgs, "duration_human=", toHumanReadableDuration(durationMs));
        appendSummarySegment(logArgs, "execution_id=", NetworkAnalysisWorkflowUtils.safeString(workflowResponse.get("execution_id")));
        appendSummarySegment(logArgs, "total_nodes=", String.valueOf(getIntValue(workflowResponse.get("total_nodes"))));
        appendSummarySegment(logArgs, "processed_nodes=", String.valueOf(getIntValue(workflowResponse.get("processed_nodes"))));
        appendSummarySegment(logArgs, "total_collection_actions=", String.valueOf(getIntValue(workflowResponse.get("total_collection_actions"))));
        appendSummarySegment(logArgs, "processed_collection_actions=", String.valueOf(getIntValue(workflowResponse.get("processed_collection_actions"))));
        appendSummarySegment(logArgs, "sfn_resume_status=", NetworkAnalysisWorkflowUtils.safeString(workflowResponse.get("sfn_resume_status")));
        int failedCollectionActions = getIntValue(workflowResponse.get("failed_collection_actions"));
        // failed_collection_actions and sfn_resume_error are appended only when they carry
        // information, so clean runs keep a shorter line.
        if (failedCollectionActions > 0) {
            appendSummarySegment(logArgs, "failed_collection_actions=", String.valueOf(failedCollectionActions));
        }
        String sfnResumeError = NetworkAnalysisWorkflowUtils.safeString(workflowResponse.get("sfn_resume_error"));
        if (StringUtils.isNotNullOrEmpty(sfnResumeError)) {
            appendSummarySegment(logArgs, "sfn_resume_error=", sfnResumeError);
        }
        logger.info(logArgs.toArray());
    }

    private static void appendSummarySegment(List<Object> logArgs, String key, String value) {
        // Adds one key/value pair; the value goes through safeString so a null never reaches the
        // logger as-is.
        logArgs.add(key);
        logArgs.add(NetworkAnalysisWorkflowUtils.safeString(value));
    }

    /**
     * Resumes the waiting Step Functions task when a task token is available.
     */
    private void resumeSfnTask(JSONObject inputConfigJson,
                               JSONObject executionConfig,
                               JSONObject workflowResponse,
                               LogFormat logFormat,
                               String status) {
        try {
            // The response's execution id is preferred. When it is empty, as after an early
            // failure, an execution_id missing at both payload levels throws and is recorded as a
            // failed resume.
            String executionId = NetworkAnalysisWorkflowUtils.safeString(workflowResponse.get("execution_id"));
            if (StringUtils.isNullOrEmpty(executionId)) {
                executionId = getRequiredValue(inputConfigJson, executionConfig, "execution_id");
            }

            // An explicitly blank task_token means no callback is wanted: sfn_resume_status
            // becomes 'skipped' and no request is sent.
            if (declinedTaskToken(inputConfigJson, executionConfig)) {
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "Skipping SFN resume: the payload declined a task token; completion is signalled by the rendezvous instead.",
                        "pipeline_execution_id=", executionId);
                workflowResponse.put("sfn_resume_status", "skipped");
                return;
            }

            // A task_token key absent at both levels throws here, so the response records
            // sfn_resume_status 'failed' with the message.
            String taskToken = getRequiredValue(inputConfigJson, executionConfig, "task_token");
            String jobId = resolveJobId(inputConfigJson, executionConfig, executionId);
            String resumeUrlTemplate = pollingUrls.getResumeSfnTaskApi();
            if (StringUtils.isNullOrEmpty(resumeUrlTemplate)) {
                throw new IllegalArgumentException("resume.sfn.task.api is not configured");
            }

            // Placeholders are replaced literally; for example,
            // '/jobs/{jobId}/executions/{executionId}' with job 42 and exec-7 becomes
            // '/jobs/42/executions/exec-7'.
            String resumeUrl = resumeUrlTemplate
                    .replace("{jobId}", jobId)
                    .replace("{executionId}", executionId);
            JSONObject resumePayload = buildSfnResumePayload(taskToken, executionId, status);
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "Resuming Step Function task.",
                    "url=", resumeUrl,
                    "status=", status,
                    "pipeline_execution_id=", executionId,
                    "job_id=", jobId);

            // A failed resume POST is re-attempted by the retrier.
            int attempts = resumeCallbackRetrier.execute(
                    () -> postResumeCallback(resumeUrl, resumePayload, logFormat),
                    failure -> logger.error(logFormat != null ? logFormat.getFormattedLog() : "",
                            "Resume callback attempt failed; retrying.",
                            "attempt=", String.valueOf(failure.attempt()),
                            "max_attempts=", String.valueOf(failure.maxAttempts()),
                            "error=", failure.cause().getMessage()));
            // Reached only after the retrier returns normally; any exception it lets through goes
            // to the catch below, which sets the status to 'failed'.
            workflowResponse.put("sfn_resume_status", "success");
            workflowResponse.put("sfn_resume_attempts", attempts);
        } catch (Exception resumeEx) {
            logger.errorWithTrace(resumeEx, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to resume SFN task for network_analysis workflow.");
            workflowResponse.put("sfn_resume_status", "failed");
            workflowResponse.put("sfn_resume_error", resumeEx.getMessage());
        }
    }

    /** Sends one resume POST. Throws unless the pipeline callback answers. */
    private void postResumeCallback(String resumeUrl,
                                    JSONObject resumePayload,
                                    LogFormat logFormat) throws Exception {
        // An empty body counts as a failed attempt by throwing, which lets the retrier try again;
        // the content of a non-empty body is not inspected.
        String response = TLSHttpsRequestor.executePost(
                resumeUrl,
                resumePayload.toJSONString(),
                tordeTroProperties,
                logFormat
        );
        if (StringUtils.isNullOrEmpty(response)) {
            throw new IllegalStateException("resume callback returned no response body");
        }
    }

    private String resolveJobId(JSONObject inputConfigJson,
                                JSONObject executionConfig,
                                String executionId) {
        // An explicit job_id, from execution_config first and then the root payload, wins over
        // parsing.
        String jobId = resolveSfnValue(inputConfigJson, executionConfig, "job_id");
        if (StringUtils.isNotNullOrEmpty(jobId)) {
            return jobId;
        }

        // For example, execution id 'exec-job-42-7' splits into exec, job, 42 and 7, and the token
        // after the first 'job' (ignoring case) gives '42'. 'job-' splits to a single part, so the
        // loop never runs and the method throws.
        String resolvedExecutionId = StringUtils.isNotNullOrEmpty(executionId)
                ? executionId
                : resolveSfnValue(inputConfigJson, executionConfig, "execution_id");
        if (StringUtils.isNotNullOrEmpty(resolvedExecutionId)) {
            String[] parts = resolvedExecutionId.split("-");
            for (int i = 0; i < parts.length - 1; i++) {
                if ("job".equalsIgnoreCase(parts[i]) &&
                        StringUtils.isNotNullOrEmpty(parts[i + 1])) {
                    return parts[i + 1];
                }
            }
        }

        throw new IllegalArgumentException("Unable to find job_id in inputConfig or executionConfig, and could not parse it from execution_id");
    }

    private JSONObject buildSfnResumePayload(String taskToken, String executionId, String status) {
        // The output object is serialized to a string inside the payload, so the receiver gets
        // 'output' as JSON text rather than as a nested object.
        JSONObject output = new JSONObject();
        output.put("pipeline_execution_id", executionId);
        output.put("status", status);
        // On cloud SAWS the output adds the task id from TaskMetadataService and kill_task from
        // the KILL_TASK environment variable. An unset or empty variable gives false; otherwise
        // Boolean.parseBoolean applies, so only 'true' in any case gives true.
        if (tordeTroProperties.isCloudSaws()) {
            TaskMetadataService taskMetadataService = new TaskMetadataService();
            output.put("task_id", taskMetadataService.taskId);
            String killTaskEnv = System.getenv("KILL_TASK");
            output.put("kill_task", StringUtils.isNullOrEmpty(killTaskEnv) ? false : Boolean.parseBoolean(killTaskEnv));
        }

        JSONObject payload = new JSONObject();
        payload.put("taskToken", taskToken);
        payload.put("output", output.toJSONString());
        return payload;
    }

    /**
     * Resolves values that may arrive at either the root request level or
     * inside execution_config. Values in executionConfig take precedence; the
     * root request acts as a fallback.
     */
    private String resolveSfnValue(JSONObject inputConfigJson, JSONObject executionConfig, String key) {
        // An empty value in execution_config counts as absent and falls back to the root payload;
        // with no root payload the result is ''.
        if (executionConfig != null) {
            String fromExecution = NetworkAnalysisWorkflowUtils.safeString(executionConfig.get(key));
            if (StringUtils.isNotNullOrEmpty(fromExecution)) {
                return fromExecution;
            }
        }
        return inputConfigJson != null ? NetworkAnalysisWorkflowUtils.safeString(inputConfigJson.get(key)) : "";
    }

    /**
     * Distinguishes an intentional decline - the task token explicitly
     * present and blank - from a token simply absent or supplied elsewhere.
     * Only the former means the completion callback must do nothing.
     */
    private boolean declinedTaskToken(JSONObject inputConfigJson, JSONObject executionConfig) {
        // A non-blank token at either level means not declined. For example, execution_config
        // {task_token: ''} with nothing at the root returns true, while no task_token key anywhere
        // returns false and leaves getRequiredValue to reject it.
        if (StringUtils.isNotNullOrEmpty(resolveSfnValue(inputConfigJson, executionConfig, "task_token"))) {
            return false;
        }
        boolean present = (executionConfig != null && executionConfig.containsKey("task_token"))
                || (inputConfigJson != null && inputConfigJson.containsKey("task_token"));
        return present;
    }

    private String getRequiredValue(JSONObject inputConfigJson, JSONObject executionConfig, String key) {
        // Used for execution_id and task_token; the message names both the key and the resume API
        // setting that needs it.
        String value = resolveSfnValue(inputConfigJson, executionConfig, key);
        if (StringUtils.isNullOrEmpty(value)) {
            throw new IllegalArgumentException(key + " is required for resume.sfn.task.api");
        }
        return value;
    }

    /**
     * Classifies an already-started job as FIBER_NODES_DEFINED or BATCH from its
     * {@code is_fiber_nodes_defined} flag.
     */
    private NetworkAnalysisTaskPriority classifyJobTier(JSONObject executionConfig) {
        // Any value that parseBoolean does not turn into TRUE, including a missing key, gives
        // BATCH.
        Boolean isFiberNodesDefined = NetworkAnalysisWorkflowUtils.parseBoolean(
                executionConfig.get("is_fiber_nodes_defined"));
        return Boolean.TRUE.equals(isFiberNodesDefined)
                ? NetworkAnalysisTaskPriority.FIBER_NODES_DEFINED
                : NetworkAnalysisTaskPriority.BATCH;
    }

    /**
     * Submits every node's templates concurrently, then waits for all node
     * futures and collects the node summaries in submission order.
     *
     * @param jobCtx per-job dispatch context carrying the priority tier and the
     *     job's active/processed query counters
     * @param executionId unique execution id for node output paths
     * @param fiberNodeIds discovered fiber node ids
     * @param templates collection_step KPI templates
     * @param connections connection metadata list
     * @param executionConfig top-level execution config
     * @param workflowId workflow/account id for local directory paths
     * @param s3ConfigTemplate base s3 config with ${filename} placeholder
     * @param timeoutSec default timeout seconds for template execution
     * @param resultLimit maximum records to persist per template output file
     * @param logFormat logging context helper
     * @return JSONArray of per-node summaries
     */
    private JSONArray processNodesConcurrently(NetworkAnalysisJobDispatchContext jobCtx,
                                               String executionId,
                                               List<String> fiberNodeIds,
                                               JSONArray templates,
                                               JSONArray connections,
                                               JSONObject executionConfig,
                                               String workflowId,
                                               JSONObject s3ConfigTemplate,
                                               int timeoutSec,
                                               int resultLimit,
                                               LogFormat logFormat,
                                               Map<String, JSONObject> detailsByFiberNodeId,
                                               com.tordetro.services.smartscan.NodeHydrationPlan hydrationPlan) {
        JSONArray nodeSummaries = new JSONArray();
        // No node ids means no submissions and an empty summary array, so the caller reports zero
        // processed nodes.
        if (fiberNodeIds == null || fiberNodeIds.isEmpty()) {
            return nodeSummaries;
        }

        int totalNodes = fiberNodeIds.size();
        // Recomputed here for the remaining-actions figure in each node-completed log line.
        int totalActions = countPlannedActions(fiberNodeIds, templates, hydrationPlan);
        List<CompletableFuture<JSONObject>> nodeFutures = new ArrayList<>(fiberNodeIds.size());

        for (String fiberNodeId : fiberNodeIds) {
            // Stop submitting further nodes once the job is cancelled.
            if (JobTracker.isCancellationRequested(jobCtx.getJobId())) {
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "Job cancelled, stopping further node submission.",
                        "job_id=", jobCtx.getJobId());
                break;
            }
            // A node missing from the discovery details map gets an empty object, so template
            // variable replacement and the manifest still receive non-null details.
            JSONObject fiberNodeDetails = detailsByFiberNodeId != null
                    ? detailsByFiberNodeId.getOrDefault(fiberNodeId, new JSONObject())
                    : new JSONObject();
            CompletableFuture<JSONObject> nodeFuture = submitNodeQueryTasks(
                    jobCtx,
                    executionId,
                    fiberNodeId,
                    templates,
                    connections,
                    executionConfig,
                    workflowId,
                    s3ConfigTemplate,
                    timeoutSec,
                    resultLimit,
                    logFormat,
                    totalNodes,
                    fiberNodeDetails,
                    hydrationPlan
            );

            // Runs on the thread that completes the node future. The active-node count is
            // decremented for every completion, matching the increment at the start of
            // submitNodeQueryTasks, but the completion log only fires when a summary is present.
            nodeFuture.whenComplete((summary, ex) -> {
                int currentlyRunningNodes = jobCtx.decrementActiveNodeCount();
                if (summary != null) {
                    int completedSoFar = jobCtx.incrementCompletedNodeCount();
                    int actionsProcessedSoFar = jobCtx.getProcessedActionCount();
                    // For example, 10 nodes with 4 completed give remaining_nodes 6; Math.max
                    // keeps the figure at 0 if the counters overshoot.
                    int remainingNodes = Math.max(totalNodes - completedSoFar, 0);
                    int remainingActions = Math.max(totalActions - actionsProcessedSoFar, 0);
                    logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                            "Node completed in collection_step.",
                            "fiber_node_id=", NetworkAnalysisWorkflowUtils.safeString(summary.get("fiber_node_id")),
                            "node_status=", NetworkAnalysisWorkflowUtils.safeString(summary.get("status")),
                            "processed_nodes=", String.valueOf(completedSoFar),
                            "remaining_nodes=", String.valueOf(remainingNodes),
                            "total_nodes=", String.valueOf(totalNodes),
                            "currently_running_nodes=", String.valueOf(currentlyRunningNodes),
                            "processed_collection_actions=", String.valueOf(actionsProcessedSoFar),
                            "remaining_collection_actions=", String.valueOf(remainingActions),
                            "total_collection_actions=", String.valueOf(totalActions));
                    logJobQueryProgress(jobCtx, logFormat, "node_completed", totalActions);
                }
            });
            nodeFutures.add(nodeFuture);
        }

        // Blocks the calling thread until every submitted node future is done. A future that
        // completed exceptionally makes join throw, and that exception reaches executeWorkflow's
        // catch.
        CompletableFuture.allOf(nodeFutures.toArray(new CompletableFuture[0])).join();

        // Summaries are collected in submission order, which is the order of fiberNodeIds,
        // whichever node finished first.
        for (CompletableFuture<JSONObject> nodeFuture : nodeFutures) {
            nodeSummaries.add(nodeFuture.join());
        }
        return nodeSummaries;
    }

    /**
     * Emits a per-job progress snapshot using the queue-oriented view:
     * queued = total - currently_running - completed.
     */
    private void logJobQueryProgress(NetworkAnalysisJobDispatchContext jobCtx,
                                     LogFormat logFormat,
                                     String stage,
                                     int totalQueries) {
        // For example, 10 planned, 3 running and 5 completed give 2 queued and 20.00%, 30.00% and
        // 50.00%. A zero total reports 0.00% for all three instead of dividing by zero.
        int currentlyRunning = jobCtx.getActiveActionCount();
        int completed = jobCtx.getProcessedActionCount();
        int queued = Math.max(totalQueries - currentlyRunning - completed, 0);
        double queuedPercent = totalQueries > 0 ? (queued * 100.0) / totalQueries : 0.0;
        double runningPercent = totalQueries > 0 ? (currentlyRunning * 100.0) / totalQueries : 0.0;
        double completedPercent = totalQueries > 0 ? (completed * 100.0) / totalQueries : 0.0;

        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Network analysis query progress.",
                "stage=", stage,
                "job_id=", jobCtx.getJobId(),
                "execution_id=", jobCtx.getExecutionId(),
                "total_queries=", String.valueOf(totalQueries),
                "queued_queries=", String.valueOf(queued),
                "currently_running_queries=", String.valueOf(currentlyRunning),
                "completed_queries=", String.valueOf(completed),
                "queued_percent=", String.format(java.util.Locale.ROOT, "%.2f%%", queuedPercent),
                "running_percent=", String.format(java.util.Locale.ROOT, "%.2f%%", runningPercent),
                "completed_percent=", String.format(java.util.Locale.ROOT, "%.2f%%", completedPercent),
                "max_database_connection_allowed=", String.valueOf(tordeTroProperties.getMaxDatabaseConnectionAllowed()));
    }

    /** Emits a summary line when a job has stopped processing due to cancellation. */
    private void logJobCancellationSummary(NetworkAnalysisJobDispatchContext jobCtx, LogFormat logFormat) {
        // Only cancelled template slots increment the skipped counter, so a run without
        // cancellation logs nothing here.
        int skipped = jobCtx.getSkippedActionCount();
        if (skipped <= 0) {
            return;
        }
        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Job cancellation summary.",
                "job_id=", jobCtx.getJobId(),
                "execution_id=", jobCtx.getExecutionId(),
                "skipped_collection_actions=", String.valueOf(skipped));
    }

    /**
     * Whether local outputs should also be kept under {@code proactive_analysis}
     * after upload. Never on cloud SAWS; otherwise only when scan artifact
     * persistence is enabled.
     */
    private boolean retainLocalCopy() {
        // Read on every call, so property values at call time decide; the upload helpers, the node
        // tasks and the directory cleanup all consult it.
        return !tordeTroProperties.isCloudSaws() && tordeTroProperties.isPersistScanArtifacts();
    }

    /**
     * Submits all templates for a node and returns a future that completes when
     * every template has been executed, uploaded to S3, and recorded via
     * {@link NodeTracker}.
     *
     * @param jobCtx per-job dispatch context wrapping the shared job counters
     * @param executionId the execution id used in local paths
     * @param fiberNodeId the fiber node identifier
     * @param templates collection_step KPI templates
     * @param connections connection metadata list
     * @param executionConfig top-level execution config
     * @param workflowId workflow id for directory layout
     * @param s3ConfigTemplate base s3 config (with ${filename} placeholder)
     * @param timeoutSec default timeout
     * @param resultLimit max output records per template
     * @param logFormat logging context
     * @param totalNodes total node count for progress logging
     * @return future completing with the node summary once every template has been resolved
     */
    private CompletableFuture<JSONObject> submitNodeQueryTasks(NetworkAnalysisJobDispatchContext jobCtx,
                                                               String executionId,
                                                               String fiberNodeId,
                                                               JSONArray templates,
                                                               JSONArray connections,
                                                               JSONObject executionConfig,
                                                               String workflowId,
                                                               JSONObject s3ConfigTemplate,
                                                               int timeoutSec,
                                                               int resultLimit,
                                                               LogFormat logFormat,
                                                               int totalNodes,
                                                               JSONObject fiberNodeDetails,
                                                               com.tordetro.services.smartscan.NodeHydrationPlan hydrationPlan) {
        // This is the slot count registered with NodeTracker. The loop below assigns indices
        // 0..n-1 only to templates that pass the same emptiness and includes checks.
        int totalActions = hydrationPlan.countFor(fiberNodeId, templates);

        // Incremented before anything can fail, so the decrement in processNodesConcurrently's
        // whenComplete has a matching increment on every path, including the directory failure
        // below.
        int runningNodesNow = jobCtx.incrementActiveNodeCount();
        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Node processing started in collection_step.",
                "fiber_node_id=", fiberNodeId,
                "thread=", Thread.currentThread().getName(),
                "currently_running_nodes=", String.valueOf(runningNodesNow),
                "total_nodes=", String.valueOf(totalNodes));

        JSONObject nodeSummary = new JSONObject();
        nodeSummary.put("fiber_node_id", fiberNodeId);
        nodeSummary.put("status", "success");
        nodeSummary.put("started_on", Instant.now().toString());

        Path localRawDir;
        try {
            // A node whose raw directory cannot be created returns an already-completed failed
            // summary and is never registered with NodeTracker, so none of its templates run.
            localRawDir = ensureLocalRawDirectory(workflowId, executionId, fiberNodeId, logFormat);
        } catch (Exception dirEx) {
            logger.errorWithTrace(dirEx, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to prepare local raw directory for node; failing node.",
                    "fiber_node_id=", fiberNodeId);
            JSONObject fallbackNodeSummary = buildFailedNodeSummary(fiberNodeId, dirEx, totalActions);
            return CompletableFuture.completedFuture(fallbackNodeSummary);
        }

        // Local outputs are deleted after the S3 upload unless local copies are retained.
        boolean retainLocalCopy = retainLocalCopy();

        // Registers before any task is queued, so the tracker holds the node's state when the
        // first result is recorded. The callback captures the same raw directory and retention
        // flag that the tasks use.
        NodeTracker.NodeState state = nodeTracker.register(
                executionId,
                fiberNodeId,
                totalActions,
                nodeSummary,
                (finalizedState, orderedResults) -> onAllTemplatesResolved(
                        finalizedState, orderedResults, executionId, fiberNodeId,
                        localRawDir, s3ConfigTemplate, retainLocalCopy, logFormat, fiberNodeDetails)
        );

        // With no templates nothing is queued; the returned future belongs to the tracker, so
        // NodeTracker decides when it completes for this node.
        if (templates == null || templates.isEmpty()) {
            return state.completionFuture;
        }

        int templateIndex = 0;
        for (Object templateObj : templates) {
            JSONObject template = NetworkAnalysisWorkflowUtils.asJsonObject(templateObj);
            // An empty or non-object template is not counted for the node (countFor), so it is
            // skipped without recording a result.
            if (template == null || template.isEmpty()) {
                continue;
            }

            // Templates excluded by the hydration plan are not counted for this node,
            // so they are skipped without recording a result.
            if (!hydrationPlan.includes(fiberNodeId, template)) {
                continue;
            }
            // The index advances only for the templates counted for the node, so each has a slot
            // in the node's ordered buffer, in array order.
            int currentIndex = templateIndex++;

            // The Runnable captures this template's fixed index. Wrapping it in
            // NetworkAnalysisQueryTask attaches the job context and node id for the query pool.
            Runnable work = () -> executeOneTemplate(
                    jobCtx, executionId, fiberNodeId, template, currentIndex, connections,
                    executionConfig, s3ConfigTemplate, timeoutSec, resultLimit,
                    logFormat, localRawDir, retainLocalCopy, state, fiberNodeDetails);

            com.tordetro.threading.NetworkAnalysisQueryTask task =
                    new com.tordetro.threading.NetworkAnalysisQueryTask(jobCtx, fiberNodeId, work);
            networkAnalysisQueryExecutor.execute(task);
        }
        return state.completionFuture;
    }

    /**
     * Executes a single template query inside a query-pool worker, then schedules
     * its output for upload on the upload pool. Any failure is recorded into the
     * ordered buffer so the node never hangs on a missing index.
     */
    private void executeOneTemplate(NetworkAnalysisJobDispatchContext jobCtx,
                                    String executionId,
                                    String fiberNodeId,
                                    JSONObject template,
                                    int templateIndex,
                                    JSONArray connections,
                                    JSONObject executionConfig,
                                    JSONObject s3ConfigTemplate,
                                    int timeoutSec,
                                    int resultLimit,
                                    LogFormat logFormat,
                                    Path localRawDir,
                                    boolean retainLocalCopy,
                                    NodeTracker.NodeState state,
                                    JSONObject fiberNodeDetails) {
        // Honour cancellation at the template boundary: no query, no S3 upload.
        // The slot is still filled so the ordered node buffer settles and the node's
        // completion future resolves.
        String jobId = jobCtx.getJobId();
        if (JobTracker.isCancellationRequested(jobId)) {
            if (jobCtx.markCancellationLoggedOnce()) {
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "Job cancellation detected; skipping remaining collection_step actions for this job.",
                        "job_id=", jobId, "execution_id=", executionId);
            }
            jobCtx.incrementSkippedActionCount();
            // A null result still fills the slot, so the node's buffer can settle without a
            // template result object for it.
            nodeTracker.recordTemplateResult(executionId, fiberNodeId, templateIndex, null);
            return;
        }

        // The result starts as 'failed' and only a successful upload changes it, so every early
        // exit reports failure.
        JSONObject templateResult = new JSONObject();
        String templateName = NetworkAnalysisWorkflowUtils.safeString(template.get("template_name"));
        String outputFormat = NetworkAnalysisWorkflowUtils.safeString(template.get("output_format"));
        String normalizedFormat = NetworkAnalysisWorkflowUtils.normalizeOutputFormat(outputFormat);
        // Only a normalized format equal to csv, ignoring case, selects the .csv extension and the
        // CSV writers; every other value writes JSON.
        String extension = "csv".equalsIgnoreCase(normalizedFormat) ? "csv" : "json";
        String outputFileName = NetworkAnalysisWorkflowUtils.buildNodeOutputFileName(
                templateName,
                NetworkAnalysisWorkflowUtils.safeString(template.get("template_id")),
                extension
        );

        templateResult.put("template_id", template.get("template_id"));
        templateResult.put("template_name", templateName);
        templateResult.put("output_format", normalizedFormat);
        templateResult.put("file_name", outputFileName);
        templateResult.put("status", "failed");

        // The file sits directly in the node's raw directory, under the same name it will have in
        // S3.
        String tempFilePath = localRawDir.resolve(outputFileName).toString();
        Instant actionStartedOn = Instant.now();
        // Counted as running from here until the upload callback or the catch decrements it;
        // cancelled slots above never touch this counter.
        int currentlyRunningActions = jobCtx.incrementActiveActionCount();
        try {
            // findConnectionById throws for an unknown connection_id, which lands in the catch and
            // fails only this template.
            JSONObject connection = findConnectionById(connections, template.get("connection_id"));
            String connectorType = NetworkAnalysisWorkflowUtils.safeString(template.get("connector_type"));
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "Starting collection_step template query execution.",
                    "execution_id=", executionId,
                    "fiber_node_id=", fiberNodeId,
                    "template_id=", NetworkAnalysisWorkflowUtils.safeString(template.get("template_id")),
                    "template_name=", templateName,
                    "connector_type=", connectorType,
                    "connection_id=", NetworkAnalysisWorkflowUtils.safeString(template.get("connection_id")),
                    "result_limit=", String.valueOf(resultLimit),
                    "timeout_sec=", String.valueOf(timeoutSec),
                    "thread=", Thread.currentThread().getName(),
                    "currently_running_actions=", String.valueOf(currentlyRunningActions));

            int recordCount;
            // JDBC streams rows straight to the file, while REST/API results are held in memory,
            // trimmed by applyResultLimit and then written. The connector type is matched ignoring
            // case.
            if ("JDBC".equalsIgnoreCase(connectorType)) {
                recordCount = executeJdbcTemplateToFile(template, connection, fiberNodeId, executionConfig,
                        timeoutSec, resultLimit, logFormat, tempFilePath, normalizedFormat, fiberNodeDetails);
            } else if ("REST".equalsIgnoreCase(connectorType) || "API".equalsIgnoreCase(connectorType)) {
                Object result = executeRestTemplate(template, connection, executionId, fiberNodeId,
                        executionConfig, timeoutSec, logFormat, fiberNodeDetails);
                Object limitedResult = applyResultLimit(result, resultLimit);
                writeOutputFile(tempFilePath, normalizedFormat, limitedResult);
                recordCount = NetworkAnalysisWorkflowUtils.resolveRecordCount(limitedResult);
            } else {
                throw new IllegalArgumentException("Unsupported connector_type in template: " + connectorType);
            }

            templateResult.put("record_count", recordCount);

            // The S3 key replaces ${filename} with {sanitized node id}/raw/{file name}, mirroring
            // the local raw directory layout.
            JSONObject fileS3Config = replaceFilenameInS3Config(
                    s3ConfigTemplate,
                    NetworkAnalysisWorkflowUtils.sanitizePathPart(fiberNodeId) + "/raw/" + outputFileName
            );

            // Hand off to the dedicated upload pool.
            NetworkAnalysisUploadTask uploadTask = new NetworkAnalysisUploadTask(tempFilePath, fileS3Config,
                    logFormat, !retainLocalCopy, uploadedKey -> {
                // The callback gets the uploaded key, or null on failure. It records the result,
                // lowers the running-action count and raises the processed count: the same
                // bookkeeping the catch does for failures before upload.
                if (uploadedKey != null) {
                    templateResult.put("status", "success");
                    templateResult.put("s3_key", uploadedKey);
                } else {
                    templateResult.put("status", "failed");
                    templateResult.put("error", "S3 upload failed");
                }
                nodeTracker.recordTemplateResult(executionId, fiberNodeId, templateIndex, templateResult);
                int runningAfterFinish = jobCtx.decrementActiveActionCount();
                jobCtx.incrementProcessedActionCount();
                Instant actionEndedOn = Instant.now();
                long actionDurationMs = Duration.between(actionStartedOn, actionEndedOn).toMillis();
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "collection_step action completed.",
                        "fiber_node_id=", fiberNodeId,
                        "template_name=", templateName,
                        "template_id=", NetworkAnalysisWorkflowUtils.safeString(template.get("template_id")),
                        "template_status=", String.valueOf(templateResult.get("status")),
                        "duration_ms=", String.valueOf(actionDurationMs),
                        "duration_human=", toHumanReadableDuration(actionDurationMs),
                        "thread=", Thread.currentThread().getName(),
                        "currently_running_actions=", String.valueOf(runningAfterFinish),
                        "remaining_actions_for_node=", String.valueOf(state.getRemainingCount()));
            });
            // The query worker returns once the upload is queued; the slot is filled later, from
            // the upload callback.
            networkAnalysisUploadExecutor.execute(uploadTask);

        } catch (Exception templateEx) {
            // A failure before upload fills the slot here with status still 'failed' and the
            // exception message as the error, so the node buffer never waits on this index.
            templateResult.put("error", templateEx.getMessage());
            Instant actionEndedOn = Instant.now();
            long actionDurationMs = Duration.between(actionStartedOn, actionEndedOn).toMillis();
            logger.error(logFormat != null ? logFormat.getFormattedLog() : "",
                    "collection_step template query failed.",
                    "execution_id=", executionId,
                    "fiber_node_id=", fiberNodeId,
                    "template_id=", NetworkAnalysisWorkflowUtils.safeString(template.get("template_id")),
                    "template_name=", templateName,
                    "duration_ms=", String.valueOf(actionDurationMs),
                    "duration_human=", toHumanReadableDuration(actionDurationMs),
                    "error=", templateEx.getMessage(),
                    templateEx);
            // Best-effort cleanup of the partially written file when the failure happened before upload.
            if (!retainLocalCopy) {
                FileUtil.deleteFileIfExists(tempFilePath);
            }
            nodeTracker.recordTemplateResult(executionId, fiberNodeId, templateIndex, templateResult);
            int runningAfterFinish = jobCtx.decrementActiveActionCount();
            jobCtx.incrementProcessedActionCount();
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "collection_step action completed.",
                    "fiber_node_id=", fiberNodeId,
                    "template_name=", templateName,
                    "template_id=", NetworkAnalysisWorkflowUtils.safeString(template.get("template_id")),
                    "template_status=", String.valueOf(templateResult.get("status")),
                    "duration_ms=", String.valueOf(actionDurationMs),
                    "duration_human=", toHumanReadableDuration(actionDurationMs),
                    "thread=", Thread.currentThread().getName(),
                    "currently_running_actions=", String.valueOf(runningAfterFinish),
                    "remaining_actions_for_node=", String.valueOf(state.getRemainingCount()));
        }
    }

    /**
     * Builds and writes the per-node {@code manifest.json} once every template has
     * been collected. Called by {@link NodeTracker}. The manifest is written
     * locally, uploaded through the upload pool, and the node summary is
     * finalized with the manifest S3 key.
     */
    private void onAllTemplatesResolved(NodeTracker.NodeState state,
                                        JSONArray orderedTemplateResults,
                                        String executionId,
                                        String fiberNodeId,
                                        Path localRawDir,
                                        JSONObject s3ConfigTemplate,
                                        boolean retainLocalCopy,
                                        LogFormat logFormat,
                                        JSONObject fiberNodeDetails) {
        try {
            // processedActions is the buffer size. Each result whose status equals 'success'
            // ignoring case counts as successful and anything else as failed; for example, 5
            // results with 1 failure give 4 and 1, and partial_success.
            int processedActions = orderedTemplateResults.size();
            int successfulActions = 0;
            int failedActions = 0;
            for (Object resultObj : orderedTemplateResults) {
                JSONObject templateResult = (JSONObject) resultObj;
                if ("success".equalsIgnoreCase(NetworkAnalysisWorkflowUtils.safeString(templateResult.get("status")))) {
                    successfulActions++;
                } else {
                    failedActions++;
                }
            }
            // A node is never marked 'failed' here: any failure gives partial_success, even when
            // every template failed.
            String nodeStatus = failedActions == 0 ? "success" : "partial_success";
            state.nodeSummary.put("status", nodeStatus);
            state.nodeSummary.put("template_results", orderedTemplateResults);
            state.nodeSummary.put("total_actions", state.templateCount);
            state.nodeSummary.put("processed_actions", processedActions);
            state.nodeSummary.put("successful_actions", successfulActions);
            state.nodeSummary.put("failed_actions", failedActions);

            JSONObject manifest = buildManifest(executionId, fiberNodeId, orderedTemplateResults,
                    state.nodeSummary, fiberNodeDetails);
            // The manifest is written next to the template files, so the same retention rule
            // decides whether it stays after upload.
            String manifestTempPath = localRawDir.resolve("manifest.json").toString();
            FileUtil.writeJsonToFile(manifestTempPath, manifest);

            JSONObject manifestS3Config = replaceFilenameInS3Config(
                    s3ConfigTemplate,
                    NetworkAnalysisWorkflowUtils.sanitizePathPart(fiberNodeId) + "/raw/manifest.json"
            );
            // The node completes only in the upload callback, so its future waits for the manifest
            // upload. manifest_s3_key is whatever the callback receives, which is null when the
            // upload task reports failure as it does for template files.
            NetworkAnalysisUploadTask manifestTask = new NetworkAnalysisUploadTask(manifestTempPath,
                    manifestS3Config, logFormat, !retainLocalCopy, manifestS3Key -> {
                state.nodeSummary.put("manifest_s3_key", manifestS3Key);
                state.nodeSummary.put("ended_on", Instant.now().toString());
                nodeTracker.completeNode(executionId, fiberNodeId, state.nodeSummary);
            });
            networkAnalysisUploadExecutor.execute(manifestTask);
        } catch (Exception ex) {
            // If building, writing or queuing the manifest throws, the node completes at once
            // without a manifest key, so its future still resolves.
            logger.errorWithTrace(ex, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to build/write/upload manifest for node; completing node as failed.",
                    "fiber_node_id=", fiberNodeId);
            state.nodeSummary.put("status", "partial_success");
            state.nodeSummary.put("error", ex.getMessage());
            state.nodeSummary.put("ended_on", Instant.now().toString());
            nodeTracker.completeNode(executionId, fiberNodeId, state.nodeSummary);
        }
    }

    private JSONObject buildFailedNodeSummary(String fiberNodeId, Exception ex, int totalActions) {
        // Used when a node never started. Every planned action counts as failed and none as
        // processed; for example, totalActions 6 gives failed_actions 6 and processed_actions 0. A
        // blank node id is reported as 'unknown'.
        JSONObject nodeSummary = new JSONObject();
        nodeSummary.put("fiber_node_id", StringUtils.isNotNullOrEmpty(fiberNodeId) ? fiberNodeId : "unknown");
        nodeSummary.put("status", "failed");
        nodeSummary.put("error", ex != null ? ex.getMessage() : "Unknown node failure");
        nodeSummary.put("template_results", new JSONArray());
        nodeSummary.put("total_actions", totalActions);
        nodeSummary.put("processed_actions", 0);
        nodeSummary.put("successful_actions", 0);
        nodeSummary.put("failed_actions", totalActions);
        nodeSummary.put("ended_on", Instant.now().toString());
        return nodeSummary;
    }

    private int getIntValue(Object value) {
        // A lenient count reader: numbers are truncated (3.9 gives 3), strings are parsed ('12'
        // gives 12), and null or unparsable values give 0, so summary logging does not throw.
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (Exception ignored) {
                return 0;
            }
        }
        return 0;
    }

    private int sumCollectionActionCount(JSONArray nodeSummaries, String key) {
        int total = 0;
        if (nodeSummaries == null) {
            return total;
        }
        // Entries that are not JSON objects are skipped, and a missing key adds 0 through
        // getIntValue.
        for (Object nodeSummaryObj : nodeSummaries) {
            JSONObject nodeSummary = NetworkAnalysisWorkflowUtils.asJsonObject(nodeSummaryObj);
            if (nodeSummary == null) {
                continue;
            }
            total += getIntValue(nodeSummary.get(key));
        }
        return total;
    }

    /**
     * Builds per-node manifest.json metadata summarizing generated files and status.
     *
     * @param executionId the execution id for this workflow run
     * @param fiberNodeId the fiber node id
     * @param templateResults array of template execution result summaries
     * @param nodeSummary pre-populated node summary containing status and metadata
     * @return JSONObject manifest ready to write to manifest.json
     */
    private JSONObject buildManifest(String executionId,
                                     String fiberNodeId,
                                     JSONArray templateResults,
                                     JSONObject nodeSummary,
                                     JSONObject fiberNodeDetails) {
        JSONObject manifest = new JSONObject();
        manifest.put("execution_id", executionId);
        manifest.put("fiber_node_id", fiberNodeId);
        manifest.put("generated_at", Instant.now().toString());
        // The status is copied from the node summary, so it is success or partial_success when
        // called from onAllTemplatesResolved; fiber_node_details defaults to an empty object.
        manifest.put("status", nodeSummary.get("status"));
        manifest.put("templates", templateResults);
        manifest.put("fiber_node_details", fiberNodeDetails != null ? fiberNodeDetails : new JSONObject());
        return manifest;
    }

    // -------------------------------------------------------------------------
    // Step 4 upload: master_nodes_list.json
    // -------------------------------------------------------------------------

    /**
     * Uploads discovered fiber node ids to S3.
     */
    private void uploadMasterNodeList(JSONObject s3ConfigTemplate,
                                      String workflowId,
                                      String executionId,
                                      List<String> fiberNodeIds,
                                      LogFormat logFormat) {
        // Failures are only logged. A path failure returns before any file exists, and write or
        // upload errors are caught, so executeWorkflow continues either way.
        boolean retainLocalCopy = retainLocalCopy();
        String tempPath;
        try {
            tempPath = ensureLocalExecutionDirectory(workflowId, executionId)
                    .resolve("master_nodes_list.json")
                    .toString();
        } catch (Exception pathEx) {
            logger.errorWithTrace(pathEx, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to prepare local path for master_nodes_list.json");
            return;
        }
        try {
            // For ids [n1, n2] the file holds generated_at, total_nodes 2, and nodes
            // [{fiber_node_id: n1}, {fiber_node_id: n2}].
            JSONObject masterList = new JSONObject();
            masterList.put("generated_at", Instant.now().toString());
            masterList.put("total_nodes", fiberNodeIds.size());
            JSONArray nodes = new JSONArray();
            for (String nodeId : fiberNodeIds) {
                JSONObject nodeItem = new JSONObject();
                nodeItem.put("fiber_node_id", nodeId);
                nodes.add(nodeItem);
            }
            masterList.put("nodes", nodes);
            FileUtil.writeJsonToFile(tempPath, masterList);

            JSONObject masterListS3 = replaceFilenameInS3Config(s3ConfigTemplate, "master_nodes_list.json");
            MultipartFileUploader.uploadFileToS3(tempPath, masterListS3, logFormat);
        } catch (Exception ex) {
            logger.errorWithTrace(ex, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to upload master_nodes_list.json");
        } finally {
            // Removed in finally, so the local file is cleaned up whether or not the upload
            // succeeded.
            if (!retainLocalCopy) {
                FileUtil.deleteFileIfExists(tempPath);
            }
        }
    }

    private int countPlannedActions(List<String> fiberNodeIds,
                                    JSONArray templates,
                                    com.tordetro.services.smartscan.NodeHydrationPlan hydrationPlan) {
        if (fiberNodeIds == null || fiberNodeIds.isEmpty()) {
            return 0;
        }
        // Without a plan, every template entry counts for every node; for example, 4 nodes and 3
        // templates give 12. With a plan, each node's countFor value is summed.
        if (!hydrationPlan.isPresent()) {
            return fiberNodeIds.size() * (templates != null ? templates.size() : 0);
        }
        int total = 0;
        for (String fiberNodeId : fiberNodeIds) {
            total += hydrationPlan.countFor(fiberNodeId, templates);
        }
        return total;
    }

    // -------------------------------------------------------------------------
    // Step 5 upload: scan_query_output.json
    // -------------------------------------------------------------------------

    /**
     * Writes discovery/scan-only artifacts to S3 and returns whether they are safe
     * to signal as complete.
     *
     * A dry run writes a single {@code dry_run_result.json} sample. A full scan
     * writes {@code master_nodes_list.json} plus {@code scan_query_output.json}
     * and is reported complete only when the scan output was uploaded and marks
     * itself complete.
     *
     * @param s3ConfigTemplate base s3 config with ${filename} placeholder
     * @param workflowId scan workflow/account id
     * @param executionId top-level execution id
     * @param discoveryResult fiber node ids and rows from the identification_step query
     * @param resultLimit maximum rows requested
     * @param smartScanMode smart-scan mode selecting dry run or full scan
     * @param logFormat logging context helper
     * @return whether the scan result artifact was written and complete
     */
    private boolean writeScanOnlyArtifacts(JSONObject s3ConfigTemplate,
                                           String workflowId,
                                           String executionId,
                                           IdentificationStepDiscoveryResult discoveryResult,
                                           int resultLimit,
                                           SmartScanExecutionMode smartScanMode,
                                           LogFormat logFormat,
                                           JSONObject callbackMetadata,
                                           ScanRequest scanRequest) {
        // A dry run publishes only dry_run_result.json, built from the sampled rows and column
        // metadata; no master node list is written.
        if (smartScanMode.isDryRun()) {
            JSONObject dryRunResult = ScanArtifactBuilder.buildDryRunResult(
                    discoveryResult.rows(), discoveryResult.columns(), discoveryResult.durationMillis());
            // Carry the request's callback metadata into the dry-run result.
            if (callbackMetadata != null && !callbackMetadata.isEmpty()) {
                dryRunResult.put("callback_metadata", callbackMetadata);
            }
            return uploadJsonArtifact(s3ConfigTemplate, workflowId, executionId,
                    "dry_run_result.json", dryRunResult, logFormat);
        }

        // The master list upload logs its own failures and does not affect the returned flag.
        uploadMasterNodeList(s3ConfigTemplate, workflowId, executionId,
                discoveryResult.fiberNodeIds(), logFormat);

        JSONObject result = ScanArtifactBuilder.buildScanQueryOutput(
                discoveryResult.rows(), discoveryResult.columns(), scanRequest,
                discoveryResult.exhausted());
        // A truncated result is still uploaded and logged at error level; whether it counts as
        // finished depends on the 'complete' flag ScanArtifactBuilder set.
        if (Boolean.TRUE.equals(result.get("truncated"))) {
            logger.error(logFormat != null ? logFormat.getFormattedLog() : "",
                    "Scan result hit result_limit; signalling truncation to the backend.",
                    "execution_id=", executionId, "total_rows=", String.valueOf(result.get("total_rows")),
                    "result_limit=", String.valueOf(resultLimit));
        }
        boolean published = uploadJsonArtifact(s3ConfigTemplate, workflowId, executionId,
                "scan_query_output.json", result, logFormat);
        // Both conditions are required: an output uploaded but not marked complete still returns
        // false, which becomes SCAN_UPLOAD_FAILED.
        return published && Boolean.TRUE.equals(result.get("complete"));
    }

    /**
     * Stages one scan artifact locally, uploads it to S3, and removes the local copy
     * when local-output retention is disabled.
     *
     * @param s3ConfigTemplate base s3 config with ${filename} placeholder
     * @param workflowId workflow/account id
     * @param executionId top-level execution id
     * @param fileName destination artifact file name
     * @param payload JSON payload to write
     * @param logFormat logging context helper
     * @return whether S3 accepted the upload
     */
    private boolean uploadJsonArtifact(JSONObject s3ConfigTemplate,
                                       String workflowId,
                                       String executionId,
                                       String fileName,
                                       JSONObject payload,
                                       LogFormat logFormat) {
        // Every false return is logged. An empty key from MultipartFileUploader counts as a
        // rejected upload, and an exception during the write or upload also gives false.
        boolean retainLocalCopy = retainLocalCopy();
        String tempPath;
        try {
            tempPath = ensureLocalExecutionDirectory(workflowId, executionId)
                    .resolve(fileName)
                    .toString();
        } catch (Exception pathEx) {
            logger.errorWithTrace(pathEx, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to prepare local path for " + fileName);
            return false;
        }
        try {
            FileUtil.writeJsonToFile(tempPath, payload);

            JSONObject s3Config = replaceFilenameInS3Config(s3ConfigTemplate, fileName);
            String uploadedKey = MultipartFileUploader.uploadFileToS3(tempPath, s3Config, logFormat);
            if (com.tordetro.util.core.StringUtils.isNullOrEmpty(uploadedKey)) {
                logger.error(logFormat != null ? logFormat.getFormattedLog() : "",
                        "S3 rejected the upload of " + fileName, "execution_id=", executionId);
                return false;
            }
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "Uploaded scan artifact.", "execution_id=", executionId,
                    "file_name=", fileName, "s3_key=", uploadedKey);
            return true;
        } catch (Exception ex) {
            logger.errorWithTrace(ex, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to upload " + fileName);
            return false;
        } finally {
            if (!retainLocalCopy) {
                FileUtil.deleteFileIfExists(tempPath);
            }
        }
    }

    /**
     * Writes the identification_step/discovery query rows to S3 for scan visibility.
     */
    private void uploadScanQueryOutput(JSONObject s3ConfigTemplate,
                                       String workflowId,
                                       String executionId,
                                       JSONArray identificationStepRows,
                                       LogFormat logFormat) {
        // No rows means no file and no upload, which is the case for bypassed discovery, whose
        // rows are always empty.
        if (identificationStepRows == null || identificationStepRows.isEmpty()) {
            return;
        }

        boolean retainLocalCopy = retainLocalCopy();
        String tempPath;
        try {
            tempPath = ensureLocalExecutionDirectory(workflowId, executionId)
                    .resolve("scan_query_output.json")
                    .toString();
        } catch (Exception pathEx) {
            logger.errorWithTrace(pathEx, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to prepare local path for scan_query_output.json");
            return;
        }
        try {
            // Writes the raw row array as-is, unlike the scan-only path, which wraps rows through
            // ScanArtifactBuilder.
            FileUtil.writeJsonToFile(tempPath, identificationStepRows);

            JSONObject scanS3 = replaceFilenameInS3Config(s3ConfigTemplate, "scan_query_output.json");
            MultipartFileUploader.uploadFileToS3(tempPath, scanS3, logFormat);
        } catch (Exception ex) {
            logger.errorWithTrace(ex, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to upload scan_query_output.json");
        } finally {
            // The local copy is kept only when local-output retention is enabled.
            if (!retainLocalCopy) {
                FileUtil.deleteFileIfExists(tempPath);
            }
        }
    }

    // -------------------------------------------------------------------------
    // File system helpers (base dir + per-fiber_node_id raw/)
    // -------------------------------------------------------------------------

    /**
     * Resolves the local execution directory without touching the filesystem.
     *
     * @param workflowId workflow/account id
     * @param executionId top-level execution id
     * @return proactive_analysis/{workflowId}/{executionId} execution path
     */
    private Path resolveLocalExecutionDirectory(String workflowId, String executionId) {
        String sanitizedWorkflowId = NetworkAnalysisWorkflowUtils.sanitizePathPart(workflowId);
        String sanitizedExecutionId = NetworkAnalysisWorkflowUtils.sanitizePathPart(executionId);
        // Rooted at the process working directory (user.dir), with each id passed through
        // sanitizePathPart before use as a path segment. The result is
        // {user.dir}/proactive_analysis/{workflow}/{execution}.
        Path projectRootPath = Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
        return projectRootPath
                .resolve("proactive_analysis")
                .resolve(sanitizedWorkflowId)
                .resolve(sanitizedExecutionId);
    }

    /**
     * Ensures proactive_analysis/{workflowId}/{executionId} exists and returns the path.
     *
     * @param workflowId workflow/account id
     * @param executionId top-level execution id
     * @return execution directory path
     * @throws Exception when directory creation fails
     */
    private Path ensureLocalExecutionDirectory(String workflowId, String executionId) throws Exception {
        Path executionDir = resolveLocalExecutionDirectory(workflowId, executionId);
        // createDirectories creates missing parents and does nothing if the directory already
        // exists, so the upload helpers can call this repeatedly.
        Files.createDirectories(executionDir);
        return executionDir;
    }

    /**
     * Removes the local execution directory unless local copies are retained.
     */
    private void deleteLocalExecutionDirectoryIfNotRetained(String workflowId,
                                                            String executionId,
                                                            LogFormat logFormat) {
        // With retained copies nothing is deleted, including node raw files and manifests.
        if (retainLocalCopy()) {
            return;
        }

        Path executionDir = resolveLocalExecutionDirectory(workflowId, executionId);
        try {
            if (Files.exists(executionDir)) {
                // deleteDirectory removes the whole tree, including each node's raw folder and
                // manifest. Failures are logged but not rethrown, so cleanup never changes the
                // workflow outcome.
                FileUtils.deleteDirectory(executionDir.toFile());
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "Deleted local execution directory after scan completion.",
                        "execution_id=", executionId,
                        "directory=", executionDir.toString());
            }
        } catch (Exception ex) {
            logger.errorWithTrace(ex, logFormat != null ? logFormat.getFormattedLog() : "",
                    "Failed to delete local execution directory after scan completion.",
                    "execution_id=", executionId,
                    "directory=", executionDir.toString());
        }
    }

    /**
     * Ensures proactive_analysis/{workflowId}/{executionId}/{fiberNodeId}/raw exists and returns the path.
     *
     * @param workflowId workflow/account id
     * @param executionId top-level execution id
     * @param fiberNodeId fiber node id
     * @param logFormat logging context helper
     * @return raw directory path
     * @throws Exception when directory creation fails
     */
    private Path ensureLocalRawDirectory(String workflowId,
                                         String executionId,
                                         String fiberNodeId,
                                         LogFormat logFormat) throws Exception {
        String sanitizedWorkflowId = NetworkAnalysisWorkflowUtils.sanitizePathPart(workflowId);
        String sanitizedExecutionId = NetworkAnalysisWorkflowUtils.sanitizePathPart(executionId);
        String sanitizedFiberNodeId = NetworkAnalysisWorkflowUtils.sanitizePathPart(fiberNodeId);

        Path projectRootPath = Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize();
        Path preferredRawDir = projectRootPath
                .resolve("proactive_analysis")
                .resolve(sanitizedWorkflowId)
                .resolve(sanitizedExecutionId)
                .resolve(sanitizedFiberNodeId)
                .resolve("raw");

        // Logged once per node, since each node calls this helper.
        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Using local proactive_analysis root directory.",
                "root_dir=", String.valueOf(projectRootPath.resolve("proactive_analysis")));

        try {
            // A failure is rethrown as IllegalStateException naming the path; submitNodeQueryTasks
            // turns it into a failed node summary.
            Files.createDirectories(preferredRawDir);
            return preferredRawDir;
        } catch (Exception projectRootFsEx) {
            throw new IllegalStateException("Failed to create required project-root output directory: "
                    + preferredRawDir
                    + ". Project root proactive_analysis path must be writable for proactive_analysis execution.",
                    projectRootFsEx);
        }
    }

    // -------------------------------------------------------------------------
    // JDBC template execution — streams rows directly to temp file
    // -------------------------------------------------------------------------

    /**
     * Executes a JDBC template query and streams the results directly to a temp
     * local file: JSON as a JSON array, CSV as a header plus data rows.
     *
     * @param template KPI template config for this action
     * @param connection referenced connection config
     * @param fiberNodeId active fiber node id
     * @param executionConfig top-level execution config
     * @param timeoutSec JDBC statement timeout seconds
     * @param resultLimit maximum rows to write
     * @param logFormat logging context helper
     * @param outputFilePath target local output file path
     * @param outputFormat normalized output format (json or csv)
     * @return number of rows written
     */
    private int executeJdbcTemplateToFile(JSONObject template,
                                          JSONObject connection,
                                          String fiberNodeId,
                                          JSONObject executionConfig,
                                          int timeoutSec,
                                          int resultLimit,
                                          LogFormat logFormat,
                                          String outputFilePath,
                                          String outputFormat,
                                          JSONObject fiberNodeDetails) throws Exception {
        Instant jdbcTemplateStartedOn = Instant.now();
        String templateId = NetworkAnalysisWorkflowUtils.safeString(template.get("template_id"));
        String templateName = NetworkAnalysisWorkflowUtils.safeString(template.get("template_name"));

        // The source type comes from db_src_type or src_type on the connection; without one the
        // template fails before any permit is taken.
        JSONObject sourceConfig = buildJdbcSourceConfig(connection);
        String sourceType = NetworkAnalysisWorkflowUtils.safeString(sourceConfig.get("src_type"));
        if (StringUtils.isNullOrEmpty(sourceType)) {
            throw new IllegalArgumentException("db_src_type/src_type is required for JDBC templates");
        }

        String query = NetworkAnalysisWorkflowUtils.safeString(template.get("db_query"));
        // Placeholders are filled from the node id, its discovery details and execution_config; an
        // empty result after replacement fails the template.
        query = NetworkAnalysisWorkflowUtils.replaceTemplateVariables(query, fiberNodeId, fiberNodeDetails,
                executionConfig, "template_id=" + templateId + " db_query");
        if (StringUtils.isNullOrEmpty(query)) {
            throw new IllegalArgumentException("db_query is required for JDBC template");
        }
        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Starting JDBC template query execution.",
                "fiber_node_id=", fiberNodeId,
                "template_id=", templateId,
                "template_name=", templateName,
                "timeout_sec=", String.valueOf(timeoutSec),
                "result_limit=", String.valueOf(resultLimit));

        // A null data source means the factory has no adapter for this type; at this point no
        // permit is held yet.
        DataSource dataSource = dataSourceFactory.getDataSource(sourceType, sourceConfig, false,
                logFormat != null ? logFormat : new LogFormat());
        if (dataSource == null) {
            throw new IllegalStateException("Unsupported JDBC source type: " + sourceType);
        }

        // A non-positive result_limit still allows one row. The same cap feeds setMaxRows, the
        // fetch size and the streaming loop.
        int effectiveLimit = Math.max(1, resultLimit);
        int recordCount;
        // Hold a per-source connection permit for the lifetime of the query.
        com.tordetro.threading.DatabaseConnectionSemaphoreManager.DatabasePermit permit = acquireDatabasePermit(connection);
        // Once this call succeeds the permit is held; the finally below releases it on both the
        // success and the query-failure paths.
        connectOrReleasePermit(dataSource, permit);
        // The statement and connection close when this try ends, before the finally block runs;
        // disconnect and permit release then follow in that order.
        try (Connection conn = dataSource.connection;
             Statement stmt = conn.createStatement()) {
            // A zero or negative timeout is raised to one second.
            stmt.setQueryTimeout(Math.max(1, timeoutSec));
            stmt.setMaxRows(effectiveLimit);
            applyNetworkAnalysisFetchSize(stmt, effectiveLimit);
            String queryContext = buildNetworkAnalysisQueryContext(
                    executionConfig,
                    sourceType,
                    "collection_step",
                    templateId,
                    templateName,
                    fiberNodeId
            );
            long queryStartTime = System.currentTimeMillis();
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "QUERY_START | startTime=" + formatEpochMillis(queryStartTime) +
                            " | queryContext=" + queryContext +
                            " | truncatedQuery=" + getTruncatedQueryForLogs(query));
            try (ResultSet rs = stmt.executeQuery(query)) {
                // Chooses the writer by format; both the CSV and JSON writers stop at
                // effectiveLimit rows.
                if ("csv".equalsIgnoreCase(outputFormat)) {
                    recordCount = streamResultSetToCsvFile(rs, outputFilePath, effectiveLimit);
                } else {
                    recordCount = streamResultSetToJsonFile(rs, outputFilePath, effectiveLimit);
                }

                long queryEndTime = System.currentTimeMillis();
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "QUERY_END | endTime=" + formatEpochMillis(queryEndTime) +
                                " | durationMs=" + (queryEndTime - queryStartTime) +
                                " | queryContext=" + queryContext);
            } catch (Exception queryEx) {
                long queryEndTime = System.currentTimeMillis();
                logger.error(logFormat != null ? logFormat.getFormattedLog() : "",
                        "QUERY_FAILED | endTime=" + formatEpochMillis(queryEndTime) +
                                " | durationMs=" + (queryEndTime - queryStartTime) +
                                " | queryContext=" + queryContext +
                                " | truncatedQuery=" + getTruncatedQueryForLogs(query) +
                                " | runError=" + safeForLog(queryEx.getMessage()),
                        queryEx);
                // Rethrown after logging, so executeOneTemplate records the template as failed.
                throw queryEx;
            }
        } finally {
            // Both resources are released even if the query throws: a leaked permit
            // would drain source capacity permanently.
            try {
                dataSource.disconnect();
            } finally {
                permit.close();
            }
        }

        Instant jdbcTemplateEndedOn = Instant.now();
        long jdbcTemplateDurationMs = Duration.between(jdbcTemplateStartedOn, jdbcTemplateEndedOn).toMillis();
        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Completed JDBC template query execution.",
                "fiber_node_id=", fiberNodeId,
                "template_id=", templateId,
                "template_name=", templateName,
                "record_count=", String.valueOf(recordCount),
                "duration_ms=", String.valueOf(jdbcTemplateDurationMs),
                "duration_human=", toHumanReadableDuration(jdbcTemplateDurationMs));
        return recordCount;
    }

    /**
     * Streams ResultSet rows directly to a JSON file as a JSON array.
     * Each row is written immediately and never accumulated in memory.
     */
    private int streamResultSetToJsonFile(ResultSet rs, String filePath, int resultLimit) throws Exception {
        // Two rows with columns ID and VAL give [{'ID':..,'VAL':..},{..}], and no rows give [].
        // Labels win over column names, and duplicate labels keep the last value in the row
        // object.
        ResultSetMetaData meta = rs.getMetaData();
        int colCount = meta.getColumnCount();
        int count = 0;

        try (BufferedWriter writer = Files.newBufferedWriter(Path.of(filePath), StandardCharsets.UTF_8)) {
            writer.write("[");
            boolean firstRecord = true;
            while (rs.next() && count < resultLimit) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= colCount; i++) {
                    String colName = meta.getColumnLabel(i);
                    if (StringUtils.isNullOrEmpty(colName)) {
                        colName = meta.getColumnName(i);
                    }
                    Object normalizedValue = NetworkAnalysisWorkflowUtils.normalizeToJsonSimple(rs.getObject(i));
                    row.put(colName, normalizedValue);
                }
                if (!firstRecord) {
                    writer.write(",");
                }
                writer.write(row.toJSONString());
                firstRecord = false;
                count++;
            }
            writer.write("]");
        }
        return count;
    }

    /**
     * Streams ResultSet rows directly to a CSV file.
     * Each row is written immediately and never accumulated in memory.
     */
    private int streamResultSetToCsvFile(ResultSet rs, String filePath, int resultLimit) throws Exception {
        // The header line is written even when the query returns no rows, so an empty result is a
        // one-line file. Values pass through normalizeToJsonSimple and escapeCsv, and newLine()
        // writes the platform line separator.
        ResultSetMetaData meta = rs.getMetaData();
        int colCount = meta.getColumnCount();
        int count = 0;

        try (BufferedWriter writer = Files.newBufferedWriter(Path.of(filePath), StandardCharsets.UTF_8)) {
            for (int i = 1; i <= colCount; i++) {
                if (i > 1) {
                    writer.write(",");
                }
                String colName = meta.getColumnLabel(i);
                if (StringUtils.isNullOrEmpty(colName)) {
                    colName = meta.getColumnName(i);
                }
                writer.write(NetworkAnalysisWorkflowUtils.escapeCsv(colName));
            }
            writer.newLine();

            while (rs.next() && count < resultLimit) {
                for (int i = 1; i <= colCount; i++) {
                    if (i > 1) {
                        writer.write(",");
                    }
                    Object normalizedValue = NetworkAnalysisWorkflowUtils.normalizeToJsonSimple(rs.getObject(i));
                    writer.write(NetworkAnalysisWorkflowUtils.escapeCsv(normalizedValue));
                }
                writer.newLine();
                count++;
            }
        }
        return count;
    }

    /**
     * Caps JDBC streaming memory by aligning the driver fetch size with the
     * configured network-analysis batch size and the effective row cap.
     */
    private void applyNetworkAnalysisFetchSize(Statement stmt, int maxRows) throws SQLException {
        // For example, a configured fetch size of 1000 with maxRows 200 gives 200; maxRows 0
        // leaves the configured value unchanged.
        int fetchSize = tordeTroProperties.getNetworkAnalysisFetchSize();
        if (maxRows > 0) {
            fetchSize = Math.min(fetchSize, maxRows);
        }
        stmt.setFetchSize(fetchSize);
    }

    /**
     * Acquires a permit from the per-source database connection semaphore.
     * Blocks until a slot is available for the source described by {@code connection}.
     *
     * @param connection JDBC connection metadata (used to resolve source id)
     * @return acquired permit; release with {@link com.tordetro.threading.DatabaseConnectionSemaphoreManager.DatabasePermit#close()}
     * @throws InterruptedException if the calling thread is interrupted while waiting
     */
    private com.tordetro.threading.DatabaseConnectionSemaphoreManager.DatabasePermit acquireDatabasePermit(JSONObject connection)
            throws InterruptedException {
        // The key comes from resolvePermitSourceKey, so templates that name the same source id
        // share one partition even across different connection ids.
        return com.tordetro.threading.DatabaseConnectionSemaphoreManager.getInstance()
                .acquire(resolvePermitSourceKey(connection));
    }

    /**
     * Connects the datasource, releasing the acquired {@code permit} if the
     * connect throws. The caller's {@code try} block starts only after a
     * successful connect, so without this a failed connect would leak its permit.
     */
    private void connectOrReleasePermit(DataSource dataSource, com.tordetro.threading.DatabaseConnectionSemaphoreManager.DatabasePermit permit)
            throws Exception {
        try {
            dataSource.connect();
        } catch (Exception connectException) {
            // The original exception is rethrown unchanged after the permit is closed.
            permit.close();
            throw connectException;
        }
    }

    /**
     * Picks a stable identifier for the source a connection points at, used as
     * the permit partition key: a source id from the connection props, else the
     * connection id.
     */
    private String resolvePermitSourceKey(JSONObject connection) {
        // For example, props {source_id: 'S1'} with connection_id 'c9' give 'S1'; with none of the
        // props keys the result is 'c9', and with neither it is null. Keys are tried in the order
        // sourceId, source_id, src_id.
        if (connection == null) {
            return null;
        }
        JSONObject props = NetworkAnalysisWorkflowUtils.asJsonObject(connection.get("db_connection_props"));
        if (props != null) {
            for (String key : new String[]{"sourceId", "source_id", "src_id"}) {
                String value = NetworkAnalysisWorkflowUtils.safeString(props.get(key));
                if (StringUtils.isNotNullOrEmpty(value)) {
                    return value;
                }
            }
        }
        String connectionId = NetworkAnalysisWorkflowUtils.safeString(connection.get("connection_id"));
        return StringUtils.isNotNullOrEmpty(connectionId) ? connectionId : null;
    }

    private JSONObject buildJdbcSourceConfig(JSONObject connection) {
        // The connection comes from findConnectionById, which throws rather than return null.
        // Props are copied first, so src_type and source_type taken from the connection fields
        // override same-named props.
        JSONObject sourceConfig = new JSONObject();
        JSONObject props = NetworkAnalysisWorkflowUtils.asJsonObject(connection.get("db_connection_props"));
        if (props != null) {
            sourceConfig.putAll(props);
        }

        // db_src_type wins over src_type; the chosen value is written under both keys for the data
        // source factory.
        String srcType = NetworkAnalysisWorkflowUtils.safeString(connection.get("db_src_type"));
        if (StringUtils.isNullOrEmpty(srcType)) {
            srcType = NetworkAnalysisWorkflowUtils.safeString(connection.get("src_type"));
        }
        if (StringUtils.isNotNullOrEmpty(srcType)) {
            sourceConfig.put("src_type", srcType);
            sourceConfig.put("source_type", srcType);
        }

        return sourceConfig;
    }

    // -------------------------------------------------------------------------
    // REST template execution
    // -------------------------------------------------------------------------

    private Object executeRestTemplate(JSONObject template,
                                       JSONObject connection,
                                       String executionId,
                                       String fiberNodeId,
                                       JSONObject executionConfig,
                                       int timeoutSec,
                                       LogFormat logFormat,
                                       JSONObject fiberNodeDetails) throws Exception {
        Instant restTemplateStartedOn = Instant.now();
        String templateId = NetworkAnalysisWorkflowUtils.safeString(template.get("template_id"));
        String templateName = NetworkAnalysisWorkflowUtils.safeString(template.get("template_name"));
        // A missing template_id is replaced by the current millis, which then serves as
        // command_id, config_id and the URL path segment.
        if (StringUtils.isNullOrEmpty(templateId)) {
            templateId = String.valueOf(System.currentTimeMillis());
        }

        // The request carries operation, execution_id, type and command_id at the top level, the
        // connection marked as REST, a command with the resolved api_path and query params, and
        // metadata with tenant and timestamp.
        JSONObject commandRequest = new JSONObject();
        commandRequest.put("operation", "execute");
        commandRequest.put("execution_id", executionId);
        commandRequest.put("type", "API");
        commandRequest.put("command_id", templateId);

        JSONObject pythonConnection = NetworkAnalysisWorkflowUtils.deepCopy(connection);
        pythonConnection.put("connector_type", "REST");
        commandRequest.put("connection", pythonConnection);

        JSONObject restCommand = new JSONObject();
        restCommand.put("config_id", templateId);
        restCommand.put("connector_type", "REST");
        restCommand.put("api_http_method", NetworkAnalysisWorkflowUtils.safeString(template.get("api_http_method")));
        restCommand.put("api_path", NetworkAnalysisWorkflowUtils.replaceTemplateVariables(
                NetworkAnalysisWorkflowUtils.safeString(template.get("api_path")), fiberNodeId, fiberNodeDetails,
                executionConfig, "template_id=" + templateId + " api_path"));
        restCommand.put("api_query_params", NetworkAnalysisWorkflowUtils.replaceVariablesInJson(
                NetworkAnalysisWorkflowUtils.asJsonObject(template.get("api_query_params")), fiberNodeId,
                fiberNodeDetails, executionConfig));
        restCommand.put("timeout_seconds", timeoutSec);
        commandRequest.put("command", restCommand);
        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Starting REST/API template query execution.",
                "execution_id=", executionId,
                "fiber_node_id=", fiberNodeId,
                "template_id=", templateId,
                "template_name=", templateName,
                "api_http_method=", NetworkAnalysisWorkflowUtils.safeString(template.get("api_http_method")),
                "api_path=", String.valueOf(restCommand.get("api_path")),
                "timeout_sec=", String.valueOf(timeoutSec));

        JSONObject metadata = new JSONObject();
        metadata.put("tenant_id", NetworkAnalysisWorkflowUtils.safeString(executionConfig.get("tenant_id")));
        metadata.put("initiator", "network_analysis_workflow_step2");
        metadata.put("timestamp", Instant.now().toString());
        commandRequest.put("metadata", metadata);

        JSONObject pythonResponse;
        try {
            pythonResponse = invokePythonApi(commandRequest, templateId);
        } catch (Exception ex) {
            logger.errorWithTrace(ex, logFormat != null ? logFormat.getFormattedLog() : "",
                    "REST/API template query execution failed while invoking python service.",
                    "execution_id=", executionId,
                    "fiber_node_id=", fiberNodeId,
                    "template_id=", templateId,
                    "template_name=", templateName,
                    "error=", ex.getMessage());
            throw ex;
        }
        // Any status other than 'success' (ignoring case) fails the template. The message prefers
        // error_message, then error, then a fixed text.
        String status = NetworkAnalysisWorkflowUtils.safeString(pythonResponse.get("status"));
        if (!"success".equalsIgnoreCase(status)) {
            String errorMessage = NetworkAnalysisWorkflowUtils.safeString(pythonResponse.get("error_message"));
            if (StringUtils.isNullOrEmpty(errorMessage)) {
                errorMessage = NetworkAnalysisWorkflowUtils.safeString(pythonResponse.get("error"));
            }
            logger.error(logFormat != null ? logFormat.getFormattedLog() : "",
                    "REST/API template query execution returned failure status.",
                    "execution_id=", executionId,
                    "fiber_node_id=", fiberNodeId,
                    "template_id=", templateId,
                    "template_name=", templateName,
                    "status=", status,
                    "error=", errorMessage);
            throw new RuntimeException(StringUtils.isNotNullOrEmpty(errorMessage) ? errorMessage : "REST template failed");
        }

        JSONObject output = NetworkAnalysisWorkflowUtils.asJsonObject(pythonResponse.get("output"));
        Instant restTemplateEndedOn = Instant.now();
        long restTemplateDurationMs = Duration.between(restTemplateStartedOn, restTemplateEndedOn).toMillis();
        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Completed REST/API template query execution.",
                "execution_id=", executionId,
                "fiber_node_id=", fiberNodeId,
                "template_id=", templateId,
                "template_name=", templateName,
                "duration_ms=", String.valueOf(restTemplateDurationMs),
                "duration_human=", toHumanReadableDuration(restTemplateDurationMs));
        // A missing output or a missing result yields an empty object, which the JSON writer then
        // stores as {}.
        if (output == null) {
            return new JSONObject();
        }

        Object result = output.get("result");
        return result != null ? result : new JSONObject();
    }

    private JSONObject invokePythonApi(JSONObject payload, String commandId) throws Exception {
        // The command id is URL-encoded once and used for both the cloud endpoint and the local
        // endpoint.
        String encodedCommandId = java.net.URLEncoder.encode(commandId, StandardCharsets.UTF_8);

        // On cloud SAWS the call goes through TLSHttpsRequestor to the configured URL. No HTTP
        // status is available there, so 200 is passed as the fallback status_code.
        if (tordeTroProperties.isCloudSaws()) {
            String cloudEndpoint = NetworkAnalysisWorkflowUtils.safeString(pollingUrls.getPythonCommandExecutionUrl(encodedCommandId));
            if (StringUtils.isNullOrEmpty(cloudEndpoint)) {
                throw new IllegalStateException("python.command.execution.api is not configured");
            }
            String responseBody = TLSHttpsRequestor.postJsonData(cloudEndpoint, payload.toJSONString(), tordeTroProperties);
            return parsePythonResponse(responseBody, 200);
        }

        String pythonPort = NetworkAnalysisWorkflowUtils.safeString(tordeTroProperties.getPythonServicePort());
        if (StringUtils.isNullOrEmpty(pythonPort)) {
            throw new IllegalStateException("Python service port is not configured.");
        }

        String endpoint = String.format(PYTHON_COMMAND_ENDPOINT_TEMPLATE, encodedCommandId);
        // Local mode always targets the loopback address on the configured port, with the 120 s
        // request timeout.
        String url = String.format("http://127.0.0.1:%s%s", pythonPort, endpoint);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(PYTHON_SERVICE_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toJSONString()))
                .build();

        HttpResponse<String> response;
        try {
            response = pythonCommandHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before wrapping the exception, so the pool worker can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new Exception("Python service request interrupted", ie);
        }

        return parsePythonResponse(response.body(), response.statusCode());
    }

    /**
     * Only a JSON object is accepted; an array or scalar throws. status_code is added only when
     * the service did not send one: a local response {status: 'success'} with HTTP 500 gets
     * status_code 500, and executeRestTemplate still decides by 'status'.
     */
    private JSONObject parsePythonResponse(String responseBody, int fallbackStatusCode) throws Exception {
        if (StringUtils.isNullOrEmpty(responseBody)) {
            throw new Exception("Python service returned empty response");
        }

        org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
        Object parsed = parser.parse(responseBody);
        if (parsed instanceof JSONObject json) {
            if (fallbackStatusCode > 0 && !json.containsKey("status_code")) {
                json.put("status_code", fallbackStatusCode);
            }
            return json;
        }

        throw new Exception("Python service returned invalid response format");
    }

    // -------------------------------------------------------------------------
    // Output file writers (non-streaming, used only for REST templates)
    // -------------------------------------------------------------------------

    private void writeOutputFile(String filePath, String outputFormat, Object result) throws Exception {
        // CSV handles every shape itself. For JSON, arrays and objects are written as-is; other
        // values are normalized first and, if still not a container, wrapped as {value: text}, so
        // a value that normalizes to 'ok' becomes {'value':'ok'}.
        if ("csv".equalsIgnoreCase(outputFormat)) {
            writeCsvFile(filePath, result);
            return;
        }

        if (result instanceof JSONArray arr) {
            FileUtil.writeJsonToFile(filePath, arr);
            return;
        }

        if (result instanceof JSONObject obj) {
            FileUtil.writeJsonToFile(filePath, obj);
            return;
        }

        Object normalized = NetworkAnalysisWorkflowUtils.normalizeToJsonSimple(result);
        if (normalized instanceof JSONArray a) {
            FileUtil.writeJsonToFile(filePath, a);
            return;
        }
        if (normalized instanceof JSONObject o) {
            FileUtil.writeJsonToFile(filePath, o);
            return;
        }

        JSONObject wrapper = new JSONObject();
        wrapper.put("value", String.valueOf(normalized));
        FileUtil.writeJsonToFile(filePath, wrapper);
    }

    // -------------------------------------------------------------------------
    // s3_config helpers
    // -------------------------------------------------------------------------

    private JSONObject replaceFilenameInS3Config(JSONObject baseS3Config, String filename) {
        // For example, fields.key 'uploads/${filename}' with 'node7/raw/manifest.json' becomes
        // 'uploads/node7/raw/manifest.json'. A key without the placeholder throws, which fails the
        // calling template or manifest step.
        JSONObject s3Config = NetworkAnalysisWorkflowUtils.deepCopy(baseS3Config);
        JSONObject fields = NetworkAnalysisWorkflowUtils.asJsonObject(s3Config.get("fields"));
        if (fields == null) {
            throw new IllegalArgumentException("s3_config.fields is required");
        }

        String key = NetworkAnalysisWorkflowUtils.safeString(fields.get("key"));
        if (StringUtils.isNullOrEmpty(key) || !key.contains("${filename}")) {
            throw new IllegalArgumentException("s3_config.fields.key must contain ${filename}");
        }

        fields.put("key", key.replace("${filename}", filename));
        return s3Config;
    }

    // -------------------------------------------------------------------------
    // Utility helpers
    // -------------------------------------------------------------------------

    private String resolveAccountId(JSONObject executionConfig) {
        // executionConfig must be non-null here. The only caller before validation, the dry-run
        // branch, checks it first.
        String accountId = NetworkAnalysisWorkflowUtils.safeString(executionConfig.get("account_id"));
        if (StringUtils.isNotNullOrEmpty(accountId)) {
            return accountId;
        }
        return NetworkAnalysisWorkflowUtils.safeString(executionConfig.get("tenant_id"));
    }

    private String resolveWorkflowId(JSONObject executionConfig, String accountId) {
        // For example, workflow_id ['', ' wf-9 '] gives 'wf-9'. An all-blank array or a blank
        // string falls back to the account id.
        Object rawWorkflowId = executionConfig.get("workflow_id");
        if (rawWorkflowId instanceof JSONArray arr) {
            for (Object item : arr) {
                String value = NetworkAnalysisWorkflowUtils.safeString(item).trim();
                if (!value.isEmpty()) {
                    return value;
                }
            }
            return accountId;
        }

        String workflowId = NetworkAnalysisWorkflowUtils.safeString(rawWorkflowId).trim();
        return StringUtils.isNotNullOrEmpty(workflowId) ? workflowId : accountId;
    }

    private JSONObject findConnectionById(JSONArray connections, Object connectionId) {
        // Ids are compared in their string forms. Entries that are not JSON objects are skipped,
        // and no match throws with the searched id in the message.
        String targetId = NetworkAnalysisWorkflowUtils.safeString(connectionId);
        for (Object connectionObj : connections) {
            JSONObject connection = NetworkAnalysisWorkflowUtils.asJsonObject(connectionObj);
            if (connection == null) {
                continue;
            }
            String currentId = NetworkAnalysisWorkflowUtils.safeString(connection.get("connection_id"));
            if (targetId.equals(currentId)) {
                return connection;
            }
        }
        throw new IllegalArgumentException("Connection not found for connection_id=" + targetId);
    }

    private IdentificationStepDiscoveryResult discoverFiberNodeIds(JSONObject executionConfig,
                                                                   JSONObject identificationStep,
                                                                   JSONArray connections,
                                                                   int timeoutSec,
                                                                   int resultLimit,
                                                                   LogFormat logFormat,
                                                                   SmartScanExecutionMode smartScanMode) throws Exception {
        // The flags are read with parseBoolean, so only values it maps to TRUE bypass the query.
        Boolean bypassMasterQuery = NetworkAnalysisWorkflowUtils.parseBoolean(executionConfig.get("bypass_master_query"));
        Boolean isFiberNodesDefined = NetworkAnalysisWorkflowUtils.parseBoolean(executionConfig.get("is_fiber_nodes_defined"));
        List<String> configuredFiberNodeIds = parseFiberNodesFromExecutionConfig(executionConfig);
        // A normal scan reads rows through ScanJdbcReader and tracks exhaustion.
        boolean normalScan = smartScanMode.isScanOnly() && !smartScanMode.isDryRun();

        // The query runs unless either flag is true; otherwise the configured fiber_nodes list is
        // used further down.
        if (!Boolean.TRUE.equals(bypassMasterQuery) && !Boolean.TRUE.equals(isFiberNodesDefined)) {
            JSONObject identificationConnection = findConnectionById(connections, identificationStep.get("connection_id"));
            // No node id or node details exist yet, so only execution_config values are
            // substituted into the identification query.
            String query = NetworkAnalysisWorkflowUtils.replaceTemplateVariables(
                    NetworkAnalysisWorkflowUtils.safeString(identificationStep.get("db_query")),
                    null,
                    null,
                    executionConfig,
                    "identification_step.db_query"
            );
            if (StringUtils.isNullOrEmpty(query)) {
                throw new IllegalArgumentException("identification_step.db_query is required");
            }

            Instant discoveryStartedOn = Instant.now();
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "Starting identification_step query execution.",
                    "connection_id=", NetworkAnalysisWorkflowUtils.safeString(identificationStep.get("connection_id")),
                    "timeout_sec=", String.valueOf(timeoutSec),
                    "result_limit=", String.valueOf(resultLimit));

            JSONObject sourceConfig = buildJdbcSourceConfig(identificationConnection);
            String sourceType = NetworkAnalysisWorkflowUtils.safeString(sourceConfig.get("src_type"));
            DataSource dataSource = dataSourceFactory.getDataSource(sourceType, sourceConfig, false,
                    logFormat != null ? logFormat : new LogFormat());
            if (dataSource == null) {
                throw new IllegalStateException("Unsupported JDBC source type: " + sourceType);
            }

            List<String> fiberNodeIds = new ArrayList<>();
            JSONArray rows = new JSONArray();
            Map<String, JSONObject> detailsByFiberNodeId = new LinkedHashMap<>();
            List<JSONObject> columnMetadata = new ArrayList<>();
            boolean exhausted = false;
            // For example, a dry run with result_limit 100000 and a sample limit of 50 reads 50
            // rows; other runs use the full result_limit, never below 1.
            int rowLimit = smartScanMode.isDryRun()
                    ? Math.max(1, Math.min(resultLimit, smartScanMode.getSampleLimit()))
                    : Math.max(1, resultLimit);
            com.tordetro.threading.DatabaseConnectionSemaphoreManager.DatabasePermit permit = acquireDatabasePermit(identificationConnection);
            connectOrReleasePermit(dataSource, permit);
            try (Connection conn = dataSource.connection;
                 Statement stmt = conn.createStatement()) {
                stmt.setQueryTimeout(Math.max(1, timeoutSec));
                stmt.setMaxRows(rowLimit);
                applyNetworkAnalysisFetchSize(stmt, rowLimit);
                String queryContext = buildNetworkAnalysisQueryContext(
                        executionConfig,
                        sourceType,
                        "identification_step",
                        "identification_step",
                        "identification_step",
                        null
                );
                long queryStartTime = System.currentTimeMillis();
                logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                        "QUERY_START | startTime=" + formatEpochMillis(queryStartTime) +
                                " | queryContext=" + queryContext +
                                " | truncatedQuery=" + getTruncatedQueryForLogs(query));
                try (ResultSet rs = stmt.executeQuery(query)) {
                    // A normal scan hands reading to ScanJdbcReader and takes as node ids only
                    // rows whose entity_key is a String. The other path treats the first column as
                    // the node id.
                    if (normalScan) {
                        ScanJdbcReader.Result readResult = ScanJdbcReader.read(rs, rowLimit);
                        rows = readResult.rows();
                        columnMetadata = readResult.columns();
                        exhausted = readResult.exhausted();
                        for (Object rowObj : rows) {
                            JSONObject row = (JSONObject) rowObj;
                            if (row.get("entity_key") instanceof String key) {
                                fiberNodeIds.add(key);
                                detailsByFiberNodeId.put(key, row);
                            }
                        }
                    } else {
                        // Column metadata pairs each column label, or its name when the label is
                        // empty, with the database type name, and is built before any row is read.
                        ResultSetMetaData meta = rs.getMetaData();
                        int columnCount = meta.getColumnCount();
                        for (int i = 1; i <= columnCount; i++) {
                            String metaName = meta.getColumnLabel(i);
                            if (StringUtils.isNullOrEmpty(metaName)) {
                                metaName = meta.getColumnName(i);
                            }
                            columnMetadata.add(ScanArtifactBuilder.buildColumnMetadata(
                                    metaName, meta.getColumnTypeName(i)));
                        }
                        // The cap counts accepted node ids, not rows read: rows with a null or
                        // empty first column are skipped without counting. Column names are
                        // lowercased with Locale.ROOT, so 'FIBER_NODE' becomes 'fiber_node'.
                        while (rs.next() && fiberNodeIds.size() < rowLimit) {
                            Object first = rs.getObject(1);
                            if (first == null || StringUtils.isNullOrEmpty(String.valueOf(first))) {
                                continue;
                            }
                            String fiberNodeId = String.valueOf(first);
                            JSONObject normalizedRow = new JSONObject();
                            for (int i = 1; i <= columnCount; i++) {
                                String colName = meta.getColumnLabel(i);
                                if (StringUtils.isNullOrEmpty(colName)) {
                                    colName = meta.getColumnName(i);
                                }
                                colName = colName.toLowerCase(java.util.Locale.ROOT);
                                Object value = i == 1 ? first : rs.getObject(i);
                                Object normalizedValue = NetworkAnalysisWorkflowUtils.normalizeToJsonSimple(value);
                                normalizedRow.put(colName, normalizedValue);
                            }
                            // A duplicate id appears twice in the list and in the rows, while the
                            // details map keeps the last row for that id.
                            fiberNodeIds.add(fiberNodeId);
                            rows.add(normalizedRow);
                            detailsByFiberNodeId.put(fiberNodeId, normalizedRow);
                        }
                    }
                    long queryEndTime = System.currentTimeMillis();
                    logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                            "QUERY_END | endTime=" + formatEpochMillis(queryEndTime) +
                                    " | durationMs=" + (queryEndTime - queryStartTime) +
                                    " | queryContext=" + queryContext);
                } catch (Exception queryEx) {
                    long queryEndTime = System.currentTimeMillis();
                    logger.error(logFormat != null ? logFormat.getFormattedLog() : "",
                            "QUERY_FAILED | endTime=" + formatEpochMillis(queryEndTime) +
                                    " | durationMs=" + (queryEndTime - queryStartTime) +
                                    " | queryContext=" + queryContext +
                                    " | truncatedQuery=" + getTruncatedQueryForLogs(query) +
                                    " | runError=" + safeForLog(queryEx.getMessage()),
                            queryEx);
                    throw queryEx;
                }
            } finally {
                try {
                    dataSource.disconnect();
                } finally {
                    permit.close();
                }
            }

            long discoveryDurationMs = Duration.between(discoveryStartedOn, Instant.now()).toMillis();
            // Backs up the statement timeout for a normal scan that returned too slowly.
            if (normalScan && discoveryDurationMs >= Math.max(1, timeoutSec) * 1000L) {
                throw new java.sql.SQLTimeoutException("normal scan exceeded its query time budget");
            }
            logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                    "Completed identification_step query execution.",
                    "discovered_fiber_nodes=", String.valueOf(fiberNodeIds.size()),
                    "duration_ms=", String.valueOf(discoveryDurationMs),
                    "duration_human=", toHumanReadableDuration(discoveryDurationMs));
            return new IdentificationStepDiscoveryResult(fiberNodeIds, rows, detailsByFiberNodeId,
                    columnMetadata, discoveryDurationMs, exhausted);
        }

        // Reached only when a flag bypasses the query; a normal scan needs live discovery, so it
        // rejects the bypass.
        if (normalScan) {
            throw new IllegalArgumentException("normal scan cannot bypass source discovery");
        }
        if (configuredFiberNodeIds.isEmpty()) {
            throw new IllegalArgumentException("execution_config.fiber_nodes is required when bypass_master_query/is_fiber_nodes_defined is true");
        }
        logger.info(logFormat != null ? logFormat.getFormattedLog() : "",
                "Using execution_config.fiber_nodes and skipping identification_step.",
                "bypass_master_query=", String.valueOf(Boolean.TRUE.equals(bypassMasterQuery)),
                "is_fiber_nodes_defined=", String.valueOf(Boolean.TRUE.equals(isFiberNodesDefined)));
        return IdentificationStepDiscoveryResult.bypassed(configuredFiberNodeIds);
    }

    private List<String> parseFiberNodesFromExecutionConfig(JSONObject executionConfig) {
        List<String> fiberNodeIds = new ArrayList<>();
        // Array entries are kept in their string form without trimming. A string is split on
        // commas and trimmed, so 'n1, n2,,n3' gives [n1, n2, n3]. Any other type gives an empty
        // list.
        Object rawFiberNodes = executionConfig.get("fiber_nodes");
        if (rawFiberNodes == null) {
            return fiberNodeIds;
        }

        if (rawFiberNodes instanceof JSONArray arr) {
            for (Object value : arr) {
                if (value != null && StringUtils.isNotNullOrEmpty(String.valueOf(value))) {
                    fiberNodeIds.add(String.valueOf(value));
                }
            }
            return fiberNodeIds;
        }

        if (rawFiberNodes instanceof String text && StringUtils.isNotNullOrEmpty(text)) {
            for (String token : text.split(",")) {
                String trimmed = token.trim();
                if (StringUtils.isNotNullOrEmpty(trimmed)) {
                    fiberNodeIds.add(trimmed);
                }
            }
        }

        return fiberNodeIds;
    }

    private void validateRequiredSections(JSONObject inputConfigJson,
                                          JSONObject executionConfig,
                                          JSONObject identificationStep,
                                          JSONObject collectionStep,
                                          JSONObject s3Config,
                                          SmartScanExecutionMode smartScanMode) {
        // Checks run in a fixed order and stop at the first failure, whose message names the
        // missing piece.
        if (executionConfig == null || executionConfig.isEmpty()) {
            throw new IllegalArgumentException("execution_config is required");
        }
        // A dry run needs scan_only to be the boolean true (a string 'true' fails) and dry_run to
        // be a JSON object.
        if (smartScanMode.isDryRun()
                && (!Boolean.TRUE.equals(executionConfig.get("scan_only"))
                || !(executionConfig.get("dry_run") instanceof JSONObject))) {
            throw new IllegalArgumentException("dry_run requires scan_only:true and an object");
        }
        if (StringUtils.isNullOrEmpty(resolveAccountId(executionConfig))) {
            throw new IllegalArgumentException("execution_config.account_id or execution_config.tenant_id is required");
        }
        if (s3Config == null || s3Config.isEmpty()) {
            throw new IllegalArgumentException("s3_config is required");
        }

        JSONObject fields = NetworkAnalysisWorkflowUtils.asJsonObject(s3Config.get("fields"));
        if (s3Config.get("url") == null || fields == null) {
            throw new IllegalArgumentException("s3_config.url and s3_config.fields are required");
        }
        // Repeats the check that replaceFilenameInS3Config makes for each upload, so a bad key
        // fails before any query runs.
        String keyTemplate = NetworkAnalysisWorkflowUtils.safeString(fields.get("key"));
        if (StringUtils.isNullOrEmpty(keyTemplate) || !keyTemplate.contains("${filename}")) {
            throw new IllegalArgumentException("s3_config.fields.key must contain ${filename}");
        }

        if (identificationStep == null || identificationStep.isEmpty()) {
            throw new IllegalArgumentException("identification_step is required");
        }

        if (collectionStep == null || collectionStep.isEmpty()) {
            throw new IllegalArgumentException("collection_step is required");
        }

        JSONArray templates = NetworkAnalysisWorkflowUtils.asJsonArray(collectionStep.get("KPI_query_templates"));
        // An empty or missing template list is accepted only when the mode's allowsEmptyTemplates
        // says so.
        if ((templates == null || templates.isEmpty()) && !smartScanMode.allowsEmptyTemplates()) {
            throw new IllegalArgumentException("collection_step.KPI_query_templates is required");
        }
    }

    private Object applyResultLimit(Object result, int resultLimit) {
        // Only arrays are trimmed, keeping the first resultLimit items: 5 items with a limit of 3
        // keep items 0 to 2. Objects and scalars pass through, and so do arrays when the limit is
        // 0 or less.
        if (result instanceof JSONArray arr) {
            if (resultLimit > 0 && arr.size() > resultLimit) {
                JSONArray limitedArr = new JSONArray();
                for (int i = 0; i < Math.min(arr.size(), resultLimit); i++) {
                    limitedArr.add(arr.get(i));
                }
                return limitedArr;
            }
            return arr;
        }
        return result;
    }

    private int resolvePositiveInt(Object value, int defaultValue) {
        // Zero, negative values and anything parseInteger cannot read all fall back to the
        // default.
        Integer parsed = NetworkAnalysisWorkflowUtils.parseInteger(value);
        return parsed != null && parsed > 0 ? parsed : defaultValue;
    }

    /**
     * Resolves {@code result_limit}, falling back to the default when it is
     * missing or not positive.
     */
    private int resolveRequestedResultLimit(JSONObject executionConfig) {
        return resolvePositiveInt(executionConfig.get("result_limit"), DEFAULT_RESULT_LIMIT);
    }

    private void writeCsvFile(String filePath, Object result) throws Exception {
        // Wrap objects and scalar values as rows so every shape goes through one CSV writer.
        if (result instanceof JSONArray arr) {
            writeCsvFromJsonArray(filePath, arr);
            return;
        }
        if (result instanceof JSONObject obj) {
            JSONArray rows = new JSONArray();
            rows.add(obj);
            writeCsvFromJsonArray(filePath, rows);
            return;
        }
        // A scalar becomes one row {value: result}, giving a 'value' header and a single data
        // line.
        JSONArray rows = new JSONArray();
        JSONObject value = new JSONObject();
        value.put("value", result);
        rows.add(value);
        writeCsvFromJsonArray(filePath, rows);
    }

    private void writeCsvFromJsonArray(String filePath, JSONArray rows) throws Exception {
        // The file is created before the empty check, so a null or empty array leaves an empty
        // file.
        try (FileWriter writer = new FileWriter(filePath, StandardCharsets.UTF_8)) {
            if (rows == null || rows.isEmpty()) {
                return;
            }

            // Headers come only from the first row's keys, in its iteration order. Later rows get
            // empty cells for missing columns, and keys outside the header are dropped.
            Set<String> headers = new LinkedHashSet<>();
            Object firstRow = rows.get(0);
            if (firstRow instanceof JSONObject json) {
                for (Object key : json.keySet()) {
                    headers.add(String.valueOf(key));
                }
            } else {
                headers.add("value");
            }

            List<String> headerList = new ArrayList<>(headers);
            // Header names are joined without escaping, while each cell value goes through
            // escapeCsvValue.
            writer.write(String.join(",", headerList));
            writer.write("\n");

            for (Object rowObj : rows) {
                JSONObject row;
                if (rowObj instanceof JSONObject json) {
                    row = json;
                } else {
                    // A non-object row is written as {value: row}; under an object-derived header
                    // that has no 'value' column, it yields empty cells.
                    row = new JSONObject();
                    row.put("value", rowObj);
                }

                for (int i = 0; i < headerList.size(); i++) {
                    String col = headerList.get(i);
                    writer.write(escapeCsvValue(row.get(col)));
                    if (i < headerList.size() - 1) {
                        writer.write(",");
                    }
                }
                writer.write("\n");
            }
        }
    }

    private String escapeCsvValue(Object value) {
        // For example, 'a,"b"' needs quotes and its quotes are doubled, giving '"a,""b"""'; a null
        // cell is written as an empty field.
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value);
        boolean needsQuotes = text.contains(",") || text.contains("\n") || text.contains("\"");
        text = text.replace("\"", "\"\"");
        return needsQuotes ? "\"" + text + "\"" : text;
    }

    /**
     * Converts raw milliseconds into a human-readable duration string.
     *
     * @param durationMs elapsed duration in milliseconds
     * @return formatted duration value such as {@code 1 s 223 ms}
     */
    private String toHumanReadableDuration(long durationMs) {
        // For example, 999 gives '999 ms', 60000 gives '1 m 0 s', and 3723456 gives '1 h 2 m 3 s
        // 456 ms' (one hour, 2 minutes, then 3456 ms left over).
        if (durationMs < 1000) {
            return durationMs + " ms";
        }
        long totalMs = durationMs;
        long hours = totalMs / (1000 * 60 * 60);
        long minutes = (totalMs % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (totalMs % (1000 * 60)) / 1000;
        long ms = totalMs % 1000;

        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(" h ");
        }
        if (minutes > 0 || hours > 0) { // keep minutes if hours exist
            sb.append(minutes).append(" m ");
        }
        sb.append(seconds).append(" s");
        if (ms > 0) {
            sb.append(" ").append(ms).append(" ms");
        }
        return sb.toString();
    }

    private String formatEpochMillis(long epochMillis) {
        // Uses QUERY_TIME_FORMATTER, so query timestamps follow the JVM's default zone.
        return QUERY_TIME_FORMATTER.format(java.time.Instant.ofEpochMilli(epochMillis));
    }

    private String safeForLog(String value) {
        // Turns null or empty text into '', so log concatenation never prints 'null'.
        return StringUtils.isNotNullOrEmpty(value) ? value : "";
    }

    private String getTruncatedQueryForLogs(String query) {
        if (StringUtils.isNullOrEmpty(query)) {
            return "";
        }
        // For example, a 250-character query is collapsed to single spaces and cut to its first
        // 100 characters plus '...'; a query of 100 characters or fewer is logged whole.
        String normalizedQuery = query.replaceAll("\\s+", " ").trim();
        if (normalizedQuery.length() <= QUERY_LOG_TRUNCATE_LENGTH) {
            return normalizedQuery;
        }
        return normalizedQuery.substring(0, QUERY_LOG_TRUNCATE_LENGTH) + "...";
    }

    private String buildNetworkAnalysisQueryContext(JSONObject executionConfig,
                                                    String sourceType,
                                                    String queryType,
                                                    String queryId,
                                                    String queryName,
                                                    String fiberNodeId) {
        // The execution id is read from execution_config, not from the resolved id, so when
        // execution_id was missing and an 'exec-' id was generated, the context shows an empty
        // executionId.
        String executionId = executionConfig != null
                ? NetworkAnalysisWorkflowUtils.safeString(executionConfig.get("execution_id"))
                : "";
        return "sourceType=" + safeForLog(sourceType) +
                ", queryId=" + safeForLog(queryId) +
                ", queryName=" + safeForLog(queryName) +
                ", queryType=" + safeForLog(queryType) +
                ", fiberNodeId=" + safeForLog(fiberNodeId) +
                ", executionId=" + safeForLog(executionId);
    }

}
