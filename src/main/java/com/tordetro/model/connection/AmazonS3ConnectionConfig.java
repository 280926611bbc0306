/*
 * Jackson-bound connection settings for the AS3 source type, holding key pair, region, staging
 * bucket and session-token fields. Three values can arrive under two keys each: db_name or
 * database, sessionToken or session_token, and expirationEpochMs or expiration_epoch_ms. Each pair
 * is stored in separate fields, and the combining getters fall back from one field to the other,
 * so callers see a value whichever key the JSON used. Unknown keys are ignored on read, and null
 * fields are left out on write.
 */
package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AmazonS3ConnectionConfig extends BaseConnectionConfig {

    @JsonProperty("accessKey")
    private String accessKey;

    @JsonProperty("secretKey")
    private String secretKey;

    @JsonProperty("region")
    private String region;

    @JsonProperty("workspace")
    private String workspace;

    @JsonProperty("db_name")
    private String dbName;

    @JsonProperty("database")
    private String database;

    @JsonProperty("configure")
    private String configure;

    @JsonProperty("stagingBucket")
    private String stagingBucket;

    @JsonProperty("s3StagingBucketfolderPath")
    private String s3StagingBucketfolderPath;

    @JsonProperty("schema_names")
    private String schemaNames;

    @JsonProperty("logs")
    private String logs;

    // Temporary session credentials
    @JsonProperty("sessionToken")
    private String sessionToken;

    /**
     * Filled only from the session_token key. getSessionToken reads it when sessionToken is
     * absent.
     */
    @JsonProperty("session_token")
    private String sessionTokenLegacy;

    /**
     * A boxed Long, so an expiration that was not sent stays null rather than zero.
     */
    @JsonProperty("expirationEpochMs")
    private Long expirationEpochMs;

    @JsonProperty("expiration_epoch_ms")
    private Long expirationEpochMsLegacy;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getDbName() {
        // Prefers db_name and falls back to database. If the JSON has only "database":"sales",
        // both getDbName and getDatabase return "sales". When both keys are set, each getter
        // returns its own field.
        return dbName != null ? dbName : database;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDatabase() {
        return database != null ? database : dbName;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getConfigure() {
        return configure;
    }

    public void setConfigure(String configure) {
        this.configure = configure;
    }

    public String getStagingBucket() {
        return stagingBucket;
    }

    public void setStagingBucket(String stagingBucket) {
        this.stagingBucket = stagingBucket;
    }

    public String getS3StagingBucketfolderPath() {
        return s3StagingBucketfolderPath;
    }

    public void setS3StagingBucketfolderPath(String s3StagingBucketfolderPath) {
        this.s3StagingBucketfolderPath = s3StagingBucketfolderPath;
    }

    public String getSchemaNames() {
        return schemaNames;
    }

    public void setSchemaNames(String schemaNames) {
        this.schemaNames = schemaNames;
    }

    public String getLogs() {
        return logs;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }

    public String getSessionToken() {
        // The camelCase key wins whenever it is non-null. The legacy key matters only when
        // sessionToken was not sent.
        return sessionToken != null ? sessionToken : sessionTokenLegacy;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionTokenLegacy() {
        return sessionTokenLegacy;
    }

    public void setSessionTokenLegacy(String sessionTokenLegacy) {
        this.sessionTokenLegacy = sessionTokenLegacy;
    }

    public Long getExpirationEpochMs() {
        // Returns null when neither expiration key was present, so callers must handle a missing
        // expiration.
        return expirationEpochMs != null ? expirationEpochMs : expirationEpochMsLegacy;
    }

    public void setExpirationEpochMs(Long expirationEpochMs) {
        this.expirationEpochMs = expirationEpochMs;
    }

    public Long getExpirationEpochMsLegacy() {
        return expirationEpochMsLegacy;
    }

    public void setExpirationEpochMsLegacy(Long expirationEpochMsLegacy) {
        this.expirationEpochMsLegacy = expirationEpochMsLegacy;
    }

    @Override
    public String getExpectedSourceType() {
        // Matches the AS3 subtype name registered on BaseConnectionConfig.
        return "AS3";
    }
}
