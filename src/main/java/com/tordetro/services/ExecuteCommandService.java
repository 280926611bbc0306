/*
 * Runs one execute-command request and sends its outcome back over the websocket as a JSON
 * envelope. executeCommand unwraps the incoming payload and reads its ids and request type. It
 * sends API and CUSTOM_FUNCTION commands to a Python service over HTTP, and runs JDBC commands
 * through a QueryExecutor built from a stored source config. Each branch fills an ExecutionResult,
 * which buildResponseMessage turns into a status, output and error message. dispatchResponse then
 * uploads results over 20000 characters to a presigned S3 POST, truncates any envelope still over
 * 25000 bytes, and hands it to ConnectionManager. Failures inside a branch become a failed
 * message, while a missing command or command_id throws before any branch runs.
 */
package com.tordetro.services;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.HttpResponseData;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.util.core.IdentifierUtils;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.ConnectionManager;
import com.tordetro.workflow.model.CustomFunction;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Per-request data travels in a PayloadContext and an ExecutionResult rather than in fields; the
 * fields hold only collaborators and the shared HTTP client, set up at injection and in init.
 */
@Service
public class ExecuteCommandService {

	private static final CustomLogger logger = CustomLogger.getLogger(ExecuteCommandService.class);

	/**
	 * Used when neither the command timeout nor connection.timeout_seconds is a positive integer,
	 * and again in buildQueryExecutorConnectionConfig for non-positive values.
	 */
	private static final int DEFAULT_SQL_TIMEOUT_SECONDS = 120;
	/**
	 * Compared with ">" against the UTF-8 byte length of the whole serialized envelope, so an
	 * envelope of exactly 25000 bytes is still sent untouched.
	 */
	private static final int WEBSOCKET_BYTES_MAX_LIMIT = 25000;
	/**
	 * Compared with "<=" against String.valueOf(result).length(), so a 20000-character result
	 * stays inline and a 20001-character one triggers the S3 offload.
	 */
	private static final int RESULT_CHAR_MAX_LIMIT = 20000;
	/**
	 * Becomes error.message only when the offload reason is null or empty; otherwise the reason
	 * itself is shown.
	 */
	private static final String OVERSIZED_PAYLOAD_S3_OFFLOAD_ERROR =
	        "Unable to deliver full result: oversized payload could not be uploaded to S3.";
	/**
	 * Sets the per-request timeout of both local HTTP calls, and is passed in milliseconds
	 * (120000) to the cloud custom-function call.
	 */
	private static final Duration PYTHON_SERVICE_TIMEOUT = Duration.ofSeconds(120);
	/**
	 * The %s receives the URL-encoded command id; with form encoding a space becomes "+", so id "a
	 * b" gives /commands/a+b/execute.
	 */
	private static final String PYTHON_COMMAND_ENDPOINT_TEMPLATE = "/commands/%s/execute";
    /** Request type for custom function execution via the Python service (not JDBC SQL). */
    private static final String CUSTOM_FUNCTION_REQUEST_TYPE = "CUSTOM_FUNCTION";
    /** Delegate path for custom functions on the same Python service used by commands. */
    private static final String PYTHON_CODE_ENDPOINT = "/code-execution/python";

    /**
     * Provides the cloud flag, the local Python port and the settings handed to TLSHttpsRequestor,
     * QueryExecutor and CustomFunction.downloadCode.
     */
    @Autowired
    private TordeTroProperties tordeTroProperties;
    /**
     * Supplies the cloud endpoints for command execution and code execution.
     */
    @Autowired
    private PollingUrls pollingUrls;
    /**
     * Looks up the stored JDBC connection config by source id in buildJdbcConnectionConfig.
     */
    @Autowired
    private DataSourceConnectionService dataSourceConnectionService;

    /**
     * Built once in init and passed to every QueryExecutor this service creates.
     */
    private DataSourceFactory dataSourceFactory;
    /**
     * One client is reused by both local Python calls; only a per-request timeout is set on each
     * request.
     */
    private final HttpClient pythonCommandHttpClient = HttpClient.newBuilder().build();

    /**
     * Runs after Spring injection, before any request reaches executeCommand.
     */
    @PostConstruct
    private void init() {
    	dataSourceFactory = new DataSourceFactory();
    }

    /**
     * buildPayloadContext can throw IllegalArgumentException for a missing command or command_id;
     * that reaches the caller and nothing is sent. After that point, failures inside a branch come
     * back as a failed result. Returns the same envelope object that was sent.
     */
    public JSONObject executeCommand(JSONObject rawPayload, LogFormat logFormat) {
        PayloadContext context = buildPayloadContext(rawPayload);
        // The type is already normalized and normalizing again gives the same value, for example
        // "rest" becomes "API", and "API" stays "API".
        ExecutionResult executionResult = executeCommandByType(context.requestType, context.message);
        JSONObject responseMessage = buildResponseMessage(
                context.operation,
                context.executionId,
                context.commandId,
                context.requestType,
                context.metadata,
                executionResult
        );

        // Both the unwrapped message and the raw payload are passed so the presigned upload target
        // can be found on either level.
        return dispatchResponse(responseMessage, context.message, rawPayload, logFormat);
    }

    /**
     * Every field is read from the unwrapped payload, so when a nested "message" object exists,
     * the outer keys are ignored here.
     */
    private PayloadContext buildPayloadContext(JSONObject rawPayload) {
        JSONObject payload = unwrapPayload(rawPayload);
        PayloadContext context = new PayloadContext();
        context.message = payload;
        context.operation = safeString(payload.get("operation"));
        context.executionId = safeString(payload.get("execution_id"));
        // Resolved before the type, so a request without a command fails before its type is
        // checked.
        context.commandId = resolveCommandId(payload);
        // Example: no "type" and connection.connector_type "rest" makes resolveRequestType return
        // "API"; an explicit type "jdbc" becomes "JDBC".
        context.requestType = normalizeRequestType(resolveRequestType(payload));
        // Non-object metadata becomes an empty object; the value is echoed into the response as it
        // is.
        context.metadata = defaultIfNull(asJsonObject(payload.get("metadata")));
        return context;
    }

    /**
     * A null raw payload gives an empty object, which then fails in resolveCommandId. A "message"
     * value that is a JSONObject or a Map replaces the outer payload entirely.
     */
    private JSONObject unwrapPayload(JSONObject rawPayload) {
        JSONObject payload = asJsonObject(rawPayload);
        if (payload == null) {
            return new JSONObject();
        }
        JSONObject nestedMessage = asJsonObject(payload.get("message"));
        if (nestedMessage != null) {
            return nestedMessage;
        }
        return payload;
    }

