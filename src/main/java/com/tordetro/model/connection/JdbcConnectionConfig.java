/*
 * Abstract base that Jackson fills from snake_case JSON keys for every JDBC-style source. The
 * fields are read only through getters, and subclasses add their own fields and
 * getExpectedSourceType. Unset fields stay null and are left out when the config is serialized.
 */
package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.simple.JSONArray;

/**
 * The fields every JDBC source shares. optional_params is kept as a JSON array of {key, value}
 * objects, so its toString is that array's JSON text, which DataSource.addOptionalProps parses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class JdbcConnectionConfig extends BaseConnectionConfig {

    @JsonProperty("host")
    private String host;

    @JsonProperty("port")
    private String port;

    @JsonProperty("db_login")
    private String dbLogin;

    @JsonProperty("db_password")
    private String dbPassword;

    /**
     * db_name and database are two separate fields, and this class does not fall back from one to
     * the other.
     */
    @JsonProperty("db_name")
    private String dbName;

    @JsonProperty("database")
    private String database;

    /**
     * The schema list stays one unsplit string here.
     */
    @JsonProperty("schema_names")
    private String schemaNames;

    /**
     * Jackson fills this list with plain Map elements rather than JSONObjects. json-simple still
     * writes maps as JSON objects, so the toString output keeps the {key, value} shape.
     */
    @JsonProperty("optional_params")
    private JSONArray optionalParams;

    @JsonProperty("connection_string")
    private String connectionString;

    /**
     * The Boolean wrappers keep "absent" (null) apart from false, and absent flags are dropped on
     * write.
     */
    @JsonProperty("use_basic_authentication")
    private Boolean useBasicAuthentication;

    /**
     * Reads accept both "use_ssl" and "useSSL", but writes always use use_ssl.
     */
    @JsonProperty("use_ssl")
    @JsonAlias("useSSL")
    private Boolean useSSL;

    @JsonProperty("require_ssl")
    private Boolean requireSSL;

    @JsonProperty("verify_server_certificate")
    private Boolean verifyServerCertificate;

    @JsonProperty("trust_certificate_key_store_url")
    private String trustCertificateKeyStoreUrl;

    @JsonProperty("trust_certificate_key_store_password")
    private String trustCertificateKeyStorePassword;

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getDbLogin() {
        return dbLogin;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchemaNames() {
        return schemaNames;
    }

    public JSONArray getOptionalParams() {
        return optionalParams;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public Boolean getUseBasicAuthentication() {
        return useBasicAuthentication;
    }

    public Boolean getUseSSL() {
        return useSSL;
    }

    public Boolean getRequireSSL() {
        return requireSSL;
    }

    public Boolean getVerifyServerCertificate() {
        return verifyServerCertificate;
    }

    public String getTrustCertificateKeyStoreUrl() {
        return trustCertificateKeyStoreUrl;
    }

    public String getTrustCertificateKeyStorePassword() {
        return trustCertificateKeyStorePassword;
    }
}
