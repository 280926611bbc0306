/*
 * Jackson-bound config for DynamoDB holding the AWS access key, secret key and region. Unknown
 * keys are ignored and null fields are not written back. DataSourceFactory uses the expected type
 * when source_type is absent and routes it to DynamoDBSource.
 */
package com.tordetro.model.connection;

import com.tordetro.model.ref.RefDBType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Config for DYN, also read as dynamodb: the AWS keys and region, with optional_params as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DynamoDBConnectionConfig extends BaseConnectionConfig {

    @JsonProperty("accessKey")
    private String accessKey;

    @JsonProperty("secretKey")
    private String secretKey;

    @JsonProperty("region")
    private String region;

    /**
     * Unlike JdbcConnectionConfig's JSONArray, optional_params here is kept as a plain string and
     * is not parsed by this class.
     */
    @JsonProperty("optional_params")
    private String optionalParams;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getRegion() {
        return region;
    }

    public String getOptionalParams() {
        return optionalParams;
    }

    @Override
    public String getExpectedSourceType() {
        return RefDBType.DYNAMO_DB;
    }
}