    /**
     * Matching ignores case. When neither "type" nor connection.connector_type is present, the
     * type is "", giving status 400 with "Unsupported request type: " and nothing after it.
     */
    private ExecutionResult executeCommandByType(String requestType, JSONObject payload) {
        String normalizedType = normalizeRequestType(requestType);
        if ("API".equalsIgnoreCase(normalizedType)) {
            return executeApiRequest(payload);
        }
        if ("JDBC".equalsIgnoreCase(normalizedType)) {
            return executeSqlRequest(payload);
        }
        // CUSTOM_FUNCTION is handled separately from API, although both call the Python service;
        // it uses a different endpoint and response mapping.
        if (CUSTOM_FUNCTION_REQUEST_TYPE.equalsIgnoreCase(normalizedType)) {
            return executeCustomFunctionRequest(payload);
        }
        // This result is not thrown, so an unknown type still produces a sent "failed" message
        // with status_code 400.
        ExecutionResult unsupported = new ExecutionResult();
        unsupported.success = false;
        unsupported.statusCode = 400;
        unsupported.errorMessage = "Unsupported request type: " + normalizedType;
        unsupported.resultPayload = new JSONObject();
        return unsupported;
    }

    /**
     * A non-empty "type" wins; otherwise connection.connector_type is used, with REST mapped to
     * API. Any other connector type is returned raw and may be null, which normalizeRequestType
     * turns into "".
     */
    private String resolveRequestType(JSONObject payload) {
        String explicitType = safeString(payload.get("type"));
        if (explicitType != null && !explicitType.isEmpty()) {
            return explicitType;
        }
        JSONObject connection = defaultIfNull(asJsonObject(payload.get("connection")));
        String connectorType = safeString(connection.get("connector_type"));
        if ("REST".equalsIgnoreCase(connectorType)) {
            return "API";
        }
        return connectorType;
    }

    /**
     * Requires a non-empty command object and a non-empty root command_id. When command.config_id
     * is present, it is returned instead of the root id: command_id "c1" with config_id "cfg9"
     * gives "cfg9", and without config_id it gives "c1". A config_id alone, without a root
     * command_id, still throws.
     */
    private String resolveCommandId(JSONObject payload) {
        JSONObject command = defaultIfNull(asJsonObject(payload.get("command")));
        // An absent command, a non-object command and an empty command all end up here as an empty
        // object.
        if (command == null || command.isEmpty()) {
            throw new IllegalArgumentException("command payload is required");
        }

        String rootCommandId = safeString(payload.get("command_id"));
        if (rootCommandId != null && !rootCommandId.isEmpty()) {
            String commandConfigId = safeString(command.get("config_id"));
            if (commandConfigId != null && !commandConfigId.isEmpty()) {
                return commandConfigId;
            }
            return rootCommandId;
        }

        throw new IllegalArgumentException("command_id is required at the root level");
    }

    /**
     * Null and empty both become "", which matches no branch in executeCommandByType. Other values
     * are upper-cased with the default locale.
     */
    private String normalizeRequestType(String requestType) {
        if (requestType == null || requestType.isEmpty()) {
            return "";
        }
        if ("REST".equalsIgnoreCase(requestType)) {
            return "API";
        }
        return requestType.toUpperCase();
    }

    /**
     * Fills a fixed message shape. output.s3_upload starts as an empty object and is replaced only
     * by a successful offload in handleOversizedWebsocketPayload.
     */
    private JSONObject buildResponseMessage(String operation, String executionId, String commandId,
                                            String requestType, JSONObject metadata,
                                            ExecutionResult executionResult) {
        JSONObject responseMessage = new JSONObject();
        responseMessage.put("operation", operation != null ? operation : "");
        // Unlike operation and type, a null execution_id is written as null with no "" default.
        responseMessage.put("execution_id", executionId);
        responseMessage.put("command_id", commandId);
        responseMessage.put("type", requestType != null ? requestType : "");
        responseMessage.put("status_code", executionResult.statusCode);
        responseMessage.put("status", executionResult.success ? "success" : "failed");

        JSONObject output = new JSONObject();
        // A JSONObject or JSONArray result passes through unchanged; any other value is wrapped as
        // {"value": text}, and null becomes {}.
        output.put("result", normalizeResultPayload(executionResult.resultPayload));
        output.put("s3_upload", new JSONObject());
        JSONObject meta = new JSONObject();
        meta.put("execution_time_ms", executionResult.executionTimeMs);
        // Only the JDBC branch sets rowsAffected, so rows_affected appears only on JDBC responses,
        // including failed ones, where it is 0.
        if (executionResult.rowsAffected != null) {
            meta.put("rows_affected", executionResult.rowsAffected);
        }
        // Only the API branch fills headers, from the Python response's meta.response_headers; an
        // empty map is left out.
        if (executionResult.responseHeaders != null && !executionResult.responseHeaders.isEmpty()) {
            meta.put("response_headers", executionResult.responseHeaders);
        }
        output.put("meta", meta);
        responseMessage.put("output", output);

        // An error object exists only on failure; details defaults to {} when the branch set none.
        if (!executionResult.success) {
            JSONObject error = new JSONObject();
            error.put("message", executionResult.errorMessage);
            error.put("details", executionResult.errorDetails != null ? executionResult.errorDetails : new JSONObject());
            responseMessage.put("error", error);
        }

        responseMessage.put("metadata", metadata != null ? metadata : new JSONObject());
        return responseMessage;
    }

    /**
     * The steps run in order. is_last_msg is set first so it counts toward the size. Then the
     * character check and offload run, then the byte check, and only then the send.
     */
    private JSONObject dispatchResponse(JSONObject responseMessage, JSONObject sourcePayload, JSONObject rawPayload, LogFormat logFormat) {
    	responseMessage.put("is_last_msg", true);

    	JSONObject websocketEnvelope = new JSONObject();
        websocketEnvelope.put("context", "execute-command");
        websocketEnvelope.put("source", "tordetroConnector");
        websocketEnvelope.put("message", responseMessage);
        // Captured before handleOversizedResultPayload can null the result, so a later truncation
        // can still report the original length.
        int originalResultCharLength = getResultCharLength(
                defaultIfNull(asJsonObject(responseMessage.get("output"))).get("result"));
        // Returns without changes when the result is at most 20000 characters; otherwise it either
        // swaps the result for an S3 reference or marks the message failed with status 500.
        handleOversizedResultPayload(websocketEnvelope, sourcePayload, rawPayload, logFormat);
        // The character check before this looks only at the result, but this check measures the
        // whole serialized envelope in UTF-8 bytes. It therefore also catches results under 20000
        // characters that still exceed 25000 bytes, for example 20000 two-byte characters (40000
        // bytes), or a large error, metadata or headers. The result length measured before any
        // offload is recorded as meta.result_char_length on this path.
        if (isWebsocketMessageTooLarge(websocketEnvelope)) {
            // Safe fallback: ensure websocket frame never exceeds transport limit.
        	truncateResultPayloadToSafeLimit(websocketEnvelope, originalResultCharLength);
        }

        logger.info("Sending execute command response for execution_id: {}", responseMessage.get("execution_id"));
        // The envelope sent is the same object returned to the caller, carrying every offload or
        // truncation change.
        ConnectionManager.sendWebsocketMessageWithRetry(websocketEnvelope);
        return websocketEnvelope;
    }

