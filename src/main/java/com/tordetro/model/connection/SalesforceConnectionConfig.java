/*
 * Holds Salesforce connection settings as plain strings bound from snake_case JSON keys, ignoring
 * unknown keys, and reports RefDBType's Salesforce code "SLF". Unlike the other configs, it has no
 * @JsonInclude(NON_NULL) annotation, so null fields are not suppressed at class level when the
 * object is written.
 */
package com.tordetro.model.connection;

import com.tordetro.model.ref.RefDBType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Salesforce-specific connection configuration.
 * Contains client credentials, authentication settings, and connection string.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceConnectionConfig extends BaseConnectionConfig {

    /**
     * Client id and secret key are stored and serialized exactly as given; this class does no
     * masking or encoding of them.
     */
    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("secret_key")
    private String secretKey;

    @JsonProperty("auth_settings")
    private String authSettings;

    @JsonProperty("login_url")
    private String loginURL;

    @JsonProperty("connection_string")
    private String connectionString;

    /**
     * Typed as one String here, whereas the MongoDB config binds optional_params to a list. Under
     * Jackson's default settings, a JSON array under this key does not bind to a String.
     */
    @JsonProperty("optional_params")
    private String optionalParams;

    @Override
    public String getExpectedSourceType() {
        return RefDBType.SALESFORCE;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAuthSettings() {
        return authSettings;
    }

    public void setAuthSettings(String authSettings) {
        this.authSettings = authSettings;
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getOptionalParams() {
        return optionalParams;
    }

    public void setOptionalParams(String optionalParams) {
        this.optionalParams = optionalParams;
    }
}
