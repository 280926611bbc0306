/*
 * A REST action whose run parks the workflow in PENDING until a later webhook call delivers its
 * result. The first time results are saved, while the action is still NOT_STARTED, it makes its
 * own state the start state, marks the state and the action PENDING, records both ids in the data
 * store context, and starts a daemon thread that polls the saved workflow. A later save, while the
 * action is PENDING, runs the completion flow with the delivered payload. The polling thread ends
 * when the saved copy leaves PENDING. If the timeout passes first, it marks the action errored and
 * saves the workflow.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.WorkflowLogContext;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.simple.JSONObject;

/**
 * @brief Represents a webhook action that receives a REST payload after pending execution.
 */
public class WebhookAction extends RestAction {
    private static final CustomLogger logger = CustomLogger.getLogger(WebhookAction.class);

    /**
     * Bound to the JSON key include_tordetro_metadata_in_payload. Within this class the flag is
     * only stored and returned.
     */
    @JsonProperty("include_tordetro_metadata_in_payload")
    private boolean includeTordeTroMetadataInPayload;

    public boolean getIncludeTordeTroMetadataInPayload() {
        return includeTordeTroMetadataInPayload;
    }

    public void setIncludeTordeTroMetadataInPayload(boolean includeTordeTroMetadataInPayload) {
        this.includeTordeTroMetadataInPayload = includeTordeTroMetadataInPayload;
    }

    /**
     * Delegates unchanged to RestAction. The pending behaviour comes from
     * saveActionResultsHandler, not from execution.
     */
    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig workflowSourceConfig,
            JSONObject webhookPayload, TordeTroProperties properties) throws Exception {
        return super.execute(workflow, state, workflowSourceConfig, webhookPayload, properties);
    }

    /**
     * Works in two phases keyed on this action's own execution state. NOT_STARTED sets up the wait
     * and PENDING completes it with actionResults; any other state does nothing.
     */
    public void saveActionResultsHandler(Workflow workflow, State state, String actionResults,
            String workflowStateGetUrlApi, TordeTroProperties properties) {
        logger.info("This is a Webhook type action and it's current execution state is", getCurrentExecutionState());
        if (RefExecutionState.isNotStarted(getCurrentExecutionState())) {
            // Moving the start state here makes a resumed run re-enter the state machine at this
            // state, where the action is found PENDING.
            workflow.getStateMachine().setStartState(state.getId());
            workflow.getStateMachine().findState(state.getId()).updateStateMetadata("PENDING", null);
            this.updateActionMetadata(workflow.getWorkflowDataStore(), null, null, "PENDING", null);
            workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);
            // Started only after the PENDING metadata is written, because the checker polls only
            // while this action reports a pending webhook state.
            startWebhookActionTimeoutCheck(workflow, state, workflowStateGetUrlApi, properties);
        } else if (RefExecutionState.isPending(getCurrentExecutionState())) {
            executeActionCompletionFlow(workflow, state, actionResults, properties);
        }
    }

    /**
     * Webhook timeout checker that waits for state action to complete. Since this action is asynchronous. ** Check if
     * action has timed out. Return **TRUE** if action did not timeout ** Return **FALSE** if it did timeout or the
     * check failed. ** Mark action as errored and save the workflow state.
     */
    public boolean checkWebhookActionTimeout(Workflow workflow, State state, String workflowStateGetUrlApi,
            TordeTroProperties properties) {
        // Returns true when no timeout happened or there was nothing to watch. Returns false when
        // the action timed out or the check itself failed.
        try {
            if (RefActionType.isWebhook(this.getActionType())
                    && RefExecutionState.isPending(this.getCurrentExecutionState())) {
                // The timeout is in seconds and the loop wakes every half of it. For example, a
                // timeout of 600 sleeps 300000 ms, so a timeout is noticed on the second wake-up
                // at the earliest. Integer division makes a timeout of 1 give 0 ms between polls.
                int timeout = (int) findTimeout(workflow);
                int sleepTime = (timeout / 2) * 1000; // timeout/2 in milliseconds.
                Action loadedAction;
                while (true) {
                    Thread.sleep(sleepTime);
                    // Progress is read from the persisted copy each round, because resumeExecution
                    // loads and updates its own copy rather than this in-memory one.
                    Workflow loadedWorkflow = Workflow.loadWorkflowState(workflow.getWorkflowDataStore(),
                            workflowStateGetUrlApi, properties);
                    State loadedState = loadedWorkflow.getStateMachine().findState(state.getId());
                    loadedAction = loadedState.findAction(this.getId());
                    // Elapsed time uses this in-memory action's start time, truncated to whole
                    // seconds. For example, 305900 ms gives 305.
                    long startTime = this.getStartTime();
                    long currTime = System.currentTimeMillis();
                    int timePassed = (int) ((currTime - startTime) / 1000L);
                    logger.debug("Execution time passed for action " + this.getId() + " is " + timePassed
                            + " seconds. Timeout is " + timeout + " seconds.");
                    // If the saved copy is no longer a pending webhook, that counts as completion
                    // and the thread ends without changing the workflow.
                    if (!RefActionType.isWebhook(loadedAction.getActionType())
                            || !RefExecutionState.isPending(loadedAction.getCurrentExecutionState())) {
                        logger.info("Action state has changed from pending. Exiting timeout check.");
                        return true;
                    }
                    // The deadline is tested after the state check, so a completion seen in the
                    // same round as the deadline still returns true.
                    if (timePassed >= timeout) {
                        break;
                    }
                }
                logger.info("Current state ", loadedAction.getCurrentExecutionState());
                String errorMessage = String.format("Error: Action %s for state '%s' timed out after %d seconds.",
                        this.getId(), state.getId(), timeout);
                // The error is recorded on this thread's in-memory action, and then this thread's
                // workflow object is saved.
                this.handleError(workflow, state, errorMessage, true);
                // Save workflow state after timeout error
                workflow.saveWorkflowState(properties);
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the thread's owner can still see the interruption
            // after false is returned.
            Thread.currentThread().interrupt();
            logger.error("Thread interrupted while checking async action timeout", e);
            return false;
        } catch (Exception e) {
            logger.error("Error while checking async action timeout", e);
            return false;
        }
    }

    /**
     * Starts a timeout checker for any action execution that starts in "pending" state. This method creates a separate
     * thread to monitor the action's execution and marks it as timed out if it exceeds its timeout value.
     */
    public void startWebhookActionTimeoutCheck(Workflow workflow, State state, String workflowStateGetUrlApi,
            TordeTroProperties properties) {
        Runnable timeoutCheck = WorkflowLogContext.wrapWithCurrent(() -> {
            try {
                boolean result = checkWebhookActionTimeout(workflow, state, workflowStateGetUrlApi, properties);
                logger.info("Async action timeout check completed with result: " + result);
            } catch (Exception e) {
                logger.error("Exception in async action timeout check: ", e);
            }
        });
        // One thread is created per pending webhook, named after the state id. As a daemon it does
        // not keep the JVM alive, so a checker still sleeping at shutdown just ends.
        Thread timeoutChecker = new Thread(timeoutCheck, "WebhookTimeoutChecker-" + state.getId());
        timeoutChecker.setDaemon(true);
        timeoutChecker.start();
    }
}
