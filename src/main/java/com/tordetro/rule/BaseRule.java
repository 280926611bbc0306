/*
 * Runs a rule's SQL queries on a shared executor, gathers their JSON results, and turns each
 * result into query output. Failed queries get an error message, post-back queries keep their rows
 * inline, and other queries are filtered, traced against a previous run, limited, and written to
 * files uploaded with presigned S3 data. executeQueries fixes the order: submit every query, wait
 * on every future, process the results, compute an optional summary, dump the node metadata, then
 * send a websocket message pointing at that dump. The steps share state through instance fields:
 * futureResults, queryResultsJsonArray, and websocketMessageS3FilePath, which the dump sets before
 * the message reads it.
 */
package com.tordetro.rule;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.rule.filter.PostExecutionFilterApplier;
import com.tordetro.services.JobTracker;
import com.tordetro.services.PivotService;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.io.GzipUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.ConnectionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Rule behaviour lives in instance fields filled by the constructor. Per-execution state (futures,
 * results, dump path) is appended or set during executeQueries, and nothing here resets it.
 */
public class BaseRule {

    private static final CustomLogger logger = CustomLogger.getLogger(BaseRule.class);

    /**
     * ExecutorService for executing queries.
     */
    protected ExecutorService executorService;

    /**
     * Datasource factory for creating datasources.
     */
    protected DataSourceFactory dataSourceFactory;

    /**
     * Node details of the rule.
     */
    protected Node node;

    /**
     * List of sources.
     */
    protected List<Source> sources;

    /**
     * Log format of the rule.
     */
    protected LogFormat logFormat;

    /**
     * Base file path.
     */
    protected String baseFilePath;

    /**
     * S3 pre-signed URL info.
     */
    protected JSONObject s3PreSignedURLInfo;

    /**
     * Execution id of the rule.
     */
    protected String executionId;

    /**
     * Connector details.
     */
    Connector connector;

    /**
     * List of future results of the rule queries.
     */
    protected List<Future<JSONObject>> futureResults;

    /**
     * Query results of the rule.
     */
    protected JSONArray queryResultsJsonArray;

    /**
     * Websocket message S3 file path.
     */
    protected String websocketMessageS3FilePath;

    /**
     * Properties of the application.
     */
    protected TordeTroProperties tordeTroProperties;

    /**
     * Pivot service for handling pivot operations.
     */
    protected PivotService pivotService;

    /**
     * Job id of the rule (for cancellation support).
     */
    protected String jobId;

    /**
     * Delegates with a null jobId, which turns off the cancellation check in executeQueries.
     */
    public BaseRule(ExecutorService executorService, Node node, List<Source> sources, Connector connector, String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat, TordeTroProperties tordeTroProperties, DataSourceFactory dataSourceFactory, PivotService pivotService) {
        this(executorService, node, sources, connector, executionId, s3PreSignedURLInfo, logFormat, tordeTroProperties, dataSourceFactory, pivotService, null);
    }

    /**
     * A null dataSourceFactory is replaced by a new default one, so submitQueryToExecute never
     * passes null to QueryExecutor.
     */
    public BaseRule(ExecutorService executorService, Node node, List<Source> sources, Connector connector, String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat, TordeTroProperties tordeTroProperties, DataSourceFactory dataSourceFactory, PivotService pivotService, String jobId) {
        this.executorService = executorService;
        this.dataSourceFactory = dataSourceFactory != null ? dataSourceFactory : new DataSourceFactory();
        this.node = node;
        this.executionId = executionId;
        // Every local output goes under a folder named by the execution id, and file names are
        // appended directly after the trailing slash. For example, executionId "e1" gives
        // "./dq_analysis/e1/".
        this.baseFilePath = "./dq_analysis/" + this.executionId + "/";
        this.sources = sources;
        this.s3PreSignedURLInfo = s3PreSignedURLInfo;
        this.connector = connector;
        this.logFormat = logFormat;
        this.futureResults = new ArrayList<>();
        this.queryResultsJsonArray = new JSONArray();
        // Stays null until dumpWebsocketMessageToS3 runs; sendMessageToWebsocket sends whatever
        // value it holds at that moment.
        this.websocketMessageS3FilePath = null;
        this.tordeTroProperties = tordeTroProperties;
        this.pivotService = pivotService;
        this.jobId = jobId;
    }

    /**
     * Executes all the queries present in the rule.
     * Checks for job cancellation between query executions.
     */
    public void executeQueries() {
        // Any exception from the stages below is logged and swallowed here. A failure in one stage
        // therefore skips every later stage, including the websocket message.
        try {
            // Cancellation is checked only before each submit. Queries already submitted keep
            // running, and their results are still gathered, processed and reported after the
            // break.
            for (SqlQuery ruleQuery : node.getSqlQueries()) {
                if (jobId != null && JobTracker.isCancellationRequested(jobId)) {
                    logger.info(logFormat.getFormattedLog(), "Job {} cancelled, skipping remaining queries.", jobId);
                    break;
                }
                logger.info(logFormat.getFormattedLog(), "Executing query id : ", ruleQuery.getQryId());
                // The future is null when submission failed, and it is still added to the list
                // that getQueryResults walks.
                Future<JSONObject> queryResultFuture = submitQueryToExecute(ruleQuery);
                futureResults.add(queryResultFuture);
                if (jobId != null && queryResultFuture != null) {
                }
            }

            // Results must be gathered before processing. Processing sets each query's output
            // before the summary may overwrite the outputs of MST, REF or post-back queries, and
            // node.toJSON() is taken only after all of those outputs are final.
            getQueryResults();
            processQueryResults();
            calculateAndSetSummary(getResultsForSummary());
            // For rule id "r1" the dump is named "r1_output_metadata.json" in the execution
            // folder.
            dumpWebsocketMessageToS3(node.toJSON(), node.getRuleId() + "_output_metadata.json");
            sendMessageToWebsocket();
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error ", e);
        }
    }


    /**
     * Submits a query to be executed.
     *
     * @param ruleQuery
     * @return Future<JSONObject> - A future object containing the result of the query execution.
     */
    public Future<JSONObject> submitQueryToExecute(SqlQuery ruleQuery) {
        Future<JSONObject> queryResultsFuture = null;
        try {
            // The query's source is looked up by its source id among this rule's sources. The
            // executor gets a connection config built from this query's id, type, SQL text and the
            // execution id.
            Source source = Source.findSourceById(ruleQuery.getSrcId(), sources);
            QueryExecutor queryExecutor = new QueryExecutor(dataSourceFactory,
                    source.getConnConfigForQueryExecutor(
                            ruleQuery.getQryId(),
                            ruleQuery.getQryType(),
                            ruleQuery.getSqlText(),
                            executionId),
                    false,
                    logFormat,
                    tordeTroProperties
            );
            // The query runs asynchronously, and the future yields the query's result JSON. Any
            // exception before or during submission is logged and leaves the returned future null.
            queryResultsFuture = executorService.submit(queryExecutor);
        } catch (Exception e) {
            logger.error("Failed to submit rule query for execution", e);
        }
        return queryResultsFuture;
    }


