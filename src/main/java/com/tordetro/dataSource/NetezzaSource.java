/*
 * Opens Netezza connections through DriverManager, either from a generated URL on port 5480 or
 * from a supplied connectionString. The props field outlives a single call and carries the user,
 * the password and the optional parameters into the driver.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;

public class NetezzaSource extends DataSource {

	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private Properties props = new Properties();

	public NetezzaSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
		initializeConnectionParameters(config);
		this.testConnectionQuery = TEST_CONNECTION_QUERY;
		this.isCataloging = isCataloging;
	}

	public NetezzaSource() {
		super(new LogFormat()); // Default constructor for optional use
	}

	@Override
	public String getDriver() {
		return "org.netezza.Driver";
	}

	@Override
	public String getURL() {
		return "jdbc:netezza://" + host + ":5480/"
				+ (StringUtils.isNotNullOrEmpty(database) ? database : "SYSTEM" ) + ";";
	}

	@Override
	public void connect() throws Exception {
		// Register JDBC driver
		Class.forName(getDriver());

		// With a connection string, props carries the configured credentials plus whatever
		// earlier calls put in it.
		if (StringUtils.isNullOrEmpty(this.connectionString)) {
			Class.forName(getDriver());

			props.setProperty("user", userName);
			props.setProperty("password", password);
			// The cast requires addOptionalProps to hand back a Properties object when given one.
			props = (Properties) addOptionalProps(optionalParams, props);
			this.connection = DriverManager.getConnection(getURL(), props);
		} else {
			// The user is only set when it is non-empty, but the password is set whenever it is
			// non-null, so an empty password is still sent.
			if (StringUtils.isNotNullOrEmpty(userName)) {
				props.setProperty("user", userName);
			}
			if (password != null) {
				props.setProperty("password", password);
			}

			// Open a connection
			this.connection = DriverManager.getConnection(connectionString, props);

		}
	}

}
