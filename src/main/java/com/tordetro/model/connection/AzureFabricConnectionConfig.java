/*
 * Jackson-bound config for both Fabric source kinds. It adds the instance name and the service
 * principal's tenant, client id and secret to the shared JDBC fields. Unknown keys are ignored,
 * and null fields are left out when the config is written.
 */
package com.tordetro.model.connection;

import com.tordetro.model.ref.RefDBType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Config for FWH and FLH, which share this class. Adds the instance and the Entra ID service
 * principal that AzureFabricDataSource signs in with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AzureFabricConnectionConfig extends JdbcConnectionConfig {

    @JsonProperty("instance_name")
    private String instanceName;

    /**
     * These JSON keys are in PascalCase, unlike instance_name, and must match exactly, with no
     * alias.
     */
    @JsonProperty("AzureTenantId")
    private String azureTenantId;

    @JsonProperty("AzureClientId")
    private String azureClientId;

    @JsonProperty("AzureClientSecret")
    private String azureClientSecret;

    public String getInstanceName() {
        return instanceName;
    }

    public String getAzureTenantId() {
        return azureTenantId;
    }

    public String getAzureClientId() {
        return azureClientId;
    }

    public String getAzureClientSecret() {
        return azureClientSecret;
    }

    @Override
    public String getExpectedSourceType() {
        // A Fabric config without source_type therefore resolves to the warehouse code.
        // DataSourceFactory sends both codes to the same class.
        return RefDBType.AZURE_FABRIC_WAREHOUSE;
    }
}
