/*
 * Runs rule and profile jobs described by execution-metadata JSON, and polls a jobs API to start
 * ready jobs. Both start methods funnel into executeExecution. It attaches a connection config to
 * each source, then walks the nodes in order. For each node it may warm up a Databricks SQL
 * warehouse, checks for cancellation, picks an executor keyed by source id, and hands the node to
 * a profile or rule class. When all nodes finish, it posts a resume call built by
 * generateSfnResumePayload. The polling side chains getReadyJobs, parseReadyJobs and
 * executeAllJobs, and each job ends in an HTTP POST from executeJob.
 */
package com.tordetro.services;

import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.DatabricksSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.monitoring.ExecutionTracker;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.rule.BaseRule;
import com.tordetro.rule.CMMRule;
import com.tordetro.rule.CMTRule;
import com.tordetro.rule.Connector;
import com.tordetro.rule.FKRule;
import com.tordetro.rule.Node;
import com.tordetro.rule.NodeExecutionMetadata;
import com.tordetro.rule.ProfileNode;
import com.tordetro.rule.ProfileRule;
import com.tordetro.rule.Source;
import com.tordetro.threading.DatabaseConnectionSemaphoreManager;
import com.tordetro.threading.DatabaseQueryExecutorRegistry;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.SelfSignedHttps;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.ConnectionManager;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
@EnableAsync
public class RuleExecutionService {

    private static final CustomLogger logger = CustomLogger.getLogger(RuleExecutionService.class);

    @Autowired
    private PollingUrls pollingUrls;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired
    private DataSourceConnectionService connectionService;

    @Autowired
    private DatabaseQueryExecutorRegistry databaseQueryExecutorRegistry;

    @Autowired
    private PivotService pivotService;

    @Autowired
    private ExecutionTracker executionTracker;

    /**
     * Not injected: init creates it once, and every rule and sample query this bean runs shares
     * it.
     */
    private DataSourceFactory dataSourceFactory;

    /**
     * Selects the HTTP client; only the value "caSigned", in any letter case, routes requests
     * through TLSHttpsRequestor, and anything else uses SelfSignedHttps.
     */
    @Value("${https.cert.type}")
    private String certType;

    /**
     * Runs after field injection, so dataSourceFactory is null until the container calls this.
     */
    @PostConstruct
    private void init() {
        this.dataSourceFactory = new DataSourceFactory();
    }

    /**
     * Returns to the caller at once; executeExecution catches its own exceptions, so failures show
     * up only in logs and in the ExecutionTracker.
     */
    @Async
    public void startExecution(JSONObject nodeExecutionMetadataJson) {
        executeExecution(nodeExecutionMetadataJson);
    }

    /**
     * Blocks the calling thread until every node has run and the resume call has been posted.
     */
    public void startExecutionSync(JSONObject nodeExecutionMetadataJson) {
        executeExecution(nodeExecutionMetadataJson);
    }

