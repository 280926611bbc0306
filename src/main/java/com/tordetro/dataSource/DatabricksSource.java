/*
 * Opens a JDBC connection to a Databricks workspace and can fetch an OAuth access token from the
 * workspace's token endpoint. The JSON constructor turns the connection JSON into a config through
 * ConnectionConfigFactory and hands it to initializeConnectionParameters. connect() reads
 * inherited fields such as host, httpPath, authScheme and the credentials. It either passes
 * connectionString straight to the driver, or builds the URL from host on port 443 and fills a
 * Properties set chosen by authScheme. generateAccessToken posts client credentials to the host's
 * /oidc/v1/token and returns the access_token field, or an empty string when the call fails.
 */
package com.tordetro.dataSource;

import com.databricks.client.jdbc.Driver;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.AuthorizationHeaderGenerator;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONObject;

public class DatabricksSource extends DataSource {

	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private static final CustomLogger logger = CustomLogger.getLogger(DatabricksSource.class);
	/**
	 * Instance field, so the connection-string branch of connect() passes it with whatever entries
	 * an earlier connect() call left in it.
	 */
	private Properties props = new Properties();

	public DatabricksSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
		initializeConnectionParameters(config);
		// Set after initializeConnectionParameters, so this query is the value left in place.
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}

	/**
	 * Only the log format is set; every connection field keeps its default.
	 */
	public DatabricksSource() {
		super(new LogFormat()); // Default constructor for optional use
	}

	@Override
	public String getDriver() {
		return "com.databricks.client.jdbc.Driver";
	}

	@Override
	public String getURL() {
		return "jdbc:databricks://" + host + ":443";
	}

	@Override
	public void connect() throws Exception {
		// Switches off the driver's bundled log4j status and root logging through system
		// properties, set ahead of the driver calls below.
		System.setProperty(
				"com.databricks.client.jdbc42.internal.apache.logging.log4j.simplelog.StatusLogger.level", "OFF");
		System.setProperty("com.databricks.client.jdbc42.internal.apache.logging.log4j.level", "OFF");
		logger.info("Connect Native Databricks using Driver: " + getDriver());
		Class.forName("com.databricks.client.jdbc.Driver");

		Driver driver = new Driver();
		// Without a connection string, the URL comes from getURL() and every setting travels in
		// props; with one, that string goes to the driver unchanged.
		if (StringUtils.isNullOrEmpty(this.connectionString)) {
			props.setProperty("httpPath", httpPath);
			props.setProperty("LogLevel", "OFF");
			props.setProperty("LogPath", "");
			// authScheme is compared ignoring case; a scheme other than these two leaves AuthMech,
			// UID and PWD unset.
			if (this.authScheme.equalsIgnoreCase("AzureServicePrincipal")) {
				props.setProperty("AuthMech", "11");
				props.setProperty("Auth_Flow", "1");
				// The service-principal branch sends clientId and oAuthSecret as the OAuth2
				// credentials.
				props.setProperty("OAuth2ClientId", clientId);
				props.setProperty("OAuth2Secret", oAuthSecret);
			} else if(this.authScheme.equalsIgnoreCase("PersonalAccessToken")){
				props.setProperty("AuthMech", "3");
				// With a personal access token, the user is the literal "token" and secretKey is
				// the password.
				props.setProperty("UID", "token");
				props.setProperty("PWD", secretKey);
			}
			// The catalog is only set when database is non-empty.
			if(StringUtils.isNotNullOrEmpty(database)) {
				props.setProperty("ConnCatalog", database);
			}
			// The result of addOptionalProps is cast back to Properties, so it must return a
			// Properties object when given one.
			props = (Properties) addOptionalProps(optionalParams, props);
			this.connection = driver.connect(getURL(),props);
		} else {

			// Open a connection
			this.connection = driver.connect(connectionString, props);

		}
	}

	public Boolean isWarehousesExistsInHttpPath() {
		// Case-sensitive substring test anywhere in httpPath, e.g. "/sql/1.0/warehouses/ab12"
		// gives true.
		return httpPath.contains("warehouses");
	}

	/**
	 * Runs SELECT 1 on the open connection and discards the result; try-with-resources closes the
	 * statement even when the query throws, and connect() must have run first.
	 */
	public void executeSampleQuery() throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			stmt.executeQuery("SELECT 1");
		}
	}

	/**
	 * Builds a Basic header from clientId and oAuthSecret and posts grant_type=client_credentials
	 * with scope=all-apis as a form. It returns "" when the response is null or any exception is
	 * caught and logged. If the response JSON has no access_token, String.valueOf turns the null
	 * into the text "null".
	 */
	public String generateAccessToken(TordeTroProperties tordeTroProperties) {
		String accessToken = "";
		try {
			String authorizationHeader = AuthorizationHeaderGenerator
					.generateBasicAuthorizationHeader(this.clientId, this.oAuthSecret);
			// Names and values are parallel lists matched by index, for headers and for form
			// parameters alike.
			List<String> headerNames = Arrays.asList("Authorization", "Content-Type");
			List<String> headerValues = Arrays.asList(authorizationHeader, "application/x-www-form-urlencoded");
			List<String> parameterNames = Arrays.asList("grant_type", "scope");
			List<String> parameterValues = Arrays.asList("client_credentials", "all-apis");
            String url = "https://" + host + "/oidc/v1/token";
            String responseData = TLSHttpsRequestor.executePost(url, headerNames, headerValues, parameterNames, parameterValues, tordeTroProperties);
			if(responseData != null) {
				JSONObject responseJson = JsonUtil.parseToJsonObject(responseData);
				accessToken = String.valueOf(responseJson.get("access_token"));				
			}
		} catch (Exception e) {
			logger.error("Error found while generating Databricks Access Token", e);
		}
		return accessToken;
	}

}
