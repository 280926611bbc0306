/*
 * Decides whether monitor logs are emitted, using two flags from the shared properties: always
 * true when isK8sSaws is false, and otherwise true only outside the batch role.
 */
package com.tordetro.monitoring;

import com.tordetro.properties.TordeTroProperties;

import org.springframework.stereotype.Component;

/**
 * Policy controlling when monitor logs should be emitted.
 */
@Component
public class MonitorEmissionPolicy {

	private final TordeTroProperties tordeTroProperties;

	public MonitorEmissionPolicy(TordeTroProperties tordeTroProperties) {
		this.tordeTroProperties = tordeTroProperties;
	}

	public boolean shouldEmitMonitorLogs() {
		if (!tordeTroProperties.isK8sSaws()) {
			return true;
		}
		return !tordeTroProperties.isBatchRole();
	}
}