    /**
     * A command that succeeded still ends as failed with status 500 when its oversized result
     * cannot be uploaded. Example: a 30000-character result with no presigned target gives
     * error.message "s3_pre_signed_post_url is missing".
     */
    private void handleOversizedResultPayload(JSONObject websocketEnvelope, JSONObject sourcePayload, JSONObject rawPayload, LogFormat logFormat) {
    	JSONObject responseMessage = defaultIfNull(asJsonObject(websocketEnvelope.get("message")));
    	JSONObject output = defaultIfNull(asJsonObject(responseMessage.get("output")));
        Object resultPayload = output.get("result");
        // For json-simple objects and arrays, String.valueOf gives their JSON text, so the count
        // is of serialized characters.
        int resultCharLength = getResultCharLength(resultPayload);
        if (resultCharLength <= RESULT_CHAR_MAX_LIMIT) {
            return;
        }

        logger.info("execute-command result payload exceeded character limit. result_char_length={}, limit={}",
                resultCharLength, RESULT_CHAR_MAX_LIMIT);
        // A null return means the upload worked and the result was replaced by an S3 reference.
        String offloadError = handleOversizedWebsocketPayload(websocketEnvelope, sourcePayload, rawPayload, logFormat);
        if (offloadError != null) {
            applyOversizedPayloadUploadFailure(websocketEnvelope, offloadError, resultCharLength);
            return;
        }

        if (isWebsocketMessageTooLarge(websocketEnvelope)) {
            // Defensive fallback if S3 offload succeeded but envelope removal still didn't reduce payload as expected.
            truncateResultPayloadToSafeLimit(websocketEnvelope, resultCharLength);
        }
    }

    /**
     * Returns null on success or a reason string on failure. Errors from writing or uploading are
     * caught and turned into the reason, which applyOversizedPayloadUploadFailure then shows in
     * the response.
     */
    private String handleOversizedWebsocketPayload(JSONObject websocketEnvelope, JSONObject sourcePayload,
                                                  JSONObject rawPayload, LogFormat logFormat) {
        // The target is searched on several keys and levels; an empty object counts as missing,
        // the same as an absent one.
        JSONObject preSignedPostUrl = resolvePreSignedPostUrl(sourcePayload, rawPayload);
        if (preSignedPostUrl == null || preSignedPostUrl.isEmpty()) {
            logger.warn("Websocket message exceeded {} bytes, but s3_pre_signed_post_url is missing.", WEBSOCKET_BYTES_MAX_LIMIT);
            return "s3_pre_signed_post_url is missing";
        }

        // The url key must be present and non-blank; the rest of the object is handed unchanged to
        // MultipartFileUploader as the POST form.
        String uploadUrl = safeString(preSignedPostUrl.get("url"));
        if (uploadUrl == null || uploadUrl.isBlank()) {
            logger.warn("Websocket message exceeded {} bytes, but s3_pre_signed_post_url.url is missing.", WEBSOCKET_BYTES_MAX_LIMIT);
            return "s3_pre_signed_post_url.url is missing";
        }
        JSONObject responseMessage = defaultIfNull(asJsonObject(websocketEnvelope.get("message")));
        JSONObject output = defaultIfNull(asJsonObject(responseMessage.get("output")));
        Object resultPayload = output.get("result");
        String executionId = safeString(responseMessage.get("execution_id"));
        String commandId = safeString(responseMessage.get("command_id"));
        // Example: execution_id "e1" and command_id "c1" give "execute-command-e1-c1-<unique
        // id>.json"; the current time and "cmd" are the second arguments, used for missing ids.
        // The unique id keeps repeated ids from colliding in the temp directory.
        String fileName = "execute-command-"
                + IdentifierUtils.sanitizeForFileNamePart(executionId, String.valueOf(System.currentTimeMillis()))
                + "-"
                + IdentifierUtils.sanitizeForFileNamePart(commandId, "cmd")
                + "-"
                + IdentifierUtils.getUniqueId()
                + ".json";
        // The file lives in the JVM temp directory and is deleted in the finally block, whether or
        // not the upload succeeds.
        String tempFilePath = System.getProperty("java.io.tmpdir") + File.separator + fileName;
        try {
            writeResultPayloadToFile(tempFilePath, resultPayload);
            MultipartFileUploader.UploadResult uploadResult = MultipartFileUploader.uploadFileToS3WithDetails(
                    tempFilePath,
                    preSignedPostUrl,
                    logFormat != null ? logFormat : new LogFormat()
            );
            // Success is judged only by a non-empty returned key; a result without a key is turned
            // into the exception below.
            if (!StringUtils.isNullOrEmpty(uploadResult.getKey())) {
                JSONObject s3Upload = new JSONObject();
                s3Upload.put("_type", "s3_ref");
                // The bucket comes from fields.bucket, or from the first label of the url host;
                // see resolveBucket.
                s3Upload.put("bucket", resolveBucket(preSignedPostUrl));
                s3Upload.put("key", uploadResult.getKey());
                s3Upload.put("content_type", "application/json");

                // The key is kept with a null value rather than removed, so consumers still see
                // "result" alongside the s3_upload reference.
                output.put("result", null);
                output.put("s3_upload", s3Upload);
                // Writing the objects back matters when output or message was absent, because
                // defaultIfNull then returned detached new objects.
                responseMessage.put("output", output);
                websocketEnvelope.put("message", responseMessage);
                return null;
            }
            // This exception is caught by the catch block below, so an upload without a key ends
            // as the uploader's error text or a generic message.
            throw new IllegalStateException(!StringUtils.isNullOrEmpty(uploadResult.getErrorMessage())
                    ? uploadResult.getErrorMessage()
                    : "Failed to upload execute-command output to S3");
        } catch (Exception ex) {
            logger.error("Failed to offload oversized websocket payload to S3", ex);
            // An exception without a message still yields a non-null reason, so the failure path
            // always has text to show.
            return ex.getMessage() != null ? ex.getMessage() : "S3 upload failed";
        } finally {
            FileUtil.deleteFileIfExists(tempFilePath);
        }
    }

    /**
     * Overrides the command's own outcome with failed/500, drops the result, and keeps the
     * existing meta entries such as execution_time_ms. The only caller passes a length over 20000,
     * so both result_char_length entries are written.
     */
    private void applyOversizedPayloadUploadFailure(JSONObject websocketEnvelope, String reason, int originalResultCharLength) {
        JSONObject responseMessage = defaultIfNull(asJsonObject(websocketEnvelope.get("message")));
        JSONObject output = defaultIfNull(asJsonObject(responseMessage.get("output")));
        JSONObject meta = defaultIfNull(asJsonObject(output.get("meta")));
        responseMessage.put("status", "failed");
        responseMessage.put("status_code", 500);

        output.put("result", null);
        output.put("s3_upload", new JSONObject());
        meta.put("s3_upload_failed", true);
        // Only a null reason is replaced here, so an empty reason is stored as an empty string,
        // while error.message below falls back to the fixed constant.
        meta.put("s3_upload_error", reason != null ? reason : "S3 upload failed");
        if (originalResultCharLength > 0) {
            meta.put("result_char_length", originalResultCharLength);
        }
        output.put("meta", meta);
        responseMessage.put("output", output);

        JSONObject error = new JSONObject();
        error.put("message", !StringUtils.isNullOrEmpty(reason) ? reason : OVERSIZED_PAYLOAD_S3_OFFLOAD_ERROR);
        JSONObject details = new JSONObject();
        details.put("reason", reason != null ? reason : "S3 upload failed");
        details.put("websocket_limit_bytes", WEBSOCKET_BYTES_MAX_LIMIT);
        if (originalResultCharLength > 0) {
            details.put("result_char_length", originalResultCharLength);
        }
        error.put("details", details);
        responseMessage.put("error", error);
        websocketEnvelope.put("message", responseMessage);
    }

