/*
 * A static helper that logs a failed connection: DatabaseExceptionClassifier builds the JSON
 * details for the gateway's saws id, and the logger writes them under EVENT_CONNECTION_ERROR.
 */
package com.tordetro.logger;

import com.tordetro.exception.DatabaseExceptionClassifier;
import com.tordetro.model.ref.RefGatewayMonitoring;
import com.tordetro.properties.GatewayMetadataHolder;

import org.json.simple.JSONObject;

/** Gateway-monitoring error lines: JSON metadata with the classified error, then the message. */
public final class GatewayErrorLogger {

    /**
     * No instances; the class holds static methods only.
     */
    private GatewayErrorLogger() {
    }

    public static void logConnectionError(CustomLogger logger, Throwable exception, String sourceId) {
        String sawsId = GatewayMetadataHolder.getSawsIdAsString();
        // The literal "connect" and the null arguments are passed as they stand; only the
        // exception and the two ids vary.
        JSONObject details = DatabaseExceptionClassifier.createErrorLog(exception, sourceId, sawsId, null, "connect", null, null);
        logger.errorWithGatewayMetadata(RefGatewayMonitoring.EVENT_CONNECTION_ERROR, sourceId, sawsId, details,
                "Connection failed:", exception.getMessage());
    }
}
