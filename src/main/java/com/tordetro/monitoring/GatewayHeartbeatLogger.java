/*
 * Every 60 seconds, writes one JSON heartbeat line through the custom logger with the event type,
 * the monitoring context, the configured saws id and a version string. The version is read only
 * once, in the constructor, from the saws.version key of application.properties on the classpath.
 * It falls back to "unknown" when the resource or the key is missing or when reading fails. Each
 * scheduled run does nothing in the batch role or when no saws id is set.
 */
package com.tordetro.monitoring;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;

import java.io.InputStream;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Emits a monitoring heartbeat log entry on a fixed schedule
 * when not running in the batch role.
 */
@Component
public class GatewayHeartbeatLogger {

	private static final CustomLogger logger = CustomLogger.getLogger(GatewayHeartbeatLogger.class);

	private static final String EVENT_TYPE = "HEARTBEAT";
	private static final String CONTEXT = "GATEWAY_MONITORING";

	private final TordeTroProperties tordeTroProperties;
	private final String gatewayVersion;

	public GatewayHeartbeatLogger(TordeTroProperties tordeTroProperties) {
		this.tordeTroProperties = tordeTroProperties;
		this.gatewayVersion = resolveVersion();
	}

	@Scheduled(fixedRate = 60000)
	public void publishHeartbeat() {
		if (tordeTroProperties.isBatchRole()) {
			return;
		}
		Long sawsId = tordeTroProperties.getSawsId();
		if (sawsId == null) {
			return;
		}
		JSONObject payload = new JSONObject();
		payload.put("event_type", EVENT_TYPE);
		payload.put("context", CONTEXT);
		// The id is sent as a string, so 42 becomes "42".
		payload.put("saws_id", String.valueOf(sawsId));
		payload.put("gateway_version", gatewayVersion);
		logger.info(payload.toJSONString());
	}

	private String resolveVersion() {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("application.properties")) {
			if (in == null) {
				return "unknown";
			}
			Properties props = new Properties();
			props.load(in);
			return props.getProperty("saws.version", "unknown");
		} catch (Exception ex) {
			return "unknown";
		}
	}
}
