/*
 * Logs a single "GATEWAY_SHUTDOWN" event, with uptime in seconds and the configured sawsId, when
 * the Spring application context closes.
 */
package com.tordetro.monitoring;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONObject;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class GatewayShutdownLogger implements ApplicationListener<ContextClosedEvent> {
    private static final CustomLogger logger = CustomLogger.getLogger(GatewayShutdownLogger.class);
    private final TordeTroProperties tordeTroProperties;
    private final long startTimeMillis;
    private final AtomicBoolean logged;

    public GatewayShutdownLogger(TordeTroProperties tordeTroProperties) {
        this.tordeTroProperties = tordeTroProperties;
        this.startTimeMillis = System.currentTimeMillis();
        this.logged = new AtomicBoolean(false);
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        // compareAndSet lets only the first close event this bean receives be logged, even if
        // several arrive or they come on different threads.
        if (!logged.compareAndSet(false, true)) {
            return;
        }
        // Uptime counts from this bean's construction, not from JVM start. A negative gap from a
        // clock moved back is clamped to zero, and seconds are truncated: 1999 ms gives 1.
        long uptimeSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0L, System.currentTimeMillis() - startTimeMillis));
        JSONObject metadata = new JSONObject();
        metadata.put("uptime_sec", uptimeSeconds);
        Long sawsId = tordeTroProperties.getSawsId();
        // A missing sawsId is passed on as null rather than as the text "null".
        String sawsIdValue = sawsId != null ? String.valueOf(sawsId) : null;
        logger.infoWithGatewayMetadata(
                "GATEWAY_SHUTDOWN",
                null,
                sawsIdValue,
                metadata,
                "Gateway service stopped"
        );
    }
}
