/*
 * Receives control-plane commands over a websocket and turns each one into work for the gateway's
 * services. onMessage parses the frame and, for a listed action, submits handleAction to the
 * executor, so the work runs off the library's socket thread. handleAction picks the payload, then
 * restarts the gateway, enqueues the work on the Redis dispatch streams when a dispatcher is
 * present and enabled, or runs it in place through execute with execution tracking. The static
 * connectionId is shared with the rest of the program. The opened flag, set in onOpen, decides
 * whether onClose and onError ask the ConnectionManager to reconnect.
 */
package com.tordetro.websocket;

import com.tordetro.gateway.connector.DispatchConsumer;
import com.tordetro.gateway.connector.RedisStreamDispatcher;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.AnalyticsQueryExecutorService;
import com.tordetro.services.DataSourceConnectionService;
import com.tordetro.services.ExecuteCommandService;
import com.tordetro.services.FileReplacementService;
import com.tordetro.services.GatewayRestartService;
import com.tordetro.services.NetworkAnalysisWorkflowExecutionService;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.services.ScanSourceService;
import com.tordetro.services.TordeTroPropertiesService;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.service.WorkflowExecutionService;

import java.net.URI;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;

/**
 * The gateway's link to the control plane. Each message it receives is {action, type, message};
 * the action "connection-id" carries this connection's id, every other action is run on the
 * executor (or, with the Redis stream protocol on, enqueued for the connector pods) the way
 * DispatchConsumer runs the kinds of the same names.
 */
public class APIGatewayWebsocketClient extends WebSocketClient {

    private static final CustomLogger logger = CustomLogger.getLogger(APIGatewayWebsocketClient.class);

    /** The id the control plane gave the managed connection; probe clients leave it alone. */
    public static volatile String connectionId;

    /**
     * Checked against the lowercased action, so entries must be lowercase. "connection-id" is
     * handled before this check and is not listed. An action missing from this set is dropped with
     * a warning even when execute has a branch for it.
     */
    private static final Set<String> ACTIONS = Set.of("job-exec", "scan-job-exec", "workflow-exec", "caddi",
            "execute-command", "replace-file", "validate-query", "writeback-validation", "writeback-exception",
            "authenticate", "execute-sql-query", "get-config-props", "execute-network-analysis-workflow",
            "restart-gateway");

    /**
     * May be null; then connection-id messages leave connectionId alone, and a close or error
     * never reconnects.
     */
    private final ConnectionManager connectionManager;
    private final AnalyticsQueryExecutorService analyticsQueryExecutorService;
    private final RuleExecutionService ruleExecutionService;
    private final ScanSourceService scanSourceService;
    private final WorkflowExecutionService workflowExecutionService;
    private final DataSourceConnectionService dataSourceConnectionService;
    private final ExecuteCommandService executeCommandService;
    private final NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService;
    private final FileReplacementService fileReplacementService;
    private final GatewayRestartService gatewayRestartService;
    private final TordeTroProperties tordeTroProperties;
    /**
     * Runs every handleAction call, so actions from one connection may run concurrently and finish
     * out of order, depending on the executor given.
     */
    private final ExecutorService executorService;
    /**
     * Null when built through the shorter constructor; a null or disabled dispatcher makes
     * handleAction run the work locally.
     */
    private final RedisStreamDispatcher redisStreamDispatcher;
    /** Set once the handshake succeeded; only such a connection is handed back for a reconnect. */
    private volatile boolean opened;

