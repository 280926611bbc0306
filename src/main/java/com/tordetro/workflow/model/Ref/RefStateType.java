package com.tordetro.workflow.model.Ref;

/**
 * State types of the workflow engine. Checks ignore case and give false for null.
 */
public class RefStateType {

    public static final String TASK = "task";

    public static boolean isTask(String stateType) {
        return TASK.equalsIgnoreCase(stateType);
    }
}
