package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * The states of a workflow, where a run starts and how far it got.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StateMachine {

    public static final long DEFAULT_TIMEOUT_SECONDS = 120L;

    @JsonProperty("start_state")
    private String startState;

    @JsonProperty("current_execution_state")
    private String currentExecutionState;

    /**
     * Seconds an action may run when it sets no timeout of its own.
     */
    @JsonProperty("default_timeout")
    private Long defaultTimeout;

    @JsonProperty("states")
    private List<State> states;

    public Long getDefaultTimeout() {
        return defaultTimeout != null ? defaultTimeout : DEFAULT_TIMEOUT_SECONDS;
    }

    /**
     * The first state whose id matches, ignoring case, or null.
     */
    public State findState(String stateId) {
        if (states != null) {
            for (State state : states) {
                if (state.getId() != null && state.getId().equalsIgnoreCase(stateId)) {
                    return state;
                }
            }
        }
        return null;
    }
}
