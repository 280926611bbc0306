/*
 * Opens a MySQL connection through DriverManager, using connection fields inherited from
 * DataSource and filled from JSON by ConnectionConfigFactory. getURL either assembles a jdbc:mysql
 * URL from host, port, schema, SSL settings and optional parameters, or takes a supplied
 * connection string as is. In both cases it then adds connect and socket timeouts when they are
 * absent. connect passes that URL with the stored user name and password, and logs the elapsed
 * time on success or failure.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;

import java.sql.DriverManager;

import org.json.simple.JSONObject;

public class MySqlDataSource extends DataSource {
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
	private static final CustomLogger logger = CustomLogger.getLogger(MySqlDataSource.class);

    /**
     * Builds a {@link BaseConnectionConfig} from the raw JSON and initialises the
     * connection parameters via {@link DataSource#initializeConnectionParameters}.
     */
    public MySqlDataSource(JSONObject DBInfo, boolean isCataloging,LogFormat logFormat) {
    	super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        // Connection fields must be populated before testConnectionQuery and isCataloging are set
        // and before getURL is used.
        initializeConnectionParameters(config);
        testConnectionQuery = TEST_CONNECTION_QUERY;
        this.isCataloging = isCataloging;
    }

    /** Default constructor using a new {@link LogFormat}. */
    public MySqlDataSource() {
    	// No connection parameters are initialised here, so getURL builds its URL from whatever
    	// values DataSource holds.
    	super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return null;
    }

    @Override
    public void connect() throws Exception {
        long startTimeMs = System.currentTimeMillis();
        String connStr = getURL();
        try {
            // Password parameters are masked before logging
            logger.debug("DB_CONNECT_URL | connection_string={}", connStr.replaceAll("(?i)(password=)[^&]*", "$1****"));
            connection = DriverManager.getConnection(connStr, userName, password);
            long elapsedMs = System.currentTimeMillis() - startTimeMs;
            logger.info("DB_CONNECT_SUCCESS | host={} | port={} | elapsed_ms={}",
                host, port, elapsedMs);
        } catch (Exception e) {
            long elapsedMs = System.currentTimeMillis() - startTimeMs;
            // The user is logged but the password is not. The original exception is rethrown so
            // the caller can handle it.
            logger.error("DB_CONNECT_FAILED | host={} | port={} | user={} | elapsed_ms={} | error_class={} | error_msg={}",
                host, port, userName, elapsedMs,
                e.getClass().getSimpleName(), e.getMessage());
            throw e;
        }
    }

    @Override
    public String getURL() {
        StringBuilder strBuilder = new StringBuilder();
        // A non-empty connectionString takes precedence: host, port, schema, SSL and optional
        // parameters are then ignored, and only the timeouts are added.
        if (StringUtils.isNullOrEmpty(connectionString)) {
            strBuilder.append("jdbc:mysql://");
            strBuilder.append((host != null ? host : "") + ":");
            strBuilder.append((port != null ? port : "") + "/");
            if (StringUtils.isNotNullOrEmpty(schemaName)) {
                strBuilder.append(schemaName);
            }
            StringBuilder params = new StringBuilder();
            // SSL parameters are added only when basic authentication is off and useSSL equals
            // "true" in any case. A null trust-store URL or password is written as an empty value.
            if (!useBasicAuthentication && useSSL != null && useSSL.equalsIgnoreCase("true")) {
                params.append("useSSL=").append(useSSL);
                params.append("&requireSSL=").append(requireSSL);
                params.append("&verifyServerCertificate=").append(verifyServerCertificate);
                params.append("&trustCertificateKeyStoreUrl=")
                        .append(trustCertificateKeyStoreUrl != null ? trustCertificateKeyStoreUrl : "");
                params.append("&trustCertificateKeyStorePassword=").append(
                        trustCertificateKeyStorePassword != null ? trustCertificateKeyStorePassword : "");
            }
            if (params.length() > 0) {
                strBuilder.append("?").append(params);
            }
            // The builder is replaced with the URL after the inherited addOptionalProps has merged
            // optionalParams into it.
            strBuilder = new StringBuilder(
                    String.valueOf(addOptionalProps(optionalParams, strBuilder.toString())));
        } else {
            strBuilder.append(connectionString);
        }
        return applyDefaultTimeoutParams(strBuilder.toString());
    }

    private String applyDefaultTimeoutParams(String jdbcUrl) {
        if (StringUtils.isNullOrEmpty(jdbcUrl)) {
            return jdbcUrl;
        }

        String updatedUrl = jdbcUrl;
        if (!containsJdbcParam(updatedUrl, "connectTimeout")) {
            updatedUrl = appendJdbcParam(updatedUrl, "connectTimeout", "10000");
        }
        if (!containsJdbcParam(updatedUrl, "socketTimeout")) {
            updatedUrl = appendJdbcParam(updatedUrl, "socketTimeout", "600000");
        }
        return updatedUrl;
    }

    /**
     * The match ignores case and needs a query token that starts with the name plus "=". So
     * "ConnectTimeout=5" counts, but "myconnectTimeout=5" does not. A URL ending in "?" has no
     * parameters.
     */
    private boolean containsJdbcParam(String url, String paramName) {
        String lowerUrl = url.toLowerCase();
        String lowerParam = paramName.toLowerCase() + "=";
        int queryStart = lowerUrl.indexOf('?');
        if (queryStart < 0 || queryStart == lowerUrl.length() - 1) {
            return false;
        }

        String queryPart = lowerUrl.substring(queryStart + 1);
        for (String token : queryPart.split("&")) {
            if (token.startsWith(lowerParam)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A URL ending in "?" or "&" gets the pair directly, one with a query gets "&" first, and one
     * without gets "?". For example, "u?a=1" becomes "u?a=1&k=v".
     */
    private String appendJdbcParam(String url, String key, String value) {
        if (url.contains("?")) {
            if (url.endsWith("?") || url.endsWith("&")) {
                return url + key + "=" + value;
            }
            return url + "&" + key + "=" + value;
        }
        return url + "?" + key + "=" + value;
    }
}
