/*
 * Connects to Databricks with the Databricks JDBC driver directly, and can fetch an OAuth access
 * token from the workspace's token endpoint. connect calls connect on a new driver instance
 * instead of going through DriverManager, building properties from httpPath and the auth scheme
 * unless a connection string is given. executeSampleQuery and the warehouse check need connection
 * and httpPath to be set, while generateAccessToken needs only host, clientId and oAuthSecret.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.AuthorizationHeaderGenerator;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.core.StringUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONObject;

public class DatabricksNativeSource extends DataSource {

	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private static final CustomLogger logger = CustomLogger.getLogger(DatabricksNativeSource.class);
	/**
	 * Kept per instance, so settings from an earlier connect call stay in it for the next one.
	 */
	private java.util.Properties props = new java.util.Properties();

	public DatabricksNativeSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(DBInfo);
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}

	public DatabricksNativeSource() {
		super(new LogFormat());
	}

	public String getDriver() {
		return "com.databricks.client.jdbc.Driver";
	}

	public String getURL() {
		return "jdbc:databricks://" + host + ":443";
	}

	public void connect() throws Exception {
		// Counted before the driver is loaded, so a failed attempt still increments the count.
		StatusUtil.incerementConnectionCount();
		logger.info("Connect Native Databricks using Driver: " + getDriver());
		Class.forName("com.databricks.client.jdbc.Driver");
		// The connection comes from this instance's connect, which by the JDBC Driver contract
		// returns null when the driver does not accept the URL.
		com.databricks.client.jdbc.Driver driver = new com.databricks.client.jdbc.Driver();
		if (StringUtils.isNullOrEmpty(connectionString)) {
			props.setProperty("httpPath", httpPath);
			// A service principal signs in with OAuth client id and secret; a personal access
			// token is sent as password with the literal user token. Any other scheme leaves the
			// authentication properties unset.
			if (authScheme.equalsIgnoreCase("AzureServicePrincipal")) {
				props.setProperty("AuthMech", "11");
				props.setProperty("Auth_Flow", "1");
				props.setProperty("OAuth2ClientId", clientId);
				props.setProperty("OAuth2Secret", oAuthSecret);
			}
			else if (authScheme.equalsIgnoreCase("PersonalAccessToken")) {
				props.setProperty("AuthMech", "3");
				props.setProperty("UID", "token");
				props.setProperty("PWD", secretKey);
			}
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = driver.connect(getURL(), props);
		}
		else {
			connection = driver.connect(connectionString, props);
		}
		
	}

	public Boolean isWarehousesExistsInHttpPath() {
		// Plain substring test: /sql/1.0/warehouses/abc gives true, and a path without that word
		// gives false.
		return httpPath.contains("warehouses");
	}

	public void executeSampleQuery() throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			// Closing the statement also closes its result set.
			stmt.executeQuery("SELECT 1");
		}
	}
	
	/**
	 * Requests a client-credentials token scoped to all-apis, sending clientId and oAuthSecret as
	 * a Basic Authorization header. Returns an empty string when the request gives null, or when
	 * any exception is thrown, after logging it; a response without access_token yields the text
	 * null from String.valueOf.
	 */
	public String generateAccessToken(TordeTroProperties tordeTroProperties) {
		String accessToken = "";
		try {
			String authorizationHeader = AuthorizationHeaderGenerator.generateBasicAuthorizationHeader(clientId, oAuthSecret);
			List<String> headerNames = Arrays.asList("Authorization", "Content-Type");
			List<String> headerValues = Arrays.asList(authorizationHeader, "application/x-www-form-urlencoded");
			List<String> parameterNames = Arrays.asList("grant_type", "scope");
			List<String> parameterValues = Arrays.asList("client_credentials", "all-apis");
			String url = "https://" + host + "/oidc/v1/token";
			String responseData = TLSHttpsRequestor.executePost(url, headerNames, headerValues, parameterNames, parameterValues, tordeTroProperties);
			if (responseData != null) {
				JSONObject responseJson = JsonUtil.parseToJsonObject(responseData);
				accessToken = String.valueOf(responseJson.get("access_token"));
			}
		} catch (Exception e) {
			logger.error(logFormat.getFormattedLog(), "Error found while generating Databricks Access Token", e.getMessage());
			e.printStackTrace();
		}
		return accessToken;
	}
}
