/*
 * Extends the JDBC settings with two Oracle strings, database_sid and service_type, which are
 * bound by Jackson and omitted when null, and reports RefDBType's Oracle code "ORC" as the
 * expected source type.
 */
package com.tordetro.model.connection;

import com.tordetro.model.ref.RefDBType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Oracle-specific connection configuration.
 * Adds the database SID and service type to the standard JDBC fields.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OracleConnectionConfig extends JdbcConnectionConfig {
    @JsonProperty("database_sid")
    private String databaseSid;

    /**
     * Free text: no set of allowed service types is enforced here, so any string from the JSON is
     * stored.
     */
    @JsonProperty("service_type")
    private String serviceType;

    public String getDatabaseSid() {
        return databaseSid;
    }

    public void setDatabaseSid(String databaseSid) {
        this.databaseSid = databaseSid;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    public String getExpectedSourceType() {
        return RefDBType.ORACLE;
    }

}
