/*
 * Profiles one database table as a Runnable: it fills SQL templates from the scan metadata,
 * submits each query to a shared ExecutorService as a QueryExecutor, waits on the futures and
 * folds the JSON results into profileJson and its per-column data_profile objects. Work runs in
 * two rounds: a base round for sample rows, table-level stats and per-column counts, then a
 * detailed round for categories, histograms and patterns, whose thresholds use counts written by
 * the first round. Sample rows and the finished profileJson are written under
 * ./scan_output/<execution id>/ and sent to S3 using pre-signed POST info. When a SmartScanContext
 * is enabled, whole tables or single columns can be excluded, and the detailed round can be
 * skipped when the context judges the table's last-modified timestamp unchanged. The shared
 * remainingTableCount is decremented once run has finished either branch.
 */
package com.tordetro.model.scan;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.rule.TemplateQueries;
import com.tordetro.services.smartscan.SmartScanContext;
import com.tordetro.threading.ExecutionSequenceLogger;
import com.tordetro.threading.PrioritizedCallable;
import com.tordetro.threading.TaskPriority;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.JsonSanitizer;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.io.GzipUtil;

import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * run is written as a single pass: the base round appends to the futureResults and
 * queryResultsJsonArray created in the constructor, and only the second round replaces them with
 * fresh collections.
 */
public class ProfileTable implements Runnable {
    private static final CustomLogger logger = CustomLogger.getLogger(ProfileTable.class);
    private DataSourceFactory dataSourceFactory;
    private String updateSerializationLibURL;

    /**
     * Own copy of the top-level scan metadata entries; putAll is shallow, so nested objects such
     * as connection_config and queries_template are still shared with the caller's map.
     */
    JSONObject scanSourceMeataData = new JSONObject();
    JSONObject connectionInfo;
    ExecutorService executorService;
    JSONObject catalogQueries, profileQueries, queriesTempalte;
    JSONObject columnsMetaData;
    JSONObject constraintsMetaData;
    JSONObject tablesMetaData;
    JSONArray catalogResultsJsonArray;
    JSONObject profileJson;
    String tableName;
    JSONObject columns;
    JSONObject columnDataTypes;
    String escapeChar;
    JSONArray queryResultsJsonArray;
    /**
     * Futures of the current round in submission order; getQueryResults drains them into
     * queryResultsJsonArray.
     */
    List<Future<JSONObject>> futureResults;
    JSONObject numberTypeColProfileQueries, dateTypeColProfileQueries, stringTypeColumnProfileQueries,
            boolTypeColumnProfileQueries;
    String executionId;
    JSONObject S3PreSignedURLInfo;

    String baseFilePath, schemaName, tableNameWithSchema, modifiedTableNameWithSchema;

    /**
     * Distinct-count thresholds from the scan metadata: a column gets a categories query when its
     * count_distinct is at most categoryUniqueCount, and a patterns query only when it is strictly
     * below patternCount.
     */
    Integer categoryUniqueCount, patternCount;
    String sourceType;
    String sampleDataOutputFile;
    JSONObject sampleDatajJson;
    JSONObject connectorDetails;
    LogFormat logFormat;
    /**
     * Counter shared by all table tasks of a scan; this task decrements it once in run and reports
     * total minus remaining.
     */
    AtomicInteger remainingTableCount;
    int totalTableCount;
    String apiKey;
    TordeTroProperties tordeTroProperties;
    ExecutionSequenceLogger executionSequenceLogger;
    SmartScanContext smartScanContext;
    boolean smartScanEnabled;
    /**
     * First non-empty last-modified value seen for the table; captureLastModifiedTimestamp sets it
     * once and never overwrites it.
     */
    String smartScanObservedLastModifiedTimestamp;
    /**
     * Set only by evaluateSmartScanDecisionAfterBaseRound; while false the second round always
     * runs.
     */
    boolean skipDetailedProfiling;
    /**
     * Taken from the profile's profiling_skipped flag; when true no sample query is submitted and
     * no sample file is written.
     */
    boolean skipSampleData;

    /**
     * Reads everything a run needs from the scan metadata and the table's profile, so a missing
     * queries_template or its profile section, or a missing category_count or pattern_count,
     * throws here rather than during run. The profileJson passed in is not copied: columns and
     * table-level results are written into it in place.
     */
    public ProfileTable(JSONObject scanSourceMeataData, DataSourceFactory dataSourceFactory, JSONObject profileJson,
            ExecutorService executorService, int totalTableCount, AtomicInteger remainingTableCount,
            String updateSerializationLibURL, LogFormat logFormat, String apiKey,
            TordeTroProperties tordeTroProperties, ExecutionSequenceLogger executionSequenceLogger,
            SmartScanContext smartScanContext) {

        this.scanSourceMeataData.putAll(scanSourceMeataData);
        this.dataSourceFactory = dataSourceFactory;
        connectionInfo = (JSONObject) this.scanSourceMeataData.get("connection_config");
        this.profileJson = profileJson;

        connectionInfo = (JSONObject) this.scanSourceMeataData.get("connection_config");
        // escape_char selects quoting in modifyTableName and modifyColName: squarebrackets,
        // backtick, doublequotes or singlequotes, matched case-insensitively; a missing value
        // becomes the text null and leaves names unquoted.
        escapeChar = String.valueOf(this.scanSourceMeataData.get("escape_char"));
        schemaName = String.valueOf(this.profileJson.get("table_schem"));

        queriesTempalte = (JSONObject) this.scanSourceMeataData.get("queries_template");
        catalogQueries = (JSONObject) queriesTempalte.get("catalog");
        profileQueries = (JSONObject) queriesTempalte.get("profile");

        columnDataTypes = (JSONObject) this.scanSourceMeataData.get("datatype_map");
        connectorDetails = (JSONObject) this.scanSourceMeataData.get("connector_details");

        tableName = String.valueOf(this.profileJson.get("table_name"));
        // Qualifies the table with its schema unless the name already carries it: schema sales
        // with table orders gives sales.orders, while table sales.orders stays as is. This form is
        // used for file names, logs and smart-scan lookups, not inside SQL.
        tableNameWithSchema = ((StringUtils.isNotNullOrEmpty(schemaName)) && !tableName.startsWith(schemaName + "."))
                ? schemaName + "." + tableName
                : tableName;
        // SQL form of the name with the configured quoting, substituted for $CHANGEMETABLE$ in
        // every query template.
        modifiedTableNameWithSchema = modifyTableName(schemaName, tableName, escapeChar);

        columns = (JSONObject) this.profileJson.get("cols");
        queryResultsJsonArray = new JSONArray();
        futureResults = new ArrayList<>();
        sourceType = (String) this.scanSourceMeataData.get("source_type");
        // Per-type query sets keyed by the datatype_map categories NUM, STR, DTE and BOL; each
        // holds a BASE_PRF query plus the detailed templates.
        numberTypeColProfileQueries = (JSONObject) profileQueries.get("NUM");
        stringTypeColumnProfileQueries = (JSONObject) profileQueries.get("STR");
        dateTypeColProfileQueries = (JSONObject) profileQueries.get("DTE");
        boolTypeColumnProfileQueries = (JSONObject) profileQueries.get("BOL");

        executionId = String.valueOf(this.scanSourceMeataData.get("execution_id"));
        S3PreSignedURLInfo = ((JSONObject) this.scanSourceMeataData.get("s3_pre_signed_post_url"));
        // Every local output file for this execution is written under this directory.
        baseFilePath = "./scan_output/" + executionId + "/";
        // Integer.valueOf on the text accepts only whole numbers, so a value such as 10.0 throws
        // NumberFormatException during construction.
        categoryUniqueCount = Integer.valueOf(this.scanSourceMeataData.get("category_count").toString());
        patternCount = Integer.valueOf(this.scanSourceMeataData.get("pattern_count").toString());
        this.executorService = executorService;

        this.remainingTableCount = remainingTableCount;
        this.totalTableCount = totalTableCount;
        this.updateSerializationLibURL = updateSerializationLibURL;
        this.logFormat = logFormat;
        this.apiKey = apiKey;
        this.tordeTroProperties = tordeTroProperties;
        this.executionSequenceLogger = executionSequenceLogger;
        this.smartScanContext = smartScanContext;
        // smartScanEnabled must be set before captureLastModifiedTimestamp below, which returns at
        // once while it is false.
        this.smartScanEnabled = smartScanContext != null && smartScanContext.isEnabled();
        this.smartScanObservedLastModifiedTimestamp = null;
        this.skipDetailedProfiling = false;
        this.skipSampleData = false;
        // Builds the empty data_profile tree on every column; both result-processing steps read
        // its sub-objects without null checks, so this has to happen before run.
        createColumsProfilingSubObjects();
        captureLastModifiedTimestamp(this.profileJson);
        // parseBoolean accepts true, 1, a non-zero number or a true-like string; a missing flag
        // gives false, so sample data is kept by default.
        this.skipSampleData = parseBoolean(this.profileJson.get("profiling_skipped"));
        if (this.skipSampleData) {
            logger.info(this.logFormat.getFormattedLog(),
                    "Smart scan: sample data will be skipped for table: " + this.tableNameWithSchema);
        }
    }

