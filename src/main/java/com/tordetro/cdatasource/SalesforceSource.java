/*
 * Connects to Salesforce through the CData JDBC driver, either from a full connection string or
 * from OAuth fields. The JSON constructor fills the fields from a config built by
 * ConnectionConfigFactory, sets the ping query and records the cataloging flag. connect() calls
 * the parent and loads the driver first. Without a connection string it then writes the stored
 * OAuth settings to a per-source file, sets refresh-based OAuth properties, adds sandbox endpoints
 * when asked, and merges optional parameters before opening the connection.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

/**
 * CDataDataSource implementation for Salesforce.
 */
@Component
public class SalesforceSource extends CDataDataSource {
	
	private static final CustomLogger logger = CustomLogger.getLogger(SalesforceSource.class);

    /**
     * Ping query that reads at most one row from the account object.
     */
    public static final String TEST_CONNECTION_QUERY = "select 1 as PING from account limit 1";

    public SalesforceSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
        this.testConnectionQuery = TEST_CONNECTION_QUERY;
        this.isCataloging = isCataloging;
    }

    /** Default constructor */
    public SalesforceSource() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return "cdata.jdbc.salesforce.SalesforceDriver";
    }

    @Override
    public String getURL() {
        return "jdbc:salesforce:";
    }

    @Override
    public void connect() throws Exception {
        super.connect();
        Class.forName(getDriver());
        // A null or empty connectionString selects the OAuth path. Otherwise that string is used
        // as the JDBC URL, and the inherited props are passed as they stand.
        if (StringUtils.isNullOrEmpty(connectionString)) {
            props.setProperty("InitiateOAuth", "REFRESH");
            props.setProperty("OAuthClientId", clientId);
            props.setProperty("OAuthClientSecret", secretKey);
            // The settings file must exist before the connection opens, so it is written here on
            // every connect. A write failure stops connect() with an IllegalStateException.
            props.setProperty("OAuthSettingsLocation", getSettingsLocation(sourceId, authSettings));
            props.setProperty("ServerSideAggregation", "false");
            props.setProperty("Timeout", "0");
            props.setProperty("SessionTimeout", "0");
            // useSandbox is a string, and only a case-insensitive "true" enables the sandbox. That
            // branch needs a non-null loginURL, because getOauthTokenAccessURL calls endsWith on
            // it.
            if ("true".equalsIgnoreCase(useSandbox)) {
                props.setProperty("useSandbox", "true");
                props.setProperty("LoginURL", loginURL);
                props.setProperty("OAuthAccessTokenURL", getOauthTokenAccessURL(loginURL));
            }
            // addOptionalProps returns a general type, so the result is cast back to Properties
            // and replaces props before connecting.
            props = (Properties) addOptionalProps(optionalParams, props);
            connection = DriverManager.getConnection(getURL(), props);
        } else {
            connection = DriverManager.getConnection(this.connectionString, props);
        }
    }

    /**
     * Writes authSettings to cdata/auth-<sourceId>.txt under the working directory, replacing any
     * earlier file. On failure the error is logged and rethrown.
     */
    private String getSettingsLocation(String sourceId, String authSettings) {
        String settingsLocation = "";
        try {
            String PARENT_DIR = System.getProperty("user.dir") + File.separator + "cdata" + File.separator;
            settingsLocation = PARENT_DIR + "auth-" + sourceId + ".txt";
            FileUtil.deleteFileIfExists(settingsLocation);
            // writeToFile reports failure by returning "ERROR" instead of throwing. Throwing here
            // routes that case into the catch below.
            if ("ERROR".equals(FileUtil.writeToFile(settingsLocation, authSettings))) {
                throw new IOException("Could not write " + settingsLocation);
            }
        } catch (Exception e) {
            SalesforceSource.logger.error("Failed to write OAuth settings file for Salesforce source", e);
            throw new IllegalStateException("Failed to write OAuth settings file for Salesforce source", e);
       }
        return settingsLocation;
    }

    /**
     * The result always has exactly one slash at the join. A loginURL of "x/" becomes
     * "x/services/oauth2/token", and "x" gets "/services/oauth2/token" appended.
     */
    private String getOauthTokenAccessURL(String loginURL) {
        if (loginURL.endsWith("/")) {
            return loginURL +"services/oauth2/token";
        } else {
            return loginURL +"/services/oauth2/token";
        }
    }
}
