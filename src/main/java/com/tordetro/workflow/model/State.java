/*
 * Models one workflow state: its id, name, type, successor states for success and error, its
 * execution state and status, and its ordered actions. Several getters fill in a default and store
 * it in the field: "task", "END", "NOT_STARTED", and true for proceedOnFailure. Execution code
 * updates progress through updateStateMetadata and errorAllActions. The static findPendingState
 * picks the state to resume from a map. isStateErrored and shouldStopExecution together decide
 * whether a failed state halts the workflow.
 */
package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.WebhookAction;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class State {
	
	private static final CustomLogger logger = CustomLogger.getLogger(State.class);

	@JsonProperty("id")
	private String id;
	
	@JsonProperty("state_name")
	private String stateName;

	@JsonProperty("state_type")
	private String stateType;

	@JsonProperty("next_state")
	private String nextState;
	
	@JsonProperty("next_state_on_error")
	private String nextStateOnError;
	
	@JsonProperty("current_execution_state")
	private String currentExecutionState;
	
	@JsonProperty("current_execution_status")
	private String currentExecutionStatus;
	
	@JsonProperty("proceed_on_failure")
	private Boolean proceedOnFailure;
	
	/**
	 * In the main method the first action is cast to WebhookAction, so the deserialized list holds
	 * concrete Action subtypes.
	 */
	@JsonProperty("actions")
	private List<Action> actions;
	
	/**
	 * A missing or empty value becomes "END" and is stored back into the field.
	 */
	public String getNextStateOnError() {
		if(StringUtils.isNullOrEmpty(nextStateOnError)) {
			nextStateOnError = "END";
		}
		return nextStateOnError;
	}

	public void getNextStateOnError(String nextStateOnError) {
		this.nextStateOnError = nextStateOnError;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}
	
	

	/**
	 * A missing flag means proceed, and true is stored back. This is why shouldStopExecution only
	 * stops when the JSON explicitly sets false.
	 */
	public Boolean getProceedOnFailure() {
		if(proceedOnFailure == null) {
			proceedOnFailure = true;
		}
		return proceedOnFailure;
	}

	public void setProceedOnFailure(Boolean proceedOnFailure) {
		this.proceedOnFailure = proceedOnFailure;
	}
	
	/**
	 * Only null is defaulted to "NOT_STARTED". An empty string, as in the sample JSON in main, is
	 * returned unchanged.
	 */
	public String getCurrentExecutionState() {
		if(currentExecutionState == null) {
			currentExecutionState = "NOT_STARTED";
		}
		return currentExecutionState;
	}

	public void setCurrentExecutionState(String currentExecutionState) {
		this.currentExecutionState = currentExecutionState;
	}

	public String getCurrentExecutionStatus() {
		return currentExecutionStatus;
	}

	public void setCurrentExecutionStatus(String currentExecutionStatus) {
		this.currentExecutionStatus = currentExecutionStatus;
	}

	/**
	 * A null or empty type becomes "task" and is stored back into the field.
	 */
	public String getStateType() {
		if(StringUtils.isNullOrEmpty(stateType)) {
			stateType = "task";
		}
		return stateType;
	}

	public void setStateType(String type) {
		stateType = type;
	}

	public String getNextState() {
		if(StringUtils.isNullOrEmpty(nextState)) {
			nextState = "END";
		}
		return nextState;
	}

	public void setNextState(String nextState) {
		this.nextState = nextState;
	}

	public String getId() {
		return id;
	}

	public void setId(String stateId) {
		id = stateId;
	}

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}
	
	/**
	 * Overwrites both fields together, passing nulls through as given.
	 */
	public void updateStateMetadata(String state, String status) {
		this.setCurrentExecutionState(state);
		this.setCurrentExecutionStatus(status);
	}
	
	/**
	 * Sets the state and each of its actions to ERRORED/FAILURE. A null actions list throws
	 * NullPointerException after the state itself has already been marked.
	 */
	public void errorAllActions() {
		
		this.setCurrentExecutionState("ERRORED");
		this.setCurrentExecutionStatus("FAILURE");
		
		for(Action action: this.getActions()) {
			action.setCurrentExecutionState("ERRORED");
			action.setCurrentExecutionStatus("FAILURE");
		}
	}
	
	/**
	 * Linear search that returns the first action whose id equals actionId, or null if none
	 * matches. An action with a null id throws NullPointerException.
	 */
	public Action findAction(String actionId) {
		for(Action action: actions) {
			if(action.getId().equals(actionId)) {
				return action;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first state in the map's iteration order whose execution state RefExecutionState
	 * reports as pending. With several pending states, the Map implementation decides which one is
	 * returned. A null map yields null. Any exception, for example a null value in the map, is
	 * logged and also yields null.
	 */
	public static State findPendingState(Map<String, State> states) {
		if(states == null)	return null;
		
		State pendingState = null;
		
		try {
			for(String stateKey: states.keySet()) {
				State state = states.get(stateKey);
				if(RefExecutionState.isPending(state.getCurrentExecutionState())) {
					pendingState = state;
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Error while finding pending state", e);
		}
		
		
		return pendingState;
	}
	
	// True only when every action is errored
	public boolean isStateErrored() {
		// An empty actions list returns true because nothing fails the loop. A null list throws
		// inside the try and returns false.
		try {
			for(Action action: getActions()) {
				if(RefExecutionState.isErrored(action.getCurrentExecutionState()) == false) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			logger.error("Error while checking if state is errored: " + e.getMessage(), e);
			return false;
		}
		
	}
	
	/**
	 * Example: two errored actions with proceed_on_failure false gives true. The same actions with
	 * the flag absent give false, because the getter defaults it to true.
	 */
	public boolean shouldStopExecution() {
		if(isStateErrored() == true && getProceedOnFailure() == false) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Parses a sample state, then prints its id, the first action's id and that action's metadata
	 * flag. The cast throws ClassCastException if the first action is not bound as a
	 * WebhookAction.
	 */
	public static void main(String[] args) {
		String stateJson = "{\r\n"
				+ "                \"state_id\": \"step_1\",\r\n"
				+ "                \"state_name\": \"cerillion_and_sigma_dpm\",\r\n"
				+ "                \"state_type\": \"TASK\",\r\n"
				+ "                \"next_state\": \"step_2\",\r\n"
				+ "                \"next_state_on_error\": \"END\",\r\n"
				+ "                \"current_execution_state\":\"\",\r\n"
				+ "                \"actions\": [\r\n"
				+ "                    {\r\n"
				+ "                        \"seq_id\": 1,\r\n"
				+ "                        \"action_id\": \"api\",\r\n"
				+ "                        \"action_type\": \"WEBHOOK\",\r\n"
				+ "                        \"label\": \"Cerillion CRM & Sigma DPM\",\r\n"
				+ "                        \"timeout\": 120,\r\n"
				+ "                        \"display_on_ui\": true,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true,\r\n"
				+ "                        \"include_tordetro_metadata_in_payload\": true,\r\n"
				+ "                        \"source_id\": \"3421511\",\r\n"
				+ "                        \"url\": \"/V1/trigger-Tordetro-bot/\",\r\n"
				+ "                        \"method\": \"POST\",\r\n"
				+ "                        \"payload\": {\r\n"
				+ "                            \"tordetro_metadata\": {\r\n"
				+ "                                \"execution_id\": \"$$.execution_id\",\r\n"
				+ "                                \"instance\": \"$$.context.instance\"\r\n"
				+ "                            },\r\n"
				+ "                            \"customer_id\": \"$$.context.customer_id\",\r\n"
				+ "                            \"bu_id\": \"$$.context.country\"\r\n"
				+ "                        },\r\n"
				+ "                        \"output_key\": \"crm_data\"\r\n"
				+ "                    }\r\n"
				+ "                ]\r\n"
				+ "            }";
		
		State state = JsonObjectMapperUtil.getObjectFromJsonString(stateJson, State.class);
		System.out.println(state.getId());
		Action action = state.getActions().get(0);
		System.out.println(action.getId());
		WebhookAction webhookAction = (WebhookAction) action;
		System.out.println(webhookAction.getIncludeTordeTroMetadataInPayload());
	}
}