    @Override
    public void run() {
        logger.debug(logFormat.getFormattedLog(), "Profiling started for : " + tableName);
        // An excluded table skips all queries and uploads but still counts as profiled in the
        // progress numbers below.
        boolean skipEntireTable = shouldSkipTableForSmartScan();
        if (!skipEntireTable) {
            if (sourceType.equals("AS3")) {
                String db_name = (String) connectionInfo.get("database");
                String s3_staging = (String) connectionInfo.get("stagingBucket");
                String region = (String) connectionInfo.get("region");
                String accessKey = (String) connectionInfo.get("accessKey");
                String secretKey = (String) connectionInfo.get("secretKey");
                JSONObject json_obj = new JSONObject();
                json_obj.put("region", region);
                json_obj.put("db_name", db_name);
                json_obj.put("s3_staging", "s3://" + s3_staging + "/");
                json_obj.put("table_name", tableName);
                TLSHttpsRequestor.executePost(updateSerializationLibURL, json_obj.toJSONString(), tordeTroProperties,
                        accessKey, secretKey, logFormat);
            }
            // Order matters: the second round reads count_distinct, min_value and max_value
            // written into columns by the first round, and both uploads need the finished profile.
            executeBaseProfileQueries();
            executeProfilingSecondRound();
            uploadSampleDataToS3();
            uploadTableJsonToS3();
            logger.info(logFormat.getFormattedLog(), "Profiling completed for : " + tableName);
        } else {
            logger.info(logFormat.getFormattedLog(),
                    "Smart scan: skipping profiling for table : " + tableNameWithSchema);
        }
        // The counter is shared across tasks, so the progress line reflects all tables: with 10 in
        // total and the counter dropping to 7, it logs 3/10.
        remainingTableCount.decrementAndGet();
        int profiledTableCount = totalTableCount - remainingTableCount.intValue();
        logger.info(logFormat.getFormattedLog(), "Profiled tables : ", profiledTableCount, "/", totalTableCount);
    }

