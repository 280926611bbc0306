package com.tordetro.threading;

import java.util.Collections;
import java.util.Map;

/**
 * Coordinates shared permit counts across instances when enabled.
 */
public interface DistributedPermitCoordinator {

    boolean isEnabled();

    /**
     * Tries to reserve one of the source's maxPermits cluster-wide permits for the holder, as a
     * lease that lapses after leaseTtlMs unless renewed.
     * @return true if the permit was acquired
     */
    boolean tryAcquire(String sourceId, String holderId, int maxPermits, int leaseTtlMs);

    /**
     * Counterpart of tryAcquire, used with the same source and holder id that acquired the permit.
     */
    void release(String sourceId, String holderId);

    /**
     * Returns a flat key/value snapshot of coordinator metrics.
     * The default implementation returns an empty map.
     */
    default Map<String, Object> getMetrics() {
        return Collections.emptyMap();
    }
}
