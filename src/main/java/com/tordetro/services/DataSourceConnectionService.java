/*
 * Spring service behind the websocket actions that reach a source directly. Each public action
 * builds a reply object, resolves connection settings from an inline object or from the control
 * plane, and does its work inside withDataSource, which connects and always disconnects. Any
 * exception is turned into status ERROR by fail instead of propagating. Every action then calls
 * reply, which copies the request's echo keys and sends the envelope over the websocket, or over
 * the Redis stream when no websocket is open.
 */
package com.tordetro.services;

import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.RestSource;
import com.tordetro.dataSource.SoapSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.gateway.connector.RedisStreamDispatcher;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.PollingUrls;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.GzipUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.ConnectionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Fetches a source's connection details from the control plane and serves the websocket actions
 * that touch a source directly: authenticate, validate-query, execute-sql-query,
 * writeback-validation and writeback-exception. Each action replies over the websocket.
 * A request names its source by an inline connection_config (or connectionInformation) object,
 * else by source_id, whose details are fetched.
 */
@Service
public class DataSourceConnectionService {
    private static final CustomLogger logger = CustomLogger.getLogger(DataSourceConnectionService.class);

    /** Request keys copied into the reply, so the caller can match it to its request. */
    private static final List<String> ECHO_KEYS = List.of("execution_id", "source_id", "query_id",
            "browser_websocket_connection_id", "callback_payload", "callback_metadata");
    /** Plain, optionally schema-qualified SQL names: the only names written into writeback SQL. */
    private static final Pattern SQL_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)*");

    @Autowired
    private PollingUrls pollingUrls;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired
    private DataSourceFactory dataSourceFactory;

    @Autowired
    private AwsTemporaryCredentialManager awsTemporaryCredentialManager;

    /**
     * Optional bean: the field stays null when no dispatcher is configured, and reply checks for
     * that before falling back to it.
     */
    @Autowired(required = false)
    private RedisStreamDispatcher redisStreamDispatcher;

    /**
     * GET get.source.connectiondetails for the source; its connection_config is Base64 JSON.
     * Throws when the control plane holds no details for the source.
     */
    public JSONObject getSourceConnectionConfig(String sourceId) {
        String response = TLSHttpsRequestor.executeGet(pollingUrls.getGetSourceConnectionDetails(sourceId),
                new Object[0], new Object[0], tordeTroProperties, true);
        // parseObject turns an unparsable body into null, so a non-JSON response fails the same
        // way as missing details.
        JSONObject details = parseObject(response);
        if (details == null || details.get("connection_config") == null) {
            throw new IllegalStateException("No connection details found for source_id: " + sourceId);
        }
        // A malformed Base64 value throws IllegalArgumentException from the decoder, uncaught
        // here; the decoded bytes are read as UTF-8.
        String decoded = new String(Base64.getDecoder().decode(String.valueOf(details.get("connection_config"))),
                StandardCharsets.UTF_8);
        JSONObject config = parseObject(decoded);
        if (config == null) {
            throw new IllegalStateException("Connection details for source_id " + sourceId + " are not a JSON object");
        }
        try {
            // An S3 source signed in with temporary STS credentials gets valid ones attached.
            return awsTemporaryCredentialManager.attachTemporaryCredentials(sourceId, config, new LogFormat());
        } catch (Exception e) {
            // Wrapping keeps the cause, so every credential failure reaches the caller as one
            // IllegalStateException with the underlying message.
            throw new IllegalStateException("Temporary credentials for source_id " + sourceId + " could not be had: " + e.getMessage(), e);
        }
    }

    /**
     * These four methods only expose the static checks and sign-ins of RestSource and SoapSource
     * as service methods.
     */
    public boolean isRestSource(JSONObject payload) {
        return RestSource.isRestSource(payload);
    }

    public void authenticateRestSource(JSONObject payload, int srcId, LogFormat logFormat) {
        RestSource.authenticate(payload, srcId, logFormat);
    }

    public boolean isSoapSource(JSONObject payload) {
        return SoapSource.isSoapSource(payload);
    }

    public void authenticateSoapSource(JSONObject payload, int srcId, LogFormat logFormat) {
        SoapSource.authenticate(payload, srcId, logFormat);
    }

    /**
     * Signs in to the database with the given details and lists its databases (catalogs, else
     * schemas): the reply to authenticate for database sources.
     */
    public void getDatabases(JSONObject payload, int srcId, LogFormat logFormat) {
        JSONObject reply = new JSONObject();
        try {
            JSONArray databases = new JSONArray();
            // The test query runs before listing, so a source that connects but fails its test
            // query is reported as failed.
            withDataSource(resolveConnectionConfig(payload, srcId), logFormat, dataSource -> {
                testConnection(dataSource);
                databases.addAll(listNames(dataSource.connection.getMetaData().getCatalogs(), "TABLE_CAT"));
                // Some databases report no catalogs; schemas are listed only when the catalog list
                // came back empty.
                if (databases.isEmpty()) {
                    databases.addAll(listNames(dataSource.connection.getMetaData().getSchemas(), "TABLE_SCHEM"));
                }
            });
            reply.put("status", "SUCCESS");
            reply.put("message", "Authentication successful.");
            reply.put("status_code", 200);
            reply.put("databases", databases);
        } catch (Exception e) {
            fail(reply, e, logFormat, "Database authentication failed for source id: " + srcId);
            // Set after fail, so every failure of this action, including a missing config or an
            // unsupported type, replies 401.
            reply.put("status_code", 401);
        }
        // The only action whose envelope type is not JSON.
        reply("authenticate", "authenticateDatabaseSource", reply, payload, logFormat);
    }

    /**
     * Has the database compile the query without running it: the statement is prepared and its
     * result description requested.
     */
    public void validateQuery(JSONObject payload, LogFormat logFormat) {
        JSONObject reply = new JSONObject();
        try {
            // Checked before any connection is opened, so a missing or blank query fails without
            // touching the source.
            String query = requireText(payload, "query");
            withDataSource(resolveConnectionConfig(payload, payload.get("source_id")), logFormat, dataSource -> {
                try (PreparedStatement statement = dataSource.connection.prepareStatement(query)) {
                    // The description itself is discarded; only whether preparing and describing
                    // throw matters, and any other SQLException goes to fail with its message.
                    statement.getMetaData();
                } catch (SQLFeatureNotSupportedException e) {
                    // The driver compiled the statement but cannot describe it.
                }
            });
            reply.put("status", "SUCCESS");
            reply.put("message", "Query is valid.");
        } catch (Exception e) {
            fail(reply, e, logFormat, "Query validation failed");
        }
        reply("validate-query", "JSON", reply, payload, logFormat);
    }

    /**
     * Runs query through QueryExecutor and replies with its rows; result_limit caps the rows sent.
     */
    public void executeSqlQuery(JSONObject payload, Integer sourceId, LogFormat logFormat) {
        JSONObject reply = new JSONObject();
        try {
            // Inline configs are copies and fetched ones are new objects, so the keys added below
            // never change the request payload.
            JSONObject config = resolveConnectionConfig(payload, sourceId);
            config.put("runQuery", requireText(payload, "query"));
            config.put("queryType", "execute-sql-query");
            if (payload.get("result_limit") != null) {
                // Passed through unconverted; with no result_limit the executor's own limit
                // applies.
                config.put("maxResultToJsonLimit", payload.get("result_limit"));
            }
            JSONObject result = new QueryExecutor(dataSourceFactory, config, false, logFormat, tordeTroProperties).call();
            // A failed run is rethrown as SQLException so it is reported through the same fail
            // path as a thrown error.
            if (!QueryExecutor.checkRunStatus(result)) {
                throw new SQLException(QueryExecutor.getRunError(result));
            }
            reply.put("status", "SUCCESS");
            reply.put("results", QueryExecutor.getRunJson(result));
            // The key order is stringified and parsed again, so the reply holds parsed JSON, or
            // null when that text does not parse.
            reply.put("keys_order", JSONValue.parse(String.valueOf(QueryExecutor.getKeyOrders(result))));
            reply.put("rows_affected", QueryExecutor.getRowsAffected(result));
        } catch (Exception e) {
            fail(reply, e, logFormat, "SQL query failed");
        }
        reply("execute-sql-query", "JSON", reply, payload, logFormat);
    }

    /**
     * Checks that the database a rule's exceptions are written back to can be signed in to.
     */
    public void validateWritebackConnection(String payloadJson, LogFormat logFormat) {
        JSONObject reply = new JSONObject();
        // Parsed outside the try, so a bad payload still gets a reply; reply skips echo keys when
        // the request is null.
        JSONObject payload = parseObject(payloadJson);
        try {
            if (payload == null) {
                throw new IllegalArgumentException("writeback-validation payload must be a JSON object");
            }
            // Only connects and runs the test query; a failed connect is reported just like a
            // failed test.
            withDataSource(resolveConnectionConfig(payload, payload.get("source_id")), logFormat, this::testConnection);
            reply.put("status", "SUCCESS");
            reply.put("message", "Writeback connection is valid.");
        } catch (Exception e) {
            fail(reply, e, logFormat, "Writeback connection validation failed");
        }
        reply("writeback-validation", "JSON", reply, payload, logFormat);
    }

    /**
     * Inserts a rule's exception rows into table_name, one batch in one transaction, every value
     * as a parameter. The rows are the all-exceptions file of the run: local_exception_file_path on
     * this gateway (decrypted when it is stored encrypted), else the presigned s3_exception_file_path.
     */
    public void executeWritebackException(String payloadJson, LogFormat logFormat) {
        JSONObject reply = new JSONObject();
        JSONObject payload = parseObject(payloadJson);
        try {
            if (payload == null) {
                throw new IllegalArgumentException("writeback-exception payload must be a JSON object");
            }
            String table = requireText(payload, "table_name");
            // Dots are allowed, so a schema-qualified name such as dq.exceptions passes while dq
            // exceptions does not; checked before the file is read.
            if (!SQL_NAME.matcher(table).matches()) {
                throw new IllegalArgumentException("table_name is not a plain SQL name: " + table);
            }
            JSONArray rows = readExceptionRows(payload);
            Set<String> columns = new LinkedHashSet<>();
            // Columns are the union of keys over all rows, in first-seen order: rows {a,b} and
            // {b,c} give a, b, c, and a row lacking a key gets NULL for it.
            for (Object row : rows) {
                // Each row must be a JSON object; any other entry throws ClassCastException, which
                // fail reports.
                columns.addAll(((Map<String, Object>) row).keySet());
            }
            for (String column : columns) {
                // Stricter than the table check: a column name may not be qualified.
                if (!SQL_NAME.matcher(column).matches() || column.contains(".")) {
                    throw new IllegalArgumentException("Exception column is not a plain SQL name: " + column);
                }
            }
            // An empty array opens no connection and still replies SUCCESS with 0 rows written.
            if (!rows.isEmpty()) {
                // For table t and columns a, b this builds INSERT INTO t (a, b) VALUES (?, ?); the
                // names were checked above and values are bound later.
                String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
                withDataSource(resolveConnectionConfig(payload, payload.get("source_id")), logFormat,
                        dataSource -> insertRows(dataSource.connection, sql, new ArrayList<>(columns), rows));
            }
            reply.put("status", "SUCCESS");
            reply.put("message", rows.size() + " exception rows written to " + table + ".");
            reply.put("rows_written", rows.size());
        } catch (Exception e) {
            fail(reply, e, logFormat, "Writeback of exceptions failed");
        }
        reply("writeback-exception", "JSON", reply, payload, logFormat);
    }

    private void insertRows(Connection connection, String sql, List<String> columns, JSONArray rows) throws SQLException {
        // With autocommit off, the whole batch is committed or rolled back as one; withDataSource
        // disconnects afterwards.
        connection.setAutoCommit(false);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The target column types, where the driver knows them, so text values are converted.
            int[] types = new int[columns.size()];
            // Fetched once for the statement; a failure here, outside the per-parameter try, goes
            // to the rollback below.
            ParameterMetaData parameters = statement.getParameterMetaData();
            for (int i = 0; i < types.length; i++) {
                try {
                    types[i] = parameters.getParameterType(i + 1);
                } catch (SQLException e) {
                    // A driver that cannot report a parameter's type gets VARCHAR for that
                    // parameter only.
                    types[i] = Types.VARCHAR;
                }
            }
            for (Object rowObj : rows) {
                JSONObject row = (JSONObject) rowObj;
                for (int i = 0; i < types.length; i++) {
                    Object value = row.get(columns.get(i));
                    if (value == null) {
                        statement.setNull(i + 1, types[i]);
                    } else {
                        // Passing the target type asks the driver to convert, for example the text
                        // "42" bound to an INTEGER column.
                        statement.setObject(i + 1, value, types[i]);
                    }
                }
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            // Any SQLException from preparing, binding, executing or committing undoes the batch
            // and is rethrown so the action replies ERROR.
            connection.rollback();
            throw e;
        }
    }

    private JSONArray readExceptionRows(JSONObject payload) throws Exception {
        String localPath = (String) payload.get("local_exception_file_path");
        String remotePath = (String) payload.get("s3_exception_file_path");
        byte[] content;
        // The local file wins when both paths are given.
        if (StringUtils.isNotNullOrEmpty(localPath)) {
            content = Files.readAllBytes(Paths.get(localPath));
        } else if (StringUtils.isNotNullOrEmpty(remotePath)) {
            content = TLSHttpsRequestor.downloadBinaryWithPresignedUrl(remotePath, tordeTroProperties.isEnableSslValidation());
        } else {
            throw new IllegalArgumentException("local_exception_file_path or s3_exception_file_path is required");
        }
        // Covers both a missing file body and a zero-length one.
        if (content == null || content.length == 0) {
            throw new IllegalStateException("The exceptions file is empty or could not be read");
        }
        // Gzip is detected from the bytes themselves, so compressed and plain files share one
        // path.
        String text = GzipUtil.isGzipContent(content) ? GzipUtil.decompressRawGzipContent(content) : new String(content, StandardCharsets.UTF_8);
        // An on-premises gateway keeps its result files encrypted.
        String decrypted = CryptographicUtil.decrypt(text.trim());
        // A null from decrypt means the trimmed text was not taken as encrypted, and the untrimmed
        // text is parsed as plain JSON.
        JSONArray rows = JsonUtil.parseToJsonArray(decrypted != null ? decrypted : text);
        // Anything other than a JSON array of rows, such as a single object, is rejected.
        if (rows == null) {
            throw new IllegalStateException("The exceptions file does not hold a JSON array of rows");
        }
        return rows;
    }

    /** Runs the data source's own test query, when it has one, on its open connection. */
    private void testConnection(DataSource dataSource) throws Exception {
        // With no test string, a successful connect is the only check.
        if (StringUtils.isNotNullOrEmpty(dataSource.getTestConnectionString())) {
            dataSource.performTestConnection(dataSource.getTestConnectionString());
        }
    }

    private static List<String> listNames(ResultSet resultSet, String column) throws SQLException {
        List<String> names = new ArrayList<>();
        // Closes the result set even when reading fails part-way.
        try (resultSet) {
            while (resultSet.next()) {
                // A driver may return null names; they are kept as they are.
                names.add(resultSet.getString(column));
            }
        }
        return names;
    }

    /**
     * Unlike Consumer, lets the lambdas throw checked JDBC exceptions straight through to the
     * action's catch.
     */
    private interface DataSourceWork {
        void run(DataSource dataSource) throws Exception;
    }

    private void withDataSource(JSONObject config, LogFormat logFormat, DataSourceWork work) throws Exception {
        String sourceType = (String) config.get("source_type");
        // The factory yields null for an unknown type, and source_type may itself be null when
        // neither config nor request named one.
        DataSource dataSource = dataSourceFactory.getDataSource(sourceType, config, false, logFormat);
        if (dataSource == null) {
            throw new IllegalArgumentException("Unsupported source type: " + sourceType);
        }
        try {
            // Connect is inside the try, so disconnect runs even when connecting fails.
            dataSource.connect();
            work.run(dataSource);
        } finally {
            dataSource.disconnect();
        }
    }

    /**
     * A copy of the request's connection_config or connectionInformation object, else the details
     * fetched for sourceId; source_type falls back to the request's source_type or sourceType.
     */
    private JSONObject resolveConnectionConfig(JSONObject payload, Object sourceId) {
        JSONObject config = null;
        // connection_config is tried before connectionInformation; only a JSON object counts, so
        // other values fall through to source_id.
        for (String key : List.of("connection_config", "connectionInformation")) {
            if (config == null && payload.get(key) instanceof JSONObject inline) {
                // A shallow HashMap copy: top-level puts stay out of the request, but nested
                // objects are shared with it.
                config = (JSONObject) inline.clone();
            }
        }
        if (config == null) {
            // A null or empty id with no inline config is an input error rather than a fetch.
            if (sourceId == null || String.valueOf(sourceId).isEmpty()) {
                throw new IllegalArgumentException("connection_config or source_id is required");
            }
            config = getSourceConnectionConfig(String.valueOf(sourceId));
        }
        if (config.get("source_type") == null) {
            // The config's own source_type wins; otherwise the request's source_type, then
            // sourceType, which may still leave it null.
            config.put("source_type", payload.get("source_type") != null ? payload.get("source_type") : payload.get("sourceType"));
        }
        // Stored as text whatever type the id arrived as, for example 42 becomes "42".
        if (config.get("source_id") == null && sourceId != null) {
            config.put("source_id", String.valueOf(sourceId));
        }
        return config;
    }

    private static String requireText(JSONObject payload, String key) {
        Object value = payload.get(key);
        // Blank text counts as missing; a non-string value is checked and returned in its string
        // form.
        if (value == null || String.valueOf(value).isBlank()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return String.valueOf(value);
    }

    private static JSONObject parseObject(String json) {
        try {
            // Any parse failure becomes null, which callers treat as an invalid payload.
            return JsonUtil.parseToJsonObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    private static void fail(JSONObject reply, Exception e, LogFormat logFormat, String what) {
        // Exceptions without a message, such as many NullPointerExceptions, are reported by their
        // toString, which names the class.
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        logger.error(logFormat.getFormattedLog(), what, ": ", message, e);
        reply.put("status", "ERROR");
        reply.put("message", message);
    }

    /**
     * Sends over the websocket, or through the Redis outbound stream when no websocket is open,
     * as FileReplacementService does.
     */
    private void reply(String context, String type, JSONObject message, JSONObject request, LogFormat logFormat) {
        for (String key : ECHO_KEYS) {
            // Only keys present in the request are copied, with their values as sent, even null.
            if (request != null && request.containsKey(key)) {
                message.put(key, request.get(key));
            }
        }
        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("context", context);
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("type", type);
        websocketMessage.put("message", message);
        logger.info(logFormat.getFormattedLog(), "Sending ", context, " reply with status ", message.get("status"));
        // Websocket first; the Redis stream is used only when the websocket is closed and a
        // dispatcher bean exists, otherwise the reply is dropped with a warning.
        if (ConnectionManager.isClientOpen()) {
            ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
        } else if (redisStreamDispatcher != null) {
            redisStreamDispatcher.writeRawOutboundMessage(websocketMessage);
        } else {
            logger.warn(logFormat.getFormattedLog(), "No websocket and no Redis stream to deliver the ", context, " reply.");
        }
    }
}