    /**
     * Fetches the query results.
     */
    protected void getQueryResults() {
        // With no futures nothing is gathered, and the completion log below is skipped.
        if (futureResults == null || futureResults.size() <= 0) {
            return;
        }
        for (Future<JSONObject> queryResults : futureResults) {
            try {
                // get() blocks until the query finishes. Null or empty results are dropped, so
                // queryResultsJsonArray can hold fewer entries than there are queries. A future
                // that throws is logged and the loop moves on to the others.
                if (queryResults.get() != null && !queryResults.get().isEmpty()) {
                    queryResultsJsonArray.add(queryResults.get());
                }
            } catch (Exception e) {
                logger.error("Failed to get rule query results from future", e);
            }
        }
        // The completion log names the rule id when present, otherwise the job id.
        if (StringUtils.isNotNullOrEmpty(node.getRuleId())) {
            logger.info(logFormat.getFormattedLog(), "All queries for rule id : ", node.getRuleId(), " executed successfully");
        } else if (StringUtils.isNotNullOrEmpty(node.getJobId())) {
            logger.info(logFormat.getFormattedLog(), "All queries for job id : ", node.getJobId(), " executed successfully");
        }
    }


    /**
     * Processes the query results.
     * The query results are processed based on the query type and output type.
     *
     */
    protected void processQueryResults() {
        // Each gathered result is matched back to its SqlQuery through the result's "queryId"
        // field.
        for (Object queryResultObj : queryResultsJsonArray) {
            JSONObject queryResult = (JSONObject) queryResultObj;
            SqlQuery ruleQuery = SqlQuery.getSqlQueryByQueryId(String.valueOf(queryResult.get("queryId")), node.getSqlQueries());
            // For AIS queries that already carry an output, the executed result is replaced by a
            // synthetic successful result wrapping that output, so the preset rows go through the
            // same handler. The replacement is local: queryResultsJsonArray, which the summary
            // reads, keeps the executed result.
            if ("AIS".equals(ruleQuery.getQryType()) && ruleQuery.getQryOutput() != null) {
                queryResult = getResultsAsItIs(ruleQuery.getQryOutput());
            }
            logger.info(logFormat.getFormattedLog(), "Processing query results for query id : ", ruleQuery.getQryId());
            queryOutputHandler(queryResult, ruleQuery);
            logger.info(logFormat.getFormattedLog(), "Execution completed for Query Id : ", ruleQuery.getQryId());
        }
    }

    /**
     * Gets the results as it is.
     *
     * @param jsonObjectArray
     * @return JSONObject - A JSON object containing the results.
     */
    private JSONObject getResultsAsItIs(JSONArray jsonObjectArray) {
        // Builds {"runJson":{"results":[...]},"runStatus":"0"}, the shape the handler reads
        // through QueryExecutor.getRunStatus and getRunJson.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("results", jsonObjectArray);
        JSONObject queryResult = new JSONObject();
        queryResult.put("runJson", jsonObject);
        queryResult.put("runStatus", "0");
        return queryResult;
    }

    /**
     * Handles the output of the query.
     *
     * @param queryResult - The result of the query.
     * @param ruleQuery   - The rule query object.
     * @return SqlQuery - The rule query object with the required output.
     */
    public SqlQuery queryOutputHandler(JSONObject queryResult, SqlQuery ruleQuery) {
        // Status "-1" is treated as failure. The error text is stored, the rows are ignored, and
        // the query's output is left unchanged.
        String runStatus = QueryExecutor.getRunStatus(queryResult);
        ruleQuery.setQryExecStatus(String.valueOf(runStatus));
        if (runStatus.equalsIgnoreCase("-1")) {
            BaseRule.handleErrorCase(ruleQuery, queryResult);
            return ruleQuery;
        }

        // Column order is recorded only when at least one row came back.
        JSONArray results = QueryExecutor.getRunJson(queryResult);
        if (results.size() > 0) {
            ruleQuery.setColumnseq(QueryExecutor.getKeyOrders(queryResult));
        }

        // The handler sets status "0" after the "-1" check, so every result that reaches this
        // point counts as successful.
        ruleQuery.setQryExecStatus("0");
        JSONArray newExceptions = new JSONArray();

        // Post-back queries skip historical trace, so their newExceptions stay empty. The count
        // set in this block is replaced in postBackResultsHandler after filtering.
        if (!ruleQuery.isPostBackJson()) {
            // handleHistoricalTrace changes the rows of results in place, adding tordetro_metadata
            // and possibly ticket_info. Those fields therefore appear in the files written below.
            newExceptions = handleHistoricalTrace(results, ruleQuery);
            Integer newExceptionCount = null;
            if (node.getExceptionConfig() != null && node.getExceptionConfig().isHistoricalTraceEnabled()) {
                newExceptionCount = newExceptions.size();
            }
            ruleQuery.setNewExceptionCount(newExceptionCount);
        }

        postBackResultsHandler(results, newExceptions, ruleQuery);
        return ruleQuery;
    }


