package com.tordetro.workflow.util;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Normalizes source_configs payloads for workflows into a canonical shape
 * (source_configs[] where every entry has an explicit source_type).
 *
 * Accepts either a JSON array or its string representation. Entries that
 * already declare a source_type are left as they are; for the others the
 * type is inferred from the properties they carry.
 */
public final class WorkflowSourceConfigSanitizer {

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowSourceConfigSanitizer.class);

    private WorkflowSourceConfigSanitizer() {
    }

    /**
     * Ensures every entry in the provided source_configs payload declares a
     * source_type. When one is missing we infer the most likely type using the
     * properties present on each object.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray normalize(Object rawSourceConfigs) {
        JSONArray configs = coerceToArray(rawSourceConfigs);
        // Unparsable strings and any other input type both end here as null.
        if (configs == null) {
            return null;
        }

        for (Object entry : configs) {
            // Non-object entries stay in the array untouched.
            if (!(entry instanceof JSONObject config)) {
                continue;
            }
            Object existingType = config.get("source_type");
            // An empty-string source_type counts as missing and is replaced by an inferred one.
            if (existingType != null && StringUtils.isNotNullOrEmpty(String.valueOf(existingType))) {
                continue; // Source type already declared
            }
            String inferredType = inferSourceType(config);
            // Entries are changed in place, so a JSONArray passed in is the same instance
            // returned, now modified.
            config.put("source_type", inferredType);
        }

        return configs;
    }

    private static JSONArray coerceToArray(Object rawSourceConfigs) {
        if (rawSourceConfigs instanceof JSONArray) {
            return (JSONArray) rawSourceConfigs;
        }
        if (rawSourceConfigs instanceof String) {
            try {
                return JsonUtil.parseToJsonArray(String.valueOf(rawSourceConfigs));
            } catch (Exception e) {
                logger.error("Failed to parse source_configs string", e);
                return null;
            }
        }
        return null;
    }

    private static String inferSourceType(JSONObject config) {
        // REST markers are checked before db_type, so an entry with both domain and db_type
        // becomes "rest".
        if (config.containsKey("domain") || config.containsKey("auth_info")) {
            return "rest";
        }
        if (config.containsKey("db_type")) {
            // A db_type key holding null yields the text "null".
            return String.valueOf(config.get("db_type"));
        }
        return "workflow_generic";
    }
}