    private void uploadSampleDataToS3() {
        // sampleDatajJson stays null when no sample query result came back; otherwise it is set,
        // possibly to a placeholder row, while base results are processed.
        if (skipSampleData || sampleDatajJson == null) {
            logger.info(logFormat.getFormattedLog(),
                    "Skipping sample data upload for table: " + tableNameWithSchema);
            return;
        }
        try {
            // is_on_prem_saws selects where sample rows go: when true the results array is
            // encrypted and only kept in the local file; otherwise it is written as plain JSON,
            // gzipped to a sibling file and that file is uploaded. Boolean.valueOf gives false for
            // anything but a case-insensitive true, and a missing key throws on toString and lands
            // in the catch.
            Boolean isOnPremSAWS = Boolean.valueOf(connectorDetails.get("is_on_prem_saws").toString());
            if (isOnPremSAWS) {
                sampleDataOutputFile = baseFilePath + FileUtil.cleanFileNameForScan(tableNameWithSchema) + "_sample_data.json";
                JSONArray resultsArray = (JSONArray) sampleDatajJson.get("results");
                String encryptedDataString = CryptographicUtil.encrypt(resultsArray.toJSONString());
                FileUtil.writeToFileIfNotExists(sampleDataOutputFile, encryptedDataString);
                logger.info(logFormat.getFormattedLog(), "Sample data file created. File path :", sampleDataOutputFile);
            } else {
                sampleDataOutputFile = baseFilePath + FileUtil.cleanFileNameForScan(tableNameWithSchema) + "_sample_data.json";
                JSONArray resultsArray = (JSONArray) sampleDatajJson.get("results");
                FileUtil.writeToFileIfNotExists(sampleDataOutputFile, resultsArray.toJSONString());
                // The .gz file sits beside the JSON file with .gz appended, and only the .gz file
                // is uploaded.
                String gzFilePath = sampleDataOutputFile.trim().concat(".gz");
                GzipUtil.convertJsonToGz(sampleDataOutputFile, gzFilePath);
                MultipartFileUploader.uploadFileToS3(gzFilePath, S3PreSignedURLInfo, logFormat);
                logger.info(logFormat.getFormattedLog(), "Profile json file uploaded to S3. File name :",
                        getFileName(gzFilePath));
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so the table JSON upload in run still
            // proceeds.
            logger.error(logFormat.getFormattedLog(),
                    "Error found while processing sample data. " + e.getMessage(), e);
        }
    }

    /**
     * Returns the last path element: a/b/file.json.gz gives file.json.gz; a null path gives an
     * empty string.
     */
    public static String getFileName(String filePath) {
        String fileName = "";
        if (filePath != null) {
            Path path = Paths.get(filePath);
            fileName = path.getFileName().toString();
        }
        return fileName;
    }

    /**
     * Strips a leading schema prefix from the table, quotes both parts by escapeChar and rejoins
     * them: schema dbo, table dbo.orders and squarebrackets give [dbo].[orders], and backtick
     * gives `dbo`.`orders`. An unrecognised escapeChar leaves both parts unquoted, an empty schema
     * yields only the quoted table, and any exception returns an empty string.
     */
    private static String modifyTableName(String schemaName, String tableName, String escapeChar) {
        try {
            boolean isSchemaNull = StringUtils.isNullOrEmpty(schemaName);
            // The prefix test runs before isSchemaNull is checked; with a null schema the
            // concatenation simply builds the text null followed by a dot, so no exception arises.
            if (tableName.startsWith(schemaName + ".") && !isSchemaNull) {
                tableName = tableName.substring(schemaName.length() + 1);
            }
            if (escapeChar.equalsIgnoreCase("squarebrackets")) {
                schemaName = ("[" + schemaName + "]");
                tableName = ("[" + tableName + "]");
            } else if (escapeChar.equalsIgnoreCase("backtick")) {
                schemaName = ("`" + schemaName + "`");
                tableName = ("`" + tableName + "`");
            } else if (escapeChar.equalsIgnoreCase("doublequotes")) {
                schemaName = ("\"" + schemaName + "\"");
                tableName = ("\"" + tableName + "\"");
            } else if (escapeChar.equalsIgnoreCase("singlequotes")) {
                schemaName = ("'" + schemaName + "'");
                tableName = ("'" + tableName + "'");
            }
            return isSchemaNull ? tableName : schemaName + "." + tableName;
        } catch (Exception e) {
            logger.error("Failed to modify table name with escape characters", e);
            return "";
        }
    }

    /**
     * Same quoting rules as modifyTableName for one column, e.g. order id with doublequotes
     * becomes "order id"; an unknown escapeChar returns the name unchanged.
     */
    private static String modifyColName(String colName, String escapeChar) {
        try {
            if (escapeChar.equalsIgnoreCase("squarebrackets")) {
                colName = ("[" + colName + "]");
            } else if (escapeChar.equalsIgnoreCase("backtick")) {
                colName = ("`" + colName + "`");
            } else if (escapeChar.equalsIgnoreCase("doublequotes")) {
                colName = ("\"" + colName + "\"");
            } else if (escapeChar.equalsIgnoreCase("singlequotes")) {
                colName = ("'" + colName + "'");
            }
        } catch (Exception e) {
            logger.error("Failed to modify column name with escape characters", e);
        }
        return colName;
    }

    private static boolean checkIfSpecialCharExists(String text) {
        Pattern p = Pattern.compile("[^a-z_0-9]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        return m.find();
    }

    /**
     * Writes profileJson to <cleaned table name>_input.json under the execution directory and
     * uploads it whatever the on-prem flag says, unlike sample data, which on-prem mode keeps
     * local; the flag here only adds the file path to the log line.
     */
    private void uploadTableJsonToS3() {
        long uploadStartTime = System.currentTimeMillis();

        // Log upload start
        if (executionSequenceLogger != null && executionSequenceLogger.isEnabled()) {
            executionSequenceLogger.logTableEvent(
                ExecutionSequenceLogger.EventType.UPLOAD_START,
                tableName,
                TaskPriority.HIGH,
                "Starting S3 upload"
            );
        }

        String jsonFilePath = baseFilePath + FileUtil.cleanFileNameForScan(tableNameWithSchema) + "_input.json";
        // The result is not assigned, so JsonSanitizer works on profileJson itself, and it must
        // run before the object is serialised to the file.
        JsonSanitizer.replaceStringNullWithNull(profileJson);
        FileUtil.writeJsonToFile(jsonFilePath, profileJson);
        MultipartFileUploader.uploadFileToS3(jsonFilePath, S3PreSignedURLInfo, logFormat);
        Boolean isOnPremSAWS = Boolean.valueOf(String.valueOf(connectorDetails.get("is_on_prem_saws")));
        logger.info(logFormat.getFormattedLog(), "Metadata file uploaded to S3.",
                (isOnPremSAWS ? "File path :" + jsonFilePath : ""));

        // Wall-clock milliseconds from the start event to after the upload, so the file write is
        // included.
        long uploadEndTime = System.currentTimeMillis();
        long uploadDuration = uploadEndTime - uploadStartTime;

        // Log upload complete
        if (executionSequenceLogger != null && executionSequenceLogger.isEnabled()) {
            executionSequenceLogger.logTableEvent(
                ExecutionSequenceLogger.EventType.UPLOAD_COMPLETE,
                tableName,
                TaskPriority.HIGH,
                "S3 upload completed (" + uploadDuration + "ms)"
            );
        }
    }

    /**
     * The sample, table and column base queries are all submitted first so they run concurrently
     * on the executor; getQueryResults then blocks until each has finished before results are
     * merged. The smart-scan decision comes last because it can use a timestamp found in the
     * table-level results.
     */
    private void executeBaseProfileQueries() {
        logger.info(logFormat.getFormattedLog(), "Profiling first round started for table: " + tableName);
        executeSamplesQuery();
        executeTableBaseProfilingQuery();
        executeColumsBaseProfileQuery();
        getQueryResults();
        processBaseProfileQueryResults();
        evaluateSmartScanDecisionAfterBaseRound();
        logger.info(logFormat.getFormattedLog(), "Profiling first round completed for table: " + tableName);

    }

    /**
     * Fresh collections keep the second round from waiting on first-round futures again or
     * reprocessing their results.
     */
    private void executeProfilingSecondRound() {
        if (shouldSkipDetailedProfilingPhase()) {
            logger.info(logFormat.getFormattedLog(),
                    "Smart scan: skipping detailed profiling for table: " + tableNameWithSchema
                            + " (last modified timestamp unchanged).");
            return;
        }
        logger.info(logFormat.getFormattedLog(), "Profiling second round started for table: " + tableName);
        futureResults = new ArrayList<Future<JSONObject>>();
        queryResultsJsonArray = new JSONArray();
        executeAllColumnsDetailedProfiling();
        getQueryResults();
        processDetailedProfilingQueryResults();
        logger.info(logFormat.getFormattedLog(), "Profiling second round completed for table: " + tableName);
    }

    /**
     * Dispatches each result on its queryType text: sample_query, base_table_profile_<table> or
     * base_column_profile_<column>. Table rows are copied key by key into profileJson, column rows
     * go through processColumnBaseProfile, and a failure in one result is logged without stopping
     * the others.
     */
    private void processBaseProfileQueryResults() {
        queryResultsJsonArray.stream().forEach(result -> {
            JSONObject queryResult = (JSONObject) result;
            try {
                String queryType = String.valueOf(queryResult.get("queryType"));
                // A sample_query result is routed to the later branch even when it has runJson, so
                // its rows never reach the table or column handling.
                if (queryResult.containsKey("runJson") && !queryType.contains("sample_query")) {
                    JSONArray resultsArray = (JSONArray) ((JSONObject) queryResult.get("runJson")).get("results");
                    if (queryType.contains("base_table_profile_")) {
                        resultsArray.forEach(profileResult -> {
                            JSONObject table = (JSONObject) profileResult;
                            table.keySet().forEach(key1 -> {
                                // The row's table_name is overwritten with the schema-qualified
                                // name before being copied, so profileJson carries e.g.
                                // sales.orders.
                                if (key1.equals("table_name")) {
                                    table.remove("key");
                                    table.put(key1, tableNameWithSchema);
                                }
                                profileJson.put(key1, table.get(key1));
                            });
                            // Lets the table query's updated, last_modified or last_altered_on
                            // value feed the smart-scan timestamp if none was found in the
                            // profile.
                            captureLastModifiedTimestamp(table);
                        });

                    } else if (queryType.contains("base_column_profile_")) {
                        // The column key is recovered by stripping the prefix
                        // executeColumnBaseProfile added, so base_column_profile_price maps back
                        // to the price entry in columns.
                        String column_name = queryType.replace("base_column_profile_", "");
                        JSONObject columnJson = (JSONObject) columns.get(column_name);
                        String columnName = String.valueOf(queryResult.get("columnName"));
                        JSONObject dataProfile = (JSONObject) columnJson.get("data_profile");
                        JSONObject cat_stats = (JSONObject) dataProfile.get("cat_stats");
                        JSONObject length_stats = (JSONObject) dataProfile.get("length_stats");
                        JSONObject general_stats = (JSONObject) dataProfile.get("general_stats");
                        JSONObject num_stats = (JSONObject) dataProfile.get("num_stats");
                        resultsArray.forEach(columnProfileResult -> {
                            JSONObject columnProfile = (JSONObject) columnProfileResult;
                            processColumnBaseProfile(columnProfile, columnJson, general_stats, cat_stats, length_stats,
                                    num_stats);
                        });
                        columns.put(column_name, columnJson);
                    }
                } else if (queryType.contains("sample_query")) {
                    // getQueryResults keeps only non-empty results, so a sample result lacking
                    // runJson is treated as an empty table: one placeholder row with every column
                    // set to an empty string is stored instead, e.g. {"id":"","name":""}.
                    sampleDatajJson = null;
                    if (queryResult.containsKey("runJson")) {
                        sampleDatajJson = (JSONObject) queryResult.get("runJson");
                    } else {
                        logger.info(logFormat.getFormattedLog(), "Empty table: " + tableName);
                        sampleDatajJson = new JSONObject();
                        JSONArray resultsArray = new JSONArray();
                        JSONObject emptyJSonCsv = new JSONObject();
                        for (Object key : columns.keySet()) {
                            emptyJSonCsv.put(String.valueOf(key), "");
                        }
                        resultsArray.add(emptyJSonCsv);
                        sampleDatajJson.put("results", resultsArray);

                    }
                } else {
                    logger.info(logFormat.getFormattedLog(),
                            "For table : " + tableName + ", no runjson obj found: \n" + queryResult.toJSONString());
                }
            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(),
                        "For table : " + tableName + ", Base profiling query failed for table : " + "Error: ", e);
            }
        });
    }

    /**
     * Copies every key of one result row onto the column as a string, then maps known keys to
     * typed stats: count_all, count_blanks and count_empty to general_stats, count_distinct to
     * cat_stats, min_length and max_length to length_stats, and metadata keys to col_* fields.
     * Each key has its own try, so a value Integer.valueOf cannot parse, such as 12.5, loses only
     * that key.
     */
    private void processColumnBaseProfile(JSONObject columnProfile, JSONObject columnJson, JSONObject general_stats,
            JSONObject cat_stats, JSONObject length_stats, JSONObject num_stats) {
        columnProfile.keySet().forEach(key -> {
            try {
                String keyStr = (String) key;
                String columnProfileValue = String.valueOf(columnProfile.get(key));
                columnJson.put(key, columnProfileValue);
                if ("count_all".equalsIgnoreCase(keyStr)) {
                    general_stats.put("n_count",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : Integer.valueOf(columnProfileValue));
                } else if ("count_blanks".equalsIgnoreCase(keyStr)) {
                    general_stats.put("n_missing",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : Integer.valueOf(columnProfileValue));
                } else if ("count_empty".equalsIgnoreCase(keyStr)) {
                    general_stats.put("n_empty",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : Integer.valueOf(columnProfileValue));
                } else if ("count_distinct".equalsIgnoreCase(keyStr)) {
                    cat_stats.put("n_distinct",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : Integer.valueOf(columnProfileValue));
                } else if ("min_length".equalsIgnoreCase(keyStr)) {
                    length_stats.put("min",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : Integer.valueOf(columnProfileValue));
                } else if ("max_length".equalsIgnoreCase(keyStr)) {
                    length_stats.put("max",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : Integer.valueOf(columnProfileValue));
                } else if ("min_value".equalsIgnoreCase(keyStr)) {
                    // min_value and max_value stay as text rather than numbers, so the same path
                    // serves date and string columns.
                    num_stats.put("min",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : columnProfileValue);
                } else if ("max_value".equalsIgnoreCase(keyStr)) {
                    num_stats.put("max",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : columnProfileValue);
                } else if ("ordinal_position".equalsIgnoreCase(keyStr)) {
                    columnJson.put("col_seq", columnProfileValue);
                } else if ("remarks".equalsIgnoreCase(keyStr)) {
                    columnJson.put("col_desc", columnProfileValue);
                } else if ("type_name".equalsIgnoreCase(keyStr)) {
                    columnJson.put("raw_data_type", columnProfileValue);
                } else if ("column_size".equalsIgnoreCase(keyStr)) {
                    columnJson.put("col_length",
                            StringUtils.isNumberNullOrEmpty(columnProfileValue) ? null
                                    : Integer.valueOf(columnProfileValue));
                } else if ("decimal_digits".equalsIgnoreCase(keyStr)) {
                    columnJson.put("col_precision", columnProfileValue);
                } else if ("is_nullable".equalsIgnoreCase(keyStr)) {
                    columnJson.put("col_is_nullable", columnProfileValue);
                } else if ("col_name".equalsIgnoreCase(keyStr)) {
                    columnJson.put("col_name", columnProfileValue);
                }

                // Percentages are recomputed after every key once their inputs exist, so key order
                // in the row does not matter: count_all 200 with count_blanks 50 gives p_missing
                // 25.0, and count_distinct 40 gives p_distinct 20.0. Stored values are strings, so
                // a SQL null arrives as the text null and is excluded. A count_all of 0 makes the
                // Double division yield NaN or Infinity without throwing.
                if (columnJson.get("count_all") != null && !"null".equals(columnJson.get("count_all"))) {
                    if (columnJson.get("count_blanks") != null && !"null".equals(columnJson.get("count_blanks"))) {
                        Double count_all = Double.valueOf(String.valueOf(columnJson.get("count_all")));
                        Double count_blank = Double.valueOf(String.valueOf(columnJson.get("count_blanks")));
                        general_stats.put("p_missing",
                                (count_blank / count_all) * 100);
                    }
                    if (columnJson.get("count_empty") != null && !"null".equals(columnJson.get("count_empty"))) {
                        Double count_all = Double.valueOf(String.valueOf(columnJson.get("count_all")));
                        Double count_empty = Double.valueOf(String.valueOf(columnJson.get("count_empty")));
                        general_stats.put("p_empty",
                                (count_empty / count_all) * 100);
                    }
                    if (columnJson.get("count_distinct") != null && !"null".equals(columnJson.get("count_distinct"))) {
                        Double count_all = Double.valueOf(String.valueOf(columnJson.get("count_all")));
                        Double count_distinct = Double.valueOf(String.valueOf(columnJson.get("count_distinct")));
                        cat_stats.put("p_distinct",
                                (count_distinct / count_all) * 100);
                    }
                }

            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(),
                        "For table : " + tableName + ", column base profile processing: Error", e);
            }
        });

    }

