package com.tordetro.services.smartscan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The smart scan settings of one scan, read from the scan metadata's smart_scan object:
 * {"enabled": true, "excluded_tables": ["schema.table"], "excluded_columns": {"schema.table":
 * ["col"]}, "last_modified": {"schema.table": "timestamp of the previous scan"}}. Tables are keyed
 * by their schema-qualified name, compared without regard to case. Without the object, or with
 * enabled not true, the scan profiles everything.
 */
public class SmartScanContext {
    private final boolean enabled;
    private final Set<String> excludedTables = new HashSet<>();
    private final Map<String, Set<String>> excludedColumns = new HashMap<>();
    private final Map<String, String> lastModified = new HashMap<>();

    public SmartScanContext(JSONObject scanMetadata) {
        Object config = scanMetadata == null ? null : scanMetadata.get("smart_scan");
        JSONObject smartScan = config instanceof JSONObject ? (JSONObject) config : new JSONObject();
        enabled = "true".equalsIgnoreCase(String.valueOf(smartScan.get("enabled")).trim());
        if (smartScan.get("excluded_tables") instanceof JSONArray tables) {
            tables.forEach(table -> excludedTables.add(key(table)));
        }
        if (smartScan.get("excluded_columns") instanceof JSONObject columns) {
            columns.forEach((table, cols) -> {
                Set<String> names = new HashSet<>();
                if (cols instanceof JSONArray array) {
                    array.forEach(col -> names.add(key(col)));
                }
                excludedColumns.put(key(table), names);
            });
        }
        if (smartScan.get("last_modified") instanceof JSONObject previous) {
            previous.forEach((table, time) -> {
                if (time != null) {
                    lastModified.put(key(table), String.valueOf(time).trim());
                }
            });
        }
    }

    private static String key(Object name) {
        return String.valueOf(name).trim().toLowerCase(Locale.ROOT);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTableExcluded(String schemaTable) {
        return enabled && excludedTables.contains(key(schemaTable));
    }

    public boolean isColumnExcluded(String schemaTable, String column) {
        Set<String> columns = excludedColumns.get(key(schemaTable));
        return enabled && columns != null && columns.contains(key(column));
    }

    /** True when the table's last-modified timestamp is the one seen by the previous scan. */
    public boolean shouldSkipDetailedProfile(String schemaTable, String lastModifiedTimestamp) {
        String previous = lastModified.get(key(schemaTable));
        return enabled && previous != null && lastModifiedTimestamp != null
                && previous.equals(lastModifiedTimestamp.trim());
    }
}
