/*
 * Builds SQL Server JDBC URLs for Azure SQL from JSON connection info, choosing between two URL
 * shapes. The override sets the ping query and sets isDynamicPortEnbaled from instance_name, so it
 * relies on that field already holding the configured instance. getURL names the instance when one
 * is set and the port when it is not. It always requests TLSv1.2, then appends optional
 * parameters. A non-empty connection string bypasses all of this and is returned as is.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;

import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AzureSqlDataSource extends DataSource {

    public static final String TEST_CONNECTION_QUERY="select 1 as PING";
    Boolean isDynamicPortEnbaled;
    LogFormat logFormat;

    @Override
    protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
        testConnectionQuery = TEST_CONNECTION_QUERY;
        // True only for a non-null, non-empty instance name.
        isDynamicPortEnbaled = instance_name != null && !instance_name.isEmpty();
    }

    /**
     * Creates an Azure SQL data source from the JSONObject connection info.
     */
    public AzureSqlDataSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
        this.isCataloging = isCataloging;
    }

    public AzureSqlDataSource() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String getURL() {

        StringBuilder strBuilder = new StringBuilder();

        if(StringUtils.isNullOrEmpty(connectionString)) {

            if(isDynamicPortEnbaled) {

                strBuilder.append("jdbc:sqlserver://");
                strBuilder.append(host);
                strBuilder.append(";instanceName=" + instance_name);

                if(StringUtils.isNotNullOrEmpty(database)) {
                    strBuilder.append(";databaseName=" + database);
                }

                strBuilder.append(";sslProtocol=TLSv1.2");

            } else {

                strBuilder.append("jdbc:sqlserver://");
                strBuilder.append(host+":");
                strBuilder.append(port);

                if(StringUtils.isNotNullOrEmpty(database)) {
                    strBuilder.append(";databaseName=" + database);
                }

                strBuilder.append(";sslProtocol=TLSv1.2");

            }

            // Optional parameters land after sslProtocol, and addOptionalProps's Object result is
            // turned back into text.
            strBuilder = new StringBuilder(String.valueOf(addOptionalProps(optionalParams,strBuilder.toString())));

        } else {

            strBuilder.append(connectionString);

        }

        return strBuilder.toString();
    }

    @Override
    public String appendPropsInConnectionString(String connectionStr, JSONArray optionalParams) {
        StringBuilder connStrBuilder = new StringBuilder(connectionStr);

        // Each entry must be a JSONObject. Pairs with a missing or empty key or value are ignored.
        for (Object optionalParamObj : optionalParams) {
            JSONObject optionalParam = (JSONObject) optionalParamObj;
            String key = Objects.toString(optionalParam.get("key"), null);
            String value = Objects.toString(optionalParam.get("value"), null);

            if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                // A key already set in the string as a parameter is skipped. Otherwise
                // ";key=value" goes at the end.
                if (!containsParam(connStrBuilder.toString(), key)) {
                    connStrBuilder.append(";");
                    connStrBuilder.append(key).append("=").append(value);
                }
            }
        }
        return connStrBuilder.toString();
    }
}