    /**
     * To handle post back results, if post back json they are saved in the node metadata json, otherwise they are written to files
     *
     * @param results       - Results of the query.
     * @param newExceptions
     * @param ruleQuery     - Rule Query
     */
    public void postBackResultsHandler(JSONArray results, JSONArray newExceptions, SqlQuery ruleQuery) {
        // Without query metadata nothing is written and no counts are set.
        if (ruleQuery == null) {
            logger.warn(logFormat.getFormattedLog(), "Skipping post back because query metadata is missing");
            return;
        }

        // Null inputs become empty arrays, so the filter step and the size calls below never see
        // null.
        JSONArray safeResults = results != null ? results : new JSONArray();
        JSONArray safeNewExceptions = newExceptions != null ? newExceptions : new JSONArray();
        // Filters run separately on all rows and on new exceptions, and the result count is taken
        // after filtering. For example, 10 rows with 3 removed by filters gives a count of 7.
        JSONArray filteredResults = applyPostExecutionFilters(safeResults);
        JSONArray filteredNewExceptions = applyPostExecutionFilters(safeNewExceptions);
        results = filteredResults;
        newExceptions = filteredNewExceptions;
        ruleQuery.setQryResultCnt(results != null ? results.size() : 0);
        // A missing exception config is replaced by one built from empty JSON, so the flag checks
        // below use that object's defaults instead of failing on null.
        Node.ExceptionConfig exceptionConfig = node.getExceptionConfig();
        if (exceptionConfig == null) {
            exceptionConfig = node.new ExceptionConfig(new JSONObject());
        }

        // A null count means new exceptions are not tracked. A zero means tracking ran and found
        // none.
        if (exceptionConfig.isHistoricalTraceEnabled()) {
            ruleQuery.setNewExceptionCount(newExceptions.size());
        } else {
            ruleQuery.setNewExceptionCount(null);
        }

        if (ruleQuery.isPostBackJson()) {
            // If it is a post back json, then post back the results in the node metadata json
            logger.info(logFormat.getFormattedLog(), "Posting back json results in the Node metadata for Query Id : ", ruleQuery.getQryId());
            // Post-back rows are stored inline as the query output, after filtering but without
            // the record limit.
            ruleQuery.setQryOutput(results);
        } else {
            // If it is a rule query, then write the results to a file
            logger.info(logFormat.getFormattedLog(), "Writing json results in files for Query Id : ", ruleQuery.getQryId());
            // The pivot source is copied before the record limit is applied, so the pivot sees
            // every filtered row even when the exceptions file is capped.
            JSONArray pivotSource = new JSONArray();
            pivotSource.addAll(results);
            // Apply limit
            results = applyLimitOnResults(results, ruleQuery);

            // Create all exceptions file
            FileUploadResult allExceptionsResult = fileUploadHandler(getOutputFileName(ruleQuery, "all_exceptions"), results, false, false, exceptionConfig.isWritebackFileUpload());

            // The new-exceptions attachment wins when its flag is on and at least one new
            // exception exists. Otherwise the all-exceptions attachment is made if its flag is on
            // and rows exist. Both are force-uploaded without local encryption, so
            // attachmentS3Path is an S3 key. For example, attach-new on with zero new exceptions
            // falls through to the all-exceptions branch.
            FileUploadResult attachment = null;
            String attachmentS3Path = null;
            if (exceptionConfig != null && exceptionConfig.attachNewExceptions() && newExceptions.size() > 0) {
                // Create new exceptions attachment file
                newExceptions = applyLimitOnResults(newExceptions, ruleQuery);
                attachment = fileUploadHandler(getOutputFileName(ruleQuery, "new_exceptions_attachment"), newExceptions, true, true, false);
                attachmentS3Path = attachment.s3Path;
            } else if (exceptionConfig != null && exceptionConfig.attachAllExceptions() && results.size() > 0) {
                // Create all exceptions attachment file
                attachment = fileUploadHandler(getOutputFileName(ruleQuery, "all_exceptions_attachment"), results, true, true, false);
                attachmentS3Path = attachment.s3Path;
            }

            // Receives the already limited results, so a ticket file holds at most recordLimit
            // rows.
            String ticketExpFileS3Path = handleTicketFileUpload(exceptionConfig, results, ruleQuery);
            FileUploadResult pivotResult = handlePivotFile(pivotSource, ruleQuery);
            String pivotMetadataPath = null;
            // The S3 key is preferred when the pivot was uploaded; otherwise the compressed local
            // path is used.
            if (pivotResult != null) {
                pivotMetadataPath = (pivotResult.s3Path != null) ? pivotResult.s3Path : pivotResult.localPath;
            }
            // On cloud, or when forced, allExceptionsResult.localPath already holds the S3 key, so
            // "file_path" may be a key rather than a local path.
            JSONArray filePathJson = generateFilePathObject(
                    exceptionConfig,
                    allExceptionsResult.localPath,
                    allExceptionsResult.s3Path,
                    attachmentS3Path,
                    ticketExpFileS3Path,
                    pivotMetadataPath
            );
            // For non-post-back queries the output becomes a one-element array of file paths
            // instead of the rows themselves.
            ruleQuery.setQryOutput(filePathJson);
        }

    }

    /**
     * Prefer RES query output for summary calculation.
     * Falls back to other query types when RES output is missing.
     *
     * @return RES query results (runJson) if available, else fallback runJson
     */
    protected JSONArray getResultsForSummary() {
        // The search order is RES, RUL, MST, REF, then the first successful non-empty result in
        // gathering order. Each type lookup takes only the first result of that type, and a
        // missing type comes back as an empty object, which getRunJsonIfSuccess maps to null.
        JSONArray resultQueryOutput = getRunJsonIfSuccess(findQueryResultsByQueryType("RES"));
        if (resultQueryOutput != null && !resultQueryOutput.isEmpty()) {
            return resultQueryOutput;
        }

        JSONArray standardQueryOutput = getRunJsonIfSuccess(findQueryResultsByQueryType("RUL"));
        if (standardQueryOutput != null && !standardQueryOutput.isEmpty()) {
            return standardQueryOutput;
        }

        JSONArray masterQueryOutput = getRunJsonIfSuccess(findQueryResultsByQueryType("MST"));
        if (masterQueryOutput != null && !masterQueryOutput.isEmpty()) {
            return masterQueryOutput;
        }

        JSONArray referenceQueryOutput = getRunJsonIfSuccess(findQueryResultsByQueryType("REF"));
        if (referenceQueryOutput != null && !referenceQueryOutput.isEmpty()) {
            return referenceQueryOutput;
        }

        for (Object queryResultObj : queryResultsJsonArray) {
            if (!(queryResultObj instanceof JSONObject)) {
                continue;
            }
            JSONArray queryOutput = getRunJsonIfSuccess((JSONObject) queryResultObj);
            if (queryOutput != null && !queryOutput.isEmpty()) {
                return queryOutput;
            }
        }

        return new JSONArray();
    }

    /**
     * Returns null for a missing or failed result, and an empty array for a successful result
     * without runJson. Callers skip both.
     */
    private JSONArray getRunJsonIfSuccess(JSONObject queryResult) {
        if (queryResult == null || queryResult.isEmpty()) {
            return null;
        }
        if (!QueryExecutor.checkRunStatus(queryResult)) {
            return null;
        }
        JSONArray results = QueryExecutor.getRunJson(queryResult);
        return results != null ? results : new JSONArray();
    }

