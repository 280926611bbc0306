/*
 * Jackson-bound connection settings for the Snowflake source type: account URL, warehouse, role
 * and auth type, plus a nested certificate object. Its key content and password are read only
 * through two flat getters that Jackson skips. Unknown JSON keys are ignored on read and null
 * fields are omitted on write.
 */
package com.tordetro.model.connection;

import com.tordetro.model.ref.RefDBType;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Config for SNF and SFN. Adds the account URL, warehouse, role and, for key-pair auth, the private
 * key held under certificate.certificate_content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnowflakeConnectionConfig extends JdbcConnectionConfig {

    @JsonProperty("url")
    private String url;

    @JsonProperty("warehouse")
    private String warehouse;

    /**
     * Accepts role_name or roleName on read and writes role_name.
     */
    @JsonProperty("role_name")
    @JsonAlias("roleName")
    private String roleName;

    @JsonProperty("authType")
    @JsonAlias("auth_type")
    private String authType;

    /**
     * Kept as the nested object it arrived in, so a written config keeps the certificate shape and
     * gains no flat copies of its fields.
     */
    @JsonProperty("certificate")
    private Certificate certificate;

    public String getUrl() {
        return url;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getAuthType() {
        return authType;
    }

    /**
     * Null when no certificate object was sent, which is the case for configs that do not use
     * key-pair auth.
     */
    @JsonIgnore
    public String getCertificateContent() {
        return certificate != null ? certificate.content : null;
    }

    /**
     * Same null rule as the content getter; the password comes from certificate_pwd or its alias
     * certificate_password.
     */
    @JsonIgnore
    public String getCertificatePwd() {
        return certificate != null ? certificate.password : null;
    }

    @Override
    public String getExpectedSourceType() {
        return RefDBType.SNOWFLAKE;
    }

    /**
     * Static, so Jackson can build it without an enclosing config; its fields have no getters and
     * are reached only by the outer class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Certificate {
        @JsonProperty("certificate_content")
        private String content;

        @JsonProperty("certificate_pwd")
        @JsonAlias("certificate_password")
        private String password;
    }
}
