package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Connection configuration for H2 database.
 * Uses the JdbcConnectionConfig properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class H2ConnectionConfig extends JdbcConnectionConfig {

    /**
     * Both H2 and h2 reach this class because the factory upper-cases the type first.
     */
    @Override
    public String getExpectedSourceType() {
        return "H2";
    }
}
