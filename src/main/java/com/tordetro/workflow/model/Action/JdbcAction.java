/*
 * Runs a SQL query against the action's source connection and returns the rows as a JSON array
 * string. execute turns the source config into a connection config, resolves dynamic parameters in
 * the query, sends the query to the UI log and runs it through executeQuery. executeQuery packs
 * the connection fields, query text, execution id and timeout into one JSONObject for a
 * QueryExecutor, and its result holds either results or error. The rows may then be filtered by
 * iterator parameters, recorded as action metadata and replaced by output mappings. Failures in
 * execute are reported through handleError rather than thrown.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.LogHandler;
import com.tordetro.workflow.service.URLGenerator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JdbcAction extends Action {

    private static final CustomLogger logger = CustomLogger.getLogger(JdbcAction.class);
    /**
     * Excluded from JSON and supplied through its setter at runtime; it is handed to each
     * QueryExecutor that executeQuery creates.
     */
    @JsonIgnore
    private DataSourceFactory dataSourceFactory;

    @JsonProperty("query")
    protected String query;
    /**
     * Maps placeholder names in the query to references that applyQueryParams resolves against the
     * workflow.
     */
    @JsonProperty("query_parameters")
    private Map<String, String> queryParameters;

    @JsonProperty("chart_config")
    protected JSONObject chartConfig;

    public DataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }

    public JSONObject getChartConfig() {
        return chartConfig;
    }

    public void setChartConfig(JSONObject chartConfig) {
        this.chartConfig = chartConfig;
    }

    /**
     * Resolves each parameter value against the workflow and substitutes it for its key in the
     * query. Values that resolve to null or empty are skipped, leaving that placeholder untouched.
     * The result overwrites the stored query, so a later call works on the already substituted
     * text, not the original template.
     */
    public void applyQueryParams(Workflow workflow) {
        String queryWithQueryParams = getQuery();
        if (getQueryParameters() != null) {
            for (String paramKey : getQueryParameters().keySet()) {
                String paramVal = getQueryParameters().get(paramKey);
                String attr = DynamicParamExtractor.fetchDynamicParam(workflow, paramVal);
                if (StringUtils.isNotNullOrEmpty(attr)) {
                    // Trimmed so that whitespace around the resolved value does not end up in the
                    // SQL text.
                    paramVal = attr.trim();
                    queryWithQueryParams = URLGenerator.replaceParam(paramKey, paramVal, queryWithQueryParams);
                }
            }
            setQuery(queryWithQueryParams);
        }
    }

    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, org.json.simple.JSONObject webhookPayload, TordeTroProperties tordeTroProperties) throws Exception {
        logger.info("Executing JDBC call action. Action id :", getId());
        // Stays as the empty string if a failure happens before the results are read.
        String response = "";
        try {
            // A null source config and a config that yields no connection both end in this
            // exception, which the catch below reports through handleError.
            BaseConnectionConfig connectionConfig = sourceConfig != null ? sourceConfig.toBaseConnectionConfig() : null;
            if (connectionConfig == null) {
                throw new IllegalStateException("Unable to resolve JDBC source configuration for action " + getId());
            }

            String resolvedQuery = URLGenerator.resolveDynamicPathParameters(workflow, getQuery());
            logger.debug("JdbcAction.execute | action_id={} | resolved_query={}", getId(), resolvedQuery);

            // Sending the query to the UI is best effort: a failure here is logged and the query
            // still runs.
            try {
                LogHandler.sendQueryToUI(workflow.getWorkflowDataStore(), resolvedQuery);
            } catch (Exception e) {
                logger.error("Error while sending query to websocket", e);
            }
            // When no data store is available the id is null, and executeQuery then adds no
            // execution id fields.
            String executionId = workflow != null && workflow.getWorkflowDataStore() != null
                    ? workflow.getWorkflowDataStore().findExecutionId()
                    : null;

            JSONObject responseJson = executeQuery(resolvedQuery, connectionConfig, tordeTroProperties, executionId, workflow);
            // An error entry from executeQuery is turned into an exception so that it follows the
            // same handleError path as other failures.
            if (responseJson.containsKey("error")) {
                throw new IllegalStateException(String.valueOf(responseJson.get("error")));
            }
            JSONArray resultsJson = getResultsFromJdbcResponse(responseJson, state, this, workflow);
            response = resultsJson.toJSONString();
            //filter response based on iterator params if present
            if (iteratorParameters != null) response = filterReponseData(response);
            // Metadata is recorded from the filtered rows before any output mapping runs, so it
            // holds the query rows rather than the mapped output.
            updateActionMetadata(workflow.getWorkflowDataStore(), outputFilePath, JsonUtil.parseToJson(response), "PENDING", "SUCCESS");

            //apply output mappings if present
            if (outputMapping != null)
                response = applyOutputMappings(workflow, 0);

            logger.info("JDBC Action execution successful.");
            logger.debug("JdbcAction.execute | action_id={} | result_count={}", getId(), resultsJson.size());
        } catch (Exception e) {
            logger.error("Error while executing JDBC call action", e);
            // Failures are reported through handleError and not rethrown, so the caller receives
            // response as it stood, normally the empty string.
            handleError(workflow, state, "Unable to execute query. Error: " + e.getMessage(),false);
        }
        return response;

    }


    /**
     * A response without a results key is reported through the given action's handleError and
     * yields an empty array, so callers can still call toJSONString and size on the result.
     */
    public JSONArray getResultsFromJdbcResponse(JSONObject responseJson, State state, Action action, Workflow workflow){
        JSONArray responseArray = new JSONArray();
        if (responseJson.containsKey("results"))
            responseArray = (JSONArray) responseJson.get("results");
        else {
            action.handleError(workflow, state, "Error: Action " + state.getId() + "." + action.getId()
                    + " Failed. Unable to retrieve query results.",false);
        }
        return responseArray;
    }


    /**
     * Overload without an execution id; it passes null, so no execution id fields are added.
     */
    public JSONObject executeQuery(String sqlQuery, BaseConnectionConfig config, TordeTroProperties tordeTroProperties, Workflow workflow) {
        return executeQuery(sqlQuery, config, tordeTroProperties, null, workflow);
    }

    public JSONObject executeQuery(String sqlQuery, BaseConnectionConfig config, TordeTroProperties tordeTroProperties, String executionId, Workflow workflow) {
        JSONObject resultsJson = new JSONObject();
        long startTime = System.currentTimeMillis();
        try {
            JSONObject queryConnection = ConnectionConfigFactory.toJsonObject(config);
            // The source id is written under both source_id and src_id, but only when the
            // converted config lacks source_id.
            if (!queryConnection.containsKey("source_id") && StringUtils.isNotNullOrEmpty(config.getSourceId())) {
                queryConnection.put("source_id", config.getSourceId());
                queryConnection.put("src_id", config.getSourceId());
            }
            queryConnection.put("runQuery", sqlQuery);
            queryConnection.put("queryType", "JDBC_ACTION");
            if (!queryConnection.containsKey("source_type") && StringUtils.isNotNullOrEmpty(config.getSourceType())) {
                queryConnection.put("source_type", config.getSourceType());
            }
            // An execution id that is null, empty or the literal text "null" is left out. Any
            // other id goes under both execution_id and executionId.
            if (StringUtils.isNotNullOrEmpty(executionId) && !"null".equalsIgnoreCase(executionId)) {
                queryConnection.put("execution_id", executionId);
                queryConnection.put("executionId", executionId);
            }
            if (workflow != null) {
                // A timeout is added only when a workflow is given.
                queryConnection.put("timeout_sec", findTimeout(workflow));
            }
            // The executor is built with the injected factory, the packed connection object, false
            // and a fresh LogFormat, and call runs it directly on this thread.
            QueryExecutor queryExecutor = new QueryExecutor(dataSourceFactory, queryConnection, false, new LogFormat(), tordeTroProperties);
            JSONObject queryExecutorResponse = queryExecutor.call();
            // The returned object carries exactly one key: results on success, or error on a
            // failed run or any exception.
            if (QueryExecutor.checkRunStatus(queryExecutorResponse)) {
                resultsJson.put("results", QueryExecutor.getRunJson(queryExecutorResponse));
            } else {
                resultsJson.put("error", QueryExecutor.getRunError(queryExecutorResponse));
            }
        } catch (Exception e) {
            logger.error("Error while running SQL Query: {}", sqlQuery, e);
            resultsJson.put("error", e.getMessage());
            return resultsJson;
        } finally {
            // Elapsed time is logged in seconds on both success and failure; for example, 1500 ms
            // shows as 1.5.
            logger.debug("Execution Time: {}s", (System.currentTimeMillis() - startTime) / 1000.0);
        }
        return resultsJson;
    }

}
