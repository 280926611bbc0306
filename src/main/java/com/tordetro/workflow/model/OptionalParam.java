package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * One key/value pair that the data source appends to its connection string.
 */
@Data
public class OptionalParam {

    @JsonProperty("key")
    private String key;

    @JsonProperty("value")
    private String value;
}
