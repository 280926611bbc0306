/*
 * Opens a JDBC connection to Amazon Athena, taking its settings from JSON connection info that
 * ConnectionConfigFactory turns into a config for the inherited initializeConnectionParameters.
 * When no connection string is set, connect builds a Properties set from the keys, optional
 * session token, region, S3 output location, workgroup and catalog, then hands it straight to the
 * Athena driver. Otherwise the connection string goes to DriverManager with empty properties.
 */
package com.tordetro.dataSource;

import com.amazon.athena.jdbc.AthenaDriver;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;

public class AmazonS3Source extends DataSource {

    /**
     * Constructor AmazonS3Source
     */
    public AmazonS3Source(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
        this.isCataloging = isCataloging;
    }

    public AmazonS3Source() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        // Empty because connect makes an AthenaDriver directly and never loads a driver class by
        // name.
        return "";
    }

    @Override
    public String getURL() {
        return "jdbc:athena://";
    }

    @Override
    public void connect() throws Exception {
        Properties props = new Properties();
        // A non-empty connectionString wins, and every field below is then ignored.
        if (StringUtils.isNullOrEmpty(connectionString)) {
            props.setProperty("User", accessKey);
            props.setProperty("Password", secretKey);
            if (StringUtils.isNotNullOrEmpty(sessionToken)) {
                props.setProperty("SessionToken", sessionToken);
            }
            props.setProperty("Region", region);
            props.setProperty("OutputLocation", "s3://" + stagingBucket + "/" + s3StagingBucketfolderPath);
            if (StringUtils.isNotNullOrEmpty(workgroupName)) {
                props.setProperty("Workgroup", workgroupName);
            }
            if (StringUtils.isNotNullOrEmpty(catalogName)) {
                props.setProperty("Catalog", catalogName);
            }
            // addOptionalProps returns an Object here, so the result is cast back to Properties.
            props = (Properties) addOptionalProps(optionalParams, props);
            AthenaDriver driver = new AthenaDriver();
            connection = driver.connect(getURL(), props);
        } else {
            // props is still empty on this branch, so any credentials must already be inside the
            // connection string.
            connection = DriverManager.getConnection(connectionString, props);
        }
    }
}
