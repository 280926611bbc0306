package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.threading.RedisDistributedPermitCoordinator;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Watches Redis connectivity through the readiness probe and, when it comes back after an outage
 * (for example a Sentinel failover), re-asserts the execution leases held by {@link ExecutionMutex}
 * and the DB permits held by {@link RedisDistributedPermitCoordinator}.
 * <p>
 * Polls every {@code tordetro.failoverReassertionPollMs} (default 3 s).
 */
@Component
public class FailoverLeaseReassertion {

    private static final CustomLogger logger = CustomLogger.getLogger(FailoverLeaseReassertion.class);

    private final TordeTroProperties tordeTroProperties;
    private final ConnectorReadinessProbe readinessProbe;
    private final ExecutionMutex executionMutex;
    private final RedisDistributedPermitCoordinator permitCoordinator;

    // Last observed connectivity state: we re-assert on the false→true transition.
    private volatile boolean wasConnected = true;

    public FailoverLeaseReassertion(
            TordeTroProperties tordeTroProperties,
            ConnectorReadinessProbe readinessProbe,
            ExecutionMutex executionMutex,
            RedisDistributedPermitCoordinator permitCoordinator
    ) {
        this.tordeTroProperties = tordeTroProperties;
        this.readinessProbe = readinessProbe;
        this.executionMutex = executionMutex;
        this.permitCoordinator = permitCoordinator;
    }

    @Scheduled(
            fixedDelayString = "${tordetro.failoverReassertionPollMs:3000}",
            initialDelay = 3000
    )
    public void watchForRecovery() {
        if (!tordeTroProperties.isConnectorProtocolEnabled()) {
            return;
        }
        boolean isConnected = readinessProbe.isRedisConnected();
        if (isConnected && !wasConnected) {
            logger.warn("Redis connectivity recovered (possible Sentinel failover) \u2014 re-asserting F4 execution leases and F9 DB permits held by this pod.");
            try {
                executionMutex.reassertHeldLeases();
            } catch (Exception e) {
                logger.warn("Failed to re-assert execution mutex leases after Redis recovery.", e);
            }
            try {
                permitCoordinator.reassertActiveLeases();
            } catch (Exception e) {
                logger.warn("Failed to re-assert DB permit leases after Redis recovery.", e);
            }
        }
        wasConnected = isConnected;
    }
}
