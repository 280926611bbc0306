package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.connection.Db2ConnectionConfig;
import com.tordetro.util.core.StringUtils;

import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class DB2DataSource extends DataSource {

    public static final String TEST_CONNECTION_QUERY = "SELECT 1 AS ping FROM sysibm.sysdummy1";

    /**
     * Constructor DB2DataSource
     */
    public DB2DataSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
        this.isCataloging = isCataloging;
    }

    public DB2DataSource() {
        super(new LogFormat());
    }

    @Override
    protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
        testConnectionQuery = TEST_CONNECTION_QUERY;

        // For a Db2ConnectionConfig the first non-empty of dbName, database and databaseSid is
        // used; other configs fall back to the plain database field.
        if (config instanceof Db2ConnectionConfig db2Config) {
            this.serviceId = resolveDatabaseName(db2Config);
        } else {
            this.serviceId = this.database;
        }

        if (StringUtils.isNullOrEmpty(this.serviceId)) {
            throw new IllegalArgumentException("DB2 connection requires a database name or alias");
        }
    }

    @Override
    public String getDriver() {
        return "com.ibm.db2.jcc.DB2Driver";
    }

    @Override
    public String getURL() {

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("jdbc:db2://");
        strBuilder.append(host + ":");
        strBuilder.append(port + "/");
        strBuilder.append(serviceId);

        strBuilder = new StringBuilder(String.valueOf(addOptionalProps(optionalParams, strBuilder.toString())));
        return strBuilder.toString();
    }

    @Override
    public String appendPropsInConnectionString(String connectionStr, JSONArray optionalParams) {
        StringBuilder connStrBuilder = new StringBuilder(connectionStr);
        // The colon goes only before the first pair actually appended. Skipped or invalid entries
        // do not consume it.
        boolean isFirst = true;

        for (Object optionalParamObj : optionalParams) {
            JSONObject optionalParam = (JSONObject) optionalParamObj;
            String key = Objects.toString(optionalParam.get("key"), null);
            String value = Objects.toString(optionalParam.get("value"), null);

            if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                // Keys already set as a property in the string are skipped.
                if (!containsParam(connStrBuilder.toString(), key)) {
                    connStrBuilder.append(isFirst ? ":" : "");
                    connStrBuilder.append(key).append("=").append(value);
                    connStrBuilder.append(";");
                    isFirst = false;
                }
            }
        }
        return connStrBuilder.toString();
    }

    /**
     * May return null or empty when all three fields are empty, which the caller turns into an
     * IllegalArgumentException.
     */
    private String resolveDatabaseName(Db2ConnectionConfig db2Config) {
        String resolved = db2Config.getDbName();
        if (StringUtils.isNullOrEmpty(resolved)) {
            resolved = db2Config.getDatabase();
        }
        if (StringUtils.isNullOrEmpty(resolved)) {
            resolved = db2Config.getDatabaseSid();
        }
        return resolved;
    }
}
