/*
 * Recognises REST sources in connection JSON and tests their credentials by performing a login,
 * then reports the outcome over the websocket. isRestSource checks the top-level sourceType first
 * and then connectionInformation.source_type. authenticate reads
 * connectionInformation.credentials, maps it to AuthInfo and runs RestAction's login. A success
 * and any exception thrown inside its try block both end in one websocket message, so the
 * authentication step itself throws nothing back to callers.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.websocket.ConnectionManager;
import com.tordetro.workflow.model.Action.RestAction;
import com.tordetro.workflow.model.AuthInfo;

import org.json.simple.JSONObject;

public class RestSource {

    private static final CustomLogger logger = CustomLogger.getLogger(RestSource.class);

    private RestSource() {
        // Utility class
    }

    public static boolean isRestSource(JSONObject connectionJson) {
        if (RefDBType.isRest((String) connectionJson.get("sourceType"))) {
            return true;
        }

        Object connectionInfoObj = connectionJson.get("connectionInformation");
        // The nested source_type is checked only when connectionInformation is a JSON object; any
        // other shape counts as not REST.
        if (connectionInfoObj instanceof JSONObject) {
            return RefDBType.isRest((String) ((JSONObject) connectionInfoObj).get("source_type"));
        }
        return false;
    }

    public static void authenticate(JSONObject connectionJson, int srcId, LogFormat logFormat) {
        JSONObject response = new JSONObject();
        // A missing connectionInformation or credentials object raises IllegalArgumentException,
        // which the catch below turns into a 401 response carrying its message.
        try {
            Object connectionInfoObj = connectionJson.get("connectionInformation");
            if (!(connectionInfoObj instanceof JSONObject)) {
                throw new IllegalArgumentException("connectionInformation is required for REST source authentication.");
            }

            Object credentialsObj = ((JSONObject) connectionInfoObj).get("credentials");
            if (!(credentialsObj instanceof JSONObject)) {
                throw new IllegalArgumentException("connectionInformation.credentials is required for REST source authentication.");
            }

            AuthInfo authInfo = JsonObjectMapperUtil.getObjectFromJsonObject((JSONObject) credentialsObj, AuthInfo.class);
            // Only whether the login succeeds matters here; the headers it returns are not kept.
            new RestAction().performLoginAndGenerateHeaders(authInfo);

            response.put("status", "SUCCESS");
            response.put("message", "Authentication successful.");
            response.put("status_code", 200);
            logger.info(logFormat.getFormattedLog(), "REST source authentication succeeded for source id:", srcId);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(logFormat.getFormattedLog(), "REST source authentication failed for source id:", srcId, "Error:", e.getMessage());
            response.put("status", "ERROR");
            response.put("message", e.getMessage());
            response.put("status_code", 401);
        }

        sendAuthenticationResponseToWebsocket(response, connectionJson);
    }

    private static void sendAuthenticationResponseToWebsocket(JSONObject response, JSONObject connectionJson) {
        // The browser connection id is copied from the request into the payload, or null if the
        // request has none.
        response.put("browser_websocket_connection_id", connectionJson.get("browser_websocket_connection_id"));

        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("context", "authenticate");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("type", "authenticateRestSource");
        websocketMessage.put("message", response);

        logger.info("Sending websocket message...", websocketMessage.toJSONString());
        ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
    }
}
