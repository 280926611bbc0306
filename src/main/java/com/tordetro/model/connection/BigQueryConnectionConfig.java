/*
 * Connection settings for the GBQ source type: project, dataset, a credential held in the
 * biq_query_jwt key, and optional parameters. The JSON keys are read exactly as spelled in the
 * annotations.
 */
package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BigQueryConnectionConfig extends BaseConnectionConfig {

    @JsonProperty("project_id")
    private String projectId;

    @JsonProperty("dataset_id")
    private String datasetId;

    @JsonProperty("biq_query_jwt")
    private String biqQueryJWT;

    /**
     * Held as one raw string; nothing here splits or validates it.
     */
    @JsonProperty("optional_params")
    private String optionalParams;

    @Override
    public String getExpectedSourceType() {
        return "GBQ";
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getBiqQueryJWT() {
        return biqQueryJWT;
    }

    public void setBiqQueryJWT(String biqQueryJWT) {
        this.biqQueryJWT = biqQueryJWT;
    }

    public String getOptionalParams() {
        return optionalParams;
    }

    public void setOptionalParams(String optionalParams) {
        this.optionalParams = optionalParams;
    }
}
