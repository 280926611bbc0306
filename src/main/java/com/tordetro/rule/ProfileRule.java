/*
 * Profiles one table and its columns by queuing templated SQL queries on a shared executor, then
 * turning the collected results into table and column profile outputs stored on the node.
 * executeQueries sets the order: submitQueries queues the sample query, the base table query and
 * the per-column base, category and pattern queries. The inherited getQueryResults then waits for
 * them, and processQueryResults builds the outputs. For each unmasked column, a histogram query is
 * built from that column's min and max and run in a second round. Results are looked up by query
 * type, and by column id for column queries, through inherited helpers that read the shared
 * futureResults list. When the node has custom SQL, every query reads from a "prf_tbl" common
 * table expression built from it instead of the real table.
 */
package com.tordetro.rule;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.model.ref.RefQueryType;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.PivotService;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProfileRule extends BaseRule {

    private static final CustomLogger logger = CustomLogger.getLogger(ProfileRule.class);

    /**
     * Same as the full constructor with a null jobId.
     */
    public ProfileRule(ExecutorService executorService, ProfileNode node, List<Source> sources, Connector connector, String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat, TordeTroProperties tordeTroProperties, DataSourceFactory dataSourceFactory, PivotService pivotService) {
        this(executorService, node, sources, connector, executionId, s3PreSignedURLInfo, logFormat, tordeTroProperties, dataSourceFactory, pivotService, null);
    }

    public ProfileRule(ExecutorService executorService, ProfileNode node, List<Source> sources, Connector connector, String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat, TordeTroProperties tordeTroProperties, DataSourceFactory dataSourceFactory, PivotService pivotService, String jobId) {
        super(executorService, node, sources, connector, executionId, s3PreSignedURLInfo, logFormat, tordeTroProperties, dataSourceFactory, pivotService, jobId);
        // Sample data files for this execution are written below this folder, one folder per
        // execution id.
        this.baseFilePath = "./dq_analysis/" + this.executionId + "/";
    }

    @Override
    public void executeQueries() {
        // Assumes the node handed to the base class is a ProfileNode; any other node type fails
        // this cast.
        ProfileNode profileNode = (ProfileNode) node;
        submitQueries(profileNode);
        // Must run before processQueryResults, because every output is built by looking up the
        // results these futures return.
        getQueryResults();
        processQueryResults();
        // Dumped after processing so the JSON already holds the table and column outputs set on
        // the node.
        dumpWebsocketMessageToS3(node.toJSON(), getModifiedFileName(((ProfileNode) node).getTableName()) + "_output.json");
        sendMessageToWebsocket();
    }

    @Override
    protected void processQueryResults() {
        ProfileNode profileNode = (ProfileNode) node;
        // Built first from the sample and base table results, which do not depend on any column.
        TableProfileOutput tableProfileOutput = generateTableProfileOutput();
        profileNode.setTblPrfOutput(tableProfileOutput);
        for(ColumnDetail columnDetail: profileNode.getColDetails()) {
            logger.info(logFormat.getFormattedLog(), "Processing results for column : ", columnDetail.getColName());
            ColumnProfileOutput columnProfileOutput = generateColumnProfileOutput(columnDetail);
            // Masked columns get no histogram, matching submission, where masked columns also skip
            // the category and pattern queries.
            if(!columnDetail.getIsColumnMasked()) {
                // Submits one more query and waits again inside this call, so histograms run one
                // column at a time.
                executeQueryAndGetHistogramResults(columnProfileOutput, columnDetail);
            }
            columnDetail.setPrfOutput(columnProfileOutput);
            // A status of "-1" is kept; every other value, including one copied from a failed base
            // profile run, becomes "0".
            if(!columnDetail.getPrfStatus().equalsIgnoreCase("-1")) {
                columnDetail.setPrfStatus("0");
            }
        }
    }

    public void executeQueryAndGetHistogramResults(ColumnProfileOutput columnProfileOutput, ColumnDetail columnDetail) {
        try {
            ProfileNode profileNode = (ProfileNode) node;
            ProfileQueries profileQueries = profileNode.getTemplateQueries().getProfileQueries();
            BaseProfileQueries baseProfileQueries = profileQueries.getQueries(columnDetail.getColDataType());
            // Prefers the histogram SQL string; if it is null or empty, the histogram JSON is
            // passed on instead, since the template helper accepts either as an Object.
            Object histogramQuery = StringUtils.isNotNullOrEmpty(baseProfileQueries.getHistograms())?baseProfileQueries.getHistograms():baseProfileQueries.getHistogramJson();
            executeColumnHistogramQuery(profileNode, histogramQuery, columnDetail, columnProfileOutput);
            // Waits on the queued futures again so the new histogram result can be found by the
            // lookup below.
            getQueryResults();
            JSONObject columnProfileOutputJson = getColumnProfileOutputJson("data_profile.num_stats.histograms", columnDetail);
            // If the histogram run failed, the lookup returns an object without this key, so
            // setHist receives null.
            columnProfileOutput.setHist((JSONObject) columnProfileOutputJson.get("data_profile.num_stats.histograms"));
        }
        catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error found while executing column base profile queries. Error = " + e.getMessage(), e);
        }
    }

    public void executeColumnHistogramQuery(ProfileNode profileNode, Object query, ColumnDetail columnDetail, ColumnProfileOutput columnProfileOutput) {
        logger.info(logFormat.getFormattedLog(), "Executing ", "data_profile.num_stats.histograms", " for ", columnDetail.getColName());
        String tableReference = getTemplateTableName(profileNode);
        // The min and max come from the column's base profile result, so this can only run after
        // that result was collected.
        String updatedQuery = TemplateQueries.getUpdatedHistogramQuery(query, columnDetail.getColDataType(), tableReference, columnDetail.getColName(), columnProfileOutput.getMinValue(), columnProfileOutput.getMaxValue());
        // An empty template result submits nothing; the later lookup then finds no histogram
        // result and only logs it.
        if (StringUtils.isNotNullOrEmpty(updatedQuery)) {
            updatedQuery = wrapWithSqlIfNeeded(profileNode, updatedQuery);
            if (StringUtils.isNotNullOrEmpty(updatedQuery)) {
                Source source = Source.findSourceById(columnDetail.getSrcId(), sources);
                JSONObject connConfig = source.getConnConfigForQueryExecutor(columnDetail.getColName(), columnDetail.getColId(), "data_profile.num_stats.histograms", updatedQuery, executionId);
                submitQueryToExecute(connConfig);
            }
        }
    }

	public ColumnProfileOutput generateColumnProfileOutput(ColumnDetail columnDetail) {
        JSONObject columnProfileOutputJson = new JSONObject();
        ColumnProfileOutput columnProfileOutput = null;
        try {
            // BASE_PRF is read first; its failure throws, which skips the category and pattern
            // results and makes this method return null.
            columnProfileOutputJson.putAll(getColumnProfileOutputJson("BASE_PRF", columnDetail));
            if (!columnDetail.getIsColumnMasked()) {
                columnProfileOutputJson.putAll(getColumnProfileOutputJson("data_profile.cat_stats.categories", columnDetail));
                columnProfileOutputJson.putAll(getColumnProfileOutputJson("data_profile.pattern_stats.patterns", columnDetail));
            }
            columnProfileOutput = new ColumnProfileOutput(columnProfileOutputJson);
            // Masked columns report "XXX" for min and max, so their real values are not exposed.
            if(columnDetail.getIsColumnMasked()) {
                columnProfileOutput.setMaxValue("XXX");
                columnProfileOutput.setMinValue("XXX");
            }
        } catch (Exception e) {
            logger.error("Error found while generating column profile output. Error = ", e.getMessage(), e);
        }
        return columnProfileOutput;
    }

    public JSONObject getColumnProfileOutputJson(String queryType, ColumnDetail columnDetail) throws Exception {
        JSONObject outputJson = new JSONObject();
        // The lookup is keyed by both query type and column id, because every column queues
        // queries of the same types.
        JSONObject queryResultsJson = findQueryResultsByQueryType(queryType, columnDetail.getColId());
        if (QueryExecutor.checkRunStatus(queryResultsJson)) {
            JSONArray queryResults = QueryExecutor.getRunJson(queryResultsJson);
            JSONObject modifiedQueryResults = modifyProfileResults(queryType, queryResults, columnDetail);
            outputJson.put(queryType, modifiedQueryResults);

        } else {
            // Only a failed base profile is fatal: it copies the run error and status onto the
            // column, then throws. Other failed types are logged, and an empty object is returned,
            // which adds nothing when merged.
            if (RefQueryType.isBaseProfileQuery(queryType)) {
                logger.error(logFormat.getFormattedLog(), "Profiling failed for column :", columnDetail.getColName());
                columnDetail.setPrfErrorMsg(QueryExecutor.getRunError(queryResultsJson));
                columnDetail.setPrfStatus(QueryExecutor.getRunStatus(queryResultsJson));
                throw new Exception("Profiling failed for column :" + columnDetail.getColName());
            }
            logger.error(logFormat.getFormattedLog(),  queryType, "query failed for column :", columnDetail.getColName());

        }
        return outputJson;
    }


    public JSONObject modifyProfileResults(String queryType, JSONArray queryResults, ColumnDetail columnDetail) {
        JSONObject modifiedQueryResults = new JSONObject();
        switch (queryType) {
            case "BASE_PRF":
                // The base profile keeps only the first result row; its keys become the column
                // output fields, so the query must return at least one row.
                modifiedQueryResults = (JSONObject) queryResults.get(0);
                break;
            case "data_profile.cat_stats.categories":
                modifiedQueryResults = convertProfilingResultsArrayToJson(queryResults, columnDetail);
                break;
            case "data_profile.pattern_stats.patterns":
                modifiedQueryResults = convertProfilingResultsArrayToJson(queryResults, columnDetail);
                break;
            case "data_profile.num_stats.histograms":
                modifiedQueryResults = convertProfilingResultsArrayToJson(queryResults, columnDetail);
                break;
            default:
                // An unknown type yields an empty object.
                logger.info("Query type not valid. Query type : ", queryType);
        }
        return modifiedQueryResults;
    }

    /**
     * Maps each row's column value to its count. For example, rows {col:"A",cnt:3} and
     * {col:"B",cnt:5} become {"A":3,"B":5}. A null value becomes the key "null", and a repeated
     * value keeps the last count. The "cnt" text must parse as an int, or a NumberFormatException
     * is thrown.
     */
    public JSONObject convertProfilingResultsArrayToJson(JSONArray queryResults, ColumnDetail columnDetail) {
        JSONObject modifiedQueryResults = new JSONObject();
        queryResults.forEach(profileResult -> {
            JSONObject colResult = (JSONObject) profileResult;
            String colValue = String.valueOf(colResult.get(getModifiedKey(columnDetail.getColName())));
            int valCount = Integer.valueOf(String.valueOf(colResult.get("cnt")));
            modifiedQueryResults.put(colValue, valCount);
        });
        return modifiedQueryResults;
    }

    public TableProfileOutput generateTableProfileOutput() {
        // Table-level results are looked up by query type alone, without a column id.
        JSONObject sampleRecordsQueryResultsJson = findQueryResultsByQueryType("sample_query");
        String sampleUrl = getSampleUrlFromSampleResultsJson(sampleRecordsQueryResultsJson);
        JSONObject baseTableQueryResultsJson = findQueryResultsByQueryType("base_table_profile");
        String recordCount = getRecordCountFromBaseTableResults(baseTableQueryResultsJson);
        return new TableProfileOutput(recordCount, sampleUrl);
    }

    public String getRecordCountFromBaseTableResults(JSONObject baseTableQueryResultsJson) {
        // Stays "0" when the run failed or no row carries "num_rows".
        String requiredRecordCount = "0";
        if(QueryExecutor.checkRunStatus(baseTableQueryResultsJson)) {
            JSONArray queryResults = QueryExecutor.getRunJson(baseTableQueryResultsJson);
            for(Object queryResultObj: queryResults) {
                JSONObject queryResultJson = (JSONObject) queryResultObj;
                // The first row that has "num_rows" decides the count; later rows are ignored.
                if(queryResultJson.containsKey("num_rows")) {
                    requiredRecordCount = String.valueOf(queryResultJson.get("num_rows"));
                    break;
                }
            }
        } else {
            String error = QueryExecutor.getRunError(baseTableQueryResultsJson);
            logger.error(logFormat.getFormattedLog(), "Base table profile query failed. Error :", error);
            requiredRecordCount = "0";
        }
        return requiredRecordCount;
    }


    public String getSampleUrlFromSampleResultsJson(JSONObject sampleQueryResultsJson) {
        String requiredSampleUrl = null;
        // Any status but "0", or no sample result at all, counts as a failure. In that case the
        // sample URL stays null.
        if(!QueryExecutor.checkRunStatus(sampleQueryResultsJson)) {
            String error = QueryExecutor.getRunError(sampleQueryResultsJson);
            logger.error(logFormat.getFormattedLog(), "Sample Data query failed. Error :",error);
        } else {
            JSONArray queryResults =  QueryExecutor.getRunJson(sampleQueryResultsJson);
            // The result's "name" field is the base of the sample file name.
            String tableName = String.valueOf(sampleQueryResultsJson.get("name"));
            requiredSampleUrl = SampleDataUploadHandler(queryResults, tableName);
        }
        return requiredSampleUrl;
    }

    public String SampleDataUploadHandler(JSONArray results, String tableName) {
        // The file goes under the execution folder, as the modified table name followed by
        // "_sample_data.json".
        String fileName = getModifiedFileName(tableName) + "_sample_data.json";
        String queryOutputFilePath = baseFilePath + fileName;
        String resultJsonString = results.toJSONString();
        // In local mode the rows are encrypted before writing; in cloud mode they are written as
        // plain JSON, then compressed and uploaded.
        if(!tordeTroProperties.isCloudSaws()) {
            resultJsonString = CryptographicUtil.encrypt(resultJsonString);
        }
        FileUtil.writeToFileIfNotExists(queryOutputFilePath, resultJsonString);
        String filePathToReturn = queryOutputFilePath;
        if (!tordeTroProperties.isCloudSaws()) {
            logger.info(logFormat.getFormattedLog(), "On-Prem SAWS : Storing query output files in local file system");
        } else {
            logger.info(logFormat.getFormattedLog(), "Cloud SAWS : Uploading query output files to S3");
            String compressedQueryOutputFilePath = JsonUtil.compressJsonFile(queryOutputFilePath);
            MultipartFileUploader.uploadFileToS3(compressedQueryOutputFilePath, s3PreSignedURLInfo, logFormat);
            // In cloud mode the S3 key derived from the presigned post info and the compressed
            // file name is returned instead of the local path.
            filePathToReturn = NodeExecutionMetadata.getModifiedKeyFromS3PresignedPostUrl(s3PreSignedURLInfo, extractFileNameFromPath(compressedQueryOutputFilePath));
        }
        return filePathToReturn;
    }

    public void submitQueries(ProfileNode profileNode) {
        // All three kinds are only submitted here; nothing waits on them until getQueryResults
        // runs.
        executeSampleQuery(profileNode.getTemplateQueries().getSampleQuery(), profileNode);
        executeBaseTableProfileQuery(profileNode.getTemplateQueries().getBaseTableProfile(), profileNode);
        for(ColumnDetail columnDetail: profileNode.getColDetails()) {
            logger.info(logFormat.getFormattedLog(), "Profiling started for ", columnDetail.getColName());
            executeColumnBaseProfileQueries(profileNode, columnDetail);
        }
    }

    /**
     * A null template means the data type has no query of this kind, so no future is queued and
     * the later lookup finds nothing.
     */
    public void executeColumnBaseProfileQuery(ProfileNode profileNode, String query, String queryType, ColumnDetail columnDetail, Source source) {
        if (query == null) {
            return;
        }
        logger.info(logFormat.getFormattedLog(), "Executing ", queryType, " for ", columnDetail.getColName());
        String tableReference = getTemplateTableName(profileNode);
        // The column name is put into the template; the last argument, null, passes no column
        // list.
        String updatedQuery = TemplateQueries.getUpdatedQuery(query, tableReference, columnDetail.getColName(), null);
        updatedQuery = wrapWithSqlIfNeeded(profileNode, updatedQuery);
        JSONObject connConfig = source.getConnConfigForQueryExecutor(columnDetail.getColName(), columnDetail.getColId(), queryType, updatedQuery, executionId);
        submitQueryToExecute(connConfig);
    }

    public void executeColumnBaseProfileQueries(ProfileNode profileNode, ColumnDetail columnDetail) {
        logger.info(logFormat.getFormattedLog(), "Executing Base Profile Queries for Column : ", columnDetail.getColName());
        try {
            // Any exception here is only logged, so the column may have no BASE_PRF result, and
            // its output later comes out null.
            Source source = Source.findSourceById(columnDetail.getSrcId(), sources);
            ProfileQueries profileQueries = profileNode.getTemplateQueries().getProfileQueries();
            BaseProfileQueries baseProfileQueries = profileQueries.getQueries(columnDetail.getColDataType());
            executeColumnBaseProfileQuery(profileNode, baseProfileQueries.getBasePrf(), "BASE_PRF", columnDetail, source);
            if (!columnDetail.getIsColumnMasked()) {
                executeColumnBaseProfileQuery(profileNode, baseProfileQueries.getCategories(), "data_profile.cat_stats.categories", columnDetail, source);
                executeColumnBaseProfileQuery(profileNode, baseProfileQueries.getPatterns(), "data_profile.pattern_stats.patterns", columnDetail, source);
            }
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error found while executing column base profile queries. Error = " + e.getMessage(), e);
        }
    }

    public void executeBaseTableProfileQuery(String query, ProfileNode profileNode) {
        if (query == null) {
            return;
        }
        logger.info(logFormat.getFormattedLog(), "Executing Base Table Profile Query for Table : ", profileNode.getTableName());
        Source source = Source.findSourceById(profileNode.getSrcId(), sources);
        String tableReference = getTemplateTableName(profileNode);
        // Table-wide query: no column name and no column list are put into the template.
        String updatedQuery = TemplateQueries.getUpdatedQuery(query, tableReference, null, null);
        updatedQuery = wrapWithSqlIfNeeded(profileNode, updatedQuery);
        // The table name and id take the place of the column name and id, under the type
        // "base_table_profile".
        JSONObject connConfig = source.getConnConfigForQueryExecutor(profileNode.getTableName(), profileNode.getTableId(), "base_table_profile", updatedQuery, executionId);
        submitQueryToExecute(connConfig);
    }

    public void executeSampleQuery(String query, ProfileNode profileNode) {
        if (query == null) {
            return;
        }
        logger.info(logFormat.getFormattedLog(), "Executing Sample Data Query for Table : ", profileNode.getTableName());
        Source source = Source.findSourceById(profileNode.getSrcId(), sources);
        String tableReference = getTemplateTableName(profileNode);
        // Passes "*" in the column slot along with all column details of the node.
        String updatedQuery = TemplateQueries.getUpdatedQuery(query, tableReference, "*", profileNode.getColDetails());
        updatedQuery = wrapWithSqlIfNeeded(profileNode, updatedQuery);
        JSONObject connConfig = source.getConnConfigForQueryExecutor(profileNode.getTableName(), profileNode.getTableId(), "sample_query", updatedQuery, executionId);
        submitQueryToExecute(connConfig);
    }

    /**
     * The future is also added to the shared futureResults list that getQueryResults waits on. If
     * building or submitting the executor fails, null is returned and nothing is added.
     */
    public Future<JSONObject> submitQueryToExecute(JSONObject connConfig) {
        Future<JSONObject> queryResultsFuture = null;
        try {
            QueryExecutor queryExecutor = new QueryExecutor(dataSourceFactory, connConfig, false, logFormat, tordeTroProperties);
            queryResultsFuture = executorService.submit(queryExecutor);
            futureResults.add(queryResultsFuture);
            
        } catch (Exception e) {
            logger.error("Failed to submit profile rule query for execution", e);
        }
        return queryResultsFuture;
    }

    /**
     * Blocks until the query finishes. A null or empty result, or any exception, gives an empty
     * JSONObject, which the run status checks treat as a failed run.
     */
    protected JSONObject getQueryResultsFromFuture(Future<JSONObject> queryResults) {
        JSONObject queryResultsJson = new JSONObject();
        try{
            if(queryResults.get() != null && !queryResults.get().isEmpty()){
                queryResultsJson = queryResults.get();
            }
        }catch(Exception e){
            logger.error("Failed to get profile rule query results from future", e);
        }
        return queryResultsJson;
    }

    private boolean shouldUseWithSql(ProfileNode profileNode) {
        // Custom SQL is used only when the node is present and its SQL is non-empty.
        return profileNode != null && StringUtils.isNotNullOrEmpty(profileNode.getWithSql());
    }

    private String getTemplateTableName(ProfileNode profileNode) {
        // With custom SQL, templates name the common table expression instead of the real table.
        return shouldUseWithSql(profileNode) ? "prf_tbl" : profileNode.getTableName();
    }

    // Prefixes the query with the node's custom SQL as a "prf_tbl" common table expression
    private String wrapWithSqlIfNeeded(ProfileNode profileNode, String query) {
        if (shouldUseWithSql(profileNode) && !StringUtils.isNullOrEmpty(query)) {
            String sanitizedWithSql = sanitizeWithSql(profileNode.getWithSql());
            // If nothing is left after trimming and dropping semicolons, the query is returned
            // unwrapped.
            if (StringUtils.isNullOrEmpty(sanitizedWithSql)) {
                return query;
            }
            StringBuilder wrappedQuery = new StringBuilder();
            // For example, custom SQL "select * from t;" and query "select count(*) from prf_tbl"
            // give "with prf_tbl as ( select * from t ) select count(*) from prf_tbl".
            wrappedQuery.append("with ").append("prf_tbl").append(" as ( ");
            wrappedQuery.append(sanitizedWithSql);
            // Keeps a space between the custom SQL and the closing parenthesis.
            if (!sanitizedWithSql.endsWith(" ")) {
                wrappedQuery.append(" ");
            }
            wrappedQuery.append(") ");
            wrappedQuery.append(query.trim());
            return wrappedQuery.toString();
        }
        return query;
    }

    // Trims the SQL and strips any trailing semicolons
    private String sanitizeWithSql(String sql) {
        if (StringUtils.isNullOrEmpty(sql)) {
            return sql;
        }
        String sanitized = sql.trim();
        // Trims after each removal, so "select 1 ; ;" becomes "select 1". A trailing semicolon
        // would otherwise break the expression inside the parentheses.
        while (sanitized.endsWith(";")) {
            sanitized = sanitized.substring(0, sanitized.length() - 1).trim();
        }
        return sanitized;
    }
}
