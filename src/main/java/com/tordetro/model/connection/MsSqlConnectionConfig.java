/*
 * Jackson-bound connection settings for the MSSQL source type, adding the named instance, the
 * dynamic-port flag, the auth type and the service-principal client id, secret and tenant to the
 * JDBC base settings. Unknown JSON keys are ignored on read, and null fields are left out on
 * write.
 */
package com.tordetro.model.connection;

import com.tordetro.model.ref.RefDBType;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Config for MSS. Adds the named instance, the dynamic-port switch and, for the client_secret auth
 * type, the Entra ID service principal.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MsSqlConnectionConfig extends JdbcConnectionConfig {

    @JsonProperty("instance_name")
    private String instanceName;

    /**
     * Read from is_dynamic_port_enabled or isDynamicPortEnabled and written as the former; a
     * Boolean, so an absent key stays null rather than false and is then omitted on write.
     */
    @JsonProperty("is_dynamic_port_enabled")
    @JsonAlias("isDynamicPortEnabled")
    private Boolean isDynamicPortEnabled;

    /**
     * Unlike the snake_case fields, the camelCase authType is the written key and auth_type is
     * only accepted on read.
     */
    @JsonProperty("authType")
    @JsonAlias("auth_type")
    private String authType;

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("client_secret")
    private String clientSecret;

    @JsonProperty("tenant_id")
    private String tenantId;

    public String getInstanceName() {
        return instanceName;
    }

    public Boolean getIsDynamicPortEnabled() {
        return isDynamicPortEnabled;
    }

    public String getAuthType() {
        return authType;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Ties this config to the MSSQL type code from RefDBType instead of the base type's value.
     */
    @Override
    public String getExpectedSourceType() {
        return RefDBType.MSSQL;
    }
}
