/*
 * Opens a JDBC connection to Google BigQuery. The JSON constructor builds a config with
 * ConnectionConfigFactory and passes it to initializeConnectionParameters, which sets the
 * projectId, datasetId and biqQueryJWT fields that connect() later turns into driver properties.
 * The no-argument constructor sets only a fresh LogFormat, so connect() relies on an instance
 * built from JSON.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

/**
 * CDataDataSource implementation for Google BigQuery.
 */
@Component
public class BigQuerySource extends CDataDataSource {

    /**
     * The JSON constructor stores this as testConnectionQuery. It reads at most one row from
     * PROJECTS.
     */
    public static final String TEST_CONNECTION_QUERY = "SELECT 1 as PING FROM PROJECTS LIMIT 1";

    public BigQuerySource(JSONObject DBInfo, LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
        this.testConnectionQuery = TEST_CONNECTION_QUERY;
    }

    public BigQuerySource() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return "";
    }

    @Override
    public void connect() throws Exception {
        super.connect();
        Class.forName(getDriver());
        Properties props = new Properties();
        props.setProperty("ProjectId", projectId);
        // DatasetId is optional and only set when provided
        if (StringUtils.isNotNullOrEmpty(datasetId)) {
            props.setProperty("DatasetId", datasetId);
        }
        // Authentication uses a JWT given inline as a Google JSON blob in OAuthJWTCert.
        // GETANDREFRESH lets the driver obtain and renew the token itself.
        props.setProperty("AuthScheme", "OAuthJWT");
        props.setProperty("InitiateOAuth", "GETANDREFRESH");
        props.setProperty("OAuthJWTCertType", "GOOGLEJSONBLOB");
        props.setProperty("ShowTableDescriptions", "true");
        props.setProperty("OAuthJWTCert", biqQueryJWT);
        // Extra driver settings travel in the single Other property as semicolon-separated
        // key=value pairs.
        props.setProperty("Other", "ConnectOnOpen=True;UnnestArrays=Data;");
        this.connection = DriverManager.getConnection(getURL(), props);
    }
}
