/*
 * Runs one request's batch of analytics queries and reports the outcome as a single websocket
 * message. executeQueries reads the request JSON, and submitQueries hands each query to the
 * executor registered for the source as a QueryExecutor task. processQueryResults then waits on
 * each Future in submission order. writeQueryResultsToOutputFiles writes the analytics rows and a
 * column profile under ./data_analysis/<query_id>/ and records a count. On a cloud gateway the
 * files are gzipped and posted through a pre-signed upload, and their local paths are swapped for
 * storage keys; an exception anywhere in this chain is turned into a status 500 message instead.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.threading.DatabaseQueryExecutorRegistry;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.DefaultDatatypeMap;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.io.GzipUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.ConnectionManager;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
public class AnalyticsQueryExecutorService {

    private static final CustomLogger logger = CustomLogger.getLogger(AnalyticsQueryExecutorService.class);

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired
    private DatabaseQueryExecutorRegistry databaseQueryExecutorRegistry;

    /**
     * Built once in init and handed to every QueryExecutor task, so all analytics queries in this
     * bean share one factory instance.
     */
    private DataSourceFactory dataSourceFactory;

    /**
     * Runs after field injection, so dataSourceFactory is set before any executeQueries call can
     * pass it on to a task.
     */
    @PostConstruct
    private void init() {
        dataSourceFactory = new DataSourceFactory();
    }

    /**
     * Runs the whole pipeline synchronously on the calling thread and blocks until every submitted
     * query has finished. Either the success message or the error message is sent at the end.
     */
    public void executeQueries(JSONObject queriesMetadata, LogFormat logFormat) {

        logger.info(logFormat.getFormattedLog(), "Executing analytics query");

        JSONObject websocketMessage = new JSONObject();
        // These are declared outside the try so the catch block can echo whatever was read before
        // the failure. Values not yet reached stay empty, and retryCount stays 0.
        String queryId = "";
        String queryText = "";
        String browserConnectionId = "";
        // Kept as the text "true" or "false". Later branches compare it case-insensitively against
        // "false".
        String isCloudSAWS = String.valueOf(tordeTroProperties.isCloudSaws());

        int retryCount = 0;
        String authToken = "";
        String sourceId = "";
        String analysisId = "";
        String questionText = "";
        String verbose = "";
        String refNodeId = "";

        try {

            JSONObject connectionInfo = (JSONObject) queriesMetadata.get("connection_config");
            authToken = queriesMetadata.containsKey("auth_token") ? String.valueOf(queriesMetadata.get("auth_token"))
                    : "";
            // A non-numeric retry_count throws NumberFormatException here, which ends the request
            // with a 500 message.
            retryCount = queriesMetadata.containsKey("retry_count")
                    ? Integer.parseInt(String.valueOf(queriesMetadata.get("retry_count"))) : 0;

            JSONArray queriesList = (JSONArray) queriesMetadata.get("queries");
            String executionId = String.valueOf(queriesMetadata.get("execution_id"));
            // String.valueOf turns a missing key into the text "null" rather than a null
            // reference. The check on sourceId below relies on this.
            queryId = String.valueOf(queriesMetadata.get("query_id"));
            queryText = String.valueOf(queriesMetadata.get("query_text"));
            questionText = String.valueOf(queriesMetadata.get("question_text"));
            String sawsId = String.valueOf(queriesMetadata.get("saws_id"));
            browserConnectionId = String.valueOf(queriesMetadata.get("browser_connection_id"));
            JSONObject S3PreSignedURLInfo = (JSONObject) queriesMetadata.get("s3_pre_signed_post_url");
            sourceId = String.valueOf(queriesMetadata.get("source_id"));

            // For example, with no top-level source_id the value is "null", so connection_config's
            // source_id is used if present, and "unknown" otherwise.
            if (StringUtils.isNullOrEmpty(sourceId) || "null".equalsIgnoreCase(sourceId)) {
                sourceId = (connectionInfo != null && connectionInfo.get("source_id") != null)
                        ? String.valueOf(connectionInfo.get("source_id")) : "unknown";
            }
            // Writes the resolved id into the caller's connection_config under both key spellings.
            // Every per-query copy made in submitQueries therefore inherits it.
            if (connectionInfo != null) {
                connectionInfo.put("source_id", sourceId);
                connectionInfo.put("src_id", sourceId);
            }
            analysisId = String.valueOf(queriesMetadata.get("analysis_id"));
            verbose = String.valueOf(queriesMetadata.get("verbose"));
            refNodeId = StringUtils.isNotNullOrEmpty(String.valueOf(queriesMetadata.get("ref_node_id")))
                    ? String.valueOf(queriesMetadata.get("ref_node_id")) : "";

            String accountId = String.valueOf(queriesMetadata.get("account_id"));

            // Every output file for this request lands in a folder named after query_id, so two
            // requests sharing a query_id share a folder.
            String baseFilePath = "./data_analysis/" + queryId + "/";
            String isCdataSrc = String.valueOf(queriesMetadata.get("is_cdata_src"));
            String sourceType = String.valueOf(queriesMetadata.get("source_type"));

            String verboseS3Url = String.valueOf(queriesMetadata.get("verbose_s3_url"));

            // result_limit is required: a missing or non-numeric value throws
            // NumberFormatException and produces the 500 path.
            Integer resultLimit = Integer.valueOf(String.valueOf(queriesMetadata.get("result_limit")));

            JSONObject datatypeMap = new JSONObject();
            // The request's map replaces the default entirely; defaults are not merged into a
            // partial map.
            if (queriesMetadata.get("datatype_map") != null) {
                datatypeMap = (JSONObject) queriesMetadata.get("datatype_map");
            } else {
                logger.debug(logFormat.getFormattedLog(), "Datatype Map is Null. Setting Default Datatype Map");
                datatypeMap = DefaultDatatypeMap.getDatatypeMap();
            }

            // The order matters: all queries are submitted before any result is awaited, so they
            // can run concurrently, and the files are written only after every task has completed.
            List<Future<JSONObject>> queryResults = submitQueries(isCdataSrc, sourceType, sourceId, executionId,
                    connectionInfo, queriesList, queryId, logFormat);
            JSONArray queriesResultsJSON = processQueryResults(queryResults, logFormat);
            Map<String, String> outputFilesMetadata = writeQueryResultsToOutputFiles(queriesResultsJSON, baseFilePath,
                    isCloudSAWS, resultLimit, datatypeMap, logFormat);

            // Only the exact text "false" (in any case) counts as on-prem; any other value,
            // including "null", takes the upload branch.
            if ("false".equalsIgnoreCase(isCloudSAWS)) {
                logger.info(logFormat.getFormattedLog(), "On-Prem Gateway : Storing output files in local file system");
            } else {
                logger.info(logFormat.getFormattedLog(), "Cloud Gateway : Uploading output files to S3");
                outputFilesMetadata = uploadFilesToS3(S3PreSignedURLInfo, outputFilesMetadata, logFormat);
            }

            websocketMessage = prepareWebsocketMessage(outputFilesMetadata, isCloudSAWS, browserConnectionId, sawsId,
                    queryId, queryText, questionText, retryCount, authToken, sourceId, analysisId, verbose, refNodeId,
                    verboseS3Url, logFormat);

        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error while executing analytics queries. Error = ", e);

            JSONObject message = new JSONObject();

            // Carries the echoed request fields but no file paths, counts or saws_id, and
            // error_message is the exception's message.
            message.put("status_code", 500);
            message.put("error_message", e.getMessage());
            message.put("query_id", queryId);
            message.put("query_text", queryText);
            message.put("browser_connection_id", browserConnectionId);
            message.put("is_cloud_saws", isCloudSAWS);
            message.put("retry_count", retryCount);
            message.put("auth_token", authToken);
            message.put("source_id", sourceId);
            message.put("analysis_id", analysisId);
            message.put("question_text", questionText);
            message.put("verbose", verbose);
            message.put("ref_node_id", refNodeId);

            websocketMessage = buildWebsocketPayload(message);

        }

        // Only the redacted copy is logged; the message actually sent still carries the real
        // auth_token.
        logger.info("Sending websocket message : ", redactAuthToken(websocketMessage).toJSONString());
        ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
    }

    // Copy of the payload with the auth token masked, for logging only
    private JSONObject redactAuthToken(JSONObject websocketMessage) {
        // putAll makes a shallow copy, so the nested message is copied separately below before
        // masking; otherwise the real payload's token would be overwritten too.
        JSONObject redacted = new JSONObject();
        redacted.putAll(websocketMessage);
        Object message = websocketMessage.get("message");
        // A message that is not a JSONObject is left as is in the copy.
        if (message instanceof JSONObject) {
            JSONObject redactedMessage = new JSONObject();
            redactedMessage.putAll((JSONObject) message);
            if (redactedMessage.containsKey("auth_token")) {
                redactedMessage.put("auth_token", "****");
            }
            redacted.put("message", redactedMessage);
        }
        return redacted;
    }

    /**
     * The executor is looked up by sourceId, so queries for the same source share one executor.
     * Each query gets its own copy of the connection settings, so per-query keys never leak
     * between tasks.
     */
    private List<Future<JSONObject>> submitQueries(String isCdataSrc, String sourceType, String sourceId,
            String executionId, JSONObject connectionInfo, JSONArray queriesList, String queryId, LogFormat logFormat) {

        List<Future<JSONObject>> queryResults = new ArrayList<>();
        ExecutorService analyticsExecutor = databaseQueryExecutorRegistry.getExecutor(sourceId);
        for (Object query : queriesList) {
            try {
                JSONObject queryObj = (JSONObject) query;
                JSONObject newConnection = new JSONObject();
                // This is a shallow copy of connectionInfo. Because JSONObject is a HashMap, a
                // null connection_config makes putAll throw NullPointerException, which aborts the
                // request with a 500 message.
                newConnection.putAll(connectionInfo);
                newConnection.put("runQuery", String.valueOf(queryObj.get("query_sql")));
                // The query object is stored as text so it travels through the task into the
                // result. writeQueryResultsToOutputFiles parses it back from there to learn
                // query_type and seq_id.
                newConnection.put("query_metadata", queryObj.toJSONString());
                newConnection.put("queryType", "ANL");
                newConnection.put("source_type", sourceType);
                newConnection.put("is_cdata_src", isCdataSrc);
                newConnection.put("is_analytics_query", "true");
                newConnection.put("query_id", queryId);
                newConnection.put("source_id", sourceId);
                newConnection.put("execution_id", executionId);
                newConnection.put("executionId", executionId);

                Callable<JSONObject> queryExecutor = new QueryExecutor(dataSourceFactory, newConnection, false,
                        logFormat, tordeTroProperties);

                // submit returns at once; the task runs when the executor has capacity.
                Future<JSONObject> futureResult = analyticsExecutor.submit(queryExecutor);
                queryResults.add(futureResult);
            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(), "Error", e);
                // Rethrowing stops submitting the rest, but tasks already submitted keep running
                // on the executor.
                throw e;
            }
        }
        return queryResults;
    }

    /**
     * Future.get blocks until each task finishes, in submission order, and a task's failure
     * surfaces as an ExecutionException that is rethrown, aborting the request. Null or empty
     * results are dropped. Calling get several times on a completed Future returns the same value.
     */
    private JSONArray processQueryResults(List<Future<JSONObject>> queryResults, LogFormat logFormat) throws Exception {

        JSONArray queriesJSONResults = new JSONArray();
        for (Future<JSONObject> queryResult : queryResults) {
            try {
                if (queryResult.get() != null && !queryResult.get().isEmpty()) {
                    queriesJSONResults.add(queryResult.get());
                }
            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(), "Error:", e);
                throw e;
            }
        }
        return queriesJSONResults;
    }

    /**
     * Returns a map with some of result_count, output_10k_json and profile_json (from an
     * analytics_query result) and total_count (from a count_query result). When two results have
     * the same query_type, the later result's entries replace the earlier ones. Result types other
     * than these two add nothing.
     */
    private Map<String, String> writeQueryResultsToOutputFiles(JSONArray queryResults, String baseFilePath,
            String isCloudSaws, Integer resultLimit, JSONObject datatypeMap, LogFormat logFormat) {

        Map<String, String> filesMetadata = new HashMap<>();

        String outputFilePath10kJson = baseFilePath + "output_10k.json";
        String outputFilePathProfileJson = baseFilePath + "profile.json";

        int totalCount = 0;
        int resultCount = 0;

        for (Object result : queryResults) {

            try {
                JSONObject resultJSON = (JSONObject) result;
                String runJsonStr = null;
                // On error, build a results JSON carrying the error message
                if (!"-1".equalsIgnoreCase(String.valueOf(resultJSON.get("runStatus")))) {
                    runJsonStr = String.valueOf(resultJSON.get("runJson"));
                } else {
                    runJsonStr = getErrorResponse(runJsonStr, resultJSON, logFormat);
                }
                // Also covers a successful status whose runJson is missing, since String.valueOf
                // turns that into the text "null".
                if (runJsonStr == null || runJsonStr.equalsIgnoreCase("null")) {

                    runJsonStr = getErrorResponse(runJsonStr, resultJSON, logFormat);
                }

                // A ParseException here, or at the runJson parse below, skips only this result.
                // Other failures, such as a non-numeric seq_id or a wrong type cast, escape to
                // executeQueries and produce a 500 message.
                JSONObject query_metadata = JsonUtil.parseToJsonObject(String.valueOf(resultJSON.get("query_metadata")));
                String output_formate = String.valueOf(query_metadata.get("output_formate"));
                String queryType = String.valueOf(query_metadata.get("query_type"));
                Integer sequenceId = Integer.valueOf(String.valueOf(query_metadata.get("seq_id")));

                if ("analytics_query".equalsIgnoreCase(queryType)) {

                    JSONObject runJson = JsonUtil.parseToJsonObject(runJsonStr);
                    // Error JSON from getErrorResponse has no resultCount, so a failed analytics
                    // query reports 0.
                    resultCount = runJson.get("resultCount") != null
                            ? Integer.valueOf(String.valueOf(runJson.get("resultCount"))) : 0;
                    filesMetadata.put("result_count", String.valueOf(resultCount));

                    JSONArray resultsJsonArray = (JSONArray) runJson.get("results");
                    String textToWrite = resultsJsonArray.toJSONString();

                    // On-prem the rows are stored encrypted, while the profile file below is
                    // written as plain JSON in both modes.
                    if ("false".equalsIgnoreCase(isCloudSaws)) {
                        // encrypt the content if cloud saws is false (On-Prem Gateway)
                        textToWrite = CryptographicUtil.encrypt(textToWrite);
                    }

                    FileUtil.writeToFileIfNotExists(outputFilePath10kJson, textToWrite);
                    filesMetadata.put("output_10k_json", outputFilePath10kJson);

                    // keysOrder is expected to hold column objects with colId, colName and
                    // colType. For an errored query it is absent, and createProfileJSON then
                    // returns an empty object that is still written.
                    JSONObject profileJSON = createProfileJSON((JSONArray) runJson.get("keysOrder"), resultsJsonArray,
                            datatypeMap, logFormat);
                    FileUtil.writeJsonToFile(outputFilePathProfileJson, profileJSON);
                    filesMetadata.put("profile_json", outputFilePathProfileJson);

                } else if ("count_query".equalsIgnoreCase(queryType)) {
                    // Falls back to 0 when the count cannot be read, including for a failed count
                    // query.
                    totalCount = getCountFromJsonString(runJsonStr, logFormat);
                    filesMetadata.put("total_count", String.valueOf(totalCount));
                }
            } catch (ParseException e) {
                logger.error(logFormat.getFormattedLog(), "Failed to parse query result JSON", e);
            }
        }
        return filesMetadata;
    }

    /**
     * Mutates each column object in place (replace) and adds the same objects to the new array, so
     * the input array ends up with the mapped ids too. A null array throws NullPointerException.
     */
    public static JSONArray mapColumnTypeIds(JSONArray columnTypeJsonArray, JSONObject datatypeMap) {

        JSONArray customColumnTypeJsonArray = new JSONArray();
        columnTypeJsonArray.forEach(colObject -> {
            JSONObject colJson = (JSONObject) colObject;
            String colType = String.valueOf(colJson.get("colType"));
            String customColType = mapToCustomColumnTypeIds(colType, datatypeMap);
            colJson.replace("colType", customColType);
            customColumnTypeJsonArray.add(colJson);
        });

        return customColumnTypeJsonArray;
    }

    /**
     * The raw type is upper-cased before lookup, so the map's keys must be upper case. For
     * example, "varchar" is looked up as "VARCHAR"; if that key is absent, the result is "STR".
     */
    private static String mapToCustomColumnTypeIds(String resultSetColumnType, JSONObject datatypeMap) {
        String colTypeId = "STR";
        resultSetColumnType = resultSetColumnType.toUpperCase();

        if (datatypeMap != null && datatypeMap.containsKey(resultSetColumnType)) {
            colTypeId = (String) datatypeMap.get(resultSetColumnType);
        }
        return colTypeId;
    }

    /**
     * Turns a short type id into its display name. Any id not listed, such as the text "null",
     * becomes "String"; note that "NUM" is shown as "Integer".
     */
    private static String getColumnTypeByColumnTypeId(String colTypeId) {

        String colType = null;
        switch (colTypeId) {

        case "DTE":
            colType = "Date";
            break;
        case "DTM":
            colType = "Datetime";
            break;
        case "NUM":
            colType = "Integer";
            break;
        case "DEC":
            colType = "Decimal";
            break;
        case "BOL":
            colType = "Boolean";
            break;
        case "TIM":
            colType = "Time";
            break;
        case "BLB":
            colType = "Blob";
            break;
        case "STR":
            colType = "String";
            break;
        default:
            colType = "String";
            break;
        }
        return colType;
    }

    /**
     * Projects each profile entry to the seq_id, name and data_type triple, in the same order as
     * the profile array.
     */
    private JSONArray createColSeqArray(JSONArray profileJSONArray) {

        JSONArray colSeqArray = new JSONArray();

        for (int i = 0; i < profileJSONArray.size(); i++) {

            JSONObject profileObject = (JSONObject) profileJSONArray.get(i);
            JSONObject colSeq = new JSONObject();
            colSeq.put("seq_id", profileObject.get("COL_ID"));
            colSeq.put("name", profileObject.get("COL_NAME"));
            colSeq.put("data_type", profileObject.get("COL_DATA_TYPE_ID"));
            colSeqArray.add(colSeq);
        }

        return colSeqArray;
    }

    /**
     * Any failure, such as a null keysOrder, is logged and yields an empty object rather than an
     * exception. The caller writes that empty object as profile.json.
     */
    private JSONObject createProfileJSON(JSONArray columnsMetadata, JSONArray resultsJSONArray, JSONObject datatypeMap,
            LogFormat logFormat) {

        JSONObject profileJsonFinal = new JSONObject();
        try {
            // An errored query's results carry no keysOrder.
            JSONArray metadataWithCustomColumnTypeIds = mapColumnTypeIds(columnsMetadata, datatypeMap);
            JSONArray profileJsonArray = new JSONArray();
            metadataWithCustomColumnTypeIds.forEach(colObject -> {
                JSONObject colJson = (JSONObject) colObject;
                profileJsonArray.add(generateSingleProfileJsonObject(colJson, logFormat));
            });

            profileJsonFinal.put("col_seq", createColSeqArray(profileJsonArray));
            profileJsonFinal.put("data", profileJsonArray);

        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error while creating Profile JSON.", e);
        }
        return profileJsonFinal;
    }

    /**
     * A non-integer colId throws before anything is put, so that column's entry is an empty
     * object. createColSeqArray then produces nulls for it.
     */
    private JSONObject generateSingleProfileJsonObject(JSONObject colJson, LogFormat logFormat) {

        JSONObject profileJson = new JSONObject();
        try {
            int colId = Integer.valueOf(String.valueOf(colJson.get("colId")));
            String columnName = String.valueOf(colJson.get("colName"));
            String columnDataTypeId = String.valueOf(colJson.get("colType"));
            profileJson.put("COL_ID", colId);
            profileJson.put("COL_NAME", columnName);
            profileJson.put("COL_TITLE", columnName);
            profileJson.put("COL_DATA_TYPE_ID", columnDataTypeId);
            profileJson.put("COL_DATA_TYPE", getColumnTypeByColumnTypeId(columnDataTypeId));

        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error while creating Profile JSON Object.", e);
        }

        return profileJson;
    }

    /**
     * Expects the form {"results":[{"count":N}]}. For the error JSON, results[0] has no count, so
     * String.valueOf yields "null", Integer.valueOf throws, and 0 is returned.
     */
    private int getCountFromJsonString(String jsonString, LogFormat logFormat) {

        int totalCount = 0;
        try {
            JSONObject runJson = JsonUtil.parseToJsonObject(jsonString);

            JSONArray resultsJsonArray = (JSONArray) runJson.get("results");
            JSONObject countObject = (JSONObject) resultsJsonArray.get(0);
            totalCount = Integer.valueOf(String.valueOf(countObject.get("count")));
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error while getting count from JSON String.", e);
        }
        return totalCount;
    }

    /**
     * The status is 200 only when an analytics_query result produced output_10k_json. A batch that
     * only ran a count query reports 500 with an empty error_message. If building the message
     * fails, an empty JSONObject is returned and sent.
     */
    private JSONObject prepareWebsocketMessage(Map<String, String> filesMetadata, String isCloudSAWS,
            String browserConnectionId, String sawsId, String queryId, String queryText, String questionText,
            int retryCount, String authToken, String sourceId, String analysisId, String verbose, String refNodeId,
            String verboseS3Url, LogFormat logFormat) {
        JSONObject websocketMessage = new JSONObject();
        try {
            JSONObject message = new JSONObject();

            message.put("sample_records_json", filesMetadata.get("output_10k_json"));
            message.put("profile_json", filesMetadata.get("profile_json"));
            message.put("is_cloud_saws", isCloudSAWS);
            message.put("browser_connection_id", browserConnectionId);
            message.put("saws_id", sawsId);
            message.put("query_id", queryId);
            message.put("is_last_msg", true);
            message.put("status_code", filesMetadata.get("output_10k_json") != null ? 200 : 500);
            message.put("error_message", "");
            message.put("query_text", queryText);
            message.put("total_records", filesMetadata.get("result_count"));
            message.put("tbl_record_count", filesMetadata.get("total_count"));
            message.put("retry_count", retryCount);
            message.put("auth_token", authToken);
            message.put("source_id", sourceId);
            message.put("analysis_id", analysisId);
            message.put("question_text", questionText);
            message.put("verbose", verbose);
            message.put("ref_node_id", refNodeId);
            message.put("verbose_s3_url", verboseS3Url);

            websocketMessage = buildWebsocketPayload(message);
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error while creating Websocket Message.", e);
        }
        return websocketMessage;

    }

    /**
     * Wraps both the success message and the error message in the same envelope, so the receiver
     * can read the payload from message in either case.
     */
    private JSONObject buildWebsocketPayload(JSONObject message) {
        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("action", "sendMessage");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("message", message);
        return websocketMessage;
    }

    /**
     * Builds the results array that an errored query is given in place of its rows. It has no
     * resultCount or keysOrder.
     */
    private String getErrorResponse(String jsonString, JSONObject resultJson, LogFormat logFormat) {
        logger.info(logFormat.getFormattedLog(), "loading error file table: ");
        JSONObject sampleDatajJson = new JSONObject();
        JSONArray resultsArray = new JSONArray();
        JSONObject errorJSON = new JSONObject();
        errorJSON.put("error", String.valueOf(resultJson.get("runError")));
        resultsArray.add(errorJSON);
        sampleDatajJson.put("results", resultsArray);

        jsonString = sampleDatajJson.toJSONString();
        return jsonString;
    }

    /**
     * Keeps the folder part of the pre-signed key and appends the local file name. For example,
     * key "a/b/x.gz" with "./data_analysis/7/profile.json.gz" gives "a/b/profile.json.gz". A key
     * without "/" gives just the file name, and any failure gives "".
     */
    private String getKeyFromPreSignedUrl(JSONObject s3PreSignedURL, String filePath, LogFormat logFormat) {
        String finalKey = "";
        try {
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            JSONObject fields = (JSONObject) s3PreSignedURL.get("fields");
            String key = String.valueOf(fields.get("key"));
            finalKey = key.substring(0, key.lastIndexOf("/") + 1).concat(fileName);

        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error while getting key from Presigned URL.", e);
        }
        return finalKey;
    }

    /**
     * The gzip file is written next to the source, so "output_10k.json" produces
     * "output_10k.json.gz".
     */
    public static String compressJsonFile(String jsonFilePath) {
        String gzFilePath = jsonFilePath.trim().concat(".gz"); // Append the .gz extension
        GzipUtil.convertJsonToGz(jsonFilePath, gzFilePath);
        return gzFilePath;
    }

    private Map<String, String> uploadFilesToS3(JSONObject S3PreSignedURLInfo, Map<String, String> filesMetadata,
            LogFormat logFormat) {

        // The TreeMap copy orders the uploads by key, so output_10k_json goes before profile_json.
        // Iterating the copy lets values in filesMetadata be replaced during the loop.
        Map<String, String> sortedFiles = new TreeMap<>(filesMetadata);
        try {

            for (Map.Entry<String, String> entry : sortedFiles.entrySet()) {

                String key = entry.getKey();
                String outputFilePath = entry.getValue();
                // result_count and total_count hold numbers, not paths, so only the two file
                // entries are compressed and uploaded.
                if ("profile_json".equalsIgnoreCase(key) || "output_10k_json".equalsIgnoreCase(key)) {
                    String compressedFilePath = compressJsonFile(outputFilePath);
                    if (MultipartFileUploader.uploadFileToS3(compressedFilePath, S3PreSignedURLInfo, logFormat) == null) {
                        throw new IllegalStateException("Upload failed for " + compressedFilePath);
                    }
                    logger.info("File uploaded to S3. File Path :", compressedFilePath);

                    filesMetadata.replace(key,
                            getKeyFromPreSignedUrl(S3PreSignedURLInfo, compressedFilePath, logFormat));
                }

            }
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Error while uploading files to S3.", e);
            // Any failed upload aborts the remaining uploads and reaches the catch in
            // executeQueries, which sends a 500 message.
            throw new RuntimeException("Error while uploading files to S3.", e);
        }
        return filesMetadata;
    }
}
