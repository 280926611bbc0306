/*
 * Base class for connectors that reach a data source over JDBC. initializeConnectionParameters
 * copies settings from a typed connection config into protected fields. connect() then uses the
 * subclass's getDriver() and getURL() with those credentials to open the shared connection.
 * prepareStatment picks which statement field to fill from sawsOperation, and the execute methods,
 * configureStatementExecution and executeBatch work on whichever statement it built. disconnect()
 * closes everything, so the expected order is initialize, connect, prepare, execute, disconnect.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.GatewayErrorLogger;
import com.tordetro.logger.GatewayLoggingContext;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.AmazonS3ConnectionConfig;
import com.tordetro.model.connection.AzureFabricConnectionConfig;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.BigQueryConnectionConfig;
import com.tordetro.model.connection.DatabricksConnectionConfig;
import com.tordetro.model.connection.DynamoDBConnectionConfig;
import com.tordetro.model.connection.GenericWorkflowSourceConfig;
import com.tordetro.model.connection.JdbcConnectionConfig;
import com.tordetro.model.connection.MongoDbConnectionConfig;
import com.tordetro.model.connection.MsSqlConnectionConfig;
import com.tordetro.model.connection.SalesforceConnectionConfig;
import com.tordetro.model.connection.SnowflakeConnectionConfig;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nonnull;

import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Each instance holds one connection and at most one statement of each kind in fields. An instance
 * therefore serves one connection and one prepared operation at a time, and preparing again
 * replaces the stored statement.
 */
@Component
public abstract class DataSource {

    private final static CustomLogger logger = CustomLogger.getLogger(DataSource.class);
    /**
     * Key spellings for secret-bearing settings in camel, snake and capitalised forms, so the same
     * secret can be matched under any of them.
     */
    public static List<String> passwordFieldList = List.of("password", "db_password", "secretKey", "secret_key", "clientSecret", "client_secret", "oAuthSecret", "OAuthSecret", "o_auth_secret", "AzureClientSecret", "OAuthClientSecret", "sessionToken", "session_token");

    /**
     * Kept whole so that getConnectionConfig and resolveSourceType can read values the flattened
     * fields below do not hold.
     */
    protected BaseConnectionConfig connectionConfig;
    protected String type;
    protected String userName;
    protected String password;
    protected JSONArray dataSourceInfoWithQuery = new JSONArray();
    /**
     * Opened by connect() and closed by disconnect(). Every statement and batch method
     * dereferences it, so connect() must succeed first.
     */
    public Connection connection;
    /**
     * Only one of these three statement fields is filled per prepareStatment call, chosen by
     * sawsOperation. configureStatementExecution and disconnect act on each one that is not null.
     */
    protected PreparedStatement preparedStatement;
    protected Statement statement;
    protected CallableStatement callableStatement;
    protected ResultSet resultSet;
    protected String query;
    /**
     * Number of placeholders in the last stored-procedure call built by prepareCallableStatment.
     * initializeConnectionParameters resets it to 0.
     */
    protected int inputPramasLength;
    protected String fileSystemPath;
    protected String stagingBucket;
    protected String s3StagingBucketfolderPath;


    /**
     * Compared case-insensitively with "SP", "BW" and "PL". Any other value, null included,
     * selects the plain prepared-statement path in prepareStatment and executeStatment.
     */
    protected String sawsOperation;
    protected String host;
    protected String port;
    protected String serviceId;
    protected String schemaName;
    protected String database;
    protected String sourceId;
    protected String clientId;
    protected String accessKey;
    protected String secretKey;
    protected String sessionToken;
    protected Long credentialExpirationEpochMs;
    protected String region;
    protected String glueCrawler;
    protected String roleName;
    protected String projectId;
    protected String datasetId;
    /**
     * After initialization this holds the Base64-decoded UTF-8 text, not the encoded form from the
     * config.
     */
    protected String biqQueryJWT;
    protected String url;
    protected boolean isTestConnection;
    protected String warehouse;
    protected String testConnectionQuery;
    protected boolean isCataloging;
    protected String instance_name;
    protected String httpPath;
    protected String authScheme;
    protected String tenantId;
    protected String clientSecret;
    protected String oAuthSecret;
    protected String subscriptionId;
    protected String resourceGroup;
    protected String workspace;
    /**
     * Kept as the string form of the config's value, for example "true", and null when the config
     * gives none.
     */
    protected String useSSL;
    protected String authDatabase;
    protected boolean isOnCloud;
    protected String verifierCode;
    protected String useSandbox;
    protected String loginURL;
    protected String authSettings;
    protected LogFormat logFormat;
    /**
     * The boolean flags below are true only when the config returns Boolean.TRUE, so a missing
     * value reads as false.
     */
    protected boolean requireSSL;
    protected String trustCertificateKeyStoreUrl;
    protected String trustCertificateKeyStorePassword;
    protected boolean verifyServerCertificate;
    protected boolean useBasicAuthentication;
    protected String connectionString;
    protected String optionalParams;
    protected String workgroupName;
    protected String catalogName;
    protected String authType;
    protected String certificateContent;
    protected String certificatePwd;