    /**
     * Calculate summary if enabled and store it both in metadata and node output (when applicable).
     */
    protected void calculateAndSetSummary(JSONArray results) {
        try {
            // With no summary config or no rows, no summary is computed and the node's summary and
            // query outputs stay as they were.
            if (node.getSummaryConfig() == null) {
                logger.debug(logFormat.getFormattedLog(), "Summary calculation skipped: summary_config not found");
                return;
            }

            if (results == null || results.isEmpty()) {
                logger.debug(logFormat.getFormattedLog(), "Summary calculation skipped: results empty");
                return;
            }

            logger.info(logFormat.getFormattedLog(), "Calculating summary for rule id: ", node.getRuleId());
            // Exceptions are caught below, so a failed summary does not stop the metadata dump or
            // the websocket message.
            JSONArray summaryResults = SummaryCalculator.calculateSummary(node.getSummaryConfig(), results);
            node.setSummaryRes(summaryResults);
            applySummaryOutputToQueries(summaryResults);
            logger.info(logFormat.getFormattedLog(), "Summary calculation completed with ", summaryResults.size(), " results");
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error calculating summary", e);
        }
    }

    /**
     * Writes the flattened summary as output of the master/reference queries,
     * or else of the post back queries other than RES.
     */
    protected void applySummaryOutputToQueries(JSONArray summaryResults) {
        if (summaryResults == null || summaryResults.isEmpty()) {
            return;
        }

        // An empty flattened map means no usable summary rows, and query outputs are left
        // untouched.
        JSONObject flatSummaryOutput = buildFlatSummaryOutput(node.getSummaryConfig(), summaryResults);
        if (flatSummaryOutput.isEmpty()) {
            return;
        }

        JSONArray flatOutput = new JSONArray();
        flatOutput.add(flatSummaryOutput);

        // MST and REF queries are the targets whenever either one exists. Only when neither exists
        // do post-back queries other than RES become targets. Every target gets the same
        // one-element array, replacing the output set earlier. For example, a rule with only an
        // MST query gets the summary on MST alone.
        List<SqlQuery> targetQueries = new ArrayList<>();
        SqlQuery masterQuery = node.getQueryFromQryType("MST");
        SqlQuery referenceQuery = node.getQueryFromQryType("REF");
        if (masterQuery != null) {
            targetQueries.add(masterQuery);
        }
        if (referenceQuery != null) {
            targetQueries.add(referenceQuery);
        }

        if (targetQueries.isEmpty()) {
            for (SqlQuery query : node.getSqlQueries()) {
                if (query == null || !query.isPostBackJson()) {
                    continue;
                }
                if ("RES".equalsIgnoreCase(query.getQryType())) {
                    continue;
                }
                targetQueries.add(query);
            }
        }

        if (targetQueries.isEmpty()) {
            return;
        }

        for (SqlQuery targetQuery : targetQueries) {
            targetQuery.setQryOutput(flatOutput);
        }
    }

    /**
     * Builds a map from lowercased column name to lowercased aggregate function out of
     * cols_config, skipping non-object entries and entries missing either field. A later entry for
     * the same column replaces an earlier one.
     */
    protected JSONObject buildFlatSummaryOutput(JSONObject summaryConfig, JSONArray summaryResults) {
        JSONObject flat = new JSONObject();
        if (summaryConfig == null || summaryResults == null || summaryResults.isEmpty()) {
            return flat;
        }

        Map<String, String> colToAggFunc = new LinkedHashMap<>();
        Object colsConfigObj = summaryConfig.get("cols_config");
        if (colsConfigObj instanceof JSONArray) {
            for (Object colConfigObj : (JSONArray) colsConfigObj) {
                if (!(colConfigObj instanceof JSONObject)) {
                    continue;
                }
                JSONObject colConfig = (JSONObject) colConfigObj;
                Object colName = colConfig.get("col_name");
                Object aggFunc = colConfig.get("agg_func");
                if (colName == null || aggFunc == null) {
                    continue;
                }
                colToAggFunc.put(String.valueOf(colName).toLowerCase(), String.valueOf(aggFunc).toLowerCase());
            }
        }

        // Each summary row becomes one string-valued key: the aggregate function, an underscore,
        // then the column name in the row's own case. For example, config
        // {col_name:"Amount",agg_func:"SUM"} and row {col_name:"Amount",value:150} give
        // "sum_Amount":"150". Rows without a config entry keep the bare column name, and equal
        // keys keep the last value.
        for (Object resultObj : summaryResults) {
            if (!(resultObj instanceof JSONObject)) {
                continue;
            }
            JSONObject summaryResult = (JSONObject) resultObj;
            Object colName = summaryResult.get("col_name");
            Object value = summaryResult.get("value");
            if (colName == null || value == null) {
                continue;
            }

            String colNameStr = String.valueOf(colName);
            String aggFunc = colToAggFunc.get(colNameStr.toLowerCase());
            String key = (aggFunc == null || aggFunc.isEmpty())
                    ? colNameStr
                    : aggFunc + "_" + colNameStr;
            flat.put(key, String.valueOf(value));
        }

        return flat;
    }

    /**
     * Summary post calculation is eligible for rules with summary configured.
     */
    protected boolean shouldRunSummaryPostCalculation() {
        // A null node counts as not eligible instead of failing.
        if (node == null) {
            return false;
        }
        return node.getSummaryConfig() != null;
    }

    /**
     * Returns true unless the rule has both a master and a reference query.
     */
    protected boolean isSameSourceRule() {
        // A null node yields true, since both lookups become null.
        SqlQuery masterQuery = node != null ? node.getQueryFromQryType("MST") : null;
        SqlQuery referenceQuery = node != null ? node.getQueryFromQryType("REF") : null;
        return masterQuery == null || referenceQuery == null;
    }

    /**
     * Empty input is returned as the same instance without calling the filter. A null filter
     * result becomes an empty array.
     */
    private JSONArray applyPostExecutionFilters(JSONArray source) {
        if (source == null || source.isEmpty()) {
            return source == null ? new JSONArray() : source;
        }
        JSONArray filtered = PostExecutionFilterApplier.apply(node, source, logFormat);
        return filtered != null ? filtered : new JSONArray();
    }

    /**
     * Handles ticket file upload for on-prem SAWS environments.
     * Uploads the ticket file if ticketing file upload is enabled and returns its S3 path.
     */
    private String handleTicketFileUpload(Node.ExceptionConfig exceptionConfig, JSONArray results, SqlQuery ruleQuery) {
        // Only on-prem runs with the ticketing-file flag and at least one row produce a ticket
        // file. It is force-uploaded unencrypted, and its S3 key is returned; every other case
        // returns null.
        if (!tordeTroProperties.isCloudSaws() && exceptionConfig != null &&
                exceptionConfig.isTicketingFileUpload() &&
                results.size() > 0) {
            logger.info(logFormat.getFormattedLog(), "Ticketing file upload enabled - uploading ticket file to S3 for Query Id : ", ruleQuery.getQryId());
            FileUploadResult ticketFileResult = fileUploadHandler(getOutputFileName(ruleQuery, "ticket_exceptions"), results, true, true, false);
            return ticketFileResult.s3Path;
        }
        return null;
    }

