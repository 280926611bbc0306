/*
 * JDBC connection config for the DBS source type. It adds an HTTP path, a secret key, and fields
 * that select and carry authentication. The client id and OAuth secret each accept several
 * alternate key spellings on read. They are written back only under AzureClientId and OAuthSecret,
 * so a round trip normalizes the key names.
 */
package com.tordetro.model.connection;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabricksConnectionConfig extends JdbcConnectionConfig {

    @JsonProperty("http_path")
    private String httpPath;

    /**
     * Either secretKey or secret_key fills this field, and output always uses secretKey.
     */
    @JsonProperty("secretKey")
    @JsonAlias("secret_key")
    private String secretKey;

    /**
     * Stored as given; no scheme value is checked here.
     */
    @JsonProperty("AuthScheme")
    private String authScheme;

    @JsonProperty("authenticate_using")
    private String authenticateUsing;

    /**
     * Any listed alias fills clientId. For example, "client_id":"abc" reads in and is written as
     * "AzureClientId":"abc". If several aliases appear, each sets the same field, so the one later
     * in the JSON wins.
     */
    @JsonProperty("AzureClientId")
    @JsonAlias({"client_id", "ClientId", "clientId", "OAuthClientId"})
    private String clientId;

    /**
     * Any of the four aliases or OAuthSecret fills this field. With several present, the later key
     * in the input overwrites the earlier.
     */
    @JsonProperty("OAuthSecret")
    @JsonAlias({"o_auth_secret", "AzureClientSecret", "OAuthClientSecret", "oAuthSecret"})
    private String oAuthSecret;

    public String getHttpPath() {
        return httpPath;
    }

    public void setHttpPath(String httpPath) {
        this.httpPath = httpPath;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAuthScheme() {
        return authScheme;
    }

    public void setAuthScheme(String authScheme) {
        this.authScheme = authScheme;
    }

    public String getAuthenticateUsing() {
        return authenticateUsing;
    }

    public void setAuthenticateUsing(String authenticateUsing) {
        this.authenticateUsing = authenticateUsing;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getOAuthSecret() {
        return oAuthSecret;
    }

    public void setOAuthSecret(String oAuthSecret) {
        this.oAuthSecret = oAuthSecret;
    }

    @Override
    public String getExpectedSourceType() {
        return "DBS";
    }
}
