/*
 * Holds a MongoDB connection's settings as a Jackson-bound bean. Each field maps to a snake_case
 * JSON key, unknown keys are dropped on read, and null fields are left out on write.
 * getExpectedSourceType ties the config to RefDBType's MongoDB code. The nested DatabaseInfo type
 * carries the label/value entries that arrive under all_databases.
 */
package com.tordetro.model.connection;

import com.tordetro.model.ref.RefDBType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * MongoDB-specific connection configuration.
 * Contains host, port, authentication scheme, and database selection info.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MongoDbConnectionConfig extends BaseConnectionConfig {

    @JsonProperty("host")
    private String host;

    /**
     * Port is kept as a String, so a JSON value such as "27017" binds unchanged and no numeric
     * parsing or range check happens here.
     */
    @JsonProperty("port")
    private String port;

    @JsonProperty("db_login")
    private String dbLogin;

    @JsonProperty("db_password")
    private String dbPassword;

    /**
     * Boxed Boolean, so null means the flag was absent; because of NON_NULL it is then omitted
     * from output rather than written as false.
     */
    @JsonProperty("use_ssl")
    private Boolean useSSL;

    @JsonProperty("auth_database")
    private String authDatabase;

    @JsonProperty("auth_scheme")
    private String authScheme;

    /**
     * Held as one string rather than a list, so several names stay in whatever single form the
     * JSON carries them.
     */
    @JsonProperty("schema_names")
    private String schemaNames;

    /**
     * Untyped list: Jackson fills it with whatever JSON values appear, such as maps, strings or
     * numbers, and nothing here checks their shape.
     */
    @JsonProperty("optional_params")
    private List<Object> optionalParams;

    @JsonProperty("all_databases")
    private List<DatabaseInfo> allDatabases;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDbLogin() {
        return dbLogin;
    }

    public void setDbLogin(String dbLogin) {
        this.dbLogin = dbLogin;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public Boolean getUseSSL() {
        return useSSL;
    }

    public void setUseSSL(Boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getAuthDatabase() {
        return authDatabase;
    }

    public void setAuthDatabase(String authDatabase) {
        this.authDatabase = authDatabase;
    }

    public String getAuthScheme() {
        return authScheme;
    }

    public void setAuthScheme(String authScheme) {
        this.authScheme = authScheme;
    }

    public String getSchemaNames() {
        return schemaNames;
    }

    public void setSchemaNames(String schemaNames) {
        this.schemaNames = schemaNames;
    }

    public List<Object> getOptionalParams() {
        return optionalParams;
    }

    public void setOptionalParams(List<Object> optionalParams) {
        this.optionalParams = optionalParams;
    }

    public List<DatabaseInfo> getAllDatabases() {
        return allDatabases;
    }

    public void setAllDatabases(List<DatabaseInfo> allDatabases) {
        this.allDatabases = allDatabases;
    }

    /**
     * Returns RefDBType's MongoDB code, "MDB".
     */
    @Override
    public String getExpectedSourceType() {
        return RefDBType.MONGODB;
    }

    /**
     * Label/value pair describing a MongoDB database.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class DatabaseInfo {
        /**
         * Both parts are plain strings; for example {"label":"Sales","value":"sales_db"} binds to
         * label "Sales" and value "sales_db".
         */
        @JsonProperty("label")
        private String label;

        @JsonProperty("value")
        private String value;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
