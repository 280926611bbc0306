/*
 * Holds a workflow source's connection settings as read from JSON, with unknown keys ignored and
 * null fields left out when written back. Lombok generates the accessors. findEffectiveSourceId
 * picks between two id keys. toBaseConnectionConfig writes the object back to a JSON tree and
 * reads it again through WorkflowSourceConfigDeserializer to get a typed connection config.
 */
package com.tordetro.workflow.model;

import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.util.core.StringUtils;
import com.tordetro.workflow.serialization.WorkflowSourceConfigDeserializer;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowSourceConfig {

    /**
     * One mapper is shared by every call to toBaseConnectionConfig, so serialization follows this
     * class's own Jackson annotations and no per-call mapper settings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @JsonProperty("source_id")
    private String sourceId;

    /**
     * Filled by WorkflowSourceConfigSanitizer before the workflow is read.
     */
    @JsonProperty("source_type")
    private String sourceType;

    @JsonProperty("domain")
    private String domain;

    @JsonProperty("auth_info")
    private AuthInfo authInfo;

    @JsonProperty("host")
    private String host;

    @JsonProperty("warehouse")
    private String warehouse;

    /**
     * The underscore in the field name carries into the Lombok accessors, which are getDb_name and
     * setDb_name.
     */
    @JsonProperty("db_name")
    private String db_name;

    @JsonProperty("url")
    private String url;

    @JsonProperty("port")
    private String port;

    @JsonProperty("db_login")
    private String dbLogin;

    @JsonProperty("db_password")
    private String dbPassword;

    @JsonProperty("schema_names")
    private String schemaNames;

    /**
     * On input, both roleName and role_name fill this field. On output it is always written as
     * role_name.
     */
    @JsonProperty("role_name")
    @JsonAlias({"roleName","role_name"})
    private String roleName;

    /**
     * A Boolean wrapper, so a missing key stays null and NON_NULL leaves it out of the output. The
     * primitive use_ssl and require_ssl default to false and are always written.
     */
    @JsonProperty("verify_server_certificate")
    private Boolean verifyServerCertificate;

    /**
     * This is a separate key from the String useSSL field. A document may carry both, and each
     * fills its own field.
     */
    @JsonProperty("use_ssl")
    private boolean useSsl;

    @JsonProperty("require_ssl")
    private boolean requireSsl;

    @JsonProperty("trust_certificate_key_store_url")
    private String trustCertificateKeyStoreUrl;

    @JsonProperty("trust_certificate_key_store_password")
    private String trustCertificateKeyStorePassword;

    /**
     * Starts as true, so it keeps that value unless the JSON supplies the key.
     */
    @JsonProperty("use_basic_authentication")
    protected Boolean useBasicAuthentication = true;

    @JsonProperty("connection_string")
    protected String connectionString;

    @JsonProperty("isAuthenticated")
    private boolean isAuthenticated;

    @JsonProperty("fileSystemPath")
    private String fileSystemPath;

    @JsonProperty("stagingBucket")
    private String stagingBucket;

    @JsonProperty("s3StagingBucketfolderPath")
    private String s3StagingBucketfolderPath;

    @JsonProperty("sawsOperation")
    private String sawsOperation;

    @JsonProperty("serviceId")
    private String serviceId;

    @JsonProperty("database")
    private String database;

    @JsonProperty("src_id")
    private String srcId;

    @JsonProperty("clientId")
    private String clientId;

    @JsonProperty("AzureClientId")
    private String azureClientId;

    @JsonProperty("accessKey")
    private String accessKey;

    @JsonProperty("secretKey")
    private String secretKey;

    @JsonProperty("region")
    private String region;

    @JsonProperty("glueCrawler")
    private String glueCrawler;

    @JsonProperty("instance_name")
    private String instanceName;

    @JsonProperty("http_path")
    private String httpPath;

    @JsonProperty("AzureTenantId")
    private String tenantId;

    @JsonProperty("AzureClientSecret")
    private String clientSecret;

    @JsonProperty("AzureSubscriptionId")
    private String subscriptionId;

    @JsonProperty("AzureResourceGroup")
    private String resourceGroup;

    @JsonProperty("AzureWorkspace")
    private String workspace;

    // Populated by Jackson through the field; no public setter
    @JsonProperty("useSSL")
    @Setter(AccessLevel.NONE)
    private String useSSL;

    @JsonProperty("authDatabase")
    private String authDatabase;

    /**
     * Primitive, so a missing key reads as false and the field is still written as false.
     */
    @JsonProperty("isOnCloud")
    private boolean isOnCloud;

    @JsonProperty("verifierCode")
    private String verifierCode;

    @JsonProperty("useSandbox")
    private String useSandbox;

    @JsonProperty( value = "loginURL")
    private String loginURL;

    @JsonProperty( value = "authSettings")
    private String authSettings;

    @JsonProperty( value = "src_type")
    private String srcType;

    @JsonProperty( value = "src_type_id")
    private String srcTypeId;

    /**
     * Accepts AuthScheme or auth_scheme and writes auth_scheme.
     */
    @JsonProperty( value = "auth_scheme")
    @JsonAlias({"AuthScheme", "auth_scheme"})
    private String authScheme;

    @JsonProperty( value = "database_sid")
    private String databaseSID;

    @JsonProperty( value = "OAuthSecret")
    private String oAuthSecret;

    /**
     * Stays null when absent, so it is omitted from the tree that toBaseConnectionConfig builds.
     */
    @JsonProperty("optional_params")
    private List<OptionalParam> optionalParams;

    /**
     * source_id when set, else src_id.
     */
    public String findEffectiveSourceId() {
        // Falls back to srcId whenever sourceId fails the StringUtils check, even if srcId is null
        // too. Example: sourceId null and srcId "42" returns "42".
        return StringUtils.isNotNullOrEmpty(sourceId) ? sourceId : srcId;
    }

    /**
     * Reads this config's JSON through WorkflowSourceConfigDeserializer into the typed connection
     * config that source_type (or, without one, the JSON shape) names.
     */
    public BaseConnectionConfig toBaseConnectionConfig() throws IOException {
        // valueToTree writes the output names from @JsonProperty, so alias input such as roleName
        // reaches the deserializer as role_name. It also drops null fields. treeAsTokens then
        // gives the new deserializer a parser over that tree.
        return new WorkflowSourceConfigDeserializer().deserialize(
                MAPPER.treeAsTokens(MAPPER.valueToTree(this)), MAPPER.getDeserializationContext());
    }

}