    /**
     * Builds a client without a Redis dispatcher, so every action it receives runs in this
     * process.
     */
    public APIGatewayWebsocketClient(URI serverUri, ConnectionManager connectionManager,
            AnalyticsQueryExecutorService analyticsQueryExecutorService, RuleExecutionService ruleExecutionService,
            ScanSourceService scanSourceService, WorkflowExecutionService workflowExecutionService,
            DataSourceConnectionService dataSourceConnectionService, ExecuteCommandService executeCommandService,
            NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService,
            FileReplacementService fileReplacementService, GatewayRestartService gatewayRestartService,
            TordeTroProperties tordeTroProperties, ExecutorService executorService) {
        this(serverUri, connectionManager, analyticsQueryExecutorService, ruleExecutionService, scanSourceService,
                workflowExecutionService, dataSourceConnectionService, executeCommandService,
                networkAnalysisWorkflowExecutionService, fileReplacementService, gatewayRestartService,
                tordeTroProperties, executorService, null);
    }

    public APIGatewayWebsocketClient(URI serverUri, ConnectionManager connectionManager,
            AnalyticsQueryExecutorService analyticsQueryExecutorService, RuleExecutionService ruleExecutionService,
            ScanSourceService scanSourceService, WorkflowExecutionService workflowExecutionService,
            DataSourceConnectionService dataSourceConnectionService, ExecuteCommandService executeCommandService,
            NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService,
            FileReplacementService fileReplacementService, GatewayRestartService gatewayRestartService,
            TordeTroProperties tordeTroProperties, ExecutorService executorService,
            RedisStreamDispatcher redisStreamDispatcher) {
        super(serverUri);
        this.connectionManager = connectionManager;
        this.analyticsQueryExecutorService = analyticsQueryExecutorService;
        this.ruleExecutionService = ruleExecutionService;
        this.scanSourceService = scanSourceService;
        this.workflowExecutionService = workflowExecutionService;
        this.dataSourceConnectionService = dataSourceConnectionService;
        this.executeCommandService = executeCommandService;
        this.networkAnalysisWorkflowExecutionService = networkAnalysisWorkflowExecutionService;
        this.fileReplacementService = fileReplacementService;
        this.gatewayRestartService = gatewayRestartService;
        this.tordeTroProperties = tordeTroProperties;
        this.executorService = executorService;
        this.redisStreamDispatcher = redisStreamDispatcher;
    }

    /** Starts the connection on the library's own thread; the headers are added beforehand. */
    public void connectToApiGatewayWebsocket() {
        logger.info("Connecting to websocket " + getURI());
        connect();
    }