    private void sampleDataKeysOrder() {

    }

    /**
     * Each detailed result names its column in columnName and its kind in queryType; rows are read
     * as a value under the lower-cased column name plus a cnt count. For column STATUS, a row
     * {"status":"A","cnt":12} adds categories A=12. Rows without cnt are skipped, and a missing
     * value becomes the key null through String.valueOf.
     */
    private void processDetailedProfilingQueryResults() {
        queryResultsJsonArray.stream().forEach(result -> {
            try {
                JSONObject queryResult = (JSONObject) result;
                if (queryResult.containsKey("runJson")) {

                    JSONArray resultsArray = (JSONArray) ((JSONObject) queryResult.get("runJson")).get("results");
                    String queryType = String.valueOf(queryResult.get("queryType"));
                    String columnName = String.valueOf(queryResult.get("columnName"));
                    // columns is looked up by the columnName the query was submitted with, which
                    // is the column's col_name value.
                    JSONObject columnJson = (JSONObject) columns.get(columnName);
                    JSONObject dataProfile = (JSONObject) columnJson.get("data_profile");

                    if (queryType.contains("data_profile.cat_stats.categories")) {
                        JSONObject cat_stats = (JSONObject) dataProfile.get("cat_stats");
                        JSONObject categories = (JSONObject) cat_stats.get("categories");
                        resultsArray.forEach(profileResult -> {
                            JSONObject colResult = (JSONObject) profileResult;
                            if (colResult.get("cnt") != null) {
                                String colValue = String.valueOf(colResult.get("cnt"));
                                colValue = colValue.equals("null") ? null : colValue;
                                categories.put(String.valueOf(colResult.get(columnName.toLowerCase())),
                                        Integer.valueOf(colValue));
                            }
                        });
                    } else if (queryType.contains("data_profile.pattern_stats.patterns")) {
                        JSONObject patterns_stats = (JSONObject) dataProfile.get("pattern_stats");
                        JSONObject patterns = (JSONObject) patterns_stats.get("patterns");
                        resultsArray.forEach(profileResult -> {
                            JSONObject colResult = (JSONObject) profileResult;
                            if (colResult.get("cnt") != null) {
                                String colValue = String.valueOf(colResult.get("cnt"));
                                colValue = colValue.equals("null") ? null : colValue;
                                patterns.put(String.valueOf(colResult.get(columnName.toLowerCase())),
                                        Integer.valueOf(colValue));
                            }
                        });
                    } else if (queryType.contains("data_profile.num_stats.histograms")) {
                        JSONObject num_stats = (JSONObject) dataProfile.get("num_stats");
                        JSONObject histograms = (JSONObject) num_stats.get("histograms");
                        resultsArray.forEach(profileResult -> {
                            JSONObject colResult = (JSONObject) profileResult;
                            if (colResult.get("cnt") != null) {
                                String colValue = String.valueOf(colResult.get("cnt"));
                                colValue = colValue.equals("null") ? null : colValue;
                                histograms.put(String.valueOf(colResult.get(columnName.toLowerCase())),
                                        Integer.valueOf(colValue));
                            }
                        });
                    }

                }
            } catch (Exception e) {
                logger.error(logFormat.getFormattedLog(),
                        "For table : " + tableName + ", error processing detailed profiling results: " + "Error: ", e);
            }
        });

    }