    private void executeExecution(JSONObject nodeExecutionMetadataJson) {

        long startTime = System.currentTimeMillis();

        // String.valueOf turns a missing job_id into the text "null", and that text is what gets
        // registered and logged.
        String jobId = String.valueOf(nodeExecutionMetadataJson.get("job_id"));

        // Accepts either the snake_case or the camelCase key, and execution_id wins when both are
        // present.
        Object executionIdValue = nodeExecutionMetadataJson.get("execution_id");
        if (executionIdValue == null) {
            executionIdValue = nodeExecutionMetadataJson.get("executionId");
        }
        // Gives the tracker a non-null id even when neither key is present.
        String executionId = executionIdValue != null ? String.valueOf(executionIdValue) : "unknownExecutionId";

        logger.info("***************** Rule Job Execution Started {ExecutionID: " + executionId + " } - {JobId: " + jobId + "} ********************");

        // Register job in JobTracker
        JobTracker.registerJob(jobId, "RULE");
        // Registration happens before the try so that the finally block can always unregister the
        // job.
        executionTracker.startExecution(executionId, "job-exec", null);

        // Becomes true only after the resume call returns, so a failing resume post counts as a
        // failed execution.
        boolean isExecutionSuccess = false;

        try {
            NodeExecutionMetadata nodeExecutionMetadata = new NodeExecutionMetadata(nodeExecutionMetadataJson, connectionService);

            // Connection configs are fetched for all sources before any node runs, because both
            // the rule classes and the warehouse warm-up read them from the Source objects.
            for (Source thisSource : nodeExecutionMetadata.getSources()) {
                String thisSourceId = thisSource.getSrcId();
                JSONObject thisSourceConnectionConfig = connectionService.getSourceConnectionConfig(thisSourceId);
                thisSource.setConnConfig(thisSourceConnectionConfig);
            }

            for (Node node : nodeExecutionMetadata.getNodes()) {
                LogFormat logFormat = new LogFormat();
                logFormat.setLogFormat("rule", nodeExecutionMetadata.getJobId(), node.getSrcId());
                // Runs before the cancellation check; it logs its own errors and never stops the
                // loop.
                runSampleQueryIfDatabricksWarehouseCluster(nodeExecutionMetadata, node, logFormat);

                //Check if the job was cancelled before executing each rule.
                if (JobTracker.isCancellationRequested(jobId)) {
                    logger.info(logFormat.getFormattedLog(), "Job {} cancelled, stopping execution.", jobId);
                    break; 
                }
                // All nodes without a source id share one executor registered under "unknown".
                String sourceId = (StringUtils.isNotNullOrEmpty(node.getSrcId()) ? node.getSrcId() : "unknown");
                // Nodes of the same source get the same executor, which is passed into the rule
                // class that runs their queries.
                ExecutorService sourceExecutor = databaseQueryExecutorRegistry.getExecutor(sourceId);

                // ProfileNode instances take the profile path, and every other node type goes
                // through the rule selection below.
                if (node instanceof ProfileNode) {
                    startProfileExecution(nodeExecutionMetadata, (ProfileNode) node, sourceExecutor, logFormat, jobId);
                } else {
                    startRuleExecution(nodeExecutionMetadata, node, sourceExecutor, logFormat, jobId);
                }
            }

            // Posted with a null LogFormat; an exception from any node skips this call and the job
            // goes to the catch block.
            resumeSfnTask(nodeExecutionMetadata, null);
            isExecutionSuccess = true;
            executionTracker.completeExecution(executionId);

        } catch (Exception e) {
            // Any exception aborts the remaining nodes and the resume post, and the execution is
            // marked failed.
            logger.error("Rule job execution failed for jobId: " + jobId, e);
            executionTracker.failExecution(executionId, e);
        } finally {
            // The IsJobExecutionRunning system property is reset only in isCloudSaws mode, while
            // the job is unregistered in every case.
            if (tordeTroProperties.isCloudSaws()) {
                System.setProperty("IsJobExecutionRunning", "false");
            }
            // Clean up: unregister job from tracker
            JobTracker.unregisterJob(jobId);
        }

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;

        // Fully qualified because the imported JSONObject is the json-simple one.
        org.json.JSONObject jobLog = new org.json.JSONObject();
        jobLog.put("job_id", jobId);
        jobLog.put("execution_status", isExecutionSuccess ? "success" : "failure");
        // Integer division truncates, so a run of 2999 ms is logged as 2 seconds.
        jobLog.put("execution_time_seconds", duration / 1000);
        logger.info(jobLog);

        logger.info("***************** Rule Job Execution Completed {ExecutionID: " + executionId + " } - {JobId: " + jobId + "} ********************");


    }

    /**
     * Builds a ProfileRule from the first entry of the connector details only, with the same
     * argument list the rule classes receive.
     */
    public void startProfileExecution(NodeExecutionMetadata nodeExecutionMetadata, ProfileNode node, ExecutorService executorService, LogFormat logFormat,String jobId) {

        logger.info(logFormat.getFormattedLog(), "Profile Execution started for table:", node.getTableName());

        ProfileRule profileRule = new ProfileRule(executorService, node, nodeExecutionMetadata.getSources(), nodeExecutionMetadata.getConnectorDetails().get(0), nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(), logFormat, tordeTroProperties, dataSourceFactory, pivotService,jobId);
        profileRule.executeQueries();

        logger.info(logFormat.getFormattedLog(), "Profile Execution completed for table:", node.getTableName());
    }