    public void sendMessage(String message) {
        send(message);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // Only a client whose handshake succeeded reaches this; one that never opens keeps false
        // and is never reconnected from onClose or onError.
        opened = true;
        logger.info("Websocket connection opened: " + getURI());
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject websocketMessage = JsonUtil.parseToJsonObject(message);
            // A null parse result or a missing action field gives "", which matches nothing and
            // falls to the warning. For example, {"action":"Job-Exec"} becomes "job-exec".
            String action = websocketMessage == null || websocketMessage.get("action") == null ? ""
                    : String.valueOf(websocketMessage.get("action")).toLowerCase();
            if ("connection-id".equals(action)) {
                if (connectionManager != null) {
                    // Static, so the latest connection-id received by any managed client wins. A
                    // missing message field is stored as the text "null".
                    connectionId = String.valueOf(websocketMessage.get("message"));
                }
                logger.info("Websocket connection id received: " + websocketMessage.get("message"));
            } else if (ACTIONS.contains(action)) {
                logger.info("Websocket action received: " + action);
                // Exceptions inside handleAction are caught there; the catch below covers only
                // parsing and submission to the executor.
                executorService.execute(() -> handleAction(action, websocketMessage));
            } else {
                logger.warn("Ignoring websocket message without a known action: " + action);
            }
        } catch (Exception e) {
            logger.error("Error while handling websocket message", e);
        }
    }

    private void handleAction(String action, JSONObject websocketMessage) {
        // Stays null unless the kind is tracked, so the catch marks a failure only for executions
        // that were started.
        String trackedExecutionId = null;
        // A job-exec payload is built by RuleExecutionService from the whole message. A
        // scan-job-exec without a type field also counts as not JSON, since String.valueOf(null)
        // is "null".
        try {
            // A scan-job-exec that is not JSON carries a presigned URL: ScanSourceService reads the envelope.
            JSONObject payload = "job-exec".equals(action)
                    ? ruleExecutionService.getExecutionMetadataFromPayload(websocketMessage)
                    : "scan-job-exec".equals(action) && !"JSON".equalsIgnoreCase(String.valueOf(websocketMessage.get("type")))
                    ? websocketMessage : messagePayload(websocketMessage.get("message"));
            // Checked before the dispatcher, so a restart always runs on this gateway, even with
            // Redis dispatch on.
            if ("restart-gateway".equals(action)) {
                gatewayRestartService.restartGateway(payload);
            } else if (redisStreamDispatcher != null && redisStreamDispatcher.isEnabled()) {
                enqueue(action, payload, websocketMessage.get("lane"));
            } else {
                LogFormat logFormat = new LogFormat();
                logFormat.setLogFormat(DispatchConsumer.logTypeForKind(action), payload);
                // The kinds DispatchConsumer tracks where it runs them are tracked here the same way.
                if (DispatchConsumer.TRACKED_KINDS.contains(action)) {
                    // executionIdOf never returns null, so a tracked kind without execution_id is
                    // tracked under a new random id.
                    trackedExecutionId = executionIdOf(payload);
                    connectionManager.getExecutionTracker().startExecution(trackedExecutionId, action, null);
                }
                execute(action, payload, logFormat);
                // Reached only when execute returns normally; an exception skips to failExecution
                // in the catch.
                if (trackedExecutionId != null) {
                    connectionManager.getExecutionTracker().completeExecution(trackedExecutionId);
                }
            }
        } catch (Exception e) {
            logger.error("Error while running websocket action " + action, e);
            if (trackedExecutionId != null) {
                connectionManager.getExecutionTracker().failExecution(trackedExecutionId, e);
            }
        }
    }

    /** The message as a JSON object, whether sent as an object or as its text; empty when absent. */
    private static JSONObject messagePayload(Object message) throws Exception {
        // A JSONObject is used as is; any other non-null value is parsed from its text. A null
        // message or null parse result gives an empty object, so execute never sees a null
        // payload.
        JSONObject payload = message instanceof JSONObject json ? json
                : message == null ? null : JsonUtil.parseToJsonObject(String.valueOf(message));
        return payload == null ? new JSONObject() : payload;
    }

    /** The same calls as DispatchConsumer.execute makes for the kind of the same name. */
    private void execute(String action, JSONObject payload, LogFormat logFormat) throws Exception {
        // The batch role selects the Sync variants for scan-job-exec and job-exec.
        boolean batch = tordeTroProperties.isBatchRole();
        if ("workflow-exec".equals(action)) {
            workflowExecutionService.startExecution(payload);
        } else if ("caddi".equals(action)) {
            analyticsQueryExecutorService.executeQueries(payload, logFormat);
        } else if ("execute-command".equals(action)) {
            executeCommandService.executeCommand(payload, logFormat);
        } else if ("replace-file".equals(action)) {
            fileReplacementService.handleReplaceFile(payload, logFormat);
        } else if ("execute-network-analysis-workflow".equals(action)) {
            networkAnalysisWorkflowExecutionService.executeWorkflow(payload, logFormat, action);
        } else if ("validate-query".equals(action)) {
            dataSourceConnectionService.validateQuery(payload, logFormat);
        } else if ("writeback-validation".equals(action)) {
            dataSourceConnectionService.validateWritebackConnection(JsonUtil.getJsonString(payload), logFormat);
        } else if ("writeback-exception".equals(action)) {
            dataSourceConnectionService.executeWritebackException(JsonUtil.getJsonString(payload), logFormat);
        } else if ("authenticate".equals(action)) {
            // source_id is required here. When it is absent, the text "null" makes
            // Integer.parseInt throw NumberFormatException, which handleAction logs.
            int srcId = Integer.parseInt(String.valueOf(payload.get("source_id")));
            if (dataSourceConnectionService.isRestSource(payload)) {
                dataSourceConnectionService.authenticateRestSource(payload, srcId, logFormat);
            } else if (dataSourceConnectionService.isSoapSource(payload)) {
                dataSourceConnectionService.authenticateSoapSource(payload, srcId, logFormat);
            } else {
                dataSourceConnectionService.getDatabases(payload, srcId, logFormat);
            }
        } else if ("execute-sql-query".equals(action)) {
            Object sourceIdObj = payload.get("source_id");
            // Unlike authenticate, a missing or empty source_id is allowed and passed as null. For
            // example, "" gives null and "12" gives 12.
            Integer sourceId = (sourceIdObj == null || String.valueOf(sourceIdObj).isEmpty())
                    ? null : Integer.parseInt(String.valueOf(sourceIdObj));
            dataSourceConnectionService.executeSqlQuery(payload, sourceId, logFormat);
        } else if ("get-config-props".equals(action)) {
            TordeTroPropertiesService.handleGetConfigProps(payload, tordeTroProperties, logFormat);
        } else if ("scan-job-exec".equals(action)) {
            if (batch) {
                scanSourceService.continueScanJobExecutionSync(payload, null);
            } else {
                scanSourceService.continueScanJobExecution(payload, null);
            }
        } else if (batch) {
            ruleExecutionService.startExecutionSync(payload);
        } else {
            ruleExecutionService.startExecution(payload);
        }
    }

    /**
     * Hands the work to the dispatch streams under the payload's execution_id (a new id when it has
     * none), on the lane the message names (NORMAL by default), as DispatchConsumer enqueues follow-ups.
     */
    private void enqueue(String action, JSONObject payload, Object laneName) {
        if ("execute-network-analysis-workflow".equals(action)) {
            // Writes into the payload itself, so the added field is part of the JSON text enqueued
            // below.
            payload.put("dispatch_request_action", action);
        }
        RedisStreamDispatcher.Lane lane = RedisStreamDispatcher.Lane.NORMAL;
        if (laneName != null) {
            try {
                // For example, "normal" becomes NORMAL. A name with no matching constant throws
                // IllegalArgumentException, and the default is kept.
                lane = RedisStreamDispatcher.Lane.valueOf(String.valueOf(laneName).toUpperCase());
            } catch (IllegalArgumentException ignore) {
                // keep NORMAL
            }
        }
        String executionId = executionIdOf(payload);
        // The result is only logged; nothing here acts on it or tracks the execution.
        RedisStreamDispatcher.EnqueueResult result = redisStreamDispatcher.enqueueIfAbsent(
                executionId, lane, action, payload.toJSONString(), null);
        logger.info("WEBSOCKET_DISPATCH_ENQUEUE | execution_id={} | kind={} | lane={} | result={}",
                executionId, action, lane, result);
    }

    /** The payload's execution_id, or a new id when it has none. */
    private static String executionIdOf(JSONObject payload) {
        Object executionIdObj = payload.get("execution_id");
        // A new id on every call, so two calls on a payload without execution_id give different
        // ids.
        return executionIdObj != null ? String.valueOf(executionIdObj) : UUID.randomUUID().toString();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.info("Websocket connection closed. Code: " + code + ", reason: " + reason + ", remote: " + remote);
        // A connection that never opened (control plane down, handshake refused) is left to the
        // scheduled connect, so it is not retried in a tight loop.
        if (connectionManager != null && opened) {
            connectionManager.reconnect(this);
        }
    }

    @Override
    public void onError(Exception ex) {
        logger.error("Websocket error: " + ex.getMessage(), ex);
        // Same rule as onClose: only a connection that opened, and only when a ConnectionManager
        // is present.
        if (connectionManager != null && opened) {
            connectionManager.reconnect(this);
        }
    }
}