    /**
     * Last-resort guard for websocket transport limit protection when offload is not possible
     * or final serialized frame is still above limit.
     */
    private void truncateResultPayloadToSafeLimit(JSONObject websocketEnvelope, int originalResultCharLength) {
    	// Replaces the result with a fixed notice object and leaves status, error and s3_upload as
    	// they are, so an earlier success stays marked as success.
    	JSONObject responseMessage = defaultIfNull(asJsonObject(websocketEnvelope.get("message")));
    	JSONObject output = defaultIfNull(asJsonObject(responseMessage.get("output")));
        JSONObject meta = defaultIfNull(asJsonObject(output.get("meta")));

        String truncatedNotice = "Result truncated because websocket frame size limit was exceeded "
                + "and S3 offload was unavailable.";
        JSONObject truncatedResult = new JSONObject();
        truncatedResult.put("message", truncatedNotice);
        output.put("result", truncatedResult);

        meta.put("result_truncated", true);
        // Records the length given by the caller, even when it is 0, unlike the failure path,
        // which writes it only when it is positive.
        meta.put("result_char_length", originalResultCharLength);
        output.put("meta", meta);
        responseMessage.put("output", output);
        websocketEnvelope.put("message", responseMessage);
    }

    /**
     * Serializes the full envelope on every call, so the cost grows with the message size; a null
     * envelope counts as within the limit.
     */
    private boolean isWebsocketMessageTooLarge(JSONObject websocketEnvelope) {
        if (websocketEnvelope == null) {
            return false;
        }
        int messageBytes = websocketEnvelope.toJSONString().getBytes(StandardCharsets.UTF_8).length;
        return messageBytes > WEBSOCKET_BYTES_MAX_LIMIT;
    }

    /**
     * Searches in this order: the unwrapped payload's s3_pre_signed_post_url, then its
     * pre_signed_post_url, then the same two keys on the raw payload, then on the raw payload's
     * message. The first non-empty object wins. When the payload was unwrapped from message, the
     * last step re-reads the same object.
     */
    private JSONObject resolvePreSignedPostUrl(JSONObject sourcePayload, JSONObject rawPayload) {
        JSONObject preSigned = asJsonObject(sourcePayload != null ? sourcePayload.get("s3_pre_signed_post_url") : null);
        if (preSigned == null || preSigned.isEmpty()) {
            preSigned = asJsonObject(sourcePayload != null ? sourcePayload.get("pre_signed_post_url") : null);
        }
        if ((preSigned == null || preSigned.isEmpty()) && rawPayload != null) {
            preSigned = asJsonObject(rawPayload.get("s3_pre_signed_post_url"));
        }
        if ((preSigned == null || preSigned.isEmpty()) && rawPayload != null) {
            preSigned = asJsonObject(rawPayload.get("pre_signed_post_url"));
        }
        if ((preSigned == null || preSigned.isEmpty()) && rawPayload != null) {
            JSONObject nestedMessage = asJsonObject(rawPayload.get("message"));
            if (nestedMessage != null) {
                preSigned = asJsonObject(nestedMessage.get("s3_pre_signed_post_url"));
                if (preSigned == null || preSigned.isEmpty()) {
                    preSigned = asJsonObject(nestedMessage.get("pre_signed_post_url"));
                }
            }
        }
        return preSigned;
    }

    /**
     * A null result counts as 0 characters, so it never triggers an offload.
     */
    private int getResultCharLength(Object resultPayload) {
        if (resultPayload == null) {
            return 0;
        }
        return String.valueOf(resultPayload).length();
    }

    /**
     * JSON arrays and objects are written as they are; any other value is stored as {"value":
     * text}, so the uploaded file is always a JSON document.
     */
    private void writeResultPayloadToFile(String tempFilePath, Object resultPayload) {
        if (resultPayload instanceof JSONArray jsonArray) {
            FileUtil.writeJsonToFile(tempFilePath, jsonArray);
            return;
        }
        if (resultPayload instanceof JSONObject jsonObject) {
            FileUtil.writeJsonToFile(tempFilePath, jsonObject);
            return;
        }
        JSONObject wrappedPayload = new JSONObject();
        wrappedPayload.put("value", resultPayload != null ? String.valueOf(resultPayload) : null);
        FileUtil.writeJsonToFile(tempFilePath, wrappedPayload);
    }