    /**
     * Returns null when there is no pivot service or pivot config, when the config is invalid, or
     * on any failure, which is logged. On cloud the compressed file is uploaded and its key fills
     * both paths; on-prem the result holds the compressed local path and a null s3Path.
     */
    private FileUploadResult handlePivotFile(JSONArray pivotSource, SqlQuery ruleQuery) {
        JSONObject pivotConfig = node.getPivotConfig();
        if (pivotService == null || pivotConfig == null || pivotSource == null) {
            return null;
        }
        if (!pivotService.isValidPivotConfig(pivotConfig)) {
            return null;
        }

        try {
            // The base folder is created first because the pivot may be the first file written for
            // this execution. The parent is created again for file names that contain separators.
            Path pivotDirectory = Path.of(baseFilePath);
            Files.createDirectories(pivotDirectory);

            JSONObject pivotJson = pivotService.generatePivotJson(pivotSource, pivotConfig);
            String pivotJsonFileName = getPivotJsonOutputFileName(ruleQuery);
            Path pivotJsonPath = pivotDirectory.resolve(pivotJsonFileName);
            Path pivotJsonParent = pivotJsonPath.getParent();
            if (pivotJsonParent != null) {
                Files.createDirectories(pivotJsonParent);
            }
            // Files.writeString with no options creates the file or truncates an existing one.
            Files.writeString(pivotJsonPath, pivotJson.toJSONString(), StandardCharsets.UTF_8);

            String pivotJsonLocalPath = baseFilePath + pivotJsonFileName;
            // The local path is rebuilt by concatenation so it matches the string form that
            // JsonUtil.compressJsonFile is given elsewhere in this class.
            String compressedPivotFilePath = JsonUtil.compressJsonFile(pivotJsonLocalPath);
            String resolvedJsonPath = compressedPivotFilePath;
            String jsonS3Path = null;
            if (tordeTroProperties.isCloudSaws()) {
                logger.info(logFormat.getFormattedLog(), "Uploading pivot JSON file to S3 for Query Id : ", ruleQuery.getQryId());
                MultipartFileUploader.uploadFileToS3(compressedPivotFilePath, s3PreSignedURLInfo, logFormat);
                jsonS3Path = NodeExecutionMetadata.getModifiedKeyFromS3PresignedPostUrl(s3PreSignedURLInfo, BaseRule.extractFileNameFromPath(compressedPivotFilePath));
                resolvedJsonPath = jsonS3Path;
            }

            return new FileUploadResult(resolvedJsonPath, jsonS3Path);
        } catch (Exception ex) {
            logger.error(logFormat.getFormattedLog(), "Failed to generate pivot for Query Id : ", ruleQuery.getQryId(), ex);
            return null;
        }
    }


    /**
     * Keeps the first recordLimit rows when the limit is below the row count; otherwise the same
     * array instance is returned. With a limit of 100, 250 rows give the first 100 and 50 rows
     * give all 50. A limit of zero or less on non-empty input gives an empty array.
     */
    private JSONArray applyLimitOnResults(JSONArray results, SqlQuery ruleQuery) {
        JSONArray limitedRecords = new JSONArray();
        if (ruleQuery.getRecordLimit() < results.size()) {
            // Keep only the first recordLimit records
            for (int index = 0; index < ruleQuery.getRecordLimit(); index++) {
                limitedRecords.add(results.get(index));
            }
        } else {
            limitedRecords = results;
        }

        return limitedRecords;
    }

    /**
     * Generate output file name with the given argument pattern
     *
     * @param ruleQuery
     * @param type
     * @return String - Output file name
     */
    public String getOutputFileName(SqlQuery ruleQuery, String type) {
        // Rule "r1", query "q2" and type "all_exceptions" give "r1_q2_all_exceptions_output.json".
        // A null rule id becomes the text "null" through string concatenation.
        return node.getRuleId() + "_" + ruleQuery.getQryId() + "_" + type + "_output.json";
    }

    public String getPivotJsonOutputFileName(SqlQuery ruleQuery) {
        // Rule "r1" and query "q2" give "r1_q2_pivot.json", which has no "_output" suffix.
        return node.getRuleId() + "_" + ruleQuery.getQryId() + "_pivot.json";
    }

    /**
     * Handles file upload to either cloud (S3) or local filesystem
     * Consolidates common file operations for all exceptions and attachment files
     *
     * @param fileName
     * @param results
     * @param forceUpload
     * @param forceBypassEncryption When true, the local file is not stored encrypted.
     * @return FileUploadResult - local (or S3) file path and S3 path (null when not set)
     */
    public FileUploadResult fileUploadHandler(String fileName, JSONArray results, Boolean forceUpload, Boolean forceBypassEncryption, Boolean isWritebackFileUpload) {
        // Prepare base file path
        String queryOutputFilePath = baseFilePath + fileName;

        // Write data to local file
        FileUtil.writeToFileIfNotExists(queryOutputFilePath, results.toJSONString());
        // The same rows also go to output.json in the execution folder, next to the per-query
        // file.
        FileUtil.writeToFileIfNotExists(baseFilePath + "output.json", results.toJSONString());

        // s3Path stays null unless the run is cloud, the upload is forced, or writeback is
        // requested.
        String s3Path = null;

        // Upload to S3 for SAWS use cases
        logger.info(logFormat.getFormattedLog(), "SAWS : Uploading query output files to S3");
        // The compressed file is uploaded in every case, before the encryption and path decisions,
        // so on-prem runs upload as well.
        String compressedQueryOutputFilePath = JsonUtil.compressJsonFile(queryOutputFilePath);
        MultipartFileUploader.uploadFileToS3(compressedQueryOutputFilePath, s3PreSignedURLInfo, logFormat);

        // Handle on-prem SAWS - store encrypted output in local filesystem (unless forceBypassEncryption is true)
        if (!tordeTroProperties.isCloudSaws() && !forceBypassEncryption) {
            // Applies only on-prem and only when encryption is not bypassed. The attachment and
            // ticket files bypass it.
            FileUtil.writeToFileIfNotExists(queryOutputFilePath, CryptographicUtil.encrypt(results.toJSONString()));
            logger.info(logFormat.getFormattedLog(), "On-Prem SAWS: Storing query output file in local filesystem");
        }
        // Handle cloud SAWS or forced upload - use the S3 key as the output path
        if (tordeTroProperties.isCloudSaws() || forceUpload) {
            logger.info(logFormat.getFormattedLog(), "Cloud SAWS: Uploading query output file to S3");
            // The key is built from the presigned POST data and the compressed file name. It also
            // replaces the local path, so callers see the key in localPath too.
            s3Path = NodeExecutionMetadata.getModifiedKeyFromS3PresignedPostUrl(s3PreSignedURLInfo, extractFileNameFromPath(compressedQueryOutputFilePath));
            queryOutputFilePath = s3Path;
        }

        if (isWritebackFileUpload) {
            // Writeback sets the key without touching queryOutputFilePath, so an on-prem
            // all-exceptions file reports both its local path and its key.
            s3Path = NodeExecutionMetadata.getModifiedKeyFromS3PresignedPostUrl(s3PreSignedURLInfo, extractFileNameFromPath(compressedQueryOutputFilePath));
        }

        // Outcomes: cloud or forced gives (key, key); on-prem with writeback gives (local path,
        // key); otherwise (local path, null).
        return new FileUploadResult(queryOutputFilePath, s3Path);
    }

