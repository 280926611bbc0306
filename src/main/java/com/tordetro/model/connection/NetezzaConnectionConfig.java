/*
 * Adds no fields to the JDBC base and only overrides getExpectedSourceType to report RefDBType's
 * Netezza code "NTZ", ignoring unknown JSON keys and omitting nulls.
 */
package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Netezza-specific connection configuration.
 * Contains standard JDBC fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NetezzaConnectionConfig extends JdbcConnectionConfig {

    @Override
    public String getExpectedSourceType() {
        return com.tordetro.model.ref.RefDBType.NETEZZA;
    }
}