    /**
     * Chooses the rule class and runs its queries on the given executor, logging the rule id and
     * the name when one is set.
     */
    public void startRuleExecution(NodeExecutionMetadata nodeExecutionMetadata, Node node, ExecutorService executorService, LogFormat logFormat,String jobId) {

        String startMessage = "Execution started for Rule Id: " + node.getRuleId();
        if (node.getNodeName() != null && !node.getNodeName().isEmpty()) {
            startMessage += " | Name: " + node.getNodeName();
        }
        logger.info(logFormat.getFormattedLog(), startMessage);

        // The sequential flag alone decides between the typed rules and BaseRule; when it is
        // false, BaseRule runs whatever the rule type is.
        if (node.getIsSeqRequired()) {
            // The rule type is compared ignoring case and must be non-null on this branch; any
            // type other than CMM or CMT falls through to FKRule.
            if (node.getRuleType().equalsIgnoreCase("CMM")) {
                logger.info("Executing CMM Rule", node.getRuleId());
                CMMRule cmmRule = new CMMRule(executorService, node, nodeExecutionMetadata.getSources(), nodeExecutionMetadata.getConnectorDetails().get(0), nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(), logFormat, tordeTroProperties, dataSourceFactory, pivotService,jobId);
                cmmRule.executeQueries();
            } else if (node.getRuleType().equalsIgnoreCase("CMT")) {
                logger.info("Executing CMT Rule", node.getRuleId());
                CMTRule cmtRule = new CMTRule(executorService, node, nodeExecutionMetadata.getSources(), nodeExecutionMetadata.getConnectorDetails().get(0), nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(), logFormat, tordeTroProperties, dataSourceFactory, pivotService,jobId);
                cmtRule.executeQueries();
            } else {
                logger.info("Executing FK Rule", node.getRuleId());
                FKRule fkRule = new FKRule(executorService, node, nodeExecutionMetadata.getSources(), nodeExecutionMetadata.getConnectorDetails().get(0), nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(), logFormat, tordeTroProperties, dataSourceFactory, pivotService,jobId);
                fkRule.executeQueries();
            }
        } else {
            logger.info("Executing Base Rule ", node.getRuleId());
            BaseRule baseRule = new BaseRule(executorService, node, nodeExecutionMetadata.getSources(), nodeExecutionMetadata.getConnectorDetails().get(0), nodeExecutionMetadata.getExecutionId(), nodeExecutionMetadata.getS3PreSignedPostUrl(), logFormat, tordeTroProperties, dataSourceFactory, pivotService,jobId);
            baseRule.executeQueries();
        }

        String completionMessage = "Execution completed for Rule Id: " + node.getRuleId();
        if (node.getNodeName() != null && !node.getNodeName().isEmpty()) {
            completionMessage += " | Name: " + node.getNodeName();
        }
        logger.info(logFormat.getFormattedLog(), completionMessage);
    }

    /**
     * A type of "JSON" means the message is used directly as the metadata object. Any other type,
     * including a missing one that String.valueOf turns into "null", treats the message as a
     * presigned URL, downloads it and parses the content.
     */
    public JSONObject getExecutionMetadataFromPayload(JSONObject websocketMessage) {
        JSONObject executionMetadata = new JSONObject();
        String contentType = String.valueOf(websocketMessage.get("type"));
        Object messageContent = websocketMessage.get("message");

        if (contentType.equalsIgnoreCase("JSON")) {
            executionMetadata = (JSONObject) messageContent;
        } else {
            String s3Url = String.valueOf(messageContent);
            String fileContent = TLSHttpsRequestor.downloadWithPresignedUrl(s3Url, tordeTroProperties);
            try {
                executionMetadata = JsonUtil.parseToJsonObject(fileContent);
            } catch (ParseException e) {
                // A parse failure is only logged, and the caller receives the empty object created
                // at the start.
                logger.error("Failed to parse execution metadata payload", e);
            }
        }
        return executionMetadata;
    }

    /**
     * Fetches and parses metadata from a URL; any exception is logged and an empty JSONObject is
     * returned instead.
     */
    public JSONObject getExecutionMetadataFromS3(String url) {
        JSONObject executionMetadata = new JSONObject();
        try {
            // The empty arrays mean no query parameters and no extra headers are sent.
            String res = isCASignedCertConfigured(certType) ? TLSHttpsRequestor.executeGet(url, new Object[0], new Object[0], tordeTroProperties, true) : SelfSignedHttps.executeGetRequest(url, new Object[0], new Object[0], tordeTroProperties);
            executionMetadata = JsonUtil.parseToJsonObject(res);
        } catch (Exception e) {
			logger.error("Failed to get execution metadata from S3", e);
        }
        return executionMetadata;
    }

