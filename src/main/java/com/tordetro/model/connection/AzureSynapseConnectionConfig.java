/*
 * JDBC connection config for the SNP source type. It adds no fields and differs from its parent
 * only in the type code it reports.
 */
package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AzureSynapseConnectionConfig extends JdbcConnectionConfig {

    @Override
    public String getExpectedSourceType() {
        return "SNP";
    }
}
