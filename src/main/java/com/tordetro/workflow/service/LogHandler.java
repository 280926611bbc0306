/*
 * Builds JSON websocket messages for the UI log channel and sends each one through
 * ConnectionManager.sendWebsocketMessageWithRetry. The sendLogMessageToUI overloads read
 * connection, execution, tool, agent, account and user IDs from a WorkflowDataStore and fill one
 * shared payload builder. They differ only in state/action, the completion and last flags, and the
 * status code. The action start and completion helpers set the action's time before sending, so
 * the payload carries the new value. The invalid-workflow path reads the same fields from raw JSON
 * and always sends a final failure message. Account and user IDs are Base64-encoded by toBase64
 * before they go out.
 */
package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.datetime.DateUtil;
import com.tordetro.websocket.ConnectionManager;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONObject;

public class LogHandler {
    private static final CustomLogger logger = CustomLogger.getLogger(LogHandler.class);

    /**
     * Sends a message that is neither a completion nor the last one, with status 200, so
     * qry_status is "PS".
     */
    public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, String message) {
        // The agent ID goes into the analysisId parameter and so ends up under "analysis_id".
        JSONObject websocketPayload = LogHandler.generateWebsocketPayload(null, null, workflowDataStore.findBrowserWebSocketConnectionId(),
                workflowDataStore.findExecutionId(), message, false, false,
                workflowDataStore.findToolId(), workflowDataStore.findToolName(),
                workflowDataStore.findAgentId(), resolveBase64EncryptedAccountId(workflowDataStore),
                resolveBase64EncryptedUserId(workflowDataStore), 200);
        logger.info("Sending log message to UI: " + websocketPayload);
        ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
    }
    /**
     * Sends a SQL text flagged with "isSql". This shape has no status code, qry_status or
     * timestamp.
     */
    public static void sendQueryToUI(WorkflowDataStore workflowDataStore, String query) {
        JSONObject websocketPayload = LogHandler.generateWebsocketPayloadForSql(query,
                workflowDataStore.findExecutionId(),
                workflowDataStore.findBrowserWebSocketConnectionId(),
                workflowDataStore.findAgentId(), resolveBase64EncryptedAccountId(workflowDataStore),
                resolveBase64EncryptedUserId(workflowDataStore));
        logger.info("Sending log message to UI: " + websocketPayload);
        ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
    }

    /**
     * The caller sets the status. Exactly 500 marks qry_status "FL"; any other code, such as 400,
     * gives "PS".
     */
    public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, String message, boolean isLastMsg, int statusCode) {
        JSONObject websocketPayload = LogHandler.generateWebsocketPayload(null, null, workflowDataStore.findBrowserWebSocketConnectionId(),
                workflowDataStore.findExecutionId(), message, false, isLastMsg,
                workflowDataStore.findToolId(), workflowDataStore.findToolName(),
                workflowDataStore.findAgentId(), resolveBase64EncryptedAccountId(workflowDataStore),
                resolveBase64EncryptedUserId(workflowDataStore), statusCode);
        logger.info("Sending log message to UI: " + websocketPayload);
        ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
    }

    /**
     * Same as the overload above, with the status fixed at 200.
     */
    public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore, String message, boolean isLastMsg) {
        JSONObject websocketPayload = LogHandler.generateWebsocketPayload(null, null, workflowDataStore.findBrowserWebSocketConnectionId(),
                workflowDataStore.findExecutionId(), message, false, isLastMsg,
                workflowDataStore.findToolId(), workflowDataStore.findToolName(),
                workflowDataStore.findAgentId(), resolveBase64EncryptedAccountId(workflowDataStore),
                resolveBase64EncryptedUserId(workflowDataStore), 200);
        logger.info("Sending log message to UI: " + websocketPayload);
        ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
    }

    /**
     * Action fields (start/end time, action and state IDs) are added only when both state and
     * action are non-null.
     */
    public static void sendLogMessageToUI(WorkflowDataStore workflowDataStore,
                                          State state,
                                          Action action,
                                          String message, boolean isCompletionMsg, boolean isLastMsg) {
        JSONObject websocketPayload = LogHandler.generateWebsocketPayload(
                state, action, workflowDataStore.findBrowserWebSocketConnectionId(),
                workflowDataStore.findExecutionId(), message, isCompletionMsg, isLastMsg,
                workflowDataStore.findToolId(), workflowDataStore.findToolName(),
                workflowDataStore.findAgentId(), resolveBase64EncryptedAccountId(workflowDataStore),
                resolveBase64EncryptedUserId(workflowDataStore), 200);
        logger.info("Sending log message to UI: " + websocketPayload);
        ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
    }

    public static void sendActionCompletionLogToUI(Workflow workflow,
                                                   State state, Action action) {
        // The end time has to be set before the send, because the payload reads it from the
        // action. Reversing the order would send a stale or empty end_time.
        action.setEndTime(DateUtil.getCurrentEpochTimeInMillis());
        String logMessage = "Execution completed for state: " + state.getId() + " and action: " + action.getId() + ".";
        LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), state, action, logMessage, true, false);
    }

    public static void sendActionStartLogToUI(Workflow workflow, State state, Action action) {
        // Sets start_time before building the payload, for the same reason as in the completion
        // helper.
        action.setStartTime(DateUtil.getCurrentEpochTimeInMillis());
        String logMessage = "Execution started for state: " + state.getId() + " and action: " + action.getId();
        LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(),
                state, action, logMessage, false, false);
    }

    /**
     * Any failure, such as neither "query_metadata_info" nor "workflow_data_store.context" being
     * present, is logged, and nothing is sent.
     */
    public static void sendInvalidWFLogMessageToUI(JSONObject workflowJson, String message) {
        logger.info("Sending invalid workflow log message to UI.");
        try {
            JSONObject workflowDataStore = new JSONObject();
            // The empty JSONObject created above is always replaced by one of these two lookups.
            if(workflowJson.containsKey("query_metadata_info")){
                workflowDataStore = (JSONObject) workflowJson.get("query_metadata_info");
            } else {
                workflowDataStore = (JSONObject) ((JSONObject) workflowJson.get("workflow_data_store")).get("context");
            }
            // String.valueOf turns a missing key into the text "null", which is sent as is.
            String browserWSConnectionId = String.valueOf(workflowDataStore.get("browser_websocket_connection_id"));
            String executionId = String.valueOf(workflowDataStore.get("execution_id"));
            String analysisId = resolveAnalysisId(workflowDataStore);
            String base64EncryptedAccountId = resolveBase64EncryptedAccountId(workflowDataStore);
            String base64EncryptedUserId = resolveBase64EncryptedUserId(workflowDataStore);
            JSONObject websocketPayload = LogHandler.generateWebsocketPayload(
                    browserWSConnectionId,
                    executionId, analysisId, base64EncryptedAccountId,
                    base64EncryptedUserId, message);
            logger.info("Sending log message to UI: " + websocketPayload);
            ConnectionManager.sendWebsocketMessageWithRetry(websocketPayload);
        } catch (Exception e) {
            logger.error("Error while sending invalid WF log message to UI. Error: " + e.getMessage(), e);
        }
    }

    /**
     * Used only for invalid workflows. The status is fixed at 500, so qry_status is always "FL".
     * Both flags are true, and the tool fields are left out. The outer fields are put in last, so
     * a failure part-way returns an empty object.
     */
    private static JSONObject generateWebsocketPayload(String browserWebsocketConnectionId, String executionId,
                                                       String analysisId, String base64EncryptedAccountId,
                                                       String base64EncryptedUserId,
                                                       String verboseMessage){
        JSONObject websocketMessage = new JSONObject();
        int statusCode = 500;
        try{
            JSONObject messageContent = new JSONObject();
            messageContent.put("verbose_response", verboseMessage);
            messageContent.put("browser_websocket_connection_id", browserWebsocketConnectionId);
            messageContent.put("is_completion_msg", true);
            messageContent.put("timestamp",  DateUtil.getCurrentEpochTimeInMillis());
            JSONObject messageObject = new JSONObject();
            messageObject.put("message_content", messageContent);
            messageObject.put("is_last_msg", true);
            messageObject.put("query_id", executionId);
            messageObject.put("analysis_id", analysisId);
            messageObject.put("account_id", base64EncryptedAccountId);
            messageObject.put("user_id", base64EncryptedUserId);
            messageObject.put("status_code", statusCode);
            messageObject.put("qry_status", statusCode==500? "FL" : "PS");
            websocketMessage.put("action", "sendMessage");
            websocketMessage.put("source", "tordetroConnector");
            websocketMessage.put("context", "logSyncUI");
            websocketMessage.put("message", messageObject);
        } catch (Exception e){
            logger.error("Error while generating websocket payload. Error :" + e.getMessage(), e);
        }
        return websocketMessage;
    }

    /**
     * The envelope with action "sendMessage", source and context "logSyncUI" wraps a message
     * object, which in turn wraps message_content. Tool ID and name are added only in this
     * variant.
     */
    private static JSONObject generateWebsocketPayload(State state, Action action,
                                                       String browserWebsocketConnectionId, String executionId,
                                                       String verboseMessage, boolean isCompletionMsg,
                                                       boolean isLastMsg, String toolId, String toolName,
                                                       String analysisId, String base64EncryptedAccountId,
                                                       String base64EncryptedUserId,
                                                       int statusCode) {
        JSONObject websocketMessage = new JSONObject();

        try {
            JSONObject messageContent = new JSONObject();
            messageContent.put("verbose_response", verboseMessage);
            messageContent.put("browser_websocket_connection_id", browserWebsocketConnectionId);
            messageContent.put("is_completion_msg", isCompletionMsg);
            messageContent.put("timestamp", DateUtil.getCurrentEpochTimeInMillis());
            updateMessageWithActionProps(messageContent, state, action);

            JSONObject messageObject = new JSONObject();
            messageObject.put("message_content", messageContent);
            messageObject.put("is_last_msg", isLastMsg);
            messageObject.put("query_id", executionId);
            messageObject.put("analysis_id", analysisId);
            messageObject.put("account_id", base64EncryptedAccountId);
            messageObject.put("user_id", base64EncryptedUserId);
            messageObject.put("status_code", statusCode);
            messageObject.put("qry_status", statusCode==500? "FL" : "PS");
            messageObject.put("tool_id", toolId);
            messageObject.put("tool_name", toolName);

            websocketMessage.put("action", "sendMessage");
            websocketMessage.put("source", "tordetroConnector");
            websocketMessage.put("context", "logSyncUI");
            websocketMessage.put("message", messageObject);

        } catch (Exception e) {
            logger.error("Error while generating websocket payload. Error :" + e.getMessage(), e);
        }
        return websocketMessage;
    }

    /**
     * Public and without a try/catch, unlike the other builders. It sets is_json_content instead
     * of status fields.
     */
    public static JSONObject generateWebsocketPayloadForSql(String query,
                                                            String executionId,
                                                            String browserWebsocketConnectionId,
                                                            String analysisId,
                                                            String base64EncryptedAccountId,
                                                            String base64EncryptedUserId) {
        JSONObject messageContent = new JSONObject();
        messageContent.put("isSql", true);
        messageContent.put("query", query);
        messageContent.put("browser_websocket_connection_id", browserWebsocketConnectionId);
        JSONObject nestedWebsocketMessage = new JSONObject();
        nestedWebsocketMessage.put("message_content", messageContent);
        nestedWebsocketMessage.put("is_json_content", true);
        nestedWebsocketMessage.put("query_id", executionId);
        nestedWebsocketMessage.put("analysis_id", analysisId);
        nestedWebsocketMessage.put("account_id", base64EncryptedAccountId);
        nestedWebsocketMessage.put("user_id", base64EncryptedUserId);
        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("action", "sendMessage");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("context", "logSyncUI");
        websocketMessage.put("message", nestedWebsocketMessage);
        return websocketMessage;
    }

    private static void updateMessageWithActionProps(JSONObject message, State state, Action action) {
        if (state == null || action == null) {
            return;
        }
        message.put("start_time", action.getStartTime());
        message.put("end_time", action.getEndTime());
        message.put("action_id", action.getId());
        message.put("state_id", state.getId());
    }

    /**
     * Prefers "analysis_id", falls back to "agent_id", and returns an empty string when neither is
     * present.
     */
    private static String resolveAnalysisId(JSONObject workflowDataStore) {
        if (workflowDataStore == null) {
            return "";
        }
        Object analysisId = workflowDataStore.get("analysis_id");
        if (analysisId == null) {
            analysisId = workflowDataStore.get("agent_id");
        }
        return analysisId == null ? "" : String.valueOf(analysisId);
    }

    private static String resolveBase64EncryptedAccountId(WorkflowDataStore workflowDataStore) {
        if (workflowDataStore == null) {
            return "";
        }
        // A null account ID becomes the text "null" here, and toBase64 maps that to an empty
        // string.
        return toBase64(String.valueOf(workflowDataStore.findAccountId()));
    }

    private static String resolveBase64EncryptedAccountId(JSONObject workflowDataStore) {
        if (workflowDataStore == null) {
            return "";
        }
        Object accountId = workflowDataStore.get("account_id");
        return toBase64(accountId == null ? "" : String.valueOf(accountId));
    }

    private static String resolveBase64EncryptedUserId(WorkflowDataStore workflowDataStore) {
        if (workflowDataStore == null || workflowDataStore.getContext() == null) {
            return "";
        }
        // The user ID is taken from the data store's context map, not from a dedicated finder.
        Object userId = workflowDataStore.getContext().get("user_id");
        return toBase64(userId == null ? "" : String.valueOf(userId));
    }

    private static String resolveBase64EncryptedUserId(JSONObject workflowDataStore) {
        if (workflowDataStore == null) {
            return "";
        }
        Object userId = workflowDataStore.get("user_id");
        return toBase64(userId == null ? "" : String.valueOf(userId));
    }

    /**
     * Null, empty, or "null" in any letter case gives an empty string. Anything else is plain
     * UTF-8 Base64 with no key, so "abc" becomes "YWJj".
     */
    private static String toBase64(String value) {
        if (value == null || value.isEmpty() || "null".equalsIgnoreCase(value)) {
            return "";
        }
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
