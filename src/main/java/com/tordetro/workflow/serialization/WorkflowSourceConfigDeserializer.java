/*
 * Turns a workflow source connection JSON object into a BaseConnectionConfig, choosing the
 * concrete type in three steps. A non-empty source_type hands the object to
 * ConnectionConfigFactory; otherwise a domain or auth_info field selects RestConnectionConfig, and
 * anything else becomes GenericWorkflowSourceConfig. Any failure is rethrown as a
 * JsonMappingException tied to the parser.
 */
package com.tordetro.workflow.serialization;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.connection.GenericWorkflowSourceConfig;
import com.tordetro.model.connection.RestConnectionConfig;
import com.tordetro.util.json.JsonUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.json.simple.JSONObject;

public class WorkflowSourceConfigDeserializer extends JsonDeserializer<BaseConnectionConfig> {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowSourceConfigDeserializer.class);

    /**
     * Unknown properties are ignored so extra fields do not stop binding to the fallback classes.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public BaseConnectionConfig deserialize(JsonParser parser, DeserializationContext ctxt)
            throws IOException {

        JsonNode node = parser.getCodec().readTree(parser);
        // A missing tree or JSON null yields a null config rather than an exception.
        if (node == null || node.isNull()) {
            return null;
        }

        String sourceType = readText(node, "source_type");
        try {
            // An empty string counts as absent, so {"source_type": ""} falls through to the
            // inference below.
            if (sourceType != null && !sourceType.isEmpty()) {
                // The tree is serialized and reparsed because the factory takes a JSONObject, not
                // a Jackson node.
                JSONObject jsonObject = JsonUtil.parseToJsonObject(node.toString());
                return ConnectionConfigFactory.createFromJson(jsonObject);
            }

            // source_type is the type id inherited from BaseConnectionConfig, so binding to a
            // subclass still needs it: the inferred type is written into the node first.
            if (looksLikeRestConfig(node)) {
                ((ObjectNode) node).put("source_type", "rest");
                return mapper.treeToValue(node, RestConnectionConfig.class);
            }

            logger.info("Workflow source config missing source_type; using generic fallback for source_id {}",
                    readText(node, "source_id"));
            ((ObjectNode) node).put("source_type", "workflow_generic");
            return mapper.treeToValue(node, GenericWorkflowSourceConfig.class);
        } catch (Exception ex) {
            throw JsonMappingException.from(parser, "Failed to deserialize workflow source config", ex);
        }
    }

    private static boolean looksLikeRestConfig(JsonNode node) {
        // Either field alone is enough, e.g. {"auth_info": {}} without a domain is treated as
        // REST.
        return node.has("domain") || node.has("auth_info");
    }

    private static String readText(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // Absent and JSON-null fields give null; other values go through asText, so the number 5
        // gives "5".
        return value != null && !value.isNull() ? value.asText() : null;
    }
}