    /**
     * Dumps the websocket message JSON to the S3 bucket.
     *
     * @param websocketMessage - The websocket message JSON to dump.
     * @param fileName         - The name of the file to dump the websocket message to.
     */
    public void dumpWebsocketMessageToS3(JSONObject websocketMessage, String fileName) {
        // Writes the metadata uncompressed, uploads it, and stores its key for
        // sendMessageToWebsocket, which must run after this method.
        String filePath = baseFilePath + fileName;
        FileUtil.writeToFileIfNotExists(filePath, websocketMessage.toJSONString());
        MultipartFileUploader.uploadFileToS3(filePath, s3PreSignedURLInfo, logFormat);
        websocketMessageS3FilePath = NodeExecutionMetadata.getModifiedKeyFromS3PresignedPostUrl(s3PreSignedURLInfo, fileName);
    }

    /**
     * @param queryType
     * @return JSONObject - A JSONObject containing the required query results.
     */
    public JSONObject findQueryResultsByQueryType(String queryType) {
        // Returns the first result whose "queryType" matches ignoring case, or an empty object,
        // never null, when none matches.
        JSONObject requiredQueryResults = new JSONObject();
        for (Object queryResultsObj : queryResultsJsonArray) {
            JSONObject queryResultsJson = (JSONObject) queryResultsObj;
            if (String.valueOf(queryResultsJson.get("queryType")).equalsIgnoreCase(queryType)) {
                requiredQueryResults = queryResultsJson;
                break;
            }
        }
        return requiredQueryResults;
    }

    /**
     *
     * @param queryType
     * @param colId
     * @return JSONObject - A JSONObject containing the required query results.
     */
    public JSONObject findQueryResultsByQueryType(String queryType, String colId) {
        // Also requires the result's "queryId" to equal colId, ignoring case. With no match an
        // empty object is returned.
        JSONObject requiredQueryResults = new JSONObject();
        for (Object queryResultsObj : queryResultsJsonArray) {
            JSONObject queryResultsJson = (JSONObject) queryResultsObj;
            if (String.valueOf(queryResultsJson.get("queryType")).equalsIgnoreCase(queryType) && String.valueOf(queryResultsJson.get("queryId")).equalsIgnoreCase(colId)) {
                requiredQueryResults = queryResultsJson;
                break;
            }
        }
        return requiredQueryResults;
    }

    /**
     * Handles the error case.
     * <p>Sets the error message of the query</p>
     */
    public static void handleErrorCase(SqlQuery ruleQuery, JSONObject queryResults) {
        // Static so it can run on a query without a rule instance; only the error message is set
        // here, while the caller sets the status.
        ruleQuery.setQryErrorMsg(QueryExecutor.getRunError(queryResults));
    }

    /**
     * Returns the last segment of the given path.
     *
     * @param filePath
     * @param <T>
     * @return String - Extracted file name
     */
    public static <T> String extractFileNameFromPath(T filePath) {
        // Splits on '/' only. "./dq_analysis/e1/out.json" gives "out.json", a path without '/'
        // comes back whole, and "a/b/" gives "b" because split drops trailing empty strings.
        String[] parts = filePath.toString().split("/");
        return parts[parts.length - 1];
    }

    /**
     * Passes null for the ticket and pivot paths, so both keys appear with null values.
     */
    public JSONArray generateFilePathObject(Node.ExceptionConfig exceptionConfig, String allExceptionsLocalPath, String allExceptionsS3Path, String attachmentS3Path) {
        return generateFilePathObject(exceptionConfig, allExceptionsLocalPath, allExceptionsS3Path, attachmentS3Path, null, null);
    }

    /**
     * Passes null for the pivot path only.
     */
    public JSONArray generateFilePathObject(Node.ExceptionConfig exceptionConfig, String allExceptionsLocalPath, String allExceptionsS3Path, String attachmentS3Path, String ticketExpFileS3Path) {
        return generateFilePathObject(exceptionConfig, allExceptionsLocalPath, allExceptionsS3Path, attachmentS3Path, ticketExpFileS3Path, null);
    }


    public JSONArray generateFilePathObject(
            Node.ExceptionConfig exceptionConfig,
            String allExceptionsLocalPath,
            String allExceptionsS3Path,
            String attachmentS3Path,
            String ticketExpFileS3Path,
            String pivotFilePath
    ) {
        // Every key is always present, holding null when a path is absent. The attachment path is
        // kept only when createAttachmentFile is true, even if an attachment was uploaded.
        JSONObject filePathJson = new JSONObject();
        filePathJson.put("file_path", allExceptionsLocalPath);
        filePathJson.put("s3_all_exp", allExceptionsS3Path);

        if (exceptionConfig != null && exceptionConfig.getCreateAttachmentFile()) {
            filePathJson.put("rule_exp_attachment", attachmentS3Path);
        } else {
            filePathJson.put("rule_exp_attachment", null);
        }

        if (ticketExpFileS3Path != null) {
            filePathJson.put("ticket_exp_file", ticketExpFileS3Path);
        } else {
            filePathJson.put("ticket_exp_file", null);
        }
        if (pivotFilePath != null) {
            filePathJson.put("pivot_file_path", pivotFilePath);
        } else {
            filePathJson.put("pivot_file_path", null);
        }

        JSONArray filePathJsonArray = new JSONArray();
        filePathJsonArray.add(filePathJson);

        return filePathJsonArray;
    }

    public void sendMessageToWebsocket() {
        // The inner message carries the key of the metadata dump plus job, websocket and connector
        // identifiers. The outer envelope marks it as a jobQuery URL message from
        // tordetroConnector, and delivery goes through ConnectionManager with retry.
        JSONObject message = new JSONObject();
        message.put("file_path", websocketMessageS3FilePath);
        message.put("job_id", node.getJobId());
        message.put("is_job_online", node.getIsJobOnline());
        message.put("ui_websocket_id", node.getUiWebsocketId());
        message.put("connector_details", connector.toJSON());

        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("context", "jobQuery");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("type", "URL");
        websocketMessage.put("message", message);
        logger.info(logFormat.getFormattedLog(), "Sending websocket message ", websocketMessage.toJSONString());
        ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
    }

