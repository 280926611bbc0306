/*
 * Describes a REST source by a domain string and an AuthInfo object. Both are bound from
 * snake_case JSON keys and dropped from output when null.
 */
package com.tordetro.model.connection;

import com.tordetro.workflow.model.AuthInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * REST API-specific connection configuration.
 * Contains the domain and authentication info.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RestConnectionConfig extends BaseConnectionConfig {

    @JsonProperty("domain")
    private String domain;

    @JsonProperty("auth_info")
    private AuthInfo authInfo;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    /**
     * Returns the literal lowercase "rest", written here directly instead of taken from RefDBType,
     * whose REST constant is "RST".
     */
    @Override
    public String getExpectedSourceType() {
        return "rest";
    }
}
