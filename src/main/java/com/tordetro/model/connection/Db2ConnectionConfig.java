/*
 * JDBC connection config for the DB2 source type. It adds one key, database_sid, on top of the
 * shared JDBC fields.
 */
package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Db2ConnectionConfig extends JdbcConnectionConfig {

    /**
     * Read from and written to the database_sid key as a plain string.
     */
    @JsonProperty("database_sid")
    private String databaseSid;

    public String getDatabaseSid() {
        return databaseSid;
    }

    public void setDatabaseSid(String databaseSid) {
        this.databaseSid = databaseSid;
    }

    @Override
    public String getExpectedSourceType() {
        return "DB2";
    }
}
