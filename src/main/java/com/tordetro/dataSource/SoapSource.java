/*
 * Recognises SOAP sources and authenticates them by posting a templated XML envelope to a token
 * URL, pulling an access token out of the reply and storing it back on the connection JSON.
 * authenticate checks token_url and envelope, fills {{name}} placeholders through
 * resolvePlaceholders and escapeXml, converts the XML reply to JSON, and finds the token with
 * access_token_path after stripRootPrefix. The token is written into connectionInformation as the
 * Authorization header value, so the caller's JSON object changes in place. Every outcome is
 * reported as one websocket message, and failures become a 401 status rather than a thrown
 * exception.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.HttpResponseData;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.util.json.JsonExtractor;
import com.tordetro.websocket.ConnectionManager;
import com.tordetro.workflow.service.WorkflowRequestHandler;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class SoapSource {
    private static final CustomLogger logger = CustomLogger.getLogger(SoapSource.class);

    private static final String SOAP_CONTENT_TYPE = "text/xml; charset=utf-8";
    /**
     * Used for both timeout arguments of the token POST, in milliseconds.
     */
    private static final int AUTH_TIMEOUT_MS = 30_000;
    /**
     * Matches {{name}} with optional inner spaces, where name is letters, digits or underscore;
     * e.g. {{ user_id }} captures user_id.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_]+)\\s*\\}\\}");

    private SoapSource() {
        // Utility class
    }

    public static boolean isSoapSource(JSONObject connectionJson) {
        // A top-level sourceType is checked first, then connectionInformation.source_type when
        // that is a JSON object.
        if (RefDBType.isSoap((String) connectionJson.get("sourceType"))) {
            return true;
        }

        Object connectionInfoObj = connectionJson.get("connectionInformation");
        if (connectionInfoObj instanceof JSONObject) {
            return RefDBType.isSoap((String) ((JSONObject) connectionInfoObj).get("source_type"));
        }
        return false;
    }

    public static void authenticate(JSONObject connectionJson, int srcId, LogFormat logFormat) {
        JSONObject response = new JSONObject();
        try {
            Object connectionInfoObj = connectionJson.get("connectionInformation");
            if (!(connectionInfoObj instanceof JSONObject)) {
                throw new IllegalArgumentException("connectionInformation is required for SOAP source authentication.");
            }
            JSONObject connectionInformation = (JSONObject) connectionInfoObj;

            // String.valueOf turns a missing key into the text "null", hence the extra "null"
            // check, which also rejects a value literally spelled null.
            String tokenUrl = String.valueOf(connectionInformation.get("token_url"));
            if (StringUtils.isNullOrEmpty(tokenUrl) || "null".equalsIgnoreCase(tokenUrl)) {
                throw new IllegalArgumentException("connectionInformation.token_url is required for SOAP source authentication.");
            }

            String envelope = String.valueOf(connectionInformation.get("envelope"));
            if (StringUtils.isNullOrEmpty(envelope) || "null".equalsIgnoreCase(envelope)) {
                throw new IllegalArgumentException("connectionInformation.envelope is required for SOAP source authentication.");
            }

            envelope = resolvePlaceholders(envelope, connectionInformation);

            HttpResponseData tokenResponse = HttpRequestUtil.sendPostRequestRaw(
                tokenUrl, envelope, SOAP_CONTENT_TYPE, null, AUTH_TIMEOUT_MS, AUTH_TIMEOUT_MS);

            // A null response, any non-2xx status or an empty body counts as failure; the message
            // gives the status, or "unknown" when there was no response.
            if (tokenResponse == null || tokenResponse.getStatusCode() < 200 || tokenResponse.getStatusCode() >= 300
                    || StringUtils.isNullOrEmpty(tokenResponse.getResponseBody())) {
                throw new Exception("SOAP auth request to " + tokenUrl + " failed with status "
                    + (tokenResponse != null ? tokenResponse.getStatusCode() : "unknown"));
            }

            String tokenResponseJson = WorkflowRequestHandler.convertSoapXmlResponseToJson(tokenResponse.getResponseBody());

            String accessTokenPath = String.valueOf(connectionInformation.get("access_token_path"));
            if (StringUtils.isNullOrEmpty(accessTokenPath) || "null".equalsIgnoreCase(accessTokenPath)) {
                throw new IllegalArgumentException("connectionInformation.access_token_path is required to extract the access token from the SOAP auth response.");
            }

            // e.g. access_token_path $.Envelope.Body.Token is looked up as Envelope.Body.Token in
            // the converted JSON.
            Object tokenAttr = JsonExtractor.findAttr(tokenResponseJson, stripRootPrefix(accessTokenPath));
            if (tokenAttr == null) {
                throw new Exception("Unable to extract access token from SOAP auth response using access_token_path: " + accessTokenPath);
            }

            String token = String.valueOf(tokenAttr).trim();
            // A quoted token such as "abc" loses its surrounding quotes; the length check keeps a
            // single quote character from being cut.
            if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) {
                token = token.substring(1, token.length() - 1);
            }
            if (StringUtils.isNullOrEmpty(token)) {
                throw new Exception("Access token extracted from SOAP auth response is empty.");
            }

            // The token is stored as is, with no scheme prefix added in front.
            connectionInformation.put("resolved_auth_header_name", "Authorization");
            connectionInformation.put("resolved_auth_header_value", token);

            response.put("status", "SUCCESS");
            response.put("message", "Authentication successful.");
            response.put("status_code", 200);
            logger.info(logFormat.getFormattedLog(), "SOAP source authentication succeeded for source id:", srcId);
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "SOAP source authentication failed for source id:", srcId, "Error:", e.getMessage());
            response.put("status", "ERROR");
            response.put("message", e.getMessage());
            response.put("status_code", 401);
        }

        sendAuthenticationResponseToWebsocket(response, connectionJson);
    }

    /**
     * Only a leading "$." or a bare "$" is removed; other paths come back trimmed and otherwise
     * unchanged.
     */
    private static String stripRootPrefix(String path) {
        String trimmed = path.trim();
        if (trimmed.startsWith("$.")) {
            return trimmed.substring(2);
        }
        if (trimmed.equals("$")) {
            return "";
        }
        return trimmed;
    }

    private static String resolvePlaceholders(String envelope, JSONObject connectionInformation) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(envelope);
        StringBuilder resolved = new StringBuilder();
        int lastEnd = 0;
        while (matcher.find()) {
            // Text is copied by hand rather than with appendReplacement, so "$" or "\" in a value
            // is inserted literally. Values are XML-escaped.
            resolved.append(envelope, lastEnd, matcher.start());
            String name = matcher.group(1);
            Object value = connectionInformation.get(name);
            if (value == null) {
                // Each missing occurrence gets its own fresh UUID, so the same unknown name used
                // twice yields two different values.
                value = UUID.randomUUID().toString();
                logger.info("SOAP envelope placeholder '{{" + name + "}}' not found in connectionInformation; generated value: " + value);
            }
            resolved.append(escapeXml(String.valueOf(value)));
            lastEnd = matcher.end();
        }
        // Text after the last match, or the whole envelope when nothing matched, is kept
        // unchanged; e.g. "<u>{{user}}</u>" with user "a&b" gives "<u>a&amp;b</u>".
        resolved.append(envelope.substring(lastEnd));
        return resolved.toString();
    }

    /**
     * Escapes the five characters XML reserves; the output goes into a new buffer, so an existing
     * &amp; in the input becomes &amp;amp; and values must be passed unescaped.
     */
    private static String escapeXml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void sendAuthenticationResponseToWebsocket(JSONObject response, JSONObject connectionJson) {
        // The browser connection id is copied from the request into the payload, or null if
        // absent; only the message type differs from the REST reply.
        response.put("browser_websocket_connection_id", connectionJson.get("browser_websocket_connection_id"));

        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("context", "authenticate");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("type", "authenticateSoapSource");
        websocketMessage.put("message", response);

        logger.info("Sending websocket message...", websocketMessage.toJSONString());
        ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
    }
}
