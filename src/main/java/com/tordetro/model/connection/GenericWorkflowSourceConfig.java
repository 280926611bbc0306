package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A source without a typed config of its own (workflow_generic, and the CSV and Excel file
 * sources). Every key besides the base fields is kept as read and written back unchanged.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenericWorkflowSourceConfig extends BaseConnectionConfig {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnySetter
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * The value under key as text, or null when it is absent.
     */
    public String getString(String key) {
        Object value = properties.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public String getExpectedSourceType() {
        return "workflow_generic";
    }
}
