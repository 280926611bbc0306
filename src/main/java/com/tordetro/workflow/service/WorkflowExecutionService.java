/*
 * Runs workflows as a state machine. startExecution takes a new workflow payload, and
 * resumeExecution reloads a saved one by execution id when a webhook arrives; both then call
 * executeStateMachine. That loop walks the states from the start state and skips completed or
 * errored ones. For task states it calls performStateActions, which submits each action to the
 * workflow pool and waits on all of them; those tasks hand NOT_STARTED actions to
 * performTaskStateAction, which runs them on the action pool under each action's own timeout. A
 * pending webhook action makes the loop return early, leaving the saved workflow to be resumed
 * later. The log context is rebound per execution, state and action, and each entry point restores
 * the caller's context on exit.
 */
package com.tordetro.workflow.service;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.WorkflowLogContext;
import com.tordetro.monitoring.ExecutionTracker;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.CustomFunctionAction;
import com.tordetro.workflow.model.Action.JdbcAction;
import com.tordetro.workflow.model.Action.RestAction;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.Ref.RefStateType;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.StateMachine;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.util.WorkflowSourceConfigSanitizer;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Handles workflow lifecycle events including start, resume, and execution tasks.
 */
@Service
@Component
public class WorkflowExecutionService {
    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowExecutionService.class);

    @Autowired
    private PollingUrls pollingUrls;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired
    private ExecutionTracker executionTracker;

    /**
     * Outer per-action tasks run on this pool and block while waiting on work in actionExecutor.
     * Keeping the two pools separate avoids every thread waiting on tasks that no thread is free
     * to run.
     */
    @Autowired
    @Qualifier("workflowExecutor")
    private ThreadPoolTaskExecutor workflowExecutor;

    @Autowired
    @Qualifier("actionExecutor")
    private ThreadPoolTaskExecutor actionExecutor;

    /**
     * Created once in init, and the same instance is handed to every JDBC action this service
     * runs.
     */
    private DataSourceFactory dataSourceFactory;

    /**
     * Added to each action's timeout for the outer wait in performStateActions, so the inner wait
     * in performTaskStateAction normally expires first. For example, a 120 s action is waited on
     * for 150 s from outside.
     */
    private static final long OUTER_WAIT_BUFFER_SECONDS = 30L;

    @PostConstruct
    private void init() {
        this.dataSourceFactory = new DataSourceFactory();
    }

    /**
     * @param workflowJson JSON configuration of the workflow.
     * 
     *                     Starts the execution of a workflow.
     */
    public void startExecution(JSONObject workflowJson) {
        // A context is bound from the raw payload before parsing, so early log lines and the
        // tracker's execution id come from it. bind returns the replaced context, which finally
        // restores.
        WorkflowLogContext previousContext = WorkflowLogContext
                .bind(WorkflowLogContext.fromJson(extractRequestContext(workflowJson)));
        String executionId = String.valueOf(WorkflowLogContext.current().getExecutionId());
        try {
            logger.info("Starting execution.....");
            logger.debug("startExecution | raw_payload={}", workflowJson == null ? "null" : workflowJson.toJSONString());
            // An old-format payload is rejected before the tracker is started, so no execution
            // entry is recorded for it.
            if (isOldWorkflow(workflowJson)) {
                String errorMessage = "Old workflows are not supported on gateways running version 1.3.0 or newer.";
                LogHandler.sendInvalidWFLogMessageToUI(workflowJson, errorMessage);
                logger.error(errorMessage);
                return;
            }
            // The normalized source configs are written back into the payload before it is mapped
            // to Workflow. A null result leaves the original value in place.
            Object normalizedSourceConfigs = WorkflowSourceConfigSanitizer.normalize(workflowJson.get("source_configs"));
            if (normalizedSourceConfigs != null) {
                workflowJson.put("source_configs", normalizedSourceConfigs);
            }
            // Tracking starts before deserialization, so a mapping failure is still recorded
            // through failExecution under the same id.
            executionTracker.startExecution(executionId, "workflow-exec", null);
            Workflow workflow = JsonObjectMapperUtil.getObjectFromJsonObject(workflowJson, Workflow.class);
            // The context is rebound from the parsed workflow's data store context, which then
            // replaces the one read from the raw payload.
            WorkflowLogContext.bind(buildExecutionLogContext(workflow));
            executeStateMachine(workflow, null);
            executionTracker.completeExecution(executionId);
        } catch (Exception e) {
            logger.error("Error while executing workflow. Error : ", e);
            executionTracker.failExecution(executionId, e);
        } finally {
            WorkflowLogContext.restore(previousContext);
        }
    }

    /**
     * Checks query_metadata_info first, then workflow_data_store.context, and otherwise returns
     * null. Any error also yields null, so reading the context for logging never stops a run from
     * starting.
     */
    private JSONObject extractRequestContext(JSONObject workflowJson) {
        try {
            if (workflowJson == null) {
                return null;
            }
            if (workflowJson.get("query_metadata_info") instanceof JSONObject) {
                return (JSONObject) workflowJson.get("query_metadata_info");
            }
            Object workflowDataStore = workflowJson.get("workflow_data_store");
            if (workflowDataStore instanceof JSONObject
                    && ((JSONObject) workflowDataStore).get("context") instanceof JSONObject) {
                return (JSONObject) ((JSONObject) workflowDataStore).get("context");
            }
            return null;
        } catch (Exception e) {
            logger.warn("Unable to read execution context from the workflow payload for logging. Error: "
                    + e.getMessage());
            return null;
        }
    }

    private WorkflowLogContext buildExecutionLogContext(Workflow workflow) {
        if (workflow == null || workflow.getWorkflowDataStore() == null) {
            return WorkflowLogContext.from(null);
        }
        return WorkflowLogContext.from(workflow.getWorkflowDataStore().getContext());
    }

    /**
     * A null state or action gives a null id in the action context instead of failing.
     */
    private WorkflowLogContext buildActionLogContext(Workflow workflow, State state, Action action) {
        WorkflowLogContext executionContext = buildExecutionLogContext(workflow);
        return executionContext.withAction(state == null ? null : state.getId(),
                action == null ? null : action.getId());
    }

    /**
     * @param webhookPayload JSON configuration of the webhook.
     * 
     *                       Resumes a suspended workflow based on a webhook payload.
     */
    public void resumeExecution(JSONObject webhookPayload) {
        // The current context is captured before the first bind, so finally has something to
        // restore even if the payload cannot be read.
        WorkflowLogContext previousContext = WorkflowLogContext.current();
        try {
            // execution_id inside tordetro_metadata selects the saved workflow to resume. A payload
            // without tordetro_metadata throws and is only logged.
            JSONObject tordetroMetadata = (JSONObject) webhookPayload.get("tordetro_metadata");
            WorkflowDataStore workflowDataStore = new WorkflowDataStore(
                    String.valueOf(tordetroMetadata.get("execution_id")), tordeTroProperties);
            // bind returns the context it replaced, which here is the one captured above.
            previousContext = WorkflowLogContext.bind(WorkflowLogContext.from(workflowDataStore.getContext()));
            Workflow workflow = Workflow.loadWorkflowState(workflowDataStore,
                    pollingUrls.getGetWorkflowStateUrlApi(), tordeTroProperties);
            if (workflow == null) {
                logger.error("Unable to resume workflow: its saved state could not be loaded.");
                return;
            }
            WorkflowLogContext.bind(buildExecutionLogContext(workflow));
            // RESUMED is saved before execution begins. A second webhook for the same saved
            // execution that arrives during this run therefore finds it RESUMED and does nothing.
            if (!RefExecutionState
                    .isCompletedOrErroredorResumed(workflow.getStateMachine().getCurrentExecutionState())) {
                workflow.getStateMachine().setCurrentExecutionState("RESUMED");
                workflow.saveWorkflowState(tordeTroProperties);
                executeStateMachine(workflow, webhookPayload);
            }
        } catch (Exception e) {
            logger.error("Error while resuming workflow. Error :", e);
        } finally {
            WorkflowLogContext.restore(previousContext);
        }
    }

    /**
     * @param workflowJson JSON configuration of the workflow.
     * @return True if the workflow is old, otherwise False.
     * 
     *         Checks if a workflow is from an older version.
     */
    public boolean isOldWorkflow(JSONObject workflowJson) {
        // A null payload counts as not old, so startExecution goes on to its normal handling.
        if (workflowJson == null) {
            return false;
        }
        JSONObject stateMachine = (JSONObject) workflowJson.get("state_machine");
        Object states = stateMachine.get("states");
        // Only a JSON object under states marks the old format. An array, another type or a
        // missing key counts as the current format.
        return states instanceof JSONObject;
    }

    /**
     * @param workflow       Workflow.java object.
     * @param webhookPayload JSON payload of the webhook.
     * @return MAC address if detected, otherwise null.
     * 
     *         Extracts the MAC address from the webhook payload.
     */
    public String getMacAddress(Workflow workflow, JSONObject webhookPayload) {
        // An exception from the extractor leaves macAddress null. The payload copy is trimmed,
        // while the returned value is as extracted.
        String macAddress = null;
        if (webhookPayload != null) {
            try {
                macAddress = MacAddressExtractor.extractMacAddress(workflow, webhookPayload);
                if (StringUtils.isNotNullOrEmpty(macAddress)) {
                    webhookPayload.put("detected_mac_address", macAddress.trim());
                } else {
                    logger.warn("Detected mac address is null or empty.");
                }
            } catch (Exception e) {
                logger.error("Error while getting mac address.", e);
                LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), e.getMessage(), true, 500);
                // A failed extraction ends the whole run: the machine becomes ERRORED, every state
                // is failed and the result is saved.
                workflow.getStateMachine().setCurrentExecutionState("ERRORED");
                workflow.failAllStates();
                workflow.saveWorkflowState(tordeTroProperties);
            }
        } else {
            logger.info("Unable to get MAC Address because webhook payload is null or empty.");
        }
        return macAddress;
    }

    /**
     * @param workflow       Workflow.java object.
     * @param webhookPayload JSON payload of the webhook.
     * 
     *                       Executes the state machine from the start state, iterating through all states.
     */
    public void executeStateMachine(Workflow workflow, JSONObject webhookPayload) {
        // Holds a System.nanoTime reading, which logWorkflowCompletion subtracts as nanoseconds.
        long executionStartMillis = System.nanoTime();
        WorkflowLogContext executionLogContext = buildExecutionLogContext(workflow);
        WorkflowLogContext previousContext = WorkflowLogContext.bind(executionLogContext);
        try {
            StateMachine stateMachine = workflow.getStateMachine();
            String nextState = stateMachine.getStartState();
            String END_STATE = "END";
            logger.info("Executing State Machine. Execution id :", executionLogContext.getExecutionId(),
                    "| Workflow :", workflow.getWorkflowName(), "| Start state :", nextState);

            // The comparison ignores case, so "end" or "End" also stops the walk.
            while (!nextState.equalsIgnoreCase(END_STATE)) {
                // Find current state based on nextState value
                State currentState = stateMachine.findState(nextState);
                WorkflowLogContext.bind(executionLogContext.withState(currentState.getId()));
                // Skip and proceed to the next state if state is already completed or errored
                if (RefExecutionState.isCompleted(currentState.getCurrentExecutionState())
                        || RefExecutionState.isErrored(currentState.getCurrentExecutionState())) {
                    logger.info("State is not valid to be executed. State's status is ",
                            currentState.getCurrentExecutionState(), " and ID is : ", currentState.getId());
                    // Setting nextState to currentState next state
                    nextState = currentState.getNextState();
                    continue;
                }
                logger.info("Executing State :", currentState.getId());
                // Only performs actions for "task" ie worker states
                if (RefStateType.isTask(currentState.getStateType())) {
                    // True means an action asked to park the run. Returning here skips the END
                    // handling below, so the final machine status and the uploads are left to the
                    // resumed run.
                    if (performStateActions(workflow, currentState, webhookPayload)) {
                        logger.info("Stopping execution...");
                        return; // stop execution if an action asked to stop, e.g. a pending webhook
                    }
                } else {
                    logger.info("Invalid State type. State type :", currentState.getStateType());
                }
                // A failed state that may not proceed (proceed_on_failure false) goes to its
                // next_state_on_error, and a run that ends there ends ERRORED.
                boolean stopped = currentState.shouldStopExecution();
                nextState = stopped ? currentState.getNextStateOnError() : currentState.getNextState();
                logger.debug("executeStateMachine | state={} | status={} | next_state={}",
                        currentState.getId(), currentState.getCurrentExecutionState(), nextState);

                // END handling runs once inside the loop body, just before the while condition
                // ends the walk.
                if (nextState.equalsIgnoreCase(END_STATE)) {
                    // If the current execution state of the current state is PENDING then we must not change it to COMPLETED
                    if (!RefExecutionState.isPending(currentState.getCurrentExecutionState())) {
                        stateMachine.setCurrentExecutionState(stopped ? "ERRORED" : "COMPLETED");
                    }
                    // generate responses
                    workflow.generateResponses();
                    // Outputs are cleared after generateResponses and before the state JSON and
                    // response files are uploaded.
                    workflow.getWorkflowDataStore().clearOutputs();

                    String executionIdForUpload = workflow.getWorkflowDataStore().findExecutionId();
                    logger.info("WORKFLOW_RESPONSE_UPLOAD_START | execution_id={}", executionIdForUpload);
                    workflow.uploadWorkflowStateJson();
                    workflow.uploadResponseFiles();
                    logger.info("WORKFLOW_RESPONSE_UPLOAD_END | execution_id={}", executionIdForUpload);
                }
            }
        } catch (Exception e) {
            logger.error("Error while executing state machine. Error :", e);
            // Wrapping and rethrowing lets startExecution's catch record the failure with the
            // tracker. In resumeExecution it is only logged.
            throw new IllegalStateException("State machine execution failed.", e);
        } finally {
            // The execution-level context is rebound because the loop may have left a state
            // context in place. The completion log then carries execution fields before the
            // caller's context is restored.
            WorkflowLogContext.bind(executionLogContext);
            logWorkflowCompletion(workflow, executionStartMillis);
            WorkflowLogContext.restore(previousContext);
        }
    }

    /**
     * Logs runtime in whole seconds, truncated, so 2.9 s is reported as 2. Any failure here is
     * only logged and never replaces the run's own outcome or exception.
     */
    private void logWorkflowCompletion(Workflow workflow, long startNanos) {
        if (workflow == null || workflow.getWorkflowDataStore() == null) {
            return;
        }
        try {
            long elapsedSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startNanos);
            JSONObject metadata = new JSONObject();
            metadata.put("runtime_sec", elapsedSeconds);

            String agentId = resolveContextValue(workflow, "agent_id");
            if (StringUtils.isNotNullOrEmpty(agentId)) {
                metadata.put("agent_id", agentId);
            }
            // An empty connector id is passed on as null rather than as an empty string.
            String sawsId = resolveContextValue(workflow, "saws_connector_id");

            logger.infoWithGatewayMetadata(
                    "WORKFLOW_COMPLETION",
                    null,
                    StringUtils.isNullOrEmpty(sawsId) ? null : sawsId,
                    metadata);
        } catch (Exception loggingException) {
            logger.error("Failed to log workflow completion telemetry", loggingException);
        }
    }

    /**
     * Returns "" rather than null when the value is missing, so callers can test it with one
     * null-or-empty check.
     */
    private String resolveContextValue(Workflow workflow, String key) {
        if (workflow == null || workflow.getWorkflowDataStore() == null
                || workflow.getWorkflowDataStore().getContext() == null) {
            return "";
        }
        Object value = workflow.getWorkflowDataStore().getContext().get(key);
        return value != null ? String.valueOf(value) : "";
    }

    /**
     * Holds an outer task's future with its wait limit in seconds, plus the ids used in log
     * messages.
     */
    private static final class PendingAction {
        private final Future<Boolean> future;
        private final long timeoutSeconds;
        private final String stateId;
        private final String actionId;

        private PendingAction(Future<Boolean> future, long timeoutSeconds, String stateId, String actionId) {
            this.future = future;
            this.timeoutSeconds = timeoutSeconds;
            this.stateId = stateId;
            this.actionId = actionId;
        }

        private String describe() {
            return "state '" + stateId + "' action '" + actionId + "'";
        }
    }

    /**
     * @param workflow       Workflow.java object.
     * @param state          State.java object.
     * @param webhookPayload JSON payload of the webhook.
     * @return True if execution should be stopped (e.g., pending webhook action), otherwise False.
     * 
     *         Performs the actions associated with a state.
     */
    public boolean performStateActions(Workflow workflow, State state, JSONObject webhookPayload) {
        // Works in two passes: every action of the state is submitted first so they can run in
        // parallel, then each future is waited on in submission order. exceptionOccurred records
        // any rejection, timeout or failure across both passes.
        List<PendingAction> pendingActions = new ArrayList<>();
        boolean exceptionOccurred = false;
        for (Action action : state.getActions()) {
            logger.info("Working on Action {}", action.getId());
            // Submit action to the executor and keep the future task
            final Action _action = action;
            WorkflowLogContext actionLogContext = buildActionLogContext(workflow, state, action);
            // The task re-reads the action's status when it runs. A pending webhook receives the
            // incoming payload, a NOT_STARTED action is executed, and anything else only saves the
            // workflow.
            Callable<Boolean> task = () -> {
                // Finding action's source config
                WorkflowSourceConfig sourceConfig = workflow.findSourceConfig(_action);
                if (RefActionType.isWebhook(_action.getActionType()) // Exclusive Webhook action
                        && RefExecutionState.isPending(_action.getCurrentExecutionState())) {
                    // The webhook payload's JSON text is handed over as this action's results.
                    boolean stopExecution = _action.saveActionResults(workflow, state,
                            webhookPayload.toJSONString(), pollingUrls.getGetWorkflowStateUrlApi(), tordeTroProperties);
                    workflow.saveWorkflowState(tordeTroProperties);
                    if (stopExecution) {
                        return true;
                    }
                } else if (RefExecutionState.isNotStarted(_action.getCurrentExecutionState())) {
                    LogHandler.sendActionStartLogToUI(workflow, state, _action);
                    String response = performTaskStateAction(workflow, state, _action, sourceConfig,
                            webhookPayload, tordeTroProperties.getApiKey());
                    // A true result from saveActionResults is saved and passed straight up as a
                    // request to stop.
                    if (_action.saveActionResults(workflow, state, response,
                            pollingUrls.getGetWorkflowStateUrlApi(), tordeTroProperties)) {
                        workflow.saveWorkflowState(tordeTroProperties);
                        return true;
                    }
                }
                // Every other path saves, then asks to stop only if the action is now a pending
                // webhook.
                workflow.saveWorkflowState(tordeTroProperties);
                return shouldStopExecution(_action);
            };
            try {
                Future<Boolean> future = workflowExecutor.submit(WorkflowLogContext.wrap(actionLogContext, task));
                // The outer limit is the action's own timeout plus OUTER_WAIT_BUFFER_SECONDS.
                pendingActions.add(new PendingAction(
                        future,
                        action.findTimeout(workflow) + OUTER_WAIT_BUFFER_SECONDS,
                        state.getId(),
                        action.getId()
                ));
            } catch (RejectedExecutionException ree) {
                // A rejected action is marked errored and saved, and the loop moves on to submit
                // the remaining actions.
                logger.error("Workflow executor pool saturated; rejecting action " + action.getId()
                        + " for state " + state.getId());
                action.handleError(workflow, state,
                        String.format(
                                "Error: Action %s for state '%s' rejected - workflow executor pool saturated.",
                                action.getId(), state.getId()),
                        false);
                try {
                    workflow.saveWorkflowState(tordeTroProperties);
                } catch (Exception saveException) {
                    logger.error("Failed to persist workflow state after rejecting action " + action.getId(), saveException);
                }
                exceptionOccurred = true;
                continue;
            }
        }

        boolean shouldStopExecution = false;
        // Each future gets its own full window in turn, so the waits add up. For example, three
        // actions with 60 s timeouts can take up to 3 × 90 = 270 s in the worst case.
        for (PendingAction pending : pendingActions) {
            try {
                if (pending.future.get(pending.timeoutSeconds, TimeUnit.SECONDS)) {
                    shouldStopExecution = true;
                }
            } catch (TimeoutException te) {
                logger.error("Outer action task for " + pending.describe()
                        + " did not complete within " + pending.timeoutSeconds + " seconds safety window; cancelling.");
                // If the outer task is blocked in performTaskStateAction's future.get, the
                // interrupt sends it to that method's InterruptedException branch, which cancels
                // the inner task too.
                pending.future.cancel(true);
                exceptionOccurred = true;
            } catch (Exception e) {
                logger.error("Error while waiting for outer action task to complete for "
                        + pending.describe(), e);
                exceptionOccurred = true;
            }
        }
        // Any rejection, timeout or failure returns false, so the state machine moves on instead
        // of parking, even when another action asked to stop.
        if (exceptionOccurred) {
            return false;
        }
        return shouldStopExecution;
    }

    /**
     * @param action Action.java object.
     * @return True if the action is a pending Webhook action, otherwise False.
     * 
     *         Determines if execution should be halted based on the action type and state.
     */
    public boolean shouldStopExecution(Action action) {
        // Called after the action's results have been saved, so it reflects the status the action
        // has at that point.
        return RefActionType.isWebhook(action.getActionType())
                && RefExecutionState.isPending(action.getCurrentExecutionState());
    }

    /**
     * @param workflow             Workflow.java object.
     * @param state                State.java object.
     * @param action               Action.java object.
     * @param workflowSourceConfig WorkflowSourceConfig.java object.
     * @param webhookPayload       JSON payload of the webhook.
     * @return The action's response, or an empty string if it was rejected, timed out or failed.
     * 
     *         Performs a task-based action.
     */
    public String performTaskStateAction(Workflow workflow, State state, Action action,
            WorkflowSourceConfig workflowSourceConfig, JSONObject webhookPayload, String apiKey) {
        // The same action context is bound here and wrapped around the inner task, so log lines
        // from the actionExecutor thread carry the state and action ids.
        WorkflowLogContext actionLogContext = buildActionLogContext(workflow, state, action);
        WorkflowLogContext previousContext = WorkflowLogContext.bind(actionLogContext);
        try {

        // Stays "" when the action is rejected, times out, is interrupted or fails.
        String response = "";
        Callable<String> task = () -> {
            // The type-specific setup runs on the action thread just before execute. Each cast
            // relies on the action type matching its class; a mismatch throws there and surfaces
            // below as an ExecutionException. REST and SOAP actions get a new consolidated
            // response buffer for each run.
            try {
                // action specific setup
                if (RefActionType.isCustomFunction(action.getActionType())) {
                    ((CustomFunctionAction) action).setPythonCodeExecutionApiUrl(
                            pollingUrls.getPythonCodeExecutionApi(), tordeTroProperties.getPythonServicePort());
                } else if (RefActionType.isJdbc(action.getActionType())) {
                    ((JdbcAction) action).setDataSourceFactory(dataSourceFactory);
                } else if (RefActionType.isRest(action.getActionType())
                        || RefActionType.isSoap(action.getActionType())) {
                    ((RestAction) action).setConsolidatedResponse(new StringBuilder());
                }
                return action.execute(workflow, state, workflowSourceConfig, webhookPayload,
                        tordeTroProperties);
            } catch (Exception e1) {
                // Log the error and ensure it can be picked up by the outer catch block
                logger.error("Error occurred while performing state action. Details: " + e1, e1);
                // Rethrown so that future.get reports it as an ExecutionException.
                throw e1;
            }
        };
        // The timeout is in seconds. The same value plus OUTER_WAIT_BUFFER_SECONDS bounds the
        // outer wait in performStateActions.
        long timeout = action.findTimeout(workflow);
        logger.info("Timeout value: ", timeout);
        final Future<String> future;
        try {
            // If the pool rejects the task, the action is marked errored and "" is returned
            // without waiting.
            future = actionExecutor.submit(WorkflowLogContext.wrap(actionLogContext, task));
        } catch (RejectedExecutionException ree) {
            logger.error("Action executor pool saturated; rejecting action " + action.getId()
                    + " for state " + state.getId());
            action.handleError(workflow, state,
                    String.format(
                            "Error: Action %s for state '%s' rejected - action executor pool saturated.",
                            action.getId(), state.getId()),
                    false);
            return response;
        }
        try {
            response = future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException te) { // Catch task might time out.
            logger.error("Task timed out after " + timeout + " seconds.");
            // cancel(true) interrupts the action thread. The action actually stops only if its
            // code responds to interruption.
            future.cancel(true); // Cancel the task
            String errorMessage = String.format("Error: Action %s for state '%s' timed out after %d seconds.",
                    action.getId(), state.getId(), timeout);
            action.handleError(workflow, state, errorMessage, false);
        } catch (InterruptedException ie) {
            // The waiting thread was interrupted: keep the flag, stop the inner task and mark the
            // action errored. An empty response is returned.
            Thread.currentThread().interrupt();
            future.cancel(true);
            logger.error("Interrupted while waiting for task execution: " + ie, ie);
            action.handleError(workflow, state, String.format("Error: Action %s for state '%s' was interrupted.",
                    action.getId(), state.getId()), false);
        } catch (ExecutionException e) {
            // A failure inside the action marks it errored, and an empty response is returned.
            logger.error("Exception in task execution: " + e, e);
            // The cause is formatted with %s, so the message holds the underlying exception's
            // toString text.
            action.handleError(workflow, state, String.format("Error: Action %s for state '%s' failed: %s",
                    action.getId(), state.getId(), e.getCause()), false);
        }
        return response;
        } finally {
            WorkflowLogContext.restore(previousContext);
        }
    }
}