    /**
     * fields.bucket wins when present. Otherwise the first dot-separated label of the url host is
     * used, so a host whose first label is "reports" gives "reports". A host without a dot, a
     * missing url or an unparsable URL gives "".
     */
    private String resolveBucket(JSONObject preSignedPostUrl) {
        if (preSignedPostUrl == null) {
            return "";
        }
        JSONObject fields = asJsonObject(preSignedPostUrl.get("fields"));
        String explicitBucket = safeString(fields != null ? fields.get("bucket") : null);
        if (StringUtils.isNotNullOrEmpty(explicitBucket)) {
            return explicitBucket;
        }

        String url = safeString(preSignedPostUrl.get("url"));
        if (StringUtils.isNullOrEmpty(url)) {
            return "";
        }
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (!StringUtils.isNotNullOrEmpty(host) || !host.contains(".")) {
                return "";
            }
            return host.substring(0, host.indexOf('.'));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On any exception the result becomes a 500 failure. The finally block still runs after the
     * early return in the catch, so the wall-clock time is filled in whenever Python did not
     * report a positive time.
     */
    private ExecutionResult executeApiRequest(JSONObject payload) {
        ExecutionResult result = new ExecutionResult();
        long startTime = System.currentTimeMillis();

        try {
            // Throws when command or command_id is missing, which ends up as a 500 failure here
            // rather than escaping.
            JSONObject pythonPayload = preparePythonCommandPayload(payload);
            logger.info("Delegating API command to python service for execution_id: {}", pythonPayload.get("execution_id"));
            JSONObject pythonResponse = invokePythonApi(pythonPayload);
            mapPythonResponseToResult(result, pythonResponse);
        } catch (Exception e) {
            result.success = false;
            result.statusCode = 500;
            result.errorMessage = e.getMessage();
            result.resultPayload = new JSONObject();
            result.errorDetails = new JSONObject();
            logger.error("Error executing API request", e);
            return result;
        } finally {
            if (result.executionTimeMs == 0L) {
                result.executionTimeMs = System.currentTimeMillis() - startTime;
            }
        }

        return result;
    }

    /**
     * Copies only operation, execution_id, command_id, type, connection, command and metadata, so
     * any other payload keys do not reach the Python service. command_id follows resolveCommandId,
     * so command.config_id is preferred when present.
     */
    private JSONObject preparePythonCommandPayload(JSONObject sourcePayload) {
        JSONObject payload = new JSONObject();
        payload.put("operation", safeString(sourcePayload.get("operation")));
        payload.put("execution_id", safeString(sourcePayload.get("execution_id")));
        payload.put("command_id", resolveCommandId(sourcePayload));
        String pythonRequestType = safeString(sourcePayload.get("type"));
        if (pythonRequestType != null && !pythonRequestType.isEmpty()) {
            pythonRequestType = normalizeRequestType(pythonRequestType);
        } else {
            pythonRequestType = normalizeRequestType(resolveRequestType(sourcePayload));
        }
        payload.put("type", pythonRequestType);
        payload.put("connection", defaultIfNull(asJsonObject(sourcePayload.get("connection"))));
        payload.put("command", defaultIfNull(asJsonObject(sourcePayload.get("command"))));
        payload.put("metadata", defaultIfNull(asJsonObject(sourcePayload.get("metadata"))));
        return payload;
    }

    private JSONObject invokePythonApi(JSONObject payload) throws Exception {
    	String commandId = safeString(payload.get("command_id"));
        if (commandId == null || commandId.isEmpty()) {
            throw new IllegalArgumentException("command_id is required for python command execution");
        }

        // Form encoding is used, so spaces become "+" in the path segment.
        String encodedCommandId = URLEncoder.encode(commandId, StandardCharsets.UTF_8);

        if (tordeTroProperties.isCloudSaws()) {
            String cloudEndpoint = safeString(pollingUrls.getPythonCommandExecutionUrl(encodedCommandId));
            if (cloudEndpoint == null || cloudEndpoint.isEmpty()) {
                throw new IllegalStateException("python.command.execution.api is not configured");
            }
            String responseBody = TLSHttpsRequestor.postJsonData(cloudEndpoint, payload.toJSONString(), tordeTroProperties);
            // This call returns only the body, so 200 is assumed whenever the body carries no
            // status_code of its own.
            return parsePythonResponse(responseBody, 200);
        }

        String pythonPort = safeString(tordeTroProperties.getPythonServicePort());
        if (pythonPort == null || pythonPort.isEmpty()) {
            throw new IllegalStateException("Python service port is not configured.");
        }
        String endpoint = String.format(PYTHON_COMMAND_ENDPOINT_TEMPLATE, encodedCommandId);
        String url = String.format("http://127.0.0.1:%s%s", pythonPort, endpoint);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(PYTHON_SERVICE_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toJSONString()))
                .build();

        try {
            HttpResponse<String> response = pythonCommandHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-2xx status does not throw here; the body is parsed either way, and its
            // "status" field later decides success.
            return parsePythonResponse(response.body(), response.statusCode());
        } catch (InterruptedException ie) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new Exception("Python service request interrupted", ie);
        }
    }

    /**
     * An empty body or JSON that is not an object throws, which executeApiRequest turns into a 500
     * failure. A status_code in the body wins over the fallback, which is added only when it is
     * positive.
     */
    private JSONObject parsePythonResponse(String responseBody, int fallbackStatusCode) throws Exception {
        if (responseBody == null || responseBody.isEmpty()) {
            throw new Exception("Python service returned empty response");
        }
        JSONParser parser = new JSONParser();
        Object parsed = parser.parse(responseBody);
        if (!(parsed instanceof JSONObject)) {
            throw new Exception("Python service returned invalid response format");
        }
        JSONObject json = (JSONObject) parsed;
        if (fallbackStatusCode > 0 && !json.containsKey("status_code")) {
            json.put("status_code", fallbackStatusCode);
        }
        return json;
    }

    /**
     * status_code keeps the ExecutionResult default of 200 when the response has none that parses.
     * Success requires "status" to equal "success", ignoring case, so {"status":"ok"} counts as
     * failed with message "Request failed".
     */
    private void mapPythonResponseToResult(ExecutionResult result, JSONObject pythonResponse) {
        result.statusCode = parseStatusCode(pythonResponse.get("status_code"), result.statusCode);
        result.success = "success".equalsIgnoreCase(safeString(pythonResponse.get("status")));

        JSONObject output = defaultIfNull(asJsonObject(pythonResponse.get("output")));
        // A result key that is present but null becomes {}, the same as a missing key.
        if (output.containsKey("result")) {
            Object payload = output.get("result");
            result.resultPayload = payload != null ? payload : new JSONObject();
        } else {
            result.resultPayload = new JSONObject();
        }

        JSONObject meta = defaultIfNull(asJsonObject(output.get("meta")));
        // Headers are always assigned, possibly empty; buildResponseMessage leaves out an empty
        // map.
        JSONObject headers = defaultIfNull(asJsonObject(meta.get("response_headers")));
        result.responseHeaders = headers;

        // Only a positive reported time replaces the default; otherwise the finally block in
        // executeApiRequest measures wall-clock time.
        long pythonExecutionTime = parseLongValue(meta.get("execution_time_ms"), 0L);
        if (pythonExecutionTime > 0) {
            result.executionTimeMs = pythonExecutionTime;
        }

        if (!result.success) {
            // error_message and details are read from the top level of the Python response, not
            // from its output.
            String errorMessage = safeString(pythonResponse.get("error_message"));
            result.errorMessage = errorMessage != null && !errorMessage.isEmpty() ? errorMessage : "Request failed";
            result.errorDetails = defaultIfNull(asJsonObject(pythonResponse.get("details")));
        } else {
            result.errorDetails = new JSONObject();
        }
    }

    // ---- CUSTOM_FUNCTION (function execution via the Python service) ----

    private ExecutionResult executeCustomFunctionRequest(JSONObject payload) {
        // Follows the same pattern as executeApiRequest: exceptions become a 500 failure, and
        // wall-clock time fills in when no time was set.
        ExecutionResult result = new ExecutionResult();
        long startTime = System.currentTimeMillis();

        try {
            JSONObject pythonPayload = prepareCustomFunctionPayload(payload);
            // The id is logged from the source payload because the custom-function request body
            // carries no execution_id.
            logger.info("Delegating custom function to python service for execution_id: {}",
                    safeString(payload.get("execution_id")));
            HttpResponseData response = invokeCustomFunctionApi(pythonPayload);
            mapCustomFunctionResponseToResult(result, response);
        } catch (Exception e) {
            result.success = false;
            result.statusCode = 500;
            result.errorMessage = e.getMessage();
            result.resultPayload = new JSONObject();
            result.errorDetails = new JSONObject();
            logger.error("Error executing custom function request", e);
            return result;
        } finally {
            if (result.executionTimeMs == 0L) {
                result.executionTimeMs = System.currentTimeMillis() - startTime;
            }
        }

        return result;
    }

    /**
     * Builds the Python service payload from the command payload. The resolved function source
     * is sent as {@code code}; {@code function_call} is forwarded verbatim and
     * {@code function_params} must be empty because parameters are substituted into the call
     * string by the caller.
     */
    private JSONObject prepareCustomFunctionPayload(JSONObject sourcePayload) {
        // The checks run in order: command, function, function_call, then empty function_params.
        // Each failure throws IllegalArgumentException, which executeCustomFunctionRequest turns
        // into a 500 failure.
        JSONObject command = defaultIfNull(asJsonObject(sourcePayload.get("command")));
        if (command.isEmpty()) {
            throw new IllegalArgumentException("command payload is required for custom function execution");
        }
        String functionName = safeString(command.get("function"));
        if (functionName == null || functionName.isEmpty()) {
            throw new IllegalArgumentException("command.function is required for custom function execution");
        }
        String functionCall = safeString(command.get("function_call"));
        if (functionCall == null || functionCall.isEmpty()) {
            throw new IllegalArgumentException("command.function_call is required for custom function execution");
        }
        // A function_params value that is not a map turns into null in asJsonObject and then into
        // {}, so it passes this check.
        JSONObject functionParams = defaultIfNull(asJsonObject(command.get("function_params")));
        if (!functionParams.isEmpty()) {
            throw new IllegalArgumentException(
                    "command.function_params must be empty: parameters are substituted by the caller");
        }

        JSONObject payload = new JSONObject();
        payload.put("function", functionName);
        // The code is resolved only after all field checks pass, so an invalid request never
        // reaches downloadCode.
        payload.put("code", resolveCustomFunctionCode(command, functionName));
        payload.put("function_call", functionCall);
        payload.put("function_params", functionParams);
        return payload;
    }

    /**
     * Resolves the source code for the custom function from {@code command.custom_function}
     * using the {@link CustomFunction} model.
     */
    private String resolveCustomFunctionCode(JSONObject command, String functionName) {
        // The definition is mapped to CustomFunction through its JSON text; an empty or non-object
        // definition is rejected before mapping.
        JSONObject definition = defaultIfNull(asJsonObject(command.get("custom_function")));
        if (definition.isEmpty()) {
            throw new IllegalArgumentException(
                    "command.custom_function is required for custom function " + functionName);
        }
        CustomFunction customFunction =
                JsonObjectMapperUtil.getObjectFromJsonString(definition.toJSONString(), CustomFunction.class);
        String code = customFunction.downloadCode(tordeTroProperties);
        // Whitespace-only code is treated as missing, the same as null.
        if (code == null || code.trim().isEmpty()) {
            throw new IllegalStateException("No code could be resolved for custom function " + functionName);
        }
        return code;
    }

    /**
     * Posts the custom function payload to the Python service. Cloud deployments POST to the
     * configured {@code python.code.execution.api} URL; local deployments POST to the
     * co-located Python service port.
     */
    private HttpResponseData invokeCustomFunctionApi(JSONObject payload) throws Exception {
        // Both paths return the raw status and body without judging them;
        // mapCustomFunctionResponseToResult decides success.
        if (tordeTroProperties.isCloudSaws()) {
            String cloudEndpoint = safeString(pollingUrls.getPythonCodeExecutionApi());
            if (cloudEndpoint == null || cloudEndpoint.isEmpty()) {
                throw new IllegalStateException("python.code.execution.api is not configured");
            }
            HttpResponseData cloudResponse = TLSHttpsRequestor.executePostWorkflowRaw(
                    cloudEndpoint, payload.toJSONString(), "application/json",
                    new Object[0], new Object[0], tordeTroProperties, PYTHON_SERVICE_TIMEOUT.toMillis());
            // A null cloud response throws, so the mapping step can assume a response object.
            if (cloudResponse == null) {
                throw new Exception("Python service returned no response");
            }
            return cloudResponse;
        }

        String pythonPort = safeString(tordeTroProperties.getPythonServicePort());
        if (pythonPort == null || pythonPort.isEmpty()) {
            throw new IllegalStateException("Python service port is not configured.");
        }
        String url = String.format("http://127.0.0.1:%s%s", pythonPort, PYTHON_CODE_ENDPOINT);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(PYTHON_SERVICE_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toJSONString()))
                .build();

        try {
            HttpResponse<String> response = pythonCommandHttpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Non-2xx statuses do not throw here; they are kept for the mapping step.
            return new HttpResponseData(response.statusCode(), response.body());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new Exception("Python service request interrupted", ie);
        }
    }

    /**
     * Maps the Python service response into an {@link ExecutionResult}, using the HTTP status as
     * the source of truth for success. On success the parsed body (or raw text) becomes the result;
     * on failure the {@code error} field (or raw text) becomes the error message.
     */
    private void mapCustomFunctionResponseToResult(ExecutionResult result, HttpResponseData response) {
        // Success means HTTP 2xx, whatever the body says. A body that is not JSON passes through
        // as text. Example: 200 with body "42" parses to the number 42, which
        // normalizeResultPayload later wraps as {"value":"42"}. A 500 with {"error":"boom"} gives
        // the message "boom", and a 404 with an empty body gives "Custom function execution failed
        // with status 404".
        int statusCode = response.getStatusCode();
        String body = response.getResponseBody();
        result.statusCode = statusCode;
        result.success = statusCode >= 200 && statusCode < 300;

        Object parsed = null;
        if (body != null && !body.isEmpty()) {
            try {
                parsed = new JSONParser().parse(body);
            } catch (Exception parseError) {
                // Not JSON (e.g., plain-text result) - pass it through verbatim.
                parsed = body;
                logger.info("Custom function response was not JSON, passing it through as text");
            }
        }

        if (result.success) {
            result.resultPayload = parsed != null ? parsed : new JSONObject();
            result.errorMessage = null;
            result.errorDetails = new JSONObject();
            return;
        }

        result.resultPayload = new JSONObject();
        String errorMessage = null;
        // Only the top-level "error" key of an object body is used; a JSON array body on failure
        // falls through to the generic status message.
        if (parsed instanceof JSONObject) {
            errorMessage = safeString(((JSONObject) parsed).get("error"));
        } else if (parsed instanceof String) {
            errorMessage = (String) parsed;
        }
        result.errorMessage = errorMessage != null && !errorMessage.isEmpty()
                ? errorMessage
                : "Custom function execution failed with status " + statusCode;
        result.errorDetails = new JSONObject();
    }

    /**
     * resultPayload starts as a JSONArray, so JDBC results are arrays on success and on failure. A
     * failure sets errorMessage and rowsAffected 0 but leaves errorDetails at {}. The time is
     * always measured wall-clock.
     */
    private ExecutionResult executeSqlRequest(JSONObject payload) {
        JSONObject command = defaultIfNull(asJsonObject(payload.get("command")));
        JSONObject connection = defaultIfNull(asJsonObject(payload.get("connection")));
        String executionId = safeString(payload.get("execution_id"));
        ExecutionResult result = new ExecutionResult();
        result.resultPayload = new JSONArray();
        long startTime = System.currentTimeMillis();

        try {
            String query = extractQuery(command);
            // A missing or empty db_query fails before any connection config is fetched.
            if (query == null || query.isEmpty()) {
                throw new Exception("db_query is required for JDBC commands");
            }

            // command.timeout wins, then command.timeout_seconds, then connection.timeout_seconds,
            // then 120.
            int timeoutSeconds = resolveSqlTimeoutSeconds(command, connection);
            SqlCommandResult sqlResult = executeSqlCommand(query, connection, timeoutSeconds, executionId);
            result.rowsAffected = sqlResult.rowsAffected;
            result.resultPayload = sqlResult.data != null ? sqlResult.data : new JSONArray();
            result.statusCode = 200;
            result.success = true;
        } catch (Exception e) {
            result.success = false;
            result.statusCode = 500;
            result.errorMessage = e.getMessage();
            result.resultPayload = new JSONArray();
            result.rowsAffected = 0;
            logger.error("Error executing SQL command", e);
        } finally {
            result.executionTimeMs = System.currentTimeMillis() - startTime;
        }

        return result;
    }

    /**
     * Rejects an empty connection, resolves the stored config, runs the query, and extracts rows
     * affected and the run JSON through the static QueryExecutor helpers.
     */
    private SqlCommandResult executeSqlCommand(String query, JSONObject connection,
                                               int timeoutSeconds, String executionId) throws Exception {
        if (connection == null || connection.isEmpty()) {
            throw new Exception("connection details are required for JDBC commands");
        }

        JSONObject normalizedConfig = buildJdbcConnectionConfig(connection);
        SqlCommandResult result = new SqlCommandResult();
        JSONObject queryResult = executeQueryWithQueryExecutor(
                query,
                normalizedConfig,
                timeoutSeconds,
                executionId
        );
        result.rowsAffected = QueryExecutor.getRowsAffected(queryResult);
        JSONArray runJson = QueryExecutor.getRunJson(queryResult);
        // A null run JSON becomes an empty array, so data is never null when executeSqlRequest
        // reads it.
        result.data = runJson != null ? runJson : new JSONArray();
        return result;
    }

    /**
     * Runs the query synchronously on the calling thread through call(). A run status of "0"
     * counts as success; any other value, including null, throws with the run error or "Query
     * execution failed".
     */
    private JSONObject executeQueryWithQueryExecutor(String query, JSONObject sourceConfig, int timeoutSeconds,
                                                     String executionId) throws Exception {
        JSONObject queryConnection = buildQueryExecutorConnectionConfig(
                query,
                sourceConfig,
                timeoutSeconds,
                executionId
        );
        QueryExecutor queryExecutor = new QueryExecutor(
                dataSourceFactory,
                queryConnection,
                false,
                new LogFormat(),
                tordeTroProperties
        );
        JSONObject queryResponse = queryExecutor.call();
        String runStatus = QueryExecutor.getRunStatus(queryResponse);
        if (!"0".equals(runStatus)) {
            String runError = QueryExecutor.getRunError(queryResponse);
            throw new Exception(runError != null && !runError.isEmpty() ? runError : "Query execution failed");
        }
        return queryResponse;
    }

    /**
     * Parses db_connection_props and takes the source id from sourceId, source_id or src_id. It
     * then fetches the stored config for that id and fills in only the keys the stored config
     * lacks, copies the source type into three keys, and writes the id under source_id and src_id.
     */
    private JSONObject buildJdbcConnectionConfig(JSONObject connection) throws Exception {
    	JSONObject props = parseDbConnectionProps(connection.get("db_connection_props"));
        String sourceId = resolveJdbcSourceId(props);
        if (StringUtils.isNullOrEmpty(sourceId)) {
            throw new IllegalArgumentException(
                    "db_connection_props.sourceId, db_connection_props.source_id, or db_connection_props.src_id is required for JDBC commands"
            );
        }

        JSONObject config = dataSourceConnectionService.getSourceConnectionConfig(sourceId);
        if (config == null || config.isEmpty()) {
            throw new IllegalArgumentException("Unable to resolve JDBC connection config for source_id: " + sourceId);
        }

        // Stored values win over props: stored {"host":"h1"} with props {"host":"h2","user":"u"}
        // keeps host h1 and adds user u.
        mergeMissingDbConnectionProps(config, props);
        String srcType = resolveJdbcSourceType(connection);
        if (srcType != null && !srcType.isEmpty()) {
            config.put("db_src_type", srcType);
            config.put("src_type", srcType);
            config.put("source_type", srcType);
        }
        config.put("source_id", sourceId);
        config.put("src_id", sourceId);
        validateJdbcConnectionConfig(config);
        return config;
    }

    /**
     * A key already present in config is never overwritten, even when its stored value is null.
     */
    private void mergeMissingDbConnectionProps(JSONObject config, JSONObject props) {
        if (props == null || props.isEmpty()) {
            return;
        }
        for (Object keyObject : props.keySet()) {
            String key = String.valueOf(keyObject);
            if (!config.containsKey(key)) {
                config.put(key, props.get(key));
            }
        }
    }

    /**
     * The first candidate that is non-blank after trimming and not the text "null" wins. Example:
     * sourceId " " and source_id "null" with src_id " 42 " gives "42".
     */
    private String resolveJdbcSourceId(JSONObject props) {
        String sourceId = firstNonEmpty(
                props != null ? props.get("sourceId") : null,
                props != null ? props.get("source_id") : null,
                props != null ? props.get("src_id") : null
        );
        return normalizeNullableString(sourceId);
    }

    /**
     * Read from the connection object, not from db_connection_props; source_type is preferred over
     * src_type.
     */
    private String resolveJdbcSourceType(JSONObject connection) {
        String srcType = firstNonEmpty(
                connection.get("source_type"),
                connection.get("src_type")
        );
        return normalizeNullableString(srcType);
    }

    private void validateJdbcConnectionConfig(JSONObject config) {
        if (config == null) {
            throw new IllegalArgumentException("JDBC connection config is required");
        }
    }

    /**
     * Copies the source config and fills source_id from src_id when needed. It then sets the fixed
     * query ids and places the SQL under runQuery. The execution id is written under two keys only
     * when it is not blank and not "null". The timeout is stored as a string in query_timeout and
     * as a number in timeout_sec; for example, 0 becomes "120" and 120.
     */
    private JSONObject buildQueryExecutorConnectionConfig(String sqlQuery, JSONObject sourceConfig, int timeoutSeconds,
                                                          String executionId) {
        JSONObject queryConnection = new JSONObject();
        if (sourceConfig != null) {
            queryConnection.putAll(sourceConfig);
        }

        String sourceId = safeString(queryConnection.get("source_id"));
        if (sourceId == null || sourceId.isEmpty()) {
            sourceId = safeString(queryConnection.get("src_id"));
        }
        if (sourceId != null && !sourceId.isEmpty()) {
            queryConnection.put("source_id", sourceId);
        }

        queryConnection.put("queryType", "execute-command");
        queryConnection.put("queryId", "execute-command");
        queryConnection.put("query_id", "execute-command");
        queryConnection.put("runQuery", sqlQuery);
        if (executionId != null && !executionId.trim().isEmpty() && !"null".equalsIgnoreCase(executionId.trim())) {
            queryConnection.put("execution_id", executionId.trim());
            queryConnection.put("executionId", executionId.trim());
        }

        int effectiveTimeout = timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_SQL_TIMEOUT_SECONDS;
        queryConnection.put("query_timeout", String.valueOf(effectiveTimeout));
        queryConnection.put("timeout_sec", effectiveTimeout);

        return queryConnection;
    }

    /**
     * Accepts a JSONObject as it is, a Map converted recursively, a JSON string, or a Python-style
     * single-quoted string. Anything else, including an unparsable string, becomes {}, so the
     * source id lookup then fails with its own message. Example: "{'host': 'h1'}" is rewritten to
     * double quotes and parsed.
     */
    private JSONObject parseDbConnectionProps(Object rawProps) {
        if (rawProps == null) {
            return new JSONObject();
        }
        if (rawProps instanceof JSONObject jsonObject) {
            return jsonObject;
        }
        if (rawProps instanceof Map) {
            Object converted = convertToJson(rawProps);
            if (converted instanceof JSONObject json) {
                return json;
            }
        }
        if (rawProps instanceof String text) {
            String trimmed = text.trim();
            if (trimmed.isEmpty()) {
                return new JSONObject();
            }

            JSONObject parsed = tryParseJson(trimmed);
            if (parsed != null) {
                return parsed;
            }

            // Some payloads arrive as Python-style dict text using single quotes.
            String normalized = normalizeSingleQuotedJson(trimmed);
            if (normalized != null) {
                parsed = tryParseJson(normalized);
                if (parsed != null) {
                    return parsed;
                }
            }

            // The raw props may hold credentials, so only their size is logged.
            logger.warn("Unable to parse db_connection_props payload (length={})", trimmed.length());
        }
        return new JSONObject();
    }

    /**
     * Parse errors are swallowed and reported as null, so the caller can try the single-quote
     * rewrite next.
     */
    private JSONObject tryParseJson(String jsonText) {
        try {
            return JsonUtil.parseToJsonObject(jsonText);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null when there is no single quote, so the caller skips the second parse. Every
     * unescaped single quote becomes a double quote. A backslash is copied together with the
     * character after it, so an escaped quote is left unconverted.
     */
    private String normalizeSingleQuotedJson(String jsonText) {
        if (!jsonText.contains("'")) {
            return null;
        }

        StringBuilder normalized = new StringBuilder(jsonText.length());
        boolean insideSingleQuote = false;
        for (int i = 0; i < jsonText.length(); i++) {
            char current = jsonText.charAt(i);
            if (current == '\\') {
                normalized.append(current);
                if (i + 1 < jsonText.length()) {
                    normalized.append(jsonText.charAt(i + 1));
                    i++;
                }
                continue;
            }
            if (current == '\'') {
                insideSingleQuote = !insideSingleQuote;
                normalized.append('"');
                continue;
            }
            normalized.append(current);
        }
        return normalized.toString();
    }

    /**
     * Rebuilds Maps as JSONObjects and Lists as JSONArrays at every depth and keeps other values
     * unchanged. Because a json-simple JSONObject is itself a Map, passing one in also yields a
     * rebuilt copy.
     */
    private Object convertToJson(Object obj) {
        if (obj instanceof Map<?, ?> map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                json.put(entry.getKey(), convertToJson(entry.getValue()));
            }
            return json;
        }
        if (obj instanceof List<?> list) {
            JSONArray json = new JSONArray();
            for (Object item : list) {
                json.add(convertToJson(item));
            }
            return json;
        }
        return obj;
    }

    /**
     * Example: a Long 5 becomes {"value":"5"}, and null becomes {}, so output.result is always an
     * object or an array.
     */
    private Object normalizeResultPayload(Object payload) {
        if (payload instanceof JSONObject || payload instanceof JSONArray) {
            return payload;
        }
        if (payload == null) {
            return new JSONObject();
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("value", String.valueOf(payload));
        return wrapper;
    }

    /**
     * Example: command.timeout "abc" with connection.timeout_seconds 30 gives 30. A timeout of 0
     * or below at both levels falls back to 120.
     */
    private int resolveSqlTimeoutSeconds(JSONObject command, JSONObject connection) {
        Integer timeout = extractTimeout(command);
        if ((timeout == null || timeout <= 0) && connection != null) {
            timeout = parseInteger(connection.get("timeout_seconds"));
        }
        if (timeout != null && timeout > 0) {
            return timeout;
        }
        return DEFAULT_SQL_TIMEOUT_SECONDS;
    }

    /**
     * "timeout" is preferred whenever it is non-null, even if it does not parse, so
     * timeout_seconds is then ignored. Numbers are cut by intValue, so 12.9 gives 12. When both
     * keys are absent, the text "null" fails to parse and null is returned.
     */
    private Integer extractTimeout(JSONObject command) {
        if (command == null) {
            return null;
        }
        Object timeoutObj = command.get("timeout");
        if (timeoutObj == null) {
            timeoutObj = command.get("timeout_seconds");
        }
        if (timeoutObj instanceof Number) {
            return ((Number) timeoutObj).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(timeoutObj));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Decimal text such as "1.5" fails Integer.parseInt and gives null, while a decimal Number is
     * cut to an int.
     */
    private Integer parseInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException ignore) {
                return null;
            }
        }
        return null;
    }

    /**
     * Unparsable or missing values keep the caller's default, which is 200 when called from
     * mapPythonResponseToResult.
     */
    private int parseStatusCode(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Reads execution_time_ms from Python meta; a bad value keeps the default of 0, which leaves
     * the wall-clock fallback in place.
     */
    private long parseLongValue(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private String extractQuery(JSONObject command) {
        if (command == null) {
            return null;
        }
        return safeString(command.get("db_query"));
    }

    /**
     * Null stays null rather than becoming the text "null"; numbers and other objects become their
     * string form.
     */
    private String safeString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Skips null, blank and "null" values, returning the first value that remains, trimmed, or
     * null.
     */
    private String firstNonEmpty(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            String text = normalizeNullableString(safeString(value));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Treats the literal text "null" in any case the same as a missing value, so such ids are
     * never sent on.
     */
    private String normalizeNullableString(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }
        return trimmed;
    }

    /**
     * A JSONObject comes back as itself and a Map comes back converted; strings, lists and other
     * values give null, so JSON text is not parsed here.
     */
    private JSONObject asJsonObject(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject jsonObject) {
            return jsonObject;
        }
        Object converted = convertToJson(value);
        if (converted instanceof JSONObject jsonObject) {
            return jsonObject;
        }
        return null;
    }
    /**
     * Returns a new, detached object when the value is null, so writes to it stay invisible unless
     * the object is put back into its parent.
     */
    private JSONObject defaultIfNull(JSONObject value) {
    	return value != null ? value : new JSONObject();
    }

    /**
     * Defaults describe a success with status 200 and an empty object result; each branch
     * overwrites the fields it knows.
     */
    private static class ExecutionResult {
        private boolean success = true;
        private int statusCode = 200;
        private Object resultPayload = new JSONObject();
        /**
         * Null means rows_affected is left out of the response meta.
         */
        private Integer rowsAffected;
        private JSONObject responseHeaders = new JSONObject();
        /**
         * 0 means not yet measured; both Python branches rely on that to decide whether their
         * finally block records wall-clock time.
         */
        private long executionTimeMs;
        private String errorMessage;
        private JSONObject errorDetails = new JSONObject();
    }

    /**
     * Carries the run JSON and rows affected from executeSqlCommand back to executeSqlRequest.
     */
    private static class SqlCommandResult {
        private Object data;
        private Integer rowsAffected;
    }

    /**
     * Built once per request by buildPayloadContext; message is the unwrapped payload, later
     * reused for the presigned URL lookup.
     */
    private static class PayloadContext {
        private JSONObject message;
        private String executionId;
        private String commandId;
        private String operation;
        private String requestType;
        private JSONObject metadata;
    }
}
