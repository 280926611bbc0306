package com.tordetro.threading;

import java.util.Collections;
import java.util.Map;

/**
 * Coordinates shared permit counts across instances when enabled.
 */
public interface DistributedPermitCoordinator {

    boolean isEnabled();

    /**
     * Tries to reserve permits for the given owner under the given key.
     * @return true if the permits were acquired
     */
    boolean tryAcquire(String semaphoreKey, String ownerId, int permits, int maxPermits);

    /**
     * Counterpart of tryAcquire, used with the same key and owner id that acquired the permits.
     */
    void release(String semaphoreKey, String ownerId);

    /**
     * Returns a flat key/value snapshot of coordinator metrics.
     * The default implementation returns an empty map.
     */
    default Map<String, Object> getMetrics() {
        return Collections.emptyMap();
    }
}
