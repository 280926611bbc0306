/*
 * Adds no fields to the JDBC base and only overrides getExpectedSourceType to report RefDBType's
 * MySQL code "MSQ", ignoring unknown JSON keys and omitting nulls.
 */
package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * MySQL-specific connection configuration.
 * Extends JdbcConnectionConfig for standard JDBC fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MySqlConnectionConfig extends JdbcConnectionConfig {

    @Override
    public String getExpectedSourceType() {
        return com.tordetro.model.ref.RefDBType.MYSQL;
    }
}
