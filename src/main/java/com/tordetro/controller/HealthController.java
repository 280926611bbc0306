/*
 * Serves the health endpoints. Startup and liveness always answer UP. Readiness checks the
 * websocket client first, then Redis and then the consumer group, but the last two only when the
 * connector protocol is enabled and a probe bean exists. The first failed check returns 503, with
 * a body that names the failing dependency and the ones that already passed.
 */
package com.tordetro.controller;

import com.tordetro.gateway.connector.ConnectorReadinessProbe;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.websocket.ConnectionManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthController {

    @Autowired
	private TordeTroProperties tordeTroProperties;

    /**
     * This bean is optional and stays null when none is defined; readiness then skips the Redis
     * and consumer group checks.
     */
    @Autowired(required = false)
    private ConnectorReadinessProbe connectorReadinessProbe;

    /**
     * Returns 200 as soon as the application can serve requests, without checking any dependency.
     */
    @GetMapping("/health/startup")
    public ResponseEntity<Map<String, String>> startup() {
        return ResponseEntity.ok(Map.of("status", "UP"));
    }

    @GetMapping("/health")
    public ResponseEntity<Map<String, String>> liveness() {
        return ResponseEntity.ok(Map.of("status", "UP"));
    }

    @GetMapping("/health/ready")
    public ResponseEntity<Map<String, String>> readiness() {
        // The websocket check runs first, because every later body reports wss as connected.
        boolean wssConnected = ConnectionManager.isClientOpen();
        if (!wssConnected) {
            return ResponseEntity.status(503).body(Map.of("status", "DOWN", "wss", "disconnected"));
        }

        // Only check Redis and the consumer group when the connector protocol is enabled and a probe is available.
        if (tordeTroProperties != null && tordeTroProperties.isConnectorProtocolEnabled() && connectorReadinessProbe != null) {
            // A Redis failure returns before the consumer group is checked, since joining the
            // group needs Redis.
            if (!connectorReadinessProbe.isRedisConnected()) {
                return ResponseEntity.status(503).body(Map.of("status", "DOWN", "wss", "connected",
                        "redis", "disconnected"));
            }
            if (!connectorReadinessProbe.isConsumerGroupJoined()) {
                // Redis is reachable but the consumer group has not been joined yet.
                return ResponseEntity.status(503).body(Map.of("status", "DOWN", "wss", "connected",
                        "redis", "connected", "consumerGroup", "not_joined"));
            }
        }
        // Reached when the websocket is open and the connector checks either passed or were
        // skipped.
        return ResponseEntity.ok(Map.of("status", "UP", "wss", "connected"));
    }
}