    public String getModifiedFileName(String name) {
        // Turns dots and spaces into underscores and strips [ ] " and backticks. "my table.v1"
        // gives "my_table_v1", and "[col]" gives "col".
        return name.replace(".", "_").replace(" ", "_").replaceAll("[\\[\\]\"`]", "");
    }

    public String getModifiedKey(String key) {
        // Lowercases the key and strips the same characters; "[Amount]" gives "amount".
        return key.toLowerCase().replaceAll("[\\[\\]\"`]", "");
    }

    /**
     * Main method to handle historical trace logic for current results.
     * Identifies new exceptions and adds metadata to current results.
     *
     * @param currentResults Current execution results
     * @param ruleQuery      Query object containing exception configuration
     * @return JSONArray containing only new exceptions
     */
    protected JSONArray handleHistoricalTrace(JSONArray currentResults, SqlQuery ruleQuery) {
        // Returns an empty array, with rows unchanged, when the config or trace is missing or
        // trace is disabled. With no previous file every row counts as new. If any row lacks a key
        // column, the remark KEY_COLS_MISSING is set and no row is marked.
        logger.info(logFormat.getFormattedLog(), "Handling historical trace for current results");

        Node.ExceptionConfig exceptionConfig = node.getExceptionConfig();
        Node.ExceptionConfig.HistoricalTrace trace =
                (exceptionConfig != null) ? exceptionConfig.getHistoricalTrace() : null;

        if (null == exceptionConfig || null == trace || !exceptionConfig.isHistoricalTraceEnabled()) {
            return new JSONArray();
        }

        List<String> keyColumns = trace.getKeyColumns();
        String previousFileLocation = trace.getPreviousFileLocation();
        Map<String, String> previousMetadataMap = new HashMap<>();
        Map<String, JSONArray> previousTicketInfoMap = new HashMap<>();

        if (null != previousFileLocation) {
            // Load failures are logged inside, leaving the maps partly filled or empty, so
            // affected rows are counted as new.
            loadPreviousMetadata(previousFileLocation, keyColumns, previousMetadataMap, previousTicketInfoMap);
        } else {
            logger.warn(logFormat.getFormattedLog(), "No previous file location provided for historical trace.");
        }

        // Validate key columns exist in current results
        if (!validateKeyColumnsExist(currentResults, keyColumns)) {
            logger.error(logFormat.getFormattedLog(), "Key columns missing in results for historical trace.");
            ruleQuery.setExceptionHistoryRemark("KEY_COLS_MISSING");
            return new JSONArray();
        }

        // A single timestamp is taken per call, so every row of one run shares the same
        // current_execution_timestamp.
        String currentTimestamp = ZonedDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));

        JSONArray newExceptions = new JSONArray();
        logger.info(logFormat.getFormattedLog(), "Processing current results for historical trace");

        // Rows are changed in place. The tordetro_metadata and ticket_info added here stay in the
        // caller's results and are written into the output files. A key missing from the previous
        // run makes the row new (first_execution_p 1). A key that existed without a timestamp
        // keeps first_execution_p 0 but gets the current run's timestamp.
        for (Object obj : currentResults) {
            JSONObject row = (JSONObject) obj;
            // Rows are matched to the previous run only through this key, built the same way as in
            // loadPreviousMetadata.
            String key = buildKeyOptimized(row, keyColumns);
            String previousTimestampValue = previousMetadataMap.get(key);
            JSONArray previousTicketInfo = previousTicketInfoMap.get(key);

            int firstExecutionP;
            String firstExecutionTimestamp;

            // Given previous entries K1 with timestamp T0 and K2 with the no-timestamp marker: row
            // K1 gets p 0 and first T0, row K2 gets p 0 and first now, and a row K3 that is
            // missing gets p 1, first now, and joins newExceptions.
            if (null != previousTimestampValue) {
                firstExecutionP = 0;
                firstExecutionTimestamp = ("KEY_EXISTED_NO_TIMESTAMP".equals(previousTimestampValue))
                        ? currentTimestamp
                        : previousTimestampValue;
            } else {
                firstExecutionTimestamp = currentTimestamp;
                firstExecutionP = 1;
            }

            JSONObject tordetroMetadata = createMetadataObject(firstExecutionTimestamp, currentTimestamp, firstExecutionP);
            row.put("tordetro_metadata", tordetroMetadata);
            // Ticket info carried from the previous run is reused; otherwise a fresh empty array
            // is attached, only when ticketing is enabled.
            if (node.getExceptionConfig().getIsTicketingEnabled()) {
                JSONArray ticketInfo = (previousTicketInfo != null) ? previousTicketInfo : createTicketInfoObject();
                row.put("ticket_info", ticketInfo);
            }

            // Only rows whose key was absent from the previous run are new. Two current rows with
            // the same absent key are both added.
            if (previousTimestampValue == null && exceptionConfig != null) {
                newExceptions.add(row);
            }
        }

        logger.info(logFormat.getFormattedLog(), "Processed", currentResults.size(), "records for historical trace");
        logger.info(logFormat.getFormattedLog(), "New exceptions identified: ", newExceptions.size());
        return newExceptions;
    }

    /**
     * Loads metadata from previous execution file.
     */
    private void loadPreviousMetadata(String previousFileLocation, List<String> keyColumns,
                                      Map<String, String> previousMetadataMap,
                                      Map<String, JSONArray> previousTicketInfoMap) {
        // Any parse, cast or read failure is caught and logged, leaving whatever was loaded before
        // it.
        try {
            String previousContent = loadFileContent(previousFileLocation);
            if (null == previousContent || previousContent.isEmpty()) {
                return;
            }

            JSONParser parser = new JSONParser();
            // The previous file must hold a JSON array of row objects, the same shape the
            // all-exceptions file is written in.
            JSONArray previousResults = (JSONArray) parser.parse(previousContent);

            for (Object obj : previousResults) {
                JSONObject row = (JSONObject) obj;
                String key = buildKeyOptimized(row, keyColumns);
                String firstTimestamp = extractFirstExecutionTimestamp(row);

                // Keys seen without a timestamp get the marker, so they are not treated as new. A
                // later row with the same key overwrites an earlier one.
                previousMetadataMap.put(key, (null != firstTimestamp) ? firstTimestamp : "KEY_EXISTED_NO_TIMESTAMP");
                if (node.getExceptionConfig().getIsTicketingEnabled()) {
                    JSONArray ticketInfo = extractTicketInfo(row);
                    if (ticketInfo != null) {
                        previousTicketInfoMap.put(key, ticketInfo);
                    }
                }
            }

            logger.info(logFormat.getFormattedLog(), "Loaded metadata for ", previousMetadataMap.size(), " previous records");
            logger.info(logFormat.getFormattedLog(), "Loaded ticket info for ", previousTicketInfoMap.size(), " previous records");
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error reading previous execution file: ", e);
        }
    }

    /**
     * Loads file content from S3 (cloud) or local filesystem.
     */
    private String loadFileContent(String fileLocation) throws Exception {
        String content;

        // On cloud the location is used as a presigned URL and the download is gzip, matching the
        // compressed upload. On-prem reads the local file and decrypts it when needed.
        if (tordeTroProperties.isCloudSaws()) {
            byte[] gzipBinaryContent = TLSHttpsRequestor.downloadBinaryWithPresignedUrl(
                    fileLocation,
                    tordeTroProperties.isEnableSslValidation());
            content = GzipUtil.decompressRawGzipContent(gzipBinaryContent);

        } else {
            content = FileUtil.readDataFromFile(fileLocation);
            if (null != content && !content.isEmpty()) {
                content = processFileContentWithEncryptionDetection(content);
            }
        }

        return content;
    }

    /**
     * Processes file content and handles encryption detection.
     */
    private String processFileContentWithEncryptionDetection(String content) throws Exception {
        // Content that parses as JSON is returned as it is. Otherwise a decrypt is tried, and if
        // that fails too, one exception carrying both messages is thrown to loadPreviousMetadata.
        try {
            // First, try to parse as JSON to see if we can detect if it's encrypted or not
            JSONParser testParser = new JSONParser();
            testParser.parse(content);
            return content; // Content is not encrypted, return as-is
        } catch (Exception jsonException) {
            // JSON parsing failed, likely the content is encrypted
            try {
                String decryptedContent = CryptographicUtil.decrypt(content);
                return decryptedContent;
            } catch (Exception decryptException) {
                logger.error(logFormat.getFormattedLog(), "Failed to decrypt content: " + decryptException.getMessage());
                throw new Exception("Unable to process file content - neither valid JSON nor valid encrypted data. " +
                        "JSON parse error: " + jsonException.getMessage() + ", " + "Decrypt error: " + decryptException.getMessage(), decryptException);
            }
        }
    }

    /**
     * Extracts first execution timestamp from tordetro_metadata in a row.
     */
    private String extractFirstExecutionTimestamp(JSONObject row) {
        // Returns null when the row has no metadata object or no first timestamp; a non-string
        // timestamp is converted with String.valueOf.
        Object metadataObj = row.get("tordetro_metadata");
        if (metadataObj instanceof JSONObject) {
            JSONObject metadata = (JSONObject) metadataObj;
            Object timestampObj = metadata.get("first_execution_timestamp");
            return (timestampObj != null) ? String.valueOf(timestampObj) : null;
        }
        return null;
    }

    /**
     * Extracts ticket_info from a row if it exists.
     */
    private JSONArray extractTicketInfo(JSONObject row) {
        // Only an array counts as ticket info; any other type is ignored.
        Object ticketInfoObj = row.get("ticket_info");
        if (ticketInfoObj instanceof JSONArray) {
            return (JSONArray) ticketInfoObj;
        }
        return null;
    }

    /**
     * Builds a key for a row based on key columns using optimized string building.
     */
    private String buildKeyOptimized(JSONObject row, List<String> keyColumns) {
        // One key column gives its value as text, or "" when missing. Several columns are joined
        // with '|', with missing values left empty. For example, columns [id, region] and row
        // {ID:7, region:"EU"} give "7|EU".
        if (keyColumns.size() == 1) {
            String col = keyColumns.get(0);
            Object value = findValueIgnoreCase(row, col);
            return value != null ? value.toString() : "";
        }

        StringBuilder keyBuilder = new StringBuilder();
        for (int i = 0; i < keyColumns.size(); i++) {
            if (i > 0) {
                keyBuilder.append('|');
            }
            String col = keyColumns.get(i);
            Object value = findValueIgnoreCase(row, col);
            if (value != null) {
                keyBuilder.append(value.toString());
            }
        }
        return keyBuilder.toString();
    }

    /**
     * Finds a value in the JSON object by key name, ignoring case.
     */
    private Object findValueIgnoreCase(JSONObject row, String columnName) {
        // The exact name is tried first; otherwise the first key equal to it ignoring case in
        // key-set order is used. A key present with a null value also falls through to the scan.
        Object value = row.get(columnName);
        if (value != null) {
            return value;
        }

        String lowerColumnName = columnName.toLowerCase();
        for (Object keyObj : row.keySet()) {
            if (String.valueOf(keyObj).toLowerCase().equals(lowerColumnName)) {
                return row.get(keyObj);
            }
        }

        return null;
    }


    /**
     * first_execution_p is 1 for a key new in this run and 0 for a key seen before.
     */
    private JSONObject createMetadataObject(String firstTimestamp, String currentTimestamp, int firstExecutionP) {
        JSONObject metadata = new JSONObject();
        metadata.put("first_execution_timestamp", firstTimestamp);
        metadata.put("current_execution_timestamp", currentTimestamp);
        metadata.put("first_execution_p", firstExecutionP);
        return metadata;
    }

    /**
     * A new array per row, so rows never share one ticket list.
     */
    private JSONArray createTicketInfoObject() {
        return new JSONArray();
    }

    /**
     * Empty results always pass. Otherwise every row must contain every key column ignoring case.
     * For example, key [id] with rows {ID:1} and {name:"x"} fails on the second row.
     */
    private boolean validateKeyColumnsExist(JSONArray results, List<String> keyColumns) {
        if (results.size() == 0) {
            return true;
        }

        for (Object obj : results) {
            JSONObject row = (JSONObject) obj;
            Set<String> rowKeysLower = new HashSet<>();
            for (Object keyObj : row.keySet()) {
                rowKeysLower.add(String.valueOf(keyObj).toLowerCase());
            }

            for (String col : keyColumns) {
                if (!rowKeysLower.contains(col.toLowerCase())) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * A non-static inner class, so instances belong to a BaseRule. localPath holds the S3 key when
     * the file was uploaded on cloud or forced, and s3Path is null when no key was set.
     */
    public class FileUploadResult {
        public final String localPath;
        public final String s3Path;

        public FileUploadResult(String localPath, String s3Path) {
            this.localPath = localPath;
            this.s3Path = s3Path;
        }
    }


}
