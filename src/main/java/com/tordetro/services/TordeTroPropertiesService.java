/*
 * Answers a get-config-props request by turning TordeTroProperties into JSON, wrapping it with any
 * callback_metadata from the request, and sending it over the websocket through ConnectionManager.
 * Any exception is logged and not rethrown, so the caller never sees a failure and no response
 * goes out in that case.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.ConnectionManager;

import org.json.simple.JSONObject;

public class TordeTroPropertiesService {

    // Constants
    private static final CustomLogger logger = CustomLogger.getLogger(TordeTroPropertiesService.class);

    public static void handleGetConfigProps(JSONObject requestMessage, TordeTroProperties tordeTroProperties, LogFormat logFormat) {
        try {
            logger.info("Request received for get-config-props action.");

            // Fall back to an empty request when none was given
            if (requestMessage == null) {
                requestMessage = new JSONObject();
            }

            // Set before the next log call so formatted lines carry the request's context.
            logFormat.setLogFormat("connector", requestMessage);
            logger.info(logFormat.getFormattedLog(), "Fetching configuration properties.");

            // Extract callback_metadata if present
            JSONObject callbackMetadata = null;
            if (requestMessage.containsKey("callback_metadata")) {
                // A value that is not a JSONObject throws ClassCastException here, which the outer
                // catch logs.
                callbackMetadata = (JSONObject) requestMessage.get("callback_metadata");
            }

            JsonUtil jsonUtil=new JsonUtil();

            // Parsing the string back into a JSONObject nests the properties as an object rather
            // than as a quoted string.
            JSONObject configProps = jsonUtil.parseStringToJsonObject(tordeTroProperties.toJson(true));

            JSONObject responseMessage = new JSONObject();
            responseMessage.put("config_props", configProps);

            // Include callback_metadata if present
            if (callbackMetadata != null) {
                responseMessage.put("callback_metadata", callbackMetadata);
            }

            // Reply envelope: context names the action, source the sender, message the payload.
            JSONObject websocketResponse = new JSONObject();
            websocketResponse.put("context", "get-config-props");
            websocketResponse.put("source", "tordetroConnector");
            websocketResponse.put("message", responseMessage);

            logger.info(logFormat.getFormattedLog(), "Sending configuration properties response.");
            ConnectionManager.sendWebsocketMessageWithRetry(websocketResponse);
        } catch (Exception e) {
            logger.error("Error handling get-config-props request: ", e);
        }
    }

}
