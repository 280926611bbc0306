/*
 * Holds the string constants for the gateway monitoring context and the event types that can be
 * reported under it. Each value is its constant's name without the CONTEXT_ or EVENT_ prefix, and
 * the heartbeat logger writes the same HEARTBEAT and GATEWAY_MONITORING strings as its own
 * literals.
 */
package com.tordetro.model.ref;

/**
 * Gateway monitoring event types and context.
 */
public final class RefGatewayMonitoring {

	public static final String CONTEXT_GATEWAY_MONITORING = "GATEWAY_MONITORING";

	public static final String EVENT_HEARTBEAT = "HEARTBEAT";
	public static final String EVENT_RESOURCE_METRICS = "RESOURCE_METRICS";
	public static final String EVENT_DISTRIBUTED_PERMIT_METRICS = "DISTRIBUTED_PERMIT_METRICS";
	public static final String EVENT_LOG_QUALITY_METRICS = "LOG_QUALITY_METRICS";
	public static final String EVENT_DUPLICATE_EXECUTION_ALERT = "DUPLICATE_EXECUTION_ALERT";

	public static final String EVENT_SOURCE_ERROR = "SOURCE_ERROR";
	public static final String EVENT_CONNECTION_ERROR = "CONNECTION_ERROR";
	public static final String EVENT_QUERY_ERROR = "QUERY_ERROR";
	public static final String EVENT_DB_LEASE_TIMEOUT = "DB_LEASE_TIMEOUT";
	public static final String EVENT_WORKFLOW_COMPLETION = "WORKFLOW_COMPLETION";
	public static final String EVENT_WORKFLOW_ERROR = "WORKFLOW_ERROR";
	public static final String EVENT_GATEWAY_SHUTDOWN = "GATEWAY_SHUTDOWN";

	/**
	 * Private so that the class, which holds only static constants, cannot be instantiated.
	 */
	private RefGatewayMonitoring() {
	}
}
