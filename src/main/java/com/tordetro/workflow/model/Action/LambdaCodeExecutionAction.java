/*
 * Reuses DataProcessorAction's function parameters but overrides execute so that it only resolves
 * function_params against the workflow, stores the resolved map back on the action and returns
 * null. saveActionResultsHandler makes the given state the state machine's start state, sets the
 * execution state to PENDING and records the state and action in the workflow data store. Any
 * failure there is reported through handleError and then rethrown as IllegalStateException.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.StateMachine;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;

import org.json.simple.JSONObject;

public class LambdaCodeExecutionAction extends DataProcessorAction {

    private static final CustomLogger logger = CustomLogger.getLogger(LambdaCodeExecutionAction.class);

    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, org.json.simple.JSONObject webhookPayload, TordeTroProperties tordeTroProperties) throws Exception {
        // Replacing the configured map with its resolved form means a later call resolves the
        // already resolved values, not the original references.
        setFunctionParams(resolveFunctionParams(workflow));
        logger.debug("LambdaCodeExecutionAction.execute | action_id={} | function_params={}",
                getId(), getFunctionParams());
        return null;
    }


    public void saveActionResultsHandler(Workflow workflow, State state){
        try {
            // Mark this state as the start state with a pending execution
            StateMachine stateMachine = workflow.getStateMachine();
            stateMachine.setStartState(state.getId());
            stateMachine.setCurrentExecutionState("PENDING");

            workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);
        }
        catch (Exception e){
            logger.error("Error while saving action results for Lambda Code Execution action", e);
            // The error is reported to the workflow before the exception is thrown, so the state
            // records the failure even if the caller handles the exception.
            handleError(workflow, state, "Error: Action " + state.getId() + "." + id
                    + " failed while saving its results. Error: " + e.getMessage(), false);
            throw new IllegalStateException("Error while saving action results for Lambda Code Execution action", e);
        }
    }
}