    /**
     * Package-private, so only subclasses in this package can construct a DataSource. logFormat
     * supplies the formatted prefix for debug and error logs.
     */
    DataSource(LogFormat logFormat) {
        this.logFormat = logFormat;
    }

    /**
     * Picks one branch by the config's runtime type, and the first matching instanceof in the
     * if/else chain wins. Fields that the chosen branch does not assign keep their earlier values,
     * because nothing else is cleared except inputPramasLength. Any exception is logged and
     * swallowed, so the caller is not told that fields may be only partly set.
     */
    public void initializeConnectionParameters(BaseConnectionConfig config) {
        inputPramasLength = 0;
        this.connectionConfig = config;

        try {
            // These two are read for every config type. The Salesforce branch then overwrites
            // useSandbox with its own getter.
            sourceId = config.getSourceId();
            useSandbox = config.getUseSandbox();

            // Extract connection parameters based on typed config type
            if (config instanceof JdbcConnectionConfig) {
                JdbcConnectionConfig jdbcConfig = (JdbcConnectionConfig) config;
                host = jdbcConfig.getHost();
                port = jdbcConfig.getPort();
                userName = jdbcConfig.getDbLogin();
                password = jdbcConfig.getDbPassword();
                database = jdbcConfig.getDbName();
                schemaName = jdbcConfig.getSchemaNames();
                // optionalParams is replaced only when the config has a value; otherwise the
                // earlier value stays.
                if (jdbcConfig.getOptionalParams() != null) {
                    this.optionalParams = jdbcConfig.getOptionalParams().toString();
                }
                this.connectionString = jdbcConfig.getConnectionString();
                this.useSSL = jdbcConfig.getUseSSL() != null ? jdbcConfig.getUseSSL().toString() : null;
                // Boolean.TRUE.equals treats a null getter result as false without unboxing it.
                this.useBasicAuthentication = Boolean.TRUE.equals(jdbcConfig.getUseBasicAuthentication());
                this.requireSSL = Boolean.TRUE.equals(jdbcConfig.getRequireSSL());
                this.trustCertificateKeyStoreUrl = jdbcConfig.getTrustCertificateKeyStoreUrl();
                this.trustCertificateKeyStorePassword = jdbcConfig.getTrustCertificateKeyStorePassword();
                this.verifyServerCertificate = Boolean.TRUE.equals(jdbcConfig.getVerifyServerCertificate());

                // Additional fields that depend on the connector type
                if (config instanceof DatabricksConnectionConfig) {
                    DatabricksConnectionConfig databricksConfig = (DatabricksConnectionConfig) config;
                    this.httpPath = databricksConfig.getHttpPath();
                    this.authScheme = databricksConfig.getAuthScheme();
                    this.secretKey = databricksConfig.getSecretKey();
                    this.clientId = databricksConfig.getClientId();
                    this.oAuthSecret = databricksConfig.getOAuthSecret();
                }

                if (config instanceof SnowflakeConnectionConfig) {
                    SnowflakeConnectionConfig snowflakeConfig = (SnowflakeConnectionConfig) config;
                    this.url = snowflakeConfig.getUrl();
                    this.warehouse = snowflakeConfig.getWarehouse();
                    this.roleName = snowflakeConfig.getRoleName();
                    this.authType = snowflakeConfig.getAuthType();
                    this.certificateContent = snowflakeConfig.getCertificateContent();
                    this.certificatePwd = snowflakeConfig.getCertificatePwd();
                }

                if (config instanceof AzureFabricConnectionConfig) {
                    AzureFabricConnectionConfig fabricConfig = (AzureFabricConnectionConfig) config;
                    this.instance_name = fabricConfig.getInstanceName();
                    this.tenantId = fabricConfig.getAzureTenantId();
                    this.clientId = fabricConfig.getAzureClientId();
                    this.clientSecret = fabricConfig.getAzureClientSecret();
                }

                if (config instanceof MsSqlConnectionConfig) {
                    MsSqlConnectionConfig msSqlConfig = (MsSqlConnectionConfig) config;
                    this.instance_name = msSqlConfig.getInstanceName();
                    // Client credentials are only taken for the client_secret auth type
                    if ("client_secret".equalsIgnoreCase(msSqlConfig.getAuthType())) {
                        this.clientId = msSqlConfig.getClientId();
                        this.clientSecret = msSqlConfig.getClientSecret();
                        this.tenantId = msSqlConfig.getTenantId();
                    }
                }
            } else if (config instanceof MongoDbConnectionConfig) {
                MongoDbConnectionConfig mongoConfig = (MongoDbConnectionConfig) config;
                host = mongoConfig.getHost();
                port = mongoConfig.getPort();
                userName = mongoConfig.getDbLogin();
                password = mongoConfig.getDbPassword();
                schemaName = mongoConfig.getSchemaNames();
                this.authDatabase = mongoConfig.getAuthDatabase();
                this.authScheme = mongoConfig.getAuthScheme();
                this.useSSL = mongoConfig.getUseSSL() != null ? mongoConfig.getUseSSL().toString() : null;
                if (mongoConfig.getOptionalParams() != null) {
                    this.optionalParams = mongoConfig.getOptionalParams().toString();
                }
            } else if (config instanceof SalesforceConnectionConfig) {
                SalesforceConnectionConfig sfConfig = (SalesforceConnectionConfig) config;
                this.clientId = sfConfig.getClientId();
                this.secretKey = sfConfig.getSecretKey();
                this.authSettings = sfConfig.getAuthSettings();
                this.useSandbox = sfConfig.getUseSandbox();
                this.loginURL = sfConfig.getLoginURL();
                this.connectionString = sfConfig.getConnectionString();
                this.optionalParams = sfConfig.getOptionalParams();
            } else if (config instanceof BigQueryConnectionConfig) {
                BigQueryConnectionConfig bqConfig = (BigQueryConnectionConfig) config;
                this.projectId = bqConfig.getProjectId();
                this.datasetId = bqConfig.getDatasetId();
                this.biqQueryJWT = bqConfig.getBiqQueryJWT();

                // Base64.getDecoder throws IllegalArgumentException on malformed input. The outer
                // catch then skips optionalParams and initializeTypeSpecificParameters for this
                // config.
                if (this.biqQueryJWT != null) {
                    byte[] valueDecoded = Base64.getDecoder().decode(this.biqQueryJWT);
                    this.biqQueryJWT = new String(valueDecoded, StandardCharsets.UTF_8);
                }
                this.optionalParams = bqConfig.getOptionalParams();
            } else if (config instanceof DynamoDBConnectionConfig) {
                DynamoDBConnectionConfig dynamoConfig = (DynamoDBConnectionConfig) config;
                this.accessKey = dynamoConfig.getAccessKey();
                this.secretKey = dynamoConfig.getSecretKey();
                this.region = dynamoConfig.getRegion();
                this.optionalParams = dynamoConfig.getOptionalParams();
            } else if (config instanceof AmazonS3ConnectionConfig) {
                AmazonS3ConnectionConfig s3Config = (AmazonS3ConnectionConfig) config;
                this.accessKey = s3Config.getAccessKey();
                this.secretKey = s3Config.getSecretKey();
                this.sessionToken = s3Config.getSessionToken();
                this.credentialExpirationEpochMs = s3Config.getExpirationEpochMs();
                this.region = s3Config.getRegion();
                this.workspace = s3Config.getWorkspace();
                this.database = s3Config.getDbName();
                this.stagingBucket = s3Config.getStagingBucket();
                this.s3StagingBucketfolderPath = s3Config.getS3StagingBucketfolderPath();
                this.schemaName = s3Config.getSchemaNames();
            } else if (config instanceof GenericWorkflowSourceConfig genericConfig) {
                // CSV and Excel sources read their files from this path.
                this.fileSystemPath = genericConfig.getString("fileSystemPath");
            } else if (config instanceof SnowflakeConnectionConfig) {
                // Reached only when the config is not a JdbcConnectionConfig, because of the
                // else-if chain. It fills the host, credentials and connection string itself
                // instead of relying on the JDBC branch.
                SnowflakeConnectionConfig snowflakeConfig = (SnowflakeConnectionConfig) config;
                this.host = snowflakeConfig.getHost();
                this.port = snowflakeConfig.getPort();
                this.userName = snowflakeConfig.getDbLogin();
                this.password = snowflakeConfig.getDbPassword();
                this.database = snowflakeConfig.getDbName();
                this.url = snowflakeConfig.getUrl();
                this.warehouse = snowflakeConfig.getWarehouse();
                this.roleName = snowflakeConfig.getRoleName();
                this.authType = snowflakeConfig.getAuthType();
                this.certificateContent = snowflakeConfig.getCertificateContent();
                this.certificatePwd = snowflakeConfig.getCertificatePwd();
                this.connectionString = snowflakeConfig.getConnectionString();
                if (snowflakeConfig.getOptionalParams() != null) {
                    this.optionalParams = snowflakeConfig.getOptionalParams().toString();
                }
            }

            // Let subclasses do additional initialization if needed
            initializeTypeSpecificParameters(config);

        } catch (Exception e) {
            // This also catches exceptions thrown by a subclass's
            // initializeTypeSpecificParameters, which are only logged.
            logger.error("Error initializing connection parameters from typed config", e);
        }
    }

