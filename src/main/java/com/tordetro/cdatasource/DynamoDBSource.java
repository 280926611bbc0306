/*
 * Opens a JDBC connection to DynamoDB. The JSON constructor builds a config with
 * ConnectionConfigFactory and lets initializeConnectionParameters set the accessKey and secretKey
 * fields. connect() passes those as AWS credentials together with a fixed domain and region.
 * Unlike the BigQuery and Salesforce sources, it sets no test connection query.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class DynamoDBSource extends CDataDataSource {

    public DynamoDBSource(JSONObject DBInfo, LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
    }

    public DynamoDBSource() {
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
        props.setProperty("AWS Access Key", accessKey);
        props.setProperty("AWS Secret Key", secretKey);
        props.setProperty("Domain", "amazonaws.com");
        // The region is a literal rather than a config value, so every connection from this class
        // targets OREGON.
        props.setProperty("Region", "OREGON");
        this.connection = DriverManager.getConnection(getURL(), props);
    }
}
