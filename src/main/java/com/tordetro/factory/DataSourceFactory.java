/*
 * Chooses the DataSource class for a source type code and constructs it around a JSON config. The
 * typed overload first resolves the type and turns the config object into JSON, then delegates to
 * the string overload, which does the switch. Callers such as QueryExecutor then connect the
 * source and later disconnect it.
 */
package com.tordetro.factory;

import com.tordetro.cdatasource.BigQuerySource;
import com.tordetro.cdatasource.DynamoDBSource;
import com.tordetro.cdatasource.SalesforceSource;
import com.tordetro.dataSource.AmazonS3Source;
import com.tordetro.dataSource.AzureFabricDataSource;
import com.tordetro.dataSource.AzureSqlDataSource;
import com.tordetro.dataSource.AzureSynapseDataSource;
import com.tordetro.dataSource.CsvOrTextFileDataSource;
import com.tordetro.dataSource.DB2DataSource;
import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.DatabricksSource;
import com.tordetro.dataSource.ExcelDataSource;
import com.tordetro.dataSource.H2DataSource;
import com.tordetro.dataSource.MsSqlDataSource;
import com.tordetro.dataSource.MySqlDataSource;
import com.tordetro.dataSource.NetezzaSource;
import com.tordetro.dataSource.OracleDataSource;
import com.tordetro.dataSource.PostgreSQLDataSource;
import com.tordetro.dataSource.SnowflakeNativeSource;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.core.StringUtils;

import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Builds a new, unconnected DataSource for a source type code. It holds no state, so the Spring
 * bean and instances made with new behave alike.
 */
@Component
public class DataSourceFactory {

    /**
     * The config's own source type wins. The subclass's getExpectedSourceType is used only when
     * that is null or empty; for example, a DynamoDBConnectionConfig without source_type resolves
     * to RefDBType.DYNAMO_DB.
     */
    public DataSource getDataSource(BaseConnectionConfig config, boolean isCataloging, LogFormat logFormat) {
        String sourceType = StringUtils.isNotNullOrEmpty(config.getSourceType()) ? config.getSourceType()
                : config.getExpectedSourceType();
        JSONObject configJson = ConnectionConfigFactory.toJsonObject(config);
        // This makes the JSON carry the resolved type even when only the expected type was known.
        // A source_type already present with a non-null value is kept, and a null value is
        // replaced, because HashMap's putIfAbsent treats null as absent.
        configJson.putIfAbsent("source_type", sourceType);
        return getDataSource(sourceType, configJson, isCataloging, logFormat);
    }

    /**
     * Returns null for a null or unknown type. REST and SOAP sources are no DataSource: they are
     * reached through dataSource/RestSource and SoapSource.
     */
    public DataSource getDataSource(String sourceType, JSONObject config, boolean isCataloging, LogFormat logFormat) {
        // This is checked before trim(), which would throw NullPointerException on null.
        if (sourceType == null) {
            return null;
        }
        // The code is trimmed and upper-cased first, so " oracle " matches the same case as
        // "ORACLE". A RefDBType constant can match only if it is written in upper case.
        switch (sourceType.trim().toUpperCase()) {
            case RefDBType.ORACLE:
                return new OracleDataSource(config, isCataloging, logFormat);
            case RefDBType.MSSQL:
                return new MsSqlDataSource(config, isCataloging, logFormat);
            case RefDBType.ASQ:
                return new AzureSqlDataSource(config, isCataloging, logFormat);
            case RefDBType.SYNAPSE:
                return new AzureSynapseDataSource(config, isCataloging, logFormat);
            // Both Fabric kinds share one DataSource class, just as they share
            // AzureFabricConnectionConfig.
            case RefDBType.AZURE_FABRIC_WAREHOUSE:
            case RefDBType.AZURE_FABRIC_LAKEHOUSE:
                return new AzureFabricDataSource(config, isCataloging, logFormat);
            case RefDBType.MYSQL:
                return new MySqlDataSource(config, isCataloging, logFormat);
            case RefDBType.POSTGRESQL:
                return new PostgreSQLDataSource(config, isCataloging, logFormat);
            case RefDBType.DB2:
                return new DB2DataSource(config, isCataloging, logFormat);
            case RefDBType.NETEZZA:
                return new NetezzaSource(config, isCataloging, logFormat);
            case RefDBType.SNOWFLAKE:
            // Both Snowflake codes go to the native source.
            case RefDBType.SNOWFLAKE_NATIVE:
                return new SnowflakeNativeSource(config, isCataloging, logFormat);
            case RefDBType.DATABRICKS:
                return new DatabricksSource(config, isCataloging, logFormat);
            case RefDBType.AMAZON_S3:
                return new AmazonS3Source(config, isCataloging, logFormat);
            case RefDBType.H2:
                return new H2DataSource(config, isCataloging, logFormat);
            // The CSV, Excel, BigQuery and DynamoDB constructors take no cataloging flag, so
            // isCataloging is dropped for them.
            case RefDBType.CSV:
                return new CsvOrTextFileDataSource(config, logFormat);
            case RefDBType.EXCEL:
                return new ExcelDataSource(config, logFormat);
            case RefDBType.GCP_BQ:
                return new BigQuerySource(config, logFormat);
            case RefDBType.DYNAMO_DB:
                return new DynamoDBSource(config, logFormat);
            case RefDBType.SALESFORCE:
                return new SalesforceSource(config, isCataloging, logFormat);
            // QueryExecutor turns this null into an "Unsupported source type" failure.
            default:
                return null;
        }
    }
}