    /**
     * Returns null when no API key is configured, and an empty string when the response is empty
     * or contains the text "error" anywhere. Otherwise it returns the raw response body.
     */
    public String getReadyJobs() {

        if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
            Object[] headerNames = {"Authorization", "x-api-key"};
            // The same key goes into both headers, with "default-" in front of it in the
            // Authorization value.
            Object[] headerValues = {"default-" + tordeTroProperties.getApiKey(), tordeTroProperties.getApiKey()};

            String resp = (isCASignedCertConfigured(certType)) ? TLSHttpsRequestor.executeGet(pollingUrls.getGetReadyJobsApi(), new Object[0], new Object[0], headerNames, headerValues ,tordeTroProperties) : SelfSignedHttps.executeGetRequest(pollingUrls.getGetReadyJobsApi(), new Object[0], new Object[0], headerNames, headerValues , tordeTroProperties);

            return (!StringUtils.isNullOrEmpty(resp) && !resp.contains("error")) ? resp : "";
        } else {
            logger.info("API Key is missing in configuration file");
            return null;
        }
    }

    /**
     * Never returns null: a null parse result or any exception gives an empty array.
     */
    public JSONArray parseReadyJobs(String readyJobsResponse) {
        JSONArray readyJobs = new JSONArray();
        try {
            JSONArray parsedJobs = JsonUtil.parseToJsonArray(readyJobsResponse);
            readyJobs = parsedJobs != null ? parsedJobs : new JSONArray();
        } catch (Exception e) {
            logger.error("Failed to parse ready jobs response", e);
        }
        return readyJobs;
    }
    private boolean isCASignedCertConfigured(String CertType) {
        return "caSigned".equalsIgnoreCase(CertType);
    }


    /**
     * Builds the job_category field and then defers to the payload overload. For example, the
     * input "\"rule \"" loses its quotes to become "rule ", is trimmed to "rule" and is sent as
     * "RULE".
     */
    public void executeJob(String jobId, String jobCategory) {
        logger.info("Executing job : ", jobId);
        JSONObject payload = new JSONObject();

        // A null, empty or literal "null" category (any case, spaces trimmed) is sent as a JSON
        // null. A quoted "\"null\"" does not match here and becomes "NULL".
        if (StringUtils.isNullOrEmpty(jobCategory) || "null".equalsIgnoreCase(String.valueOf(jobCategory).trim())) {
            payload.put("job_category", null);
        } else {
            String normalizedJobCategory = String.valueOf(jobCategory)
                    .replace("\"", "")
                    .trim()
                    .toUpperCase();
            payload.put("job_category", normalizedJobCategory);
        }

        executeJob(jobId, payload);
    }

    /**
     * Executes a job by filling the URL template and posting the whole payload. executeAllJobs
     * passes the ready-job object itself as the body.
     */
    public void executeJob(String jobId, JSONObject payload) {
        logger.info("Executing job : ", jobId);
        // Replaces every occurrence of the literal "{jobId}" in the configured template.
        String modifiedExecuteJobURL = pollingUrls.getExecuteJobFromExecutionsApi().replace("{jobId}", jobId);

        LogFormat logFormat = new LogFormat();
        // The job id goes in the third slot here, the one that the execution loop fills with the
        // source id.
        logFormat.setLogFormat("rule", "", jobId);

        logger.info("Executing job with payload: ", sanitizeExecutePayloadForLog(payload).toJSONString());

        TLSHttpsRequestor.executePost(modifiedExecuteJobURL, payload.toJSONString(), tordeTroProperties, logFormat);
    }

    /**
     * Copies the entries into a new object so that removing account_id for the log leaves the
     * posted payload untouched; a null payload gives an empty object.
     */
    private JSONObject sanitizeExecutePayloadForLog(JSONObject payload) {
        JSONObject sanitizedPayload = new JSONObject();
        if (payload == null) {
            return sanitizedPayload;
        }
        sanitizedPayload.putAll(payload);
        sanitizedPayload.remove("account_id");
        return sanitizedPayload;
    }

    /**
     * Starts each ready job in order with a POST. Entries that are not objects, or whose job_id is
     * missing or empty, are logged and skipped.
     */
    public void executeAllJobs(JSONArray readyJobs) {
        for (Object readyJobObject : readyJobs) {
            if (!(readyJobObject instanceof JSONObject)) {
                logger.error("Invalid ready job payload. Expected object but found: ", readyJobObject);
                continue;
            }

            JSONObject readyJob = (JSONObject) readyJobObject;
            String jobId = String.valueOf(readyJob.get("job_id"));
            // A missing job_id arrives here as the text "null" from String.valueOf, so that text
            // is rejected as well.
            if (StringUtils.isNullOrEmpty(jobId) || "null".equalsIgnoreCase(jobId)) {
                logger.error("Skipping ready job with missing job_id: ", readyJob.toJSONString());
                continue;
            }

            executeJob(jobId, readyJob);
        }
    }


    public void resumeSfnTask(NodeExecutionMetadata ruleExecMetadata, LogFormat logFormat) {


        // Both placeholders are filled from the metadata before the payload is built.
        String modifiedResumeSfnTaskURL = pollingUrls.getResumeSfnTaskApi().replace("{jobId}", ruleExecMetadata.getJobId()).replace("{executionId}", ruleExecMetadata.getExecutionId());
        // generateSfnResumePayload throws IllegalArgumentException before any request is sent if
        // the token or execution id is missing.
        String payload = generateSfnResumePayload(ruleExecMetadata).toJSONString();
        TLSHttpsRequestor.executePost(modifiedResumeSfnTaskURL, payload, tordeTroProperties, logFormat);
    }

    /**
     * Builds a body with job_category, taskToken and execution_id at the top level, plus output,
     * which is a serialized string holding {"Payload": {...}}.
     */
    public JSONObject generateSfnResumePayload(NodeExecutionMetadata ruleExecMetadata) {
        if (StringUtils.isNullOrEmpty(ruleExecMetadata.getTaskToken())) {
            throw new IllegalArgumentException("taskToken is required for sfn-resume payload");
        }
        if (StringUtils.isNullOrEmpty(ruleExecMetadata.getExecutionId())) {
            throw new IllegalArgumentException("execution_id is required for sfn-resume payload");
        }

        JSONObject outputPayload = new JSONObject();
        outputPayload.put("job_id", ruleExecMetadata.getJobId());
        outputPayload.put("is_job_online", ruleExecMetadata.getIsJobOnline());
        outputPayload.put("x_api_key", tordeTroProperties.getApiKey());
        // Check if KILL_TASK is present
        String killTask = System.getenv("KILL_TASK");
        if (tordeTroProperties.isCloudSaws() && StringUtils.isNotNullOrEmpty(killTask)) {
            TaskMetadataService taskMetadataService = new TaskMetadataService();
            // The task id is read from a field of a freshly created TaskMetadataService.
            outputPayload.put("task_id", taskMetadataService.taskId);
            outputPayload.put("kill_task", killTask);
        }

        JSONObject output = new JSONObject();
        output.put("Payload", outputPayload);

        JSONObject payload = new JSONObject();
        payload.put("job_category", ruleExecMetadata.getJobCategory());
        payload.put("taskToken", ruleExecMetadata.getTaskToken());
        payload.put("execution_id", ruleExecMetadata.getExecutionId());
        // Stored as a JSON string rather than a nested object, so the receiver gets the output
        // double-encoded.
        payload.put("output", output.toJSONString());

        return payload;
    }

    /**
     * Sends the job id and the first connector from connector_details over the websocket. The type
     * "JSON" matches the inline branch of getExecutionMetadataFromPayload.
     */
    public void sendConnectionDetailsToWebsocket(JSONObject ruleExecutionMetadata) {
        JSONObject message = new JSONObject();
        message.put("job_id", String.valueOf(ruleExecutionMetadata.get("job_id")));

        JSONArray connectorDetailsArray = (JSONArray) ruleExecutionMetadata.get("connector_details");
        List<Connector> connectors = Connector.getConnectorsFromJson(connectorDetailsArray);
        message.put("connector_details", connectors.get(0).toJSON());

        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("context", "socketConnection");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("type", "JSON");
        websocketMessage.put("message", message);

        logger.info("Sending websocket connection message: ", websocketMessage.toJSONString());
        ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
    }

    /**
     * Warms up a Databricks SQL warehouse by connecting and running a sample query, only when the
     * source is Databricks and its HTTP path has warehouses. Any exception is logged and swallowed
     * so that the node still runs.
     */
    private void runSampleQueryIfDatabricksWarehouseCluster(NodeExecutionMetadata nodeExecutionMetadata, Node node, LogFormat logFormat) {
        Source source = Source.findSourceById(node.getSrcId(), nodeExecutionMetadata.getSources());
        try {
            if (RefDBType.isDatabricks(source.getSrcType())) {
                BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(source.getConnConfig());
                DataSource dataSource = dataSourceFactory.getDataSource(config, false, logFormat);
                // The cast relies on the factory returning a DatabricksSource for a Databricks
                // config; a ClassCastException would land in the catch below.
                DatabricksSource databricksSource = (DatabricksSource) dataSource;
                if (databricksSource.isWarehousesExistsInHttpPath()) {
                    // A permit keyed by the connection config is held while connecting and
                    // querying, and try-with-resources closes it.
                    try (
                            DatabaseConnectionSemaphoreManager.DatabasePermit ignored = DatabaseConnectionSemaphoreManager.getInstance().acquire(source.getConnConfig())
                    ) {
                        databricksSource.connect();
                        databricksSource.executeSampleQuery();
                    } finally {
                        // Disconnects even when the connect or the sample query fails.
                        databricksSource.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error found while executing Sample query for SQL Warehouse to get started. Error = ", e);
        }
    }
}
