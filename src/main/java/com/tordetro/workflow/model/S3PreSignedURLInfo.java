package com.tordetro.workflow.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;

/**
 * Presigned POST form for uploads: the target url and the form fields sent with every file.
 */
@Data
public class S3PreSignedURLInfo {

    @JsonProperty("url")
    private String url;

    @JsonProperty("fields")
    private Map<String, Object> fields;
}
