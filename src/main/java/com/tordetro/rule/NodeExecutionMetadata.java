/*
 * Carries the inputs for one job execution: parsed node, source and connector lists, job
 * identifiers, a pre-signed upload descriptor, a UI websocket id and an online flag. Instances
 * come either from explicit values or from a json-simple JSONObject. In the JSON case, list
 * parsing goes to the static factories of Node, Source and Connector, and only Source receives the
 * connection service. The object can be written back out as JSON through Jackson, and a static
 * helper builds upload keys from a pre-signed descriptor.
 */
package com.tordetro.rule;

import com.tordetro.services.DataSourceConnectionService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class NodeExecutionMetadata {

    private List<Node> nodes;
    private List<Source> sources;
    private List<Connector> connectors;

    private String jobId;
    private String taskToken;
    private String executionId;
    private String jobCategory;

    /**
     * Pre-signed POST descriptor; getModifiedKeyFromS3PresignedPostUrl expects it to hold a fields
     * object with a key entry.
     */
    private JSONObject s3PreSignedPostUrl;
    private String uiWebsocketId;
    /**
     * Three states: true, false, or null when the input carried no is_job_online value.
     */
    private Boolean isJobOnline;

    /**
     * jobCategory is not a parameter here, so it stays null until setJobCategory is called.
     */
    public NodeExecutionMetadata(List<Node> nodes, List<Source> sources, List<Connector> connectors, String jobId, String taskToken, String executionId, JSONObject s3PreSignedPostUrl, String uiWebsocketId, Boolean isJobOnline) {
        this.nodes = nodes;
        this.sources = sources;
        this.connectors = connectors;
        this.jobId = jobId;
        this.taskToken = taskToken;
        this.executionId = executionId;
        this.s3PreSignedPostUrl = s3PreSignedPostUrl;
        this.uiWebsocketId = uiWebsocketId;
        this.isJobOnline = isJobOnline;
    }

    /**
     * ParseException can only come from the three factory calls, since the remaining steps are
     * plain map lookups and casts.
     */
    public NodeExecutionMetadata(JSONObject nodeExecutionMetadata, DataSourceConnectionService connectionService) throws ParseException {
        JSONArray nodesJsonArray = (JSONArray) nodeExecutionMetadata.get("nodes");
        this.nodes = Node.getNodesFromJsonArray(nodesJsonArray);
        JSONArray sourcesJson = (JSONArray) nodeExecutionMetadata.get("sources");
        this.sources = Source.getSourcesFromJson(sourcesJson,connectionService);
        JSONArray connectorDetailsArray = (JSONArray) nodeExecutionMetadata.get("connector_details");
        this.connectors = Connector.getConnectorsFromJson(connectorDetailsArray);

        // String.valueOf turns a numeric id such as 42 into "42", but a missing key becomes the
        // four-letter string "null", not a null reference.
        this.jobId = String.valueOf(nodeExecutionMetadata.get("job_id"));
        // Plain casts here and below return null for a missing key and throw ClassCastException if
        // the value has another JSON type.
        this.taskToken = (String) nodeExecutionMetadata.get("task_token");
        // Accept both snake_case and camelCase keys for the execution id
        Object executionIdValue = nodeExecutionMetadata.get("execution_id");
        // The camelCase key is read only when the snake_case value is absent or null, so if both
        // are present the snake_case value wins.
        if (executionIdValue == null) {
            executionIdValue = nodeExecutionMetadata.get("executionId");
        }
        // Unlike jobId, an absent id stays a real null, while a numeric 7 under either key becomes
        // "7".
        this.executionId = executionIdValue != null ? String.valueOf(executionIdValue) : null;
        this.jobCategory = (String) nodeExecutionMetadata.get("job_category");

        this.s3PreSignedPostUrl = (JSONObject) nodeExecutionMetadata.get("s3_pre_signed_post_url");
        this.uiWebsocketId = (String) nodeExecutionMetadata.get("ui_websocket_id");
        // A missing key yields null, but a string such as "true" would fail the Boolean cast.
        this.isJobOnline = nodeExecutionMetadata.get("is_job_online") != null ? (Boolean) nodeExecutionMetadata.get("is_job_online") : null;
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public void setNodes(List<Node> nodes) {
        this.nodes = nodes;
    }

    public List<Source> getSources() {
        return sources;
    }

    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    public List<Connector> getConnectorDetails() {
        return connectors;
    }

    public void setConnectorDetails(List<Connector> connectors) {
        this.connectors = connectors;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTaskToken() {
        return taskToken;
    }

    public void setTaskToken(String taskToken) {
        this.taskToken = taskToken;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getJobCategory() {
        return jobCategory;
    }

    public void setJobCategory(String jobCategory) {
        this.jobCategory = jobCategory;
    }

    public JSONObject getS3PreSignedPostUrl() {
        return s3PreSignedPostUrl;
    }

    public void setS3PreSignedPostUrl(JSONObject s3PreSignedPostUrl) {
        this.s3PreSignedPostUrl = s3PreSignedPostUrl;
    }

    public String getUiWebsocketId() {
        return uiWebsocketId;
    }

    public void setUiWebsocketId(String uiWebsocketId) {
        this.uiWebsocketId = uiWebsocketId;
    }

    public Boolean getIsJobOnline() {
        return isJobOnline;
    }

    public void setIsJobOnline(Boolean isJobOnline) {
        this.isJobOnline = isJobOnline;
    }

    // Substitutes the ${filename} placeholder in the pre-signed post key with the given file name
    public static String getModifiedKeyFromS3PresignedPostUrl(JSONObject s3PreSignedPostUrl, String fileName) {
        // Throws NullPointerException when there is no fields object. Every occurrence of the
        // placeholder is replaced, e.g. key "in/${filename}" with "a.csv" gives "in/a.csv". A
        // missing key gives the text "null", which is returned unchanged.
        JSONObject fields = (JSONObject) s3PreSignedPostUrl.get("fields");
        String key = String.valueOf(fields.get("key"));
        return key.replace("${filename}", fileName);
    }


    /**
     * Jackson reads the public getters, so property names follow them (getConnectorDetails gives
     * connectorDetails, getIsJobOnline gives isJobOnline) rather than the snake_case keys the JSON
     * constructor reads. A new mapper is created on each call.
     */
    public String toJSONString() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }

}
