/*
 * Adds no fields to the JDBC base and only overrides getExpectedSourceType to report RefDBType's
 * PostgreSQL code "PSQ". Unknown JSON keys are ignored and null fields are omitted.
 */
package com.tordetro.model.connection;

import com.tordetro.model.ref.RefDBType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * PostgreSQL-specific connection configuration.
 * Extends JdbcConnectionConfig for standard JDBC fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PostgreSqlConnectionConfig extends JdbcConnectionConfig {

    @Override
    public String getExpectedSourceType() {
        return RefDBType.POSTGRESQL;
    }
}