    /**
     * Selects all columns by putting * into $COLNAMES$ and submits under type sample_query with an
     * empty column name, which base-round processing keys on.
     */
    private void executeSamplesQuery() {
        try {
            if (skipSampleData) {
                logger.info(logFormat.getFormattedLog(),
                        "Smart scan: skipping sample query for table: " + tableNameWithSchema);
                return;
            }
            String samplesQuery = (String) queriesTempalte.get("sample_query");
            if (null != samplesQuery) {
                samplesQuery = samplesQuery.replace("$COLNAMES$", "*");
                samplesQuery = samplesQuery.replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
            }
            executeQuery(samplesQuery, "sample_query", "");
        } catch (Exception e) {
            logger.error("Failed to execute samples query for table : " + tableName, e);
        }
    }

    /**
     * Booleans pass through; numbers are true when their int value is non-zero, so 0.5 truncates
     * to 0 and is false; strings are trimmed, with 1 and 0 handled first and anything else given
     * to Boolean.parseBoolean, so " TRUE " is true and yes is false; null and other types give
     * false.
     */
    private boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String cleaned = ((String) value).trim();
            if (cleaned.isEmpty()) {
                return false;
            }
            if ("1".equals(cleaned)) {
                return true;
            }
            if ("0".equals(cleaned)) {
                return false;
            }
            return Boolean.parseBoolean(cleaned);
        }
        return false;
    }

    /**
     * Blocks on each future in submission order with no timeout, so a round lasts as long as its
     * slowest query. A failed future is logged and skipped, and null or empty results are dropped
     * rather than added.
     */
    private void getQueryResults() {
        if (futureResults != null && futureResults.size() > 0) {
            for (Future<JSONObject> queryResults : futureResults) {
                try {
                    JSONObject queryResult = queryResults.get();
                    if (queryResult != null && !queryResult.isEmpty()) {
                        queryResultsJsonArray.add(queryResult);
                    }
                } catch (Exception e) {
                    logger.error("Failed to retrieve future query results", e);
                }
            }
        }
    }

    /**
     * The queryType base_table_profile_<table> is what processBaseProfileQueryResults matches with
     * contains; no query is submitted when the template has no base_table_profile entry.
     */
    private void executeTableBaseProfilingQuery() {
        try {
            String base_profile_query = (String) queriesTempalte.get("base_table_profile");
            if (null != base_profile_query) {
                base_profile_query = base_profile_query.replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
                executeQuery(base_profile_query, "base_table_profile_" + tableName, "");
            }
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(),
                    "For table : " + tableName + ", table base profile error: " + tableName, e);
        }
    }

    private void executeColumsBaseProfileQuery() {
        if (columns != null) {
            // Keys are copied to a list first because excluded columns are removed from columns
            // inside the loop; removing while iterating keySet directly would throw
            // ConcurrentModificationException.
            List<Object> columnKeys = new ArrayList<>(columns.keySet());
            for (Object columnKey : columnKeys) {
                String colName = String.valueOf(columnKey);
                   if (shouldSkipColumnForSmartScan(colName)) {
                    logger.debug(logFormat.getFormattedLog(),
                            "Smart scan: skipping column " + tableNameWithSchema + "." + colName);
                    // columns is the profile's cols object, so removal also drops the column from
                    // profileJson and it never appears in the uploaded profile.
                    columns.remove(colName);
                    continue;
                }
                try {
                    JSONObject columnMeata = (JSONObject) columns.get(colName);
                    // type_name is upper-cased and looked up in datatype_map, e.g. int becomes INT
                    // and may map to NUM; anything not mapped to NUM, DTE or BOL, including types
                    // missing from the map, uses the STR queries.
                    String columnType = String.valueOf(columnMeata.get("type_name")).toUpperCase();
                    String table_name = String.valueOf(columnMeata.get("table_name"));
                    String column_name = String.valueOf(columnMeata.get("col_name"));
                    String modified_column_name = modifyColName(column_name, escapeChar);

                    if (String.valueOf(columnDataTypes.get(columnType)).equalsIgnoreCase("NUM")) {
                        String query = String.valueOf(numberTypeColProfileQueries.get("BASE_PRF"));
                        executeColumnBaseProfile(query, modified_column_name, table_name, column_name);
                    } else if (String.valueOf(columnDataTypes.get(columnType)).equalsIgnoreCase("DTE")) {
                        String query = String.valueOf(dateTypeColProfileQueries.get("BASE_PRF"));
                        executeColumnBaseProfile(query, modified_column_name, table_name, column_name);
                    } else if (String.valueOf(columnDataTypes.get(columnType)).equalsIgnoreCase("BOL")) {
                        String query = String.valueOf(boolTypeColumnProfileQueries.get("BASE_PRF"));
                        executeColumnBaseProfile(query, modified_column_name, table_name, column_name);
                    } else {
                        String query = String.valueOf(stringTypeColumnProfileQueries.get("BASE_PRF"));
                        executeColumnBaseProfile(query, modified_column_name, table_name, column_name);
                    }
                } catch (Exception e) {
                    logger.error(logFormat.getFormattedLog(),
                            "For table : " + tableName + ", column base profile Error: [" + tableName + "][" + colName
                                    + "]",
                            e);
                }
            }
        }
    }

    /**
     * Chooses detailed queries per type category: NUM gets categories, a histogram and patterns;
     * DTE gets categories and a histogram; BOL gets categories only; every other category gets
     * categories and patterns. The choices depend on count_distinct, min_value and max_value
     * stored on the column by the base round.
     */
    private void executeAllColumnsDetailedProfiling() {
        if (columns != null) {
            List<Object> columnKeys = new ArrayList<>(columns.keySet());
            for (Object columnKey : columnKeys) {
                String colName = String.valueOf(columnKey);
                   if (shouldSkipColumnForSmartScan(colName)) {
                    logger.debug(logFormat.getFormattedLog(),
                            "Smart scan: skipping column " + tableNameWithSchema + "." + colName);
                    columns.remove(colName);
                    continue;
                }
                try {
                    JSONObject columnMeata = (JSONObject) columns.get(colName);
                    String columnType = String.valueOf(columnMeata.get("type_name")).toUpperCase();
                    String table_name = String.valueOf(columnMeata.get("table_name"));
                    String column_name = String.valueOf(columnMeata.get("col_name"));
                    
                    String modified_column_name = modifyColName(column_name, escapeChar);
                    // count_distinct is the string the base round stored; when it is absent it
                    // counts as 0, which passes the categories threshold and, if patternCount is
                    // above 0, the patterns one, so a missing base result leads to more detailed
                    // queries rather than fewer.
                    Integer count_distinct = columnMeata.get("count_distinct") != null && StringUtils
                            .isNotNullOrEmpty(String.valueOf(columnMeata.get("count_distinct")))
                                    ? Integer.valueOf(String.valueOf(columnMeata.get("count_distinct")))
                                    : 0;
                    if ("NUM".equalsIgnoreCase(String.valueOf(columnDataTypes.get(columnType)))) {
                        // At most categoryUniqueCount distinct values qualifies: with a threshold
                        // of 50, exactly 50 distinct values still gets a categories query.
                        if (count_distinct <= categoryUniqueCount) {
                            String categoriesQuery = String
                                    .valueOf(numberTypeColProfileQueries.get("data_profile.cat_stats.categories"));
                            categoriesQuery = categoriesQuery.replace("$CHANGEME$", modified_column_name)
                                    .replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
                            executeCataegoriesQuery(categoriesQuery, "data_profile.cat_stats.categories_" + column_name,
                                    column_name);
                        }
                        String histoGramQuery = String
                                .valueOf(numberTypeColProfileQueries.get("data_profile.num_stats.histograms"));
                        JSONObject columnBaseProfile = (JSONObject) columns.get(column_name);
                        String min_value = String.valueOf(columnBaseProfile.get("min_value"));
                        String max_value = String.valueOf(columnBaseProfile.get("max_value"));
                        Double vInterval = 1.0;
                        // An equal min and max would give a zero interval and log10 of zero, so no
                        // histogram is built for a single-valued column.
                        if (StringUtils.isNotNullOrEmpty(max_value) && StringUtils.isNotNullOrEmpty(min_value)
                                && StringUtils.isNotNullOrEmpty(histoGramQuery)
                                && !min_value.equalsIgnoreCase(max_value)) {
                            min_value = (!StringUtils.isNullOrEmpty(min_value)) ? min_value : "0";
                            // The rounded width aims at about twenty buckets of a round size: min
                            // 3 and max 587 give an interval of 584, a round factor of 10, a width
                            // of ceil(29.2 / 10) * 10 = 30 and a rounded minimum of floor(3 / 30)
                            // * 30 = 0. For min 0 and max 1000 the width is 100.
                            vInterval = (Double.valueOf(max_value) - Double.valueOf(min_value));
                            double vRoundFactor = Math.pow(10, Math.floor(Math.log10(vInterval)) - 1);
                            double vRoundInterval = Math.ceil((vInterval / 20) / vRoundFactor) * vRoundFactor;
                            double vRoundMinValue = Math.floor(Double.valueOf(min_value) / vRoundInterval)
                                    * vRoundInterval;
                            histoGramQuery = histoGramQuery.replace("$CHANGEME$", modified_column_name)
                                    .replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
                            // replaceAll treats its first argument as a regex, so the dollar signs
                            // are escaped here, whereas the earlier replace calls take the
                            // placeholder text literally.
                            histoGramQuery = histoGramQuery.replaceAll("\\$CHANGEMEMINVAL\\$", min_value)
                                    .replaceAll("\\$CHANGEMEMAXVAL\\$", max_value);
                            histoGramQuery = histoGramQuery.replaceAll("\\$CHANGEMEINTERVAL\\$",
                                    String.valueOf(vInterval));
                            // The bucket-count placeholder always receives 10, independent of the
                            // width computed above.
                            histoGramQuery = histoGramQuery.replaceAll("\\$CHANGEMEBUCKETS\\$", "10");
                            histoGramQuery = histoGramQuery.replaceAll("\\$CHANGEMEROUNDMINVAL\\$",
                                    String.valueOf(vRoundMinValue));
                            histoGramQuery = histoGramQuery.replaceAll("\\$CHANGEMEROUNDINTERVAL\\$",
                                    String.valueOf(vRoundInterval));
                            executeHistoGramQuery(histoGramQuery, "data_profile.num_stats.histograms_" + column_name,
                                    column_name);
                        }
                        // Patterns use a strict bound: with patternCount 50, a column of exactly
                        // 50 distinct values gets no patterns query.
                        if (count_distinct < patternCount) {
                            String patternQuery = String
                                    .valueOf(numberTypeColProfileQueries.get("data_profile.pattern_stats.patterns"));
                            patternQuery = patternQuery.replace("$CHANGEME$", modified_column_name)
                                    .replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
                            executePatternQuery(patternQuery, "data_profile.pattern_stats.patterns_" + column_name,
                                    column_name);
                        }
                    } else if ("DTE".equalsIgnoreCase(String.valueOf(columnDataTypes.get(columnType)))) {
                        if (count_distinct <= categoryUniqueCount) {
                            String categoriesQuery = String
                                    .valueOf(dateTypeColProfileQueries.get("data_profile.cat_stats.categories"));
                            categoriesQuery = categoriesQuery.replace("$CHANGEME$", modified_column_name)
                                    .replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
                            executeCataegoriesQuery(categoriesQuery, "data_profile.cat_stats.categories_" + column_name,
                                    column_name);
                        }
                        JSONObject columnBaseProfile = (JSONObject) columns.get(column_name);
                        String min_value = String.valueOf(columnBaseProfile.get("min_value"));
                        String max_value = String.valueOf(columnBaseProfile.get("max_value"));
                        String histoGramQuery = String
                                .valueOf(dateTypeColProfileQueries.get("data_profile.num_stats.histograms"));
                        if (StringUtils.isNotNullOrEmpty(max_value) && StringUtils.isNotNullOrEmpty(min_value)
                                && StringUtils.isNotNullOrEmpty(histoGramQuery)) {
                            // Date histograms are built by TemplateQueries from the raw template
                            // and the text min and max values, not by the numeric rounding used
                            // for NUM.
                            histoGramQuery = TemplateQueries.getHistogramDateColumnQuery(
                                    dateTypeColProfileQueries.get("data_profile.num_stats.histograms"), min_value,
                                    max_value, modified_column_name, modifiedTableNameWithSchema);
                            executeHistoGramQuery(histoGramQuery, "data_profile.num_stats.histograms_" + column_name, column_name);
                        }
                    } else if ("BOL".equalsIgnoreCase(String.valueOf(columnDataTypes.get(columnType)))) {
                        if (count_distinct <= categoryUniqueCount) {
                            String categoriesQuery = String
                                    .valueOf(boolTypeColumnProfileQueries.get("data_profile.cat_stats.categories"));
                            categoriesQuery = categoriesQuery.replace("$CHANGEME$", modified_column_name)
                                    .replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
                            executeCataegoriesQuery(categoriesQuery, "data_profile.cat_stats.categories_" + column_name,
                                    column_name);
                        }
                    } else {
                        if (count_distinct <= categoryUniqueCount) {
                            String categoriesQuery = String
                                    .valueOf(stringTypeColumnProfileQueries.get("data_profile.cat_stats.categories"));
                            categoriesQuery = categoriesQuery.replace("$CHANGEME$", modified_column_name)
                                    .replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
                            executeCataegoriesQuery(categoriesQuery, "data_profile.cat_stats.categories_" + column_name,
                                    column_name);
                        }
                        if (count_distinct < patternCount) {
                            String patternQuery = String
                                    .valueOf(stringTypeColumnProfileQueries.get("data_profile.pattern_stats.patterns"));
                            patternQuery = patternQuery.replace("$CHANGEME$", modified_column_name)
                                    .replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
                            executePatternQuery(patternQuery, "data_profile.pattern_stats.patterns_" + column_name,
                                    column_name);
                        }
                    }
                } catch (Exception e) {
                    logger.error(logFormat.getFormattedLog(),
                            "For table : " + tableName + ", column Details profile Error: [" + tableName + "][" + colName
                                    + "]",
                            e);
                }
            }
        }
    }

    /**
     * True only with smart scan enabled and the context listing this schema-qualified table as
     * excluded.
     */
    private boolean shouldSkipTableForSmartScan() {
        return smartScanEnabled && smartScanContext != null && smartScanContext.isTableExcluded(tableNameWithSchema);
    }

    /**
     * Both flags are checked, though skipDetailedProfiling is only ever set true when smart scan
     * is enabled.
     */
    private boolean shouldSkipDetailedProfilingPhase() {
        return smartScanEnabled && skipDetailedProfiling;
    }

    /**
     * Exclusion is checked per schema-qualified table and column name, in both rounds.
     */
    private boolean shouldSkipColumnForSmartScan(String columnName) {
        return smartScanEnabled && smartScanContext != null
                && smartScanContext.isColumnExcluded(tableNameWithSchema, columnName);
    }

    /**
     * Decides once, after the base round, whether to skip the detailed round. With no timestamp
     * found in the profile or the table results, detailed profiling runs; otherwise the context
     * compares the table's timestamp, and a true answer sets skipDetailedProfiling.
     */
    private void evaluateSmartScanDecisionAfterBaseRound() {
        if (!smartScanEnabled || smartScanContext == null || skipDetailedProfiling) {
            return;
        }
        if (StringUtils.isNullOrEmpty(smartScanObservedLastModifiedTimestamp)) {
            // A second look at profileJson, which by now also holds the keys copied from the
            // table-level result rows.
            captureLastModifiedTimestamp(profileJson);
        }
        if (StringUtils.isNullOrEmpty(smartScanObservedLastModifiedTimestamp)) {
            return;
        }
        if (smartScanContext.shouldSkipDetailedProfile(tableNameWithSchema, smartScanObservedLastModifiedTimestamp)) {
            skipDetailedProfiling = true;
            logger.info(logFormat.getFormattedLog(),
                    "Smart scan: last modified timestamp unchanged (" + smartScanObservedLastModifiedTimestamp
                            + ") for table: " + tableNameWithSchema
                            + ". Skipping column detail queries.");
        }
    }

    /**
     * Keeps the first non-empty timestamp found: the constructor tries profileJson, then each
     * table-level result row is tried during base processing, falling back to profileJson when the
     * row has none. Once set, later calls return immediately.
     */
    private void captureLastModifiedTimestamp(JSONObject source) {
        if (!smartScanEnabled) {
            return;
        }
        // extractLastModifiedTimestamp returns either null or non-empty text, so a non-null value
        // here is a usable timestamp.
        if (smartScanObservedLastModifiedTimestamp != null) {
            return;
        }
        smartScanObservedLastModifiedTimestamp = extractLastModifiedTimestamp(source);
        if (StringUtils.isNullOrEmpty(smartScanObservedLastModifiedTimestamp) && source != profileJson) {
            smartScanObservedLastModifiedTimestamp = extractLastModifiedTimestamp(profileJson);
        }
    }

    /**
     * Checks updated, then last_modified, then last_altered_on, taking the first key whose value
     * is non-null; that value is trimmed, and blank or null text gives null. A present but blank
     * updated therefore returns null without trying the later keys.
     */
    private String extractLastModifiedTimestamp(JSONObject source) {
        if (source == null) {
            return null;
        }
        Object candidate = source.get("updated");
        if (candidate == null) {
            candidate = source.get("last_modified");
        }
        if (candidate == null) {
            candidate = source.get("last_altered_on");
        }
        if (candidate == null) {
            return null;
        }
        String text = String.valueOf(candidate).trim();
        return (text.isEmpty() || "null".equalsIgnoreCase(text)) ? null : text;
    }

    /**
     * These three wrappers only forward to executeQuery; the queryType prefix each caller passes
     * decides how the result is processed.
     */
    private void executeCataegoriesQuery(String query, String queryType, String columnName) {
        executeQuery(query, queryType, columnName);
    }

    private void executeHistoGramQuery(String query, String queryType, String columnName) {
        executeQuery(query, queryType, columnName);
    }

    private void executePatternQuery(String query, String queryType, String columnName) {
        executeQuery(query, queryType, columnName);
    }

    /**
     * The queryType base_column_profile_<original name> uses the unquoted name, so processing can
     * strip the prefix and find the column key; the quoted name only goes into the SQL.
     */
    private void executeColumnBaseProfile(String query, String column_name, String table_name,
            String original_column_name) {
        // The text $CHANGEME$ ends with its own $, so it does not touch the longer
        // $CHANGEMETABLE$ placeholder. The two replacements can run in either order.
        query = query.replace("$CHANGEME$", column_name);
        query = query.replace("$CHANGEMETABLE$", modifiedTableNameWithSchema);
        executeQuery(query, "base_column_profile_" + original_column_name, original_column_name);
    }

    private String getQuery(String tempalteQuery) {
        String query = tempalteQuery.replaceAll("\r\n", "");
        query = query.replace("$SCHEMA_NAMES$", connectionInfo.get("schema_names").toString());
        query = query.replace("$DATABASE_NAME$", connectionInfo.get("db_name").toString());
        return query;
    }

    /**
     * Submits one query asynchronously and records its future; nothing here waits on it. Each
     * query gets its own shallow copy of connectionInfo plus runQuery, queryType, columnName,
     * source_type and the execution id under two key spellings, so concurrent queries do not write
     * into the shared connection map. A query StringUtils treats as empty adds no future, and an
     * exception while submitting is logged and leaves the query out of the results.
     */
    private void executeQuery(String query, String queryType, String columnName) {
        try {
            JSONObject newConnection = new JSONObject();
            newConnection.putAll(connectionInfo);
            newConnection.put("runQuery", query);
            newConnection.put("queryType", queryType);
            newConnection.put("columnName", columnName);
            newConnection.put("source_type", String.valueOf(scanSourceMeataData.get("source_type")));
            newConnection.put("execution_id", executionId);
            newConnection.put("executionId", executionId);

            // Every query, table-level and sample included, is submitted with CRITICAL priority
            // and labelled COLUMN:<table>:<column>, with an empty column for table and sample
            // queries.
            if (StringUtils.isNotNullOrEmpty(query)) {
                // Log column query start
                if (executionSequenceLogger != null && executionSequenceLogger.isEnabled()) {
                    executionSequenceLogger.logColumnEvent(
                        ExecutionSequenceLogger.EventType.COLUMN_START,
                        tableName,
                        columnName,
                        TaskPriority.CRITICAL,
                        "Starting " + queryType + " query"
                    );
                }

                // Create query executor
                Callable<JSONObject> queryExecutor = new QueryExecutor(
                        dataSourceFactory, newConnection, true, logFormat, tordeTroProperties);

                // Wrap with priority
                PrioritizedCallable<JSONObject> prioritizedColumnQuery =
                        new PrioritizedCallable<>(queryExecutor, TaskPriority.CRITICAL,
                                "COLUMN:" + tableName + ":" + columnName);

                // Track timing for completion logging
                final long columnStartTime = System.currentTimeMillis();

                // Execute query
                Future<JSONObject> future = executorService.submit(prioritizedColumnQuery);

                // Wrap future to log completion
                Future<JSONObject> loggingFuture = new Future<JSONObject>() {
                    // The wrapper passes cancel, isCancelled and isDone straight to the executor's
                    // future; only the two get methods add logging.
                    @Override
                    public boolean cancel(boolean mayInterruptIfRunning) {
                        return future.cancel(mayInterruptIfRunning);
                    }

                    @Override
                    public boolean isCancelled() {
                        return future.isCancelled();
                    }

                    @Override
                    public boolean isDone() {
                        return future.isDone();
                    }

                    @Override
                    public JSONObject get() throws ExecutionException, InterruptedException {
                        // Completion is logged when the caller's get returns, and timing runs from
                        // submission, so the duration includes time queued on the executor and any
                        // wait until getQueryResults reaches this future. If the task throws, get
                        // propagates the exception and no completion event is logged.
                        JSONObject result = future.get();
                        long columnEndTime = System.currentTimeMillis();
                        long columnDuration = columnEndTime - columnStartTime;

                        if (executionSequenceLogger != null && executionSequenceLogger.isEnabled()) {
                            executionSequenceLogger.logColumnEvent(
                                ExecutionSequenceLogger.EventType.COLUMN_COMPLETE,
                                tableName,
                                columnName,
                                TaskPriority.CRITICAL,
                                queryType + " completed (" + columnDuration + "ms)"
                            );
                        }
                        return result;
                    }

                    @Override
                    public JSONObject get(long timeout, TimeUnit unit)
                            throws ExecutionException, InterruptedException, TimeoutException {
                        JSONObject result = future.get(timeout, unit);
                        long columnEndTime = System.currentTimeMillis();
                        long columnDuration = columnEndTime - columnStartTime;

                        if (executionSequenceLogger != null && executionSequenceLogger.isEnabled()) {
                            executionSequenceLogger.logColumnEvent(
                                ExecutionSequenceLogger.EventType.COLUMN_COMPLETE,
                                tableName,
                                columnName,
                                TaskPriority.CRITICAL,
                                queryType + " completed (" + columnDuration + "ms)"
                            );
                        }
                        return result;
                    }
                };

                // getQueryResults drains futureResults in the order added here.
                futureResults.add(loggingFuture);
            }
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "For table : " + tableName + ", while executing query :" + query
                    + ", this Error occurred : ", e);
        }
    }

    /**
     * Gives every column a new data_profile with cat_stats.categories, num_stats.histograms,
     * pattern_stats.patterns and empty general_stats and length_stats, replacing any data_profile
     * already present; the processing methods fill these maps in place. A column entry that fails,
     * such as a null value, is logged and the rest continue.
     */
    private void createColumsProfilingSubObjects() {
        if (columns != null) {
            columns.keySet().forEach(colName -> {
                try {
                    JSONObject columnMeata = (JSONObject) columns.get(colName);
                    JSONObject data_profile_json = new JSONObject();
                    JSONObject cat_stats = new JSONObject();
                    cat_stats.put("categories", new JSONObject());
                    JSONObject num_stats = new JSONObject();
                    num_stats.put("histograms", new JSONObject());
                    JSONObject pattern_stats = new JSONObject();
                    pattern_stats.put("patterns", new JSONObject());
                    data_profile_json.put("cat_stats", cat_stats);
                    data_profile_json.put("num_stats", num_stats);
                    data_profile_json.put("pattern_stats", pattern_stats);
                    data_profile_json.put("general_stats", new JSONObject());
                    data_profile_json.put("length_stats", new JSONObject());
                    columnMeata.put("data_profile", data_profile_json);
                } catch (Exception e) {
                    logger.error(logFormat.getFormattedLog(), "For table : " + tableName, e);
                }
            });
        }
    }

    private void writeJsonToFile(String filepath) {
        logger.info(logFormat.getFormattedLog(),
                "dumping output json for " + (tableName) + "  to local file at: " + filepath);

        try (FileWriter file = new FileWriter(filepath)) {
            file.write(profileJson.toJSONString());
            file.flush();
        } catch (Exception e) {
            logger.error("Failed to write profile JSON to local file: " + filepath, e);
        }
    }
}
