/*
 * Finds master values that have no match among reference values and feeds them, in quoted
 * comma-separated batches, into a results query. executeQueries fixes the order of work. First the
 * MST and REF results are gathered and reduced to delta batches. Then the shared futureResults and
 * queryResultsJsonArray are cleared, and one RES clone per batch is submitted. The batch outputs
 * are concatenated into resQueryResults, which drives the inherited historical tracing, post-back,
 * summary, S3 dump and websocket message.
 */
package com.tordetro.rule;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.PivotService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FKRule extends BaseRule {

    private static final CustomLogger logger = CustomLogger.getLogger(FKRule.class);
    /**
     * Each entry is one batch of at most 1000 quoted values joined by commas, such as 'a','b',
     * ready to replace $DELTALIST$.
     */
    protected List<String> deltaListBatches = new ArrayList<>();
    /**
     * Accumulates the rows of the results-query batches; getResultsForSummary exposes it.
     */
    protected JSONArray resQueryResults = new JSONArray();

    public FKRule(ExecutorService executorService, Node rule, List<Source> sources, Connector connector,
                  String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat,
                  TordeTroProperties tordeTroProperties, DataSourceFactory dataSourceFactory, PivotService pivotService) {
        this(executorService, rule, sources, connector, executionId, s3PreSignedURLInfo, logFormat, tordeTroProperties, dataSourceFactory, pivotService, null);
    }

    public FKRule(ExecutorService executorService, Node rule, List<Source> sources, Connector connector,
                  String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat,
                  TordeTroProperties tordeTroProperties, DataSourceFactory dataSourceFactory, PivotService pivotService, String jobId) {
        super(executorService, rule, sources, connector, executionId, s3PreSignedURLInfo, logFormat, tordeTroProperties, dataSourceFactory, pivotService, jobId);
    }

    @Override
    public void executeQueries() {
        // The steps must run in this order. getDeltaList reads the MST and REF results gathered
        // here, and executeResultsQuery clears them before submitting batches. getQueryResults
        // then collects those batches for mergeQueryResults. With no missing values, no batch is
        // submitted and resQueryResults stays empty.
        executeQueries(getQueriesToExecuteInParallel()); // Execute master and ref queries in parallel
        getDeltaList();
        logger.info(this.logFormat.getFormattedLog(), "Formatted Missing Records batches= ", deltaListBatches.size());
        executeResultsQuery();
        getQueryResults();
        mergeQueryResults();
        SqlQuery resultQuery = this.node.getQueryFromQryType("RES");
        JSONArray newExceptions = handleHistoricalTrace(resQueryResults, resultQuery);
        postBackResultsHandler(resQueryResults, newExceptions, this.node.getQueryFromQryType("RES"));
        calculateAndSetSummary(resQueryResults);
        dumpWebsocketMessageToS3(this.node.toJSON(), this.node.getRuleId() + "_output_metadata.json");
        sendMessageToWebsocket();
    }

    public JSONArray getQueriesToExecuteInParallel() {
        SqlQuery masterQuery = this.node.getQueryFromQryType("MST");
        SqlQuery slaveQuery = this.node.getQueryFromQryType("REF");
        JSONArray queriesToExecuteInParallel = new JSONArray();
        queriesToExecuteInParallel.add(masterQuery);
        queriesToExecuteInParallel.add(slaveQuery);
        return queriesToExecuteInParallel;
    }

    /**
     * Submits every query before waiting on any, so the MST and REF queries can run concurrently
     * on the executor.
     */
    public void executeQueries(JSONArray queries) {
        for (Object queryObj : queries) {
            SqlQuery query = (SqlQuery) queryObj;
            Future<JSONObject> queryResultFuture = submitQueryToExecute(query);
            futureResults.add(queryResultFuture);
        }
        getQueryResults(); // Get master and ref query results
    }

    /**
     * Blocks until the query finishes; a failed or empty future hands an empty JSON object to
     * getRunJson.
     */
    public JSONArray executeSingleQuery(SqlQuery ruleQuery) {
        Future<JSONObject> queryFuture = submitQueryToExecute(ruleQuery);
        JSONObject queryResults = getQueryResultsFromFuture(queryFuture);
        return QueryExecutor.getRunJson(queryResults);
    }

    public void executeResultsQuery() {
        // Dropping the MST and REF futures and results keeps them from being merged as results
        // rows later.
        clearExecutionData();
        SqlQuery resultsQuery = this.node.getQueryFromQryType("RES");
        int batch = 1;
        for (String deltaList : deltaListBatches) {
            logger.info(this.logFormat.getFormattedLog(), "Executing results query batch ", batch, " for Query id : ", resultsQuery.getQryId());
            // Each batch edits a clone, so the $DELTALIST$ placeholder stays in the node's RES
            // query for the next batch. For example, 2500 missing values give three batches of
            // 1000, 1000 and 500.
            SqlQuery queryToExecute = resultsQuery.clone();
            updateResultsQuerySql(deltaList, queryToExecute);
            Future<JSONObject> queryResultFuture = submitQueryToExecute(queryToExecute);
            futureResults.add(queryResultFuture);
            batch++;
        }
    }

    public void clearExecutionData() {
        this.futureResults = new ArrayList<>();
        this.queryResultsJsonArray = new JSONArray();
    }

    /**
     * Handles batch outputs in list order and stops at the first with status -1, marking the RES
     * query failed with that error. Rows merged from earlier batches stay in resQueryResults.
     * After each successful batch, the result count is set to the running total: outputs of 1000
     * and 200 rows end at 1200. With no batches, the RES status is left unchanged.
     */
    public void mergeQueryResults() {
        logger.info(this.logFormat.getFormattedLog(), "Res Query List size = ", resQueryResults.size());
        SqlQuery resultsQuery = this.node.getQueryFromQryType("RES");
        for (Object queryResultsObj : this.queryResultsJsonArray) {
            JSONObject queryResultsJson = (JSONObject) queryResultsObj;
            if (QueryExecutor.getRunStatus(queryResultsJson).equalsIgnoreCase("-1")) {
                logger.error(this.logFormat.getFormattedLog(), "Failed to load query results.");
                resultsQuery.setQryErrorMsg(QueryExecutor.getRunError(queryResultsJson));
                resultsQuery.setQryExecStatus("-1");
                break;
            }
            JSONArray queryResultsJsonArray = QueryExecutor.getRunJson(queryResultsJson);
            logger.info(this.logFormat.getFormattedLog(), "query results json array size = ", queryResultsJsonArray.size());
            this.resQueryResults = mergeArrays(this.resQueryResults, queryResultsJsonArray);
            logger.info(this.logFormat.getFormattedLog(), "After merging, res query list size = ", this.resQueryResults.size());
            resultsQuery.setQryResultCnt(this.resQueryResults.size());
            resultsQuery.setQryExecStatus("0");
        }
    }

    /**
     * Returns a new array holding array1's elements followed by array2's; neither input is
     * changed.
     */
    public static JSONArray mergeArrays(JSONArray array1, JSONArray array2) {
        JSONArray mergedArray = new JSONArray();
        mergedArray.addAll(array1);
        mergedArray.addAll(array2);
        return mergedArray;
    }

    public SqlQuery updateResultsQuerySql(String deltaList, SqlQuery resultsQuery) {
        String sqlText = resultsQuery.getSqlText();
        // String.replace substitutes every occurrence of the placeholder, not just the first.
        sqlText = sqlText.replace("$DELTALIST$", deltaList);
        resultsQuery.setSqlText(sqlText);
        return resultsQuery;
    }

    public void updateQueryMetadata(JSONObject queryResultsJson, SqlQuery query) {
        JSONArray queryRunJson = QueryExecutor.getRunJson(queryResultsJson);
        query.setQryResultCnt(queryRunJson.size());
        String queryRunStatus = QueryExecutor.getRunStatus(queryResultsJson);
        query.setQryExecStatus(queryRunStatus);
        if (queryRunStatus.equalsIgnoreCase("-1")) {
            query.setQryErrorMsg(QueryExecutor.getRunError(queryResultsJson));
        }
    }

    public void getDeltaList() {
        JSONObject masterQueryResultsJson = getQueryResultsFromQueryType("MST");
        JSONObject refQueryResultsJson = getQueryResultsFromQueryType("REF");
        // Metadata is recorded before the status check, so a failed MST or REF query still carries
        // its status and error. On failure no batches are built.
        updateQueryMetadata(masterQueryResultsJson, this.node.getQueryFromQryType("MST"));
        updateQueryMetadata(refQueryResultsJson, this.node.getQueryFromQryType("REF"));
        if (!checkMasterRefQueriesRunStatus(masterQueryResultsJson, refQueryResultsJson)) {
            logger.error(this.logFormat.getFormattedLog(), "Master or Ref query failed.");
            return;
        }
        List<String> masterResultsArray = extractValuesFromResults(QueryExecutor.getRunJson(masterQueryResultsJson), "mvalues");
        List<String> refResultsArray = extractValuesFromResults(QueryExecutor.getRunJson(refQueryResultsJson), "svalues");
        // Trimming both sides lets values that differ only in surrounding spaces match, so master
        // " A1" matches ref "A1". Nulls pass through and are compared as nulls.
        masterResultsArray = masterResultsArray.stream().map(value -> value == null ? null : value.trim()).toList();
        refResultsArray = refResultsArray.stream().map(value -> value == null ? null : value.trim()).toList();
        List<String> missingValues = findUniqueValues(masterResultsArray, refResultsArray);
        convertRecordsToStringifiedBatches(missingValues, 1000);
    }

    /**
     * Returns the values of firstArray that are absent from secondArray, each once and in
     * first-seen order; [a, b, a, c] against [b] gives [a, c]. Both checks use List.contains, so
     * the cost grows with the product of the two sizes.
     */
    public static List<String> findUniqueValues(List<String> firstArray, List<String> secondArray) {
        List<String> uniqueValues = new ArrayList<>();
        for (String value : firstArray) {
            if (!secondArray.contains(value) && !uniqueValues.contains(value)) {
                uniqueValues.add(value);
            }
        }
        return uniqueValues;
    }

    public void convertRecordsToStringifiedBatches(List<String> values, int batchSize) {
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        // Nulls and blank values are dropped and the rest trimmed. getDeltaList has already
        // trimmed the values before findUniqueValues compared them.
        values = values.stream().filter(value -> value != null).map(String::trim).filter(value -> !value.isEmpty()).toList();
        for (String value : values) {
            // A full batch is flushed only when another value arrives, and the final partial batch
            // is flushed after the loop. With batchSize 2 and values x, y, z, the batches are
            // 'x','y' and 'z'.
            if (count == batchSize) {
                updateDeltaListBatches(stringBuilder);
                stringBuilder.setLength(0); // Reset the StringBuilder
                count = 0; // Reset batch counter
            }
            // Doubling single quotes keeps each value a valid SQL string literal: o'k becomes
            // 'o''k'.
            value = value.contains("'") ? value.replace("'", "''") : value;
            stringBuilder.append("'").append(value).append("'").append(",");
            count++;
        }
        updateDeltaListBatches(stringBuilder); // Process any remaining items
    }

    /**
     * An empty builder adds nothing, so an empty value list produces no batches.
     */
    public void updateDeltaListBatches(StringBuilder stringBuilder) {
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1); // Remove trailing comma
            this.deltaListBatches.add(stringBuilder.toString()); // Add to batches
        }
    }

    public Boolean checkMasterRefQueriesRunStatus(JSONObject masterQueryResultsJson, JSONObject refQueryResultsJson) {
        String masterStatus = QueryExecutor.getRunStatus(masterQueryResultsJson);
        String refStatus = QueryExecutor.getRunStatus(refQueryResultsJson);
        return !masterStatus.equalsIgnoreCase("-1") && !refStatus.equalsIgnoreCase("-1");
    }

    /**
     * Returns the first entry whose queryType matches, ignoring case, or a new empty object when
     * none does.
     */
    public JSONObject getQueryResultsFromQueryType(String queryType) {
        JSONObject requiredResultsJson = new JSONObject();
        for (Object resultsObj : this.queryResultsJsonArray) {
            JSONObject resultsJson = (JSONObject) resultsObj;
            String resultsQueryType = String.valueOf(resultsJson.get("queryType"));
            if (queryType.equalsIgnoreCase(resultsQueryType)) {
                requiredResultsJson = resultsJson;
                break;
            }
        }
        return requiredResultsJson;
    }


    /**
     * A value that is not a String, or an element that is not a JSONObject, throws inside the try.
     * The error is logged and the values read before it are returned. Missing keys add null.
     */
    public static List<String> extractValuesFromResults(JSONArray results, String key) {
        List<String> valuesList = new ArrayList<>();
        try {
            for (Object obj : results) {
                JSONObject jsonObject = (JSONObject) obj;
                String value = (String) jsonObject.get(key);
                valuesList.add(value);
            }
        } catch (Exception e) {
            logger.error("Failed to extract values from FK rule query results", e);
        }
        return valuesList;
    }

    /**
     * get blocks until the query finishes and may be called up to three times. An interrupted wait
     * or a failed task is logged and, like a null or empty result, yields an empty object.
     */
    protected JSONObject getQueryResultsFromFuture(Future<JSONObject> queryResults) {
        JSONObject queryResultsJson = new JSONObject();
        try {
            if (queryResults.get() != null && !queryResults.get().isEmpty()) {
                queryResultsJson = queryResults.get();
            }
        } catch (Exception e) {
            logger.error("Failed to get FK rule query results from future", e);
        }
        return queryResultsJson;
    }

    @Override
    protected JSONArray getResultsForSummary() {
        // Supplies the merged results-query rows to the inherited summary logic.
        return this.resQueryResults;
    }

}
