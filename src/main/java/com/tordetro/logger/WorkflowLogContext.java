/*
 * Holds one immutable set of workflow identifiers (execution, agent, state and action), cleans
 * each value and precomputes a "[wf key=value ...]" prefix. A per-thread slot holds the active
 * context. bind returns the earlier binding so callers can pass it back to restore, and wrap does
 * this around a task so the context follows it to another thread. decorate and applyTo read that
 * slot to prefix plain log messages or to fill in missing metadata keys.
 */
package com.tordetro.logger;

import com.tordetro.util.core.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.simple.JSONObject;

/**
 * Thread-bound context for correlating runtime Java logs with workflow and agent execution
 * identifiers.
 */
public final class WorkflowLogContext {
	/**
	 * Active context for this thread; an unbound slot is cleared with remove, never set to null.
	 */
	private static final ThreadLocal<WorkflowLogContext> CURRENT = new ThreadLocal<>();
	/**
	 * clean truncates longer values to this length after collapsing whitespace; it never rejects
	 * them.
	 */
	private static final int MAX_VALUE_LENGTH = 64;

	public static final String EXECUTION_ID = "execution_id";
	public static final String AGENT_ID = "agent_id";
	public static final String STATE_ID = "state_id";
	public static final String ACTION_ID = "action_id";

	private final String executionId;
	private final String agentId;
	private final String stateId;
	private final String actionId;
	private final String prefix;

	private WorkflowLogContext(String executionId, String agentId, String stateId, String actionId) {
		this.executionId = clean(executionId);
		this.agentId = clean(agentId);
		this.stateId = clean(stateId);
		this.actionId = clean(actionId);
		// Must run last, because buildPrefix reads the cleaned fields through asMap.
		this.prefix = buildPrefix();
	}

	/**
	 * Only the execution and agent ids come from the map; state and action start as null and are
	 * added by withState or withAction. A null map gives an empty context whose prefix is "".
	 */
	public static WorkflowLogContext from(Map<String, Object> context) {
		if (context == null) {
			return new WorkflowLogContext(null, null, null, null);
		}
		return new WorkflowLogContext(
				value(context, EXECUTION_ID),
				resolveAgentId(context),
				null,
				null);
	}

	public WorkflowLogContext withAction(String stateId, String actionId) {
		return new WorkflowLogContext(executionId, agentId, stateId, actionId);
	}

	public WorkflowLogContext withState(String stateId) {
		return new WorkflowLogContext(executionId, agentId, stateId, null);
	}

	/**
	 * A json-simple JSONObject is a Map, so it goes straight to from.
	 */
	public static WorkflowLogContext fromJson(JSONObject context) {
		return from(context);
	}

	public static WorkflowLogContext current() {
		return CURRENT.get();
	}

	/**
	 * Returns the earlier binding for the caller to pass to restore in a finally block; passing
	 * null unbinds.
	 */
	public static WorkflowLogContext bind(WorkflowLogContext context) {
		WorkflowLogContext previous = CURRENT.get();
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
		return previous;
	}

	public static void restore(WorkflowLogContext previous) {
		if (previous == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(previous);
		}
	}

	public static void clear() {
		CURRENT.remove();
	}

	public static String decorate(String message) {
		WorkflowLogContext context = CURRENT.get();
		if (context == null || context.prefix.isEmpty()) {
			return message;
		}
		// A null or empty message becomes just the prefix.
		if (message == null || message.isEmpty()) {
			return context.prefix;
		}

		// Structured (JSON/XML) messages are left untouched
		char first = message.charAt(0);
		if (first == '{' || first == '<') {
			return message;
		}

		// For example, prefix "[wf execution_id=e1 agent_id=a7]" and message "started" give "[wf
		// execution_id=e1 agent_id=a7] started".
		return context.prefix + " " + message;
	}

	public static void applyTo(JSONObject metadata) {
		WorkflowLogContext context = CURRENT.get();
		if (metadata == null || context == null) {
			return;
		}
		// Keys already in the metadata win; only absent keys are copied from the context.
		for (Map.Entry<String, String> entry : context.asMap().entrySet()) {
			if (!metadata.containsKey(entry.getKey())) {
				metadata.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The context is fixed when wrap is called and bound on whatever thread runs the task; that
	 * thread's earlier binding comes back even if the task throws.
	 */
	public static Runnable wrap(WorkflowLogContext context, Runnable task) {
		return () -> {
			WorkflowLogContext previous = bind(context);
			try {
				task.run();
			} finally {
				restore(previous);
			}
		};
	}

	public static <T> Callable<T> wrap(WorkflowLogContext context, Callable<T> task) {
		return () -> {
			WorkflowLogContext previous = bind(context);
			try {
				return task.call();
			} finally {
				restore(previous);
			}
		};
	}

	/**
	 * Captures the caller's context at wrap time; if none is bound, the wrapped task runs unbound.
	 */
	public static Runnable wrapWithCurrent(Runnable task) {
		return wrap(current(), task);
	}

	public String getPrefix() {
		return prefix;
	}

	public String getExecutionId() {
		return executionId;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getStateId() {
		return stateId;
	}

	public String getActionId() {
		return actionId;
	}

	public boolean isEmpty() {
		return prefix.isEmpty();
	}

	@Override
	public String toString() {
		return prefix;
	}

	/**
	 * Insertion order fixes the prefix order as execution, agent, state, action; null or empty
	 * fields are left out.
	 */
	public Map<String, String> asMap() {
		Map<String, String> values = new LinkedHashMap<>();
		putIfPresent(values, EXECUTION_ID, executionId);
		putIfPresent(values, AGENT_ID, agentId);
		putIfPresent(values, STATE_ID, stateId);
		putIfPresent(values, ACTION_ID, actionId);
		return values;
	}

	private String buildPrefix() {
		Map<String, String> values = asMap();
		if (values.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder("[wf");
		for (Map.Entry<String, String> entry : values.entrySet()) {
			builder.append(' ')
					.append(entry.getKey())
					.append('=')
					.append(entry.getValue());
		}
		builder.append(']');
		return builder.toString();
	}

	private static void putIfPresent(Map<String, String> values, String key, String value) {
		if (StringUtils.isNotNullOrEmpty(value)) {
			values.put(key, value);
		}
	}

	private static String value(Map<String, Object> context, String key) {
		Object value = context.get(key);
		return value == null ? null : String.valueOf(value);
	}

	// Falls back to analysis_id when agent_id is blank
	private static String resolveAgentId(Map<String, Object> context) {
		String agentId = value(context, AGENT_ID);
		// clean is used only for the test, and the raw value is returned; the constructor cleans
		// it later. A blank or "null" agent id falls back to analysis_id.
		return StringUtils.isNotNullOrEmpty(clean(agentId))
				? agentId
				: value(context, "analysis_id");
	}

	private static String clean(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		// The text "null" in any case, after trimming, counts as absent.
		if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
			return null;
		}
		// For example, " run 42\tA " trims to "run 42\tA" and becomes "run_42_A".
		String collapsed = trimmed.replaceAll("\\s+", "_");
		return collapsed.length() <= MAX_VALUE_LENGTH
				? collapsed
				: collapsed.substring(0, MAX_VALUE_LENGTH);
	}
}
