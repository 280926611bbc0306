/*
 * Names the execution states a step can report and tests a status string against them ignoring
 * case, so "completed" matches COMPLETED and null matches none.
 */
package com.tordetro.workflow.model.Ref;

public class RefExecutionState {
  public static final String COMPLETED = "COMPLETED";
  public static final String PENDING = "PENDING";
  public static final String NOT_STARTED = "NOT_STARTED";
  public static final String ERRORED = "ERRORED";
  public static final String RESUMED = "RESUMED";

  public static boolean isCompleted(String executionState) {
    return COMPLETED.equalsIgnoreCase(executionState);
  }

  public static boolean isPending(String executionState) {
    return PENDING.equalsIgnoreCase(executionState);
  }

  public static boolean isNotStarted(String executionState) {
    return NOT_STARTED.equalsIgnoreCase(executionState);
  }

  public static boolean isErrored(String executionState) {
    return ERRORED.equalsIgnoreCase(executionState);
  }

  public static boolean isResumed(String executionState) {
    return RESUMED.equalsIgnoreCase(executionState);
  }

  /**
   * Covers every state but PENDING and NOT_STARTED, so "pending" returns false while "resumed"
   * returns true.
   */
  public static boolean isCompletedOrErroredorResumed(String status) {
    return (isCompleted(status) || isErrored(status) || isResumed(status));
  }}
