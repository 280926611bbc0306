/*
 * Keeps one process-wide id in an atomic reference, so any thread can set it and later read it as
 * text, getting "unknown" while unset.
 */
package com.tordetro.properties;

import java.util.concurrent.atomic.AtomicReference;

public final class GatewayMetadataHolder {
    private static final AtomicReference<Long> SAWS_ID = new AtomicReference<>();

    private GatewayMetadataHolder() {
    }

    public static void setSawsId(Long sawsId) {
        SAWS_ID.set(sawsId);
    }

    public static String getSawsIdAsString() {
        Long current = SAWS_ID.get();
        return current != null ? String.valueOf(current) : "unknown";
    }
}
