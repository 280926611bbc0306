/*
 * Holds the mutable state of one workflow execution in three string-keyed maps (context, outputs
 * and extracted properties), which Jackson serializes under the keys named by the constants. The
 * colon-separated context execution ID carries the execution, state, action, encrypted account and
 * optional agent IDs. setContextUsingExecutionId unpacks that ID into context entries, and
 * generateContextExecutionId packs those entries back into an ID. Most accessors synchronize on
 * the instance and create a ConcurrentHashMap on first use, so callers can write before any map
 * was set.
 */
package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;
import com.tordetro.workflow.model.Action.Action;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NON_NULL omits maps that are still null, so extracted_props is absent from the JSON until
 * putExtractedProp or setExtractedProps gives it a value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkflowDataStore {
    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowDataStore.class);
    public static final String CONTEXT_KEY = "context";
    public static final String OUTPUTS_KEY = "outputs";
    public static final String EXTRACTED_PROPS_KEY = "extracted_props";
    @JsonProperty(CONTEXT_KEY)
    private Map<String, Object> context;
    @JsonProperty(OUTPUTS_KEY)
    private Map<String, Object> outputs;
    @JsonProperty(EXTRACTED_PROPS_KEY)
    private Map<String, Object> extractedProps;

    /**
     * Leaves all three maps null; the lazy getters and the mutators create them when first needed.
     */
    public WorkflowDataStore() {

    }
    
    /**
     * Fills context directly from an ID string; a malformed ID only logs an error and leaves
     * context empty.
     */
    public WorkflowDataStore(String contextExecutionId, TordeTroProperties tordeTroProperties) {
        setContextUsingExecutionId(contextExecutionId, tordeTroProperties);
    }

    /**
     * //NOTE: This method is synchronized.
     * @return The context.
     */
    public synchronized Map<String, Object> getContext() {
        if (context == null) {
            context = new ConcurrentHashMap<>();
        }
        return context;
    }

    public synchronized void setContext(Map<String, Object> context) {
        this.context = context;
    }

    /**
     * //NOTE: This method is synchronized.
     * Extracts values from the Context Execution ID and sets them in the context.
     * The Context Execution ID is expected to be in the following format:
     * [executionId:stateId:actionId:accountId (encrypted)] with an optional trailing [:agentId]
     * 
     * @param contextExecutionId The Context Execution ID.
     * @param tordeTroProperties The TordeTro properties.
     */
    public synchronized void setContextUsingExecutionId(String contextExecutionId, TordeTroProperties tordeTroProperties) {
        if (context == null) {
            context = new ConcurrentHashMap<>();
        }
        try {
            // split drops trailing empty parts, so "e1:s1:a1:X" gives four parts and
            // "e1:s1:a1:X:g7" gives five, with the fifth becoming agent_id. A null ID throws here
            // and is handled by the catch below.
            String[] parts = contextExecutionId.split(":");
            if (parts.length != 4 && parts.length != 5) {
                logger.error("Invalid context execution ID format. Context execution id: ", contextExecutionId);
            } else {
                context.put("execution_id", parts[0]);
                context.put("current_state_id", parts[1]);
                context.put("current_action_id", parts[2]);
                // Only the account part is decrypted; the other parts are stored as raw strings.
                context.put("account_id", CryptographicUtil.decrypt(parts[3]));
                if (parts.length == 5) {
                    context.put("agent_id", parts[4]);
                }
                // Stored as the negation of isCloudSaws, so a cloud deployment records false.
                context.put("is_on_prem_saws", !tordeTroProperties.isCloudSaws());
                logger.info("Execution ID: {}", context.get("execution_id"));
                logger.info("State ID: {}", context.get("current_state_id"));
                logger.info("Action ID: {}", context.get("current_action_id"));
                logger.info("Account ID: {}", context.get("account_id"));
                logger.info("Agent ID: {}", context.get("agent_id"));
                logger.info("isOnPremSaws: {}", context.get("is_on_prem_saws"));
            }
        } catch (Exception e) {
            logger.error("Error while reading context execution ID: " + e.getMessage(), e);
        }
    }

    /**
     * @return The outputs.
     */
    public synchronized Map<String, Object> getOutputs() {
        if (outputs == null) {
            outputs = new ConcurrentHashMap<>();
        }        
        return outputs;
    }

    public synchronized void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    /**
     * Unlike the other getters, this one does not create a map, so it can return null.
     */
    public synchronized Map<String, Object> getExtractedProps() {
        return extractedProps;
    }

    public synchronized void setExtractedProps(Map<String, Object> extractedProps) {
        this.extractedProps = extractedProps;
    }

    /**
     * Sets the output value for the given key.
     * 
     * @param key Key.
     * @param output Value.
     */
    public synchronized void setOutput(String key, Object output) {
        if (StringUtils.isNullOrEmpty(key)) {
            return;
        }
        if (this.outputs == null) {
            this.outputs = new ConcurrentHashMap<>();
        }

        // A null output removes the key instead of storing it, since ConcurrentHashMap rejects
        // null values.
        if (output == null) {
            this.outputs.remove(key);
            return;
        }
        this.outputs.put(key, output);
    }

    /**
     * Stores an extracted property; ignored when the key is empty or the value is null.
     * 
     * @param key Key.
     * @param value Value.
     */
    public synchronized void putExtractedProp(String key, Object value) {
        // Null values are dropped for the same reason, and any existing entry for the key is left
        // unchanged.
        if (StringUtils.isNullOrEmpty(key) || value == null) {
            return;
        }
        if (this.extractedProps == null) {
            this.extractedProps = new ConcurrentHashMap<>();
        }
        this.extractedProps.put(key, value);
    }

    /**
     * Sets the value for the given key in the context.
     * 
     * @param key The Key.
     * @param value The value.
     */
    public synchronized void appendContext(String key, Object value) {
        if (context == null) {
            logger.debug("Creating new context");
            context = new ConcurrentHashMap<>();
        }
        // There is no null check here: with a ConcurrentHashMap context, a null key or value makes
        // put throw NullPointerException.
        context.put(key, value);
    }

    /**
     * Clears the value for the given key.
     * 
     * @param key The Key.
     */
    public synchronized void clearOutput(String key) {
        if (outputs != null) {
            outputs.remove(key);
        }
    }

    /**
     * Clears all outputs.
     */
    public synchronized void clearOutputs() {
        // Swaps in a fresh map rather than clearing the old one, so a map obtained earlier from
        // getOutputs keeps its old entries.
        setOutputs(new ConcurrentHashMap<>());
    }

    /**
     * @param key The Output Key.
     * @return The Output for the given key.
     */
    public Object findOutput(String key) {
        // Reads without locking and without creating the map; returns null when the key or the
        // whole map is absent.
        return outputs != null ? outputs.get(key) : null;
    }

    /**
     * State and action must be non-null, and with a ConcurrentHashMap context their IDs must be
     * non-null too.
     */
    public synchronized void updateStateIdAndActionIdInContext(State state, Action action) {
        getContext().put("current_state_id", state.getId());
        getContext().put("current_action_id", action.getId());
    }

    public synchronized void removeIdsFromContext() {
        getContext().remove("current_state_id");
        getContext().remove("current_action_id");
    }

    /**
     * //FORMAT:  executionId:stateId:actionId:accountId (encrypted):analysisId.
     * @return  The Context Execution ID.
     */
    public String generateContextExecutionId() {
        // Missing entries become the text "null" through String.valueOf. The agent ID is always
        // written as the fifth part, so with no agent_id the result ends in ":null", and parsing
        // it back stores agent_id as "null".
        String stateId = String.valueOf(findCurrentStateId());
        String actionId = String.valueOf(findCurrentActionId());
        String executionId = String.valueOf(findExecutionId());
        String analysisId = String.valueOf(findAgentId());
        String accountId = String.valueOf(findAccountId());
        // After setContextUsingExecutionId, account_id holds the decrypted value, so it is
        // encrypted again before it is embedded.
        String encryptedAccountId = CryptographicUtil.encrypt(accountId);
        String contextExecutionId = String.format("%s:%s:%s:%s:%s", executionId, stateId, actionId,
                encryptedAccountId, analysisId);
        logger.info("Context Execution id :", contextExecutionId);
        return contextExecutionId;
    }

    /**
     * Returns the text "null", not Java null, when account_id is missing; the other String find
     * methods without a fallback behave the same way.
     */
    public String findAccountId() {
        return String.valueOf(getContext().get("account_id"));
    }

    public String findAgentId() {
        return String.valueOf(getContext().get("agent_id"));
    }

    public String findExecutionId() {
        return String.valueOf(getContext().get("execution_id"));
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a missing entry, read as
     * "null", gives false.
     */
    public boolean findIsOnPremSaws() {
        return Boolean.valueOf(String.valueOf((getContext().get("is_on_prem_saws"))));
    }

    public String findCurrentStateId() {
        return String.valueOf(getContext().get("current_state_id"));
    }

    public String findCurrentActionId() {
        return String.valueOf(getContext().get("current_action_id"));
    }

    public String findBrowserWebSocketConnectionId() {
        return String.valueOf(getContext().get("browser_websocket_connection_id"));
    }

    /**
     * Unlike the methods above, an absent or null tool_id yields an empty string.
     */
    public String findToolId() {
        return getContext().containsKey("tool_id") && getContext().get("tool_id") != null
                ? String.valueOf(getContext().get("tool_id"))
                : "";
    }

    public String findToolName() {
        return getContext().containsKey("tool_name") && getContext().get("tool_name") != null
                ? String.valueOf(getContext().get("tool_name"))
                : "";
    }
}
