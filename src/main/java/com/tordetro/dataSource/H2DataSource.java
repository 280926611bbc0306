/*
 * Points every connection at the named in-memory H2 database testdb. DB_CLOSE_DELAY=-1 keeps its
 * data after the last connection closes, for the life of the JVM. The isForValidation flag is not
 * read, and connect() only delegates to the base class.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;

import org.json.simple.JSONObject;

public class H2DataSource extends DataSource {
	
	public H2DataSource(JSONObject connectionJson, boolean isForValidation, LogFormat logFormat) {
		super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(connectionJson);
        initializeConnectionParameters(config);
	}

	@Override
	public String getDriver() {
		return "org.h2.Driver";
	}

	@Override
	public String getURL() {
		return "jdbc:h2:mem:testdb;DB_CLOSE_DELAY=-1";
	}
	
	@Override
	public void connect() throws Exception {
		super.connect();
	}
}
