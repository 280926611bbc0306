/*
 * Abstract root of every connection config, holding the fields that all source types share.
 * Jackson resolves the concrete subclass from the value of the source_type key. Because the type
 * id is an EXISTING_PROPERTY marked visible, that same value is also stored in sourceType, and on
 * write it comes out only through that field, with no extra type key. Subclasses add their own
 * keys and report their code through getExpectedSourceType. toString renders any subclass as its
 * JSON form.
 */
package com.tordetro.model.connection;

import com.tordetro.logger.CustomLogger;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "source_type", visible = true)
@JsonSubTypes({
    // Each type is listed under its short code and a lowercase name; FWH and FLH share one class,
    // as do SNF and SFN, and CSV, EXC and workflow_generic. ConnectionConfigFactory accepts the
    // short codes, rest and workflow_generic, in any case; the other lowercase names resolve only
    // when deserializing through this base type.
    @JsonSubTypes.Type(value = OracleConnectionConfig.class, name = "ORC"),
    @JsonSubTypes.Type(value = OracleConnectionConfig.class, name = "oracle"),
    @JsonSubTypes.Type(value = MySqlConnectionConfig.class, name = "MSQ"),
    @JsonSubTypes.Type(value = MySqlConnectionConfig.class, name = "mysql"),
    @JsonSubTypes.Type(value = PostgreSqlConnectionConfig.class, name = "PSQ"),
    @JsonSubTypes.Type(value = PostgreSqlConnectionConfig.class, name = "postgresql"),
    @JsonSubTypes.Type(value = Db2ConnectionConfig.class, name = "DB2"),
    @JsonSubTypes.Type(value = Db2ConnectionConfig.class, name = "db2"),
    @JsonSubTypes.Type(value = MsSqlConnectionConfig.class, name = "MSS"),
    @JsonSubTypes.Type(value = MsSqlConnectionConfig.class, name = "mssql"),
    @JsonSubTypes.Type(value = AzureSqlConnectionConfig.class, name = "ASQ"),
    @JsonSubTypes.Type(value = AzureSqlConnectionConfig.class, name = "azure_sql"),
    @JsonSubTypes.Type(value = AzureSynapseConnectionConfig.class, name = "SNP"),
    @JsonSubTypes.Type(value = AzureSynapseConnectionConfig.class, name = "synapse"),
    @JsonSubTypes.Type(value = AzureFabricConnectionConfig.class, name = "FWH"),
    @JsonSubTypes.Type(value = AzureFabricConnectionConfig.class, name = "FLH"),
    @JsonSubTypes.Type(value = AzureFabricConnectionConfig.class, name = "fabric"),
    @JsonSubTypes.Type(value = NetezzaConnectionConfig.class, name = "NTZ"),
    @JsonSubTypes.Type(value = NetezzaConnectionConfig.class, name = "netezza"),
    @JsonSubTypes.Type(value = SnowflakeConnectionConfig.class, name = "SNF"),
    @JsonSubTypes.Type(value = SnowflakeConnectionConfig.class, name = "snowflake"),
    @JsonSubTypes.Type(value = SnowflakeConnectionConfig.class, name = "SFN"),
    @JsonSubTypes.Type(value = DatabricksConnectionConfig.class, name = "DBS"),
    @JsonSubTypes.Type(value = DatabricksConnectionConfig.class, name = "databricks"),
    @JsonSubTypes.Type(value = AmazonS3ConnectionConfig.class, name = "AS3"),
    @JsonSubTypes.Type(value = AmazonS3ConnectionConfig.class, name = "s3"),
    @JsonSubTypes.Type(value = MongoDbConnectionConfig.class, name = "MDB"),
    @JsonSubTypes.Type(value = MongoDbConnectionConfig.class, name = "mongodb"),
    @JsonSubTypes.Type(value = SalesforceConnectionConfig.class, name = "SLF"),
    @JsonSubTypes.Type(value = SalesforceConnectionConfig.class, name = "salesforce"),
    @JsonSubTypes.Type(value = BigQueryConnectionConfig.class, name = "GBQ"),
    @JsonSubTypes.Type(value = BigQueryConnectionConfig.class, name = "bigquery"),
    @JsonSubTypes.Type(value = DynamoDBConnectionConfig.class, name = "DYN"),
    @JsonSubTypes.Type(value = DynamoDBConnectionConfig.class, name = "dynamodb"),
    @JsonSubTypes.Type(value = H2ConnectionConfig.class, name = "H2"),
    @JsonSubTypes.Type(value = H2ConnectionConfig.class, name = "h2"),
    @JsonSubTypes.Type(value = RestConnectionConfig.class, name = "rest"),
    @JsonSubTypes.Type(value = GenericWorkflowSourceConfig.class, name = "workflow_generic"),
    @JsonSubTypes.Type(value = GenericWorkflowSourceConfig.class, name = "CSV"),
    @JsonSubTypes.Type(value = GenericWorkflowSourceConfig.class, name = "EXC")
})
public abstract class BaseConnectionConfig {
    // Used only by toString to report serialization failures.
    private static final CustomLogger logger = CustomLogger.getLogger(BaseConnectionConfig.class);

    // The src_id key is accepted on read, but the value is always written back under source_id.
    @JsonProperty("source_id")
    @JsonAlias("src_id")
    protected String sourceId;

    // Holds the raw type code that drove subclass selection, in whatever case the input used. For
    // example, "orc" stays "orc" here while getExpectedSourceType returns "ORC".
    @JsonProperty("source_type")
    @JsonAlias("src_type")
    protected String sourceType;

    // Kept as a String, so it is neither parsed nor range-checked here.
    @JsonProperty("query_timeout")
    protected String queryTimeout;

    // A boxed Boolean: when the key is absent it stays null, which differs from false and is
    // omitted on serialization.
    @JsonProperty("isAuthenticated")
    protected Boolean isAuthenticated;

    @JsonProperty("isAuthenticating")
    protected Boolean isAuthenticating;

    // A String rather than a Boolean, so values such as "true" or "yes" are stored exactly as
    // sent.
    @JsonProperty("useSandbox")
    protected String useSandbox;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(String queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public Boolean getIsAuthenticated() {
        return isAuthenticated;
    }

    public void setIsAuthenticated(Boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    public Boolean getIsAuthenticating() {
        return isAuthenticating;
    }

    public void setIsAuthenticating(Boolean isAuthenticating) {
        this.isAuthenticating = isAuthenticating;
    }

    public String getUseSandbox() {
        return useSandbox;
    }

    public void setUseSandbox(String useSandbox) {
        this.useSandbox = useSandbox;
    }

    /**
     * Returns the expected source type for this connection config.
     * @return the source type string (e.g., "ORC", "MSS", "ASQ")
     */
    public abstract String getExpectedSourceType();

    // Returns the config as JSON with its subclass fields and only non-null values. Output goes
    // through getters, so fallback getters in subclasses shape what is printed.
    @Override
    public String toString() {
        // A fresh default mapper on each call, independent of the mapper ConnectionConfigFactory
        // configures.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize connection config to string", e);
            // On failure the error is logged and Object's class-name-and-hash form is returned, so
            // toString itself never throws JsonProcessingException.
            return super.toString();
        }
    }
}
