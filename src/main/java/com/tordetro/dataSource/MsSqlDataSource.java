/*
 * Opens SQL Server connections through DriverManager, with either a username and password or an
 * Entra ID service principal. initializeTypeSpecificParameters reads the instance name, the
 * dynamic-port flag and the auth type from an MsSqlConnectionConfig. getURL() uses these to choose
 * the URL shape, and connect() uses them to choose the credentials. A non-empty connectionString
 * replaces the generated URL entirely. appendPropsInConnectionString adds optional key=value pairs
 * separated by semicolons.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.connection.MsSqlConnectionConfig;
import com.tordetro.util.core.StringUtils;

import java.sql.DriverManager;
import java.util.Objects;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MsSqlDataSource extends DataSource {
	private static final CustomLogger logger = CustomLogger.getLogger(MsSqlDataSource.class);
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	/**
	 * Boxed flag; getURL() unboxes it, so it has to be set before a URL is built.
	 */
	Boolean isDynamicPortEnbaled;
	private String authMethod;

	/**
	 * Defaults are set first, so a config that is not an MsSqlConnectionConfig gets basic auth and
	 * a fixed port. A non-empty instance name becomes serviceId, and only authType
	 * "client_secret", in any case, switches authMethod to ENTRAID.
	 */
	@Override
	protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isDynamicPortEnbaled = false;
		this.authMethod = "BASIC";

		if (config instanceof MsSqlConnectionConfig) {
			MsSqlConnectionConfig mssqlConfig = (MsSqlConnectionConfig) config;
			this.instance_name = mssqlConfig.getInstanceName();
			if (StringUtils.isNotNullOrEmpty(this.instance_name)) {
				this.serviceId = this.instance_name;
			}
			// Boolean.TRUE.equals turns a null flag into false.
			this.isDynamicPortEnbaled = Boolean.TRUE.equals(mssqlConfig.getIsDynamicPortEnabled());

			if ("client_secret".equalsIgnoreCase(mssqlConfig.getAuthType())) {
				this.authMethod = "ENTRAID";
			}
		}
	}

	public MsSqlDataSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
		initializeConnectionParameters(config);
		this.isCataloging = isCataloging;
	}

	public MsSqlDataSource() {
		super(new LogFormat()); // Default constructor for optional use
	}

	@Override
	public String getDriver() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	@Override
	public String getURL() {
		StringBuilder strBuilder = new StringBuilder();
		if (StringUtils.isNullOrEmpty(connectionString)) {
			if (isDynamicPortEnbaled) {
				strBuilder.append("jdbc:sqlserver://");
				strBuilder.append(this.host);
				strBuilder.append(";instanceName=" + this.serviceId);
				if (StringUtils.isNotNullOrEmpty(this.database)) {
					strBuilder.append(";databaseName=" + this.database);
				}
			} else {
				strBuilder.append("jdbc:sqlserver://");
				strBuilder.append(this.host + ":");
				strBuilder.append(this.port);
				if (StringUtils.isNotNullOrEmpty(this.database)) {
					strBuilder.append(";databaseName=" + this.database);
				}
			}
			// TLS 1.2 and, for ENTRAID, the authentication key are appended before the optional
			// parameters, so those come last in the URL.
			strBuilder.append(";sslProtocol=TLSv1.2");
			if ("ENTRAID".equalsIgnoreCase(this.authMethod)) {
				strBuilder.append(";authentication=ActiveDirectoryServicePrincipal");
			}
			// addOptionalProps returns an Object, so String.valueOf turns it back into text before
			// rebuilding.
			strBuilder = new StringBuilder(String.valueOf(addOptionalProps(optionalParams, strBuilder.toString())));
			logger.info("Connection URL: " + strBuilder.toString());
		} else {
			// The configured string is used verbatim, with no TLS setting or optional parameters
			// added.
			strBuilder.append(this.connectionString);
		}
		return strBuilder.toString(); // Return properly formatted JDBC URL
	}

	@Override
	public void connect() throws Exception {
		Class.forName(getDriver());
		// DriverManager's login timeout is global, so this 10-second limit applies to every later
		// DriverManager connection in the JVM.
		DriverManager.setLoginTimeout(10);
		if ("ENTRAID".equalsIgnoreCase(this.authMethod)) {
			// All three values are checked before any connection attempt, and a missing one throws
			// IllegalArgumentException.
			if (StringUtils.isNullOrEmpty(this.clientId) || StringUtils.isNullOrEmpty(this.clientSecret)
					|| StringUtils.isNullOrEmpty(this.tenantId)) {
				throw new IllegalArgumentException(
						"client_id, client_secret, and tenant_id are required for Entra ID authentication");
			}

			Properties props = new Properties();
			// User format: clientId@tenantId
			String user = this.clientId + "@" + this.tenantId;
			logger.info(logFormat.getFormattedLog(), "Using ENTRAID authentication for MSSQL");
			props.setProperty("user", user);
			props.setProperty("password", this.clientSecret);

			// The URL already carries authentication=ActiveDirectoryServicePrincipal, and props
			// supply the client credentials.
			this.connection = DriverManager.getConnection(getURL(), props);
		} else {
			this.connection = DriverManager.getConnection(getURL(), this.userName, this.password);
		}
	}
	
	@Override
	public String appendPropsInConnectionString(String connectionStr, JSONArray optionalParams) {

        StringBuilder connStrBuilder = new StringBuilder(connectionStr);

		for (Object optionalParamObj : optionalParams) {

			// Every entry must be a JSONObject, or the cast throws ClassCastException.
			JSONObject optionalParam = (JSONObject) optionalParamObj;

			String key = Objects.toString(optionalParam.get("key"), null);
			String value = Objects.toString(optionalParam.get("value"), null);

			// Check if key and value are valid and the key is not already in the URL
			if (key != null && !key.isEmpty() && value != null && !value.isEmpty()
					&& !containsParam(connStrBuilder.toString(), key)) {
				connStrBuilder.append(";");
				connStrBuilder.append(key).append("=").append(value);
			}
		}

		return connStrBuilder.toString();
	}

}
