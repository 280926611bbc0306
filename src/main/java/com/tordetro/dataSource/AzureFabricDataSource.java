/*
 * Connects to a Microsoft Fabric SQL endpoint through the SQL Server JDBC driver. The JSON
 * constructor builds a config and calls the inherited initializeConnectionParameters. The override
 * here sets the ping query, fixes authMethod to ENTRAID, and copies the Fabric instance, tenant,
 * client id and secret. getURL assembles an encrypted URL with service-principal authentication
 * and any optional parameters. connect then logs in either with clientId@tenantId and the secret
 * as user and password, or with an MSAL access token when authMethod is anything other than
 * ENTRAID, including when it was never set.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.AzureFabricConnectionConfig;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCredential;

import java.sql.DriverManager;
import java.util.Collections;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AzureFabricDataSource extends DataSource {
    private static final CustomLogger logger = CustomLogger.getLogger(AzureFabricDataSource.class);
    public static final String TEST_CONNECTION_QUERY = "SELECT 1 AS PING";
    /**
     * Only set in initializeTypeSpecificParameters; left null otherwise, which sends connect down
     * the access-token branch.
     */
    private String authMethod;

    @Override
    protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
        testConnectionQuery = TEST_CONNECTION_QUERY;
        authMethod = "ENTRAID";
        // Config types other than AzureFabricConnectionConfig leave instance, tenant, client id
        // and secret as they were.
        if (config instanceof AzureFabricConnectionConfig fabricConfig) {
            instance_name = fabricConfig.getInstanceName();
            tenantId = fabricConfig.getAzureTenantId();
            clientId = fabricConfig.getAzureClientId();
            clientSecret = fabricConfig.getAzureClientSecret();
        }
    }

    /**
     * Constructor AzureFabricDataSource
     */
    public AzureFabricDataSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
        this.isCataloging = isCataloging;
    }

    public AzureFabricDataSource() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String getURL() {
        StringBuilder strBuilder = new StringBuilder();
        // Writes the default back into the port field, so a missing or empty port stays "1433" for
        // later calls too.
        port = port != null && !port.isEmpty() ? port : "1433";

        // A connection string is returned verbatim, so no encryption, authentication or optional
        // parameters are added to it.
        if (StringUtils.isNullOrEmpty(connectionString)) {
            strBuilder.append("jdbc:sqlserver://");
            strBuilder.append(host).append(":");
            strBuilder.append(port);

            if (StringUtils.isNotNullOrEmpty(database)) {
                strBuilder.append(";databaseName=").append(database);
            }
            strBuilder.append(";encrypt=true");
            strBuilder.append(";hostNameInCertificate=*.sql.fabric.microsoft.com");

            if ("ENTRAID".equalsIgnoreCase(authMethod)) {
                strBuilder.append(";authentication=ActiveDirectoryServicePrincipal");
            }

            // addOptionalProps returns an Object, so String.valueOf turns it back into text before
            // the builder is rebuilt.
            strBuilder = new StringBuilder(String.valueOf(addOptionalProps(optionalParams, strBuilder.toString())));
            logger.info(logFormat.getFormattedLog(),
                    logFormat.getFormattedLog(),
                    "Connection URL: " + strBuilder.toString());
        } else {
            strBuilder.append(connectionString);
        }

        return strBuilder.toString();
    }

    @Override
    public void connect() throws Exception {
        // Loads the SQL Server driver class by name before DriverManager is asked for a
        // connection.
        Class.forName(getDriver());
        // DriverManager's login timeout is global to the JVM, so this 10-second limit also applies
        // to other DriverManager connections.
        DriverManager.setLoginTimeout(10);

        if ("ENTRAID".equalsIgnoreCase(authMethod)) {
            Properties props = new Properties();
            // Client "c" and tenant "t" make the user "c@t", paired with the client secret as
            // password.
            String user = this.clientId + "@" + this.tenantId;

            logger.info(logFormat.getFormattedLog(),
                    "Using ENTRAID authentication with user");

            props.setProperty("user", user);
            props.setProperty("password", this.clientSecret);

            connection = DriverManager.getConnection(getURL(), props);

        } else {
            logger.info(logFormat.getFormattedLog(),
                    "Using SERVICE_PRINCIPAL authentication with access token");

            // Blocks until MSAL returns a token; any failure there propagates out of connect.
            String accessToken = getAccessToken();
            Properties props = new Properties();
            props.setProperty("accessToken", accessToken);

            connection = DriverManager.getConnection(getURL(), props);
        }
    }

    @Override
    public String appendPropsInConnectionString(String connectionStr, JSONArray optionalParams) {
        StringBuilder connStrBuilder = new StringBuilder(connectionStr);

        // Each entry must be a JSONObject or the cast throws ClassCastException. Entries with a
        // missing or empty key or value are skipped.
        for (Object optionalParamObj : optionalParams) {
            JSONObject optionalParam = (JSONObject) optionalParamObj;
            String key = Objects.toString(optionalParam.get("key"), null);
            String value = Objects.toString(optionalParam.get("value"), null);

            if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                // A key already set in the string as a parameter is skipped. Otherwise
                // the pair is appended, e.g. "...;encrypt=true" plus loginTimeout/30 gives
                // "...;encrypt=true;loginTimeout=30".
                if (!containsParam(connStrBuilder.toString(), key)) {
                    connStrBuilder.append(";");
                    connStrBuilder.append(key).append("=").append(value);
                }
            }
        }
        return connStrBuilder.toString();
    }

    /**
     * Builds an MSAL confidential client from the client secret against the tenant's login
     * authority. It requests a token for the database.windows.net default scope.
     */
    private String getAccessToken() throws Exception {
        IClientCredential credential = ClientCredentialFactory.createFromSecret(this.clientSecret);
        var app = ConfidentialClientApplication.builder(clientId, credential)
                .authority("https://login.microsoftonline.com/" + tenantId + "/")
                .build();

        ClientCredentialParameters params = ClientCredentialParameters.builder(
                Collections.singleton("https://database.windows.net/.default")).build();

        CompletableFuture<IAuthenticationResult> future = app.acquireToken(params);
        // get() waits for the asynchronous request; a failed request surfaces as an
        // ExecutionException.
        return future.get().accessToken();
    }
}
