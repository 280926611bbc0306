/*
 * Connects to Databricks through the CData JDBC driver, and narrows metadata catalog lookups to
 * one schema when a database is configured. connect either uses a caller-given connection string
 * or builds properties from host, HTTP path and the auth scheme, adding Azure service principal
 * fields or a personal access token. The four catalog methods read from the connection that
 * connect sets, so connect must run first.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.json.simple.JSONObject;

public class DatabricksSource extends CDataDataSource {

	/**
	 * Set as the test connection query by the full constructor.
	 */
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";

	public DatabricksSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		initializeConnectionParameters(DBInfo);
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}

	public DatabricksSource() {
		super(new LogFormat());
	}

	public String getDriver() {
		return "cdata.jdbc.databricks.DatabricksDriver";
	}

	public String getURL() {
		return "jdbc:databricks:";
	}

	public void connect() throws Exception {
		super.connect();
		StatusUtil.incerementConnectionCount();
		// Loading the class lets DriverManager resolve the jdbc:databricks: URL.
		Class.forName(getDriver());
		if (Util.isNullOrEmpty(connectionString)) {
			props.setProperty("Server", host);
			props.setProperty("HTTPPath", httpPath);
			props.setProperty("AuthScheme", authScheme);
			props.setProperty("QueryPassthrough", "true");
			props.setProperty("Other", "PersonalAccessTokenExpiresIn=43200;");
			props.setProperty("UseLegacyDataModel", "false");
			props.setProperty("CheckSQLWarehouseAvailability", "false");
			// Only AzureServicePrincipal and PersonalAccessToken, matched without regard to case,
			// add credentials; any other scheme connects with just the common properties.
			if (authScheme.equalsIgnoreCase("AzureServicePrincipal")) {
				props.setProperty("AzureTenantId", tenantId);
				props.setProperty("AzureClientId", clientId);
				props.setProperty("AzureClientSecret", clientSecret);
				props.setProperty("AzureSubscriptionId", subscriptionId);
				props.setProperty("AzureResourceGroup", resourceGroup);
				props.setProperty("AzureWorkspace", workspace);
			}
			else if (authScheme.equalsIgnoreCase("PersonalAccessToken")) {
				// The token is taken from the secretKey field.
				props.setProperty("Token", secretKey);
			}
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = DriverManager.getConnection(getURL(), props);
		}
		else {
			connection = DriverManager.getConnection(connectionString, props);
		}
	}

	@Override
	public ResultSet getTableCatalog() throws SQLException {
		// With no database, a null schema pattern means the schema is not used to narrow the
		// search, so tables of every schema are returned; otherwise database serves as the schema
		// pattern.
		if (Util.isNullOrEmpty(database)) {
			return connection.getMetaData().getTables(null, null, "%", null);
		}
		return connection.getMetaData().getTables(null, database, "%", null);
	}

	@Override
	public ResultSet getColumnCatalog() throws SQLException {
		// Same schema rule as getTableCatalog, with % matching every table and the final null
		// every column.
		if (Util.isNullOrEmpty(database)) {
			return connection.getMetaData().getColumns(null, null, "%", null);
		}
		return connection.getMetaData().getColumns(null, database, "%", null);
	}

	@Override
	public ResultSet getPrimaryKeyCatalog() throws SQLException {
		// Same schema rule; here % is passed as the table argument.
		if (Util.isNullOrEmpty(database)) {
			return connection.getMetaData().getPrimaryKeys(null, null, "%");
		}
		return connection.getMetaData().getPrimaryKeys(null, database, "%");
	}

	@Override
	public ResultSet getForeignKeyCatalog() throws SQLException {
		// Returns the foreign keys each table imports, under the same schema rule.
		if (Util.isNullOrEmpty(database)) {
			return connection.getMetaData().getImportedKeys(null, null, "%");
		}
		return connection.getMetaData().getImportedKeys(null, database, "%");
	}
	
	
}