    /**
     * Override in subclasses to handle type-specific parameter initialization.
     */
    protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
        // Default implementation does nothing
    }

    public BaseConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    /**
     * Returns the testConnectionQuery field, the query text used for a test connection, not a
     * connection string.
     */
    public String getTestConnectionString() {
        return testConnectionQuery;
    }

    /**
     * Loads the driver class named by getDriver(), then opens the connection with the URL from
     * getURL() and the userName and password copied at initialization. Failures are logged with
     * the resolved source id and rethrown unchanged.
     */
    public void connect() throws Exception {
        String connectionUrl = null;
        try {
            logger.info("Creating connection with driver: " + getDriver());
            Class.forName(getDriver());
            // setLoginTimeout is a static DriverManager setting, so the 10-second limit applies to
            // every DriverManager login in the JVM.
            DriverManager.setLoginTimeout(10);
            connectionUrl = getURL();
            connection = DriverManager.getConnection(connectionUrl, userName, password);
        } catch (Exception ex) {
            logConnectionFailure(ex);
            throw ex;
        }
    }

    /**
     * Rows are copied into maps before try-with-resources closes the result set and statement, so
     * the returned list stays usable. It requires an open connection from connect().
     */
    public List<Map<String, Object>> performTestConnection(String query) throws Exception {
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            return getHashMap(rs);
        }
    }

    /**
     * Builds one map per row, keyed by column label, so an alias from AS is used instead of the
     * column name. Columns sharing a label overwrite each other: "SELECT 1 AS a, 2 AS a" yields
     * [{a=2}]. HashMap does not keep column order, and an empty result gives an empty list.
     */
    private List<Map<String, Object>> getHashMap(ResultSet rs) throws SQLException {
        List<Map<String, Object>> row = new ArrayList<Map<String, Object>>();
        ResultSetMetaData metaData = rs.getMetaData();
        int colCount = metaData.getColumnCount();
        while (rs.next()) {
            Map<String, Object> columns = new HashMap<String, Object>();
            for (int i = 1; i <= colCount; i++) {
                columns.put(metaData.getColumnLabel(i), rs.getObject(i));
            }
            row.add(columns);
        }

        return row;
    }

    /**
     * The connection argument is not used; only the given statement is executed.
     */
    public ResultSet getResultSet(Connection connection, PreparedStatement preparedStatement) throws SQLException {
        return preparedStatement.executeQuery();
    }

    /**
     * "SP" parses the call text into a bound callable statement, while "PL" passes the query to
     * prepareCall untouched. Plain queries get a scroll-insensitive, read-only cursor only when
     * createResultList is true and the type is neither Excel nor Snowflake; otherwise they use the
     * driver's default forward-only statement.
     */
    public void prepareStatment(String query, boolean createResultList, String dbType) throws SQLException {
        if ("SP".equalsIgnoreCase(sawsOperation)) {
            prepareCallableStatment(query);
        } else if ("BW".equalsIgnoreCase(sawsOperation)) {
            // Autocommit is off on this path, so executeBatch's commit or rollBack decides the
            // whole batch.
            statement = connection.createStatement();

            // Turn off auto commit so the batch is committed as a whole
            connection.setAutoCommit(false);

        } else if ("PL".equalsIgnoreCase(sawsOperation)) {
            callableStatement = connection.prepareCall(query);
        } else if (RefDBType.isExcel(dbType) || RefDBType.isSnowflake(dbType) || !createResultList) {
            preparedStatement = connection.prepareStatement(query);
        } else {
            preparedStatement = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
    }

    /**
     * To create callable statement object for stored procedure
     */
    public void prepareCallableStatment(String queryString) throws SQLException {
        // With no parentheses, procName is the untouched queryString, prefix and case included,
        // and no parameters are bound. "myProc()" instead gives params "", and "".split(",")
        // returns one empty element, so one "?" is built and bound to null. The split ignores
        // quotes: "CALL p('a,b')" becomes the two parameters "'a  " and "b'".
        String procName = null;
        String params = null;
        String[] paramsArray = new String[0];
        // Worked example for "CALL myProc('a',1)": the commas are padded first, giving "CALL
        // myProc('a'  ,1)". Dropping "call " then leaves "myProc('a'  ,1)", so procName is
        // "myproc" once lower-cased and paramsArray is ["'a'  ", "1"]. The procedure name comes out
        // lower-cased here.
        String query = (!StringUtils.isNullOrEmpty(queryString)) ? queryString.replaceAll(",", "  ,") : "";
        query = query.replaceAll("(?i)call ", "").replaceAll("(?i)execute ", "").trim();
        if (query.contains("(") && query.contains(")")) {
            // The query was already trimmed, so the indexOf positions match the trimmed text. The
            // first ")" ends the parameter list.
            procName = query.trim().substring(0, query.indexOf("(")).toLowerCase();
            params = query.trim().substring(query.indexOf("(") + 1, query.indexOf(")"));
            paramsArray = params.trim().split(",");
        } else {
            procName = queryString;
        }
        inputPramasLength = paramsArray.length;
        StringBuilder procParam = new StringBuilder();
        for (int i = 0; i < paramsArray.length; i++) {
            // Three parameters give "?,?,?", one placeholder per array element, so positions 1..n
            // line up with setInputParams.
            String paramPlaceHolder = i < (paramsArray.length - 1) ? "?," : "?";
            procParam.append(paramPlaceHolder);
        }
        // The JDBC escape form {call name(?,...)} lets the driver translate the call into its own
        // syntax.
        String proc = "{call " + procName + "(" + procParam.toString() + ") }";
        logger.debug(logFormat.getFormattedLog(), " Procedure executing ..... " + proc);
        callableStatement = connection.prepareCall(proc);
        // Binding here means the prepared call already carries its inputs when executeProc runs.
        setInputParams(paramsArray);
    }

    /**
     * To bind input parameter in callable statment
     */
    public void setInputParams(String[] paramsArray) throws SQLException {
        // Position i+1 matches JDBC's 1-based parameter indexes. Single and double quotes are
        // removed anywhere in a value, so "'O''Brien'" binds as OBrien.
        for (int i = 0; i < paramsArray.length; i++) {
            String val = paramsArray[i].trim();
            val = (val != null) ? val.trim().replaceAll("[\"\']", "") : "";
            // An empty value or the word null, in any case, is bound as SQL NULL through
            // setString.
            if (StringUtils.isNullOrEmpty(val) || val.equalsIgnoreCase("null")) {
                callableStatement.setString((i + 1), null);
                continue;
            }
            // Values containing ":x" or ":X" are not bound by this method, and their placeholder
            // is left for other code.
            if (val.contains(":x") || val.contains(":X")) {
                continue;
            }
            // isDigits accepts only the characters 0 to 9, with no sign or decimal point. "42" is
            // bound with setInt, while "-42" and "1.5" fall through to setDouble. A digit string
            // above 2147483647 is bound with setLong.
            if (NumberUtils.isDigits(val)) {
                // A digit string beyond the long range, such as twenty nines, makes Long.parseLong
                // throw NumberFormatException out of this method.
                long num = Long.parseLong(val);
                if (num <= Integer.MAX_VALUE) {
                    callableStatement.setInt((i + 1), (int) num);
                } else {
                    callableStatement.setLong((i + 1), num);
                }
            } else if (NumberUtils.isCreatable(val)) {
                // isCreatable also accepts exponent forms such as "1e3", which bind as the double
                // 1000.0.
                callableStatement.setDouble((i + 1), Double.parseDouble(val));
            } else {
                callableStatement.setString((i + 1), val.trim());
            }
        }
    }

    /**
     * optionalParamsStringified is a JSON array of objects with "key" and "value". A String input
     * comes back as a new string with the pairs appended. A Properties input is changed in place
     * and returned. Any other type, a null target, empty params or a parse error logged below
     * returns the input unchanged.
     */
    public Object addOptionalProps(String optionalParamsStringified, Object connectionStrOrProps) {
        Object processedObj = connectionStrOrProps;
        if (StringUtils.isNullOrEmpty(optionalParamsStringified) || connectionStrOrProps == null) {
            return processedObj;
        }
         try {
            JSONArray optionalParams = JsonUtil.parseToJsonArray(optionalParamsStringified);
            if (isConnectionString(connectionStrOrProps)) {
                String connStr = String.valueOf(connectionStrOrProps);
                processedObj = appendPropsInConnectionString(connStr, optionalParams);
            } else if(isProperties(connectionStrOrProps)) {
                Properties props = (Properties) connectionStrOrProps;
                for (Object optionalParamObj : optionalParams) {
                    JSONObject optionalParam = (JSONObject) optionalParamObj;
                    // Objects.toString with a null default keeps a missing entry as null, so it is
                    // skipped. A numeric value such as 5 becomes "5".
                    String key = Objects.toString(optionalParam.get("key"), null);
                    String value = Objects.toString(optionalParam.get("value"), null);
                    if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                        // A key repeated in the array overwrites its earlier value in the
                        // Properties.
                        props.put(key, value);
                    }
                }
                processedObj = props;
            }
        } catch (Exception e) {
            logger.error("Error while processing optional properties", e);
        }
        return processedObj;
    }

    protected String appendPropsInConnectionString(String connectionStr, JSONArray optionalParams) {
        StringBuilder connStrBuilder = new StringBuilder(connectionStr);
        boolean isFirst = !connectionStr.contains("?");
        for (Object optionalParamObj : optionalParams) {
            JSONObject optionalParam = (JSONObject) optionalParamObj;
            String key = Objects.toString(optionalParam.get("key"), null);
            String value = Objects.toString(optionalParam.get("value"), null);
            if (key != null && !key.isEmpty() && value != null && !value.isEmpty()
                && !containsParam(connStrBuilder.toString(), key)) {
                connStrBuilder.append(isFirst ? "?" : "&");
                connStrBuilder.append(key).append("=").append(value);
                isFirst = false;
            }
        }
        return connStrBuilder.toString();
    }

    /** Whether key is already set in the connection string, after a "?", "&", ";" or ":". */
    protected static boolean containsParam(String connStr, String key) {
        // The match is case-sensitive and needs the separator directly before "key=". For key ssl,
        // "?sslmode=" and "xssl=" do not count, but ";ssl=" does.
        String k = key + "=";
        return connStr.contains("?" + k) || connStr.contains("&" + k) || connStr.contains(";" + k)
                || connStr.contains(":" + k);
    }

    private boolean isConnectionString(Object connectionStrOrProps) {
        return connectionStrOrProps instanceof String;
    }

    private boolean isProperties(Object connectionStrOrProps) {
        return connectionStrOrProps instanceof Properties;
    }

    /**
     * For Execute select query
     */
    public ResultSet executeSelectQuery(String query) throws SQLException {
        // The query argument is not used. This runs the statement built by prepareStatment, so
        // under "SP" use executeStatment, which routes to the callable statement.
        return preparedStatement.executeQuery();
    }

    /**
     * Call after prepareStatment, which creates the statements. A null or non-positive value
     * leaves the driver's default for that setting, and each non-null statement receives the same
     * limits.
     */
    public void configureStatementExecution(Integer queryTimeoutSec, Integer maxRows, Integer fetchSize) throws SQLException {
        // PreparedStatement
        if (preparedStatement != null) {
            if (queryTimeoutSec != null && queryTimeoutSec > 0) preparedStatement.setQueryTimeout(queryTimeoutSec);
            if (maxRows != null && maxRows > 0) preparedStatement.setMaxRows(maxRows);
            if (fetchSize != null && fetchSize > 0) preparedStatement.setFetchSize(fetchSize);
        }

        if (statement != null) {
            if (queryTimeoutSec != null && queryTimeoutSec > 0) statement.setQueryTimeout(queryTimeoutSec);
            if (maxRows != null && maxRows > 0) statement.setMaxRows(maxRows);
            if (fetchSize != null && fetchSize > 0) statement.setFetchSize(fetchSize);
        }

        if (callableStatement != null) {
            if (queryTimeoutSec != null && queryTimeoutSec > 0) callableStatement.setQueryTimeout(queryTimeoutSec);
            if (maxRows != null && maxRows > 0) callableStatement.setMaxRows(maxRows);
            if (fetchSize != null && fetchSize > 0) callableStatement.setFetchSize(fetchSize);
        }
    }

    /**
     * To execute stored procedures
     */
    public ResultSet executeProc(String query) throws SQLException {
        // execute() returns false when the first result is an update count or there is none, and
        // this method then returns null instead of a result set.
        Boolean isResultset = callableStatement.execute();
        return (isResultset) ? callableStatement.getResultSet() : null;
    }

    /**
     * To execute dml using callable statement
     */
    public int executePLSQLBlock() throws SQLException {
        return callableStatement.executeUpdate();
    }

    public int getInputParamsLength() {
        return inputPramasLength;
    }

    public int executeWriteQuery() throws SQLException {
        return preparedStatement.executeUpdate();
    }

    /**
     * Executes the Statement batch built by addBatchQuries and commits it, since autocommit was
     * turned off for "BW". When the root-cause message contains ORA-00060, it waits 2000 ms and
     * calls itself again. Any other failure is rethrown without rolling back, which is left to
     * rollBack().
     */
    public int[] executeBatch() throws SQLException, InterruptedException {
        int[] updateResults = null;
        try {
            updateResults = statement.executeBatch();
            connection.commit();
        } catch (Exception e) {
            String msg = ExceptionUtils.getRootCauseMessage(e);
            if (msg.contains("ORA-00060")) {
                Thread.sleep(2000);
                executeBatch();
            } else {
                throw e;
            }

        }
        return updateResults;
    }

    /**
     * Always logs at error level before rolling back. A rollback failure is only logged, so
     * callers cannot tell whether it succeeded.
     */
    public void rollBack() {

        logger.error(logFormat.getFormattedLog(), "Error: batch roll backed ....... ");
        try {
            connection.rollback();
        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), e.getMessage(), e);
        }

    }

    /**
     * To add sql queries in batch object
     */
    public void addBatchQuries(@Nonnull JSONArray queries) throws SQLException {
        // Reads each element's "WRQRY" value in array order and adds the non-empty ones to the
        // statement that prepareStatment created under "BW". An element that is not a JSONObject
        // throws ClassCastException. A null array is treated as empty despite @Nonnull.
        StringBuilder batchQueries = new StringBuilder();
        queries = (queries != null) ? queries : new JSONArray();
        int length = queries.size();
        for (int i = 0; i < length; i++) {
            JSONObject queryObject = (JSONObject) queries.get(i);
            String query = String.valueOf(queryObject.get("WRQRY"));

            if (StringUtils.isNotNullOrEmpty(query)) {
                statement.addBatch(query);
                batchQueries.append(String.valueOf(queryObject.get("WRQRY")) + " \\n");
            }
        }
    }

    /**
     * Fully qualified driver class name that connect() loads with Class.forName.
     */
    public abstract String getDriver();

    /**
     * JDBC URL passed to DriverManager.getConnection; it is built from the fields set at
     * initialization.
     */
    public abstract String getURL();

    /**
     * Return list of tables from source.
     */
    public ResultSet getTableCatalog() throws SQLException {
        // The catalog methods in this class return null unless a subclass overrides them, so
        // callers must handle a null result.
        return null;
    }

    /**
     * Return list of Columns
     */
    public ResultSet getColumnCatalog() throws SQLException {
        return null;
    }

    /**
     * Return list of primary keys
     */
    public ResultSet getPrimaryKeyCatalog() throws SQLException {
        return null;
    }

    /**
     * Return list of foreign keys
     */
    public ResultSet getForeignKeyCatalog() throws SQLException {
        return null;
    }

    /**
     * Clean the CData cache
     */
    public void cleanCDataCache() throws SQLException {
    }

    /**
     * to execute the Catalog query
     */
    public ResultSet executeCatalog(String catalogType) throws SQLException {
        return null;
    }

    /**
     * "SP" goes to the callable statement, and every other operation goes to the prepared
     * statement. Neither path uses the query string, which must have been passed to
     * prepareStatment earlier.
     */
    public ResultSet executeStatment(String query) throws SQLException {
        if ("SP".equalsIgnoreCase(sawsOperation)) {
            return executeProc(query);
        } else {
            return executeSelectQuery(query);
        }
    }

    /**
     * Executes the query of the given object and appends its result; returns the object unchanged by default.
     */
    public JSONObject executeQueryAndAppendResultTo(JSONObject dataSourceInfoAndQueryObject, boolean createResultList,
                               ArrayList<String> resultList) {
        return dataSourceInfoAndQueryObject;
    }

    /**
     * Executes an SAP write query; returns the given object unchanged by default.
     */
    public JSONObject executeSAPWriteQuery(JSONObject dataSourceInfoAndQueryObject, boolean createResultList,
                                         ArrayList<String> resultList) {
        return dataSourceInfoAndQueryObject;
    }

    /**
     * Closes in dependency order: result set, then the statements, then the connection. Each close
     * has its own try, so one failure is logged and the rest still close. The fields keep their
     * closed objects and are not reset to null.
     */
    public void disconnect() {
        try {
            if (resultSet != null)
                resultSet.close();
        } catch (Exception e) {
            logger.error("Error closing resultSet", e);
        }
        try {
            if (preparedStatement != null)
                preparedStatement.close();
        } catch (Exception e) {
            logger.error("Error closing preparedStatement", e);
        }

        try {
            if (statement != null)
                statement.close();
        } catch (Exception e) {
            logger.error("Error closing statement", e);
        }

        try {
            if (callableStatement != null)
                callableStatement.close();
        } catch (Exception e) {
            logger.error("Error closing callableStatement", e);
        }
        try {
            if (connection != null)
                connection.close();
        } catch (Exception e) {
            logger.error("Error closing connection", e);
        }
        System.gc();
    }

    @Override
    public String toString() {
        // Serializes this object with a new Jackson ObjectMapper, and on a JsonProcessingException
        // falls back to Object's default identity string.
        ObjectMapper mapper  = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.error("Error serializing DataSource to JSON string", e);
            return super.toString();
        }
    }

    /**
     * Logs a connection failure together with the resolved source id.
     */
    protected void logConnectionFailure(Throwable exception) {
        // The source id comes from resolveSourceIdForLogging, so a per-request logging context id
        // takes priority over the configured one.
        GatewayErrorLogger.logConnectionError(logger, exception, resolveSourceIdForLogging());
    }

    private String resolveSourceIdForLogging() {
        // A non-empty context id wins. Otherwise the sourceId copied from the config is used,
        // which may be null before initialization.
        String contextSourceId = GatewayLoggingContext.getSourceId();
        if (StringUtils.isNotNullOrEmpty(contextSourceId)) {
            return contextSourceId;
        }
        return this.sourceId;
    }

    /**
     * Order of precedence: the config's sourceType, then its expected source type, then the type
     * field, and finally the literal "unknown". Empty strings count as absent at each step.
     */
    protected String resolveSourceType() {
        if (connectionConfig != null) {
            if (StringUtils.isNotNullOrEmpty(connectionConfig.getSourceType())) {
                return connectionConfig.getSourceType();
            }
            String expected = connectionConfig.getExpectedSourceType();
            if (StringUtils.isNotNullOrEmpty(expected)) {
                return expected;
            }
        }
        return StringUtils.isNotNullOrEmpty(this.type) ? this.type : "unknown";
    }

}
